import eu.zenladex.utils.sql.SQLColumnMetadata;
import eu.zenladex.utils.sql.SQLDatabaseReader;
import eu.zenladex.utils.sql.SQLReadResult;
import eu.zenladex.utils.sql.SQLUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The README's example: prints the tables and views of a database, each table as its column arrays, and for SQLite its scheme.
 * Arguments: DBMS DATABASE [HOST PORT] [USER PASSWORD]; HOST, PORT, USER and PASSWORD are asked for where the DBMS is remote or
 * has a password, and default to the settings DB_HOST, DB_PORT, DB_USER and DB_PASSWORD, then to this machine.
 */
public class ReadDatabase {

    public static void main(String[] args) throws Exception {
        SQLUtils utils = SQLUtils.getDriverUtilsByName(args[0]);
        if (utils == null) {
            System.err.println("Unknown DBMS: " + args[0]);
            // Exiting here keeps a null utils from reaching the calls below.
            System.exit(1);
        }
        // Optional arguments start after DBMS and DATABASE; each one consumed advances next, so
        // USER sits at index 2 for a local DBMS and at index 4 for a remote one.
        int next = 2;
        String host = null;
        String port = null;
        if (utils.isRemote()) {
            host = arg(args, next++, "DB_HOST", "127.0.0.1");
            // Any remote DBMS other than MySQL gets PostgreSQL's default port.
            port = arg(args, next++, "DB_PORT", utils == SQLUtils.MySQL ? "3306" : "5432");
        }
        String url = utils.getConnectionUrl(args[1], host, port);
        // The password is read at next without advancing it, as it is the last argument.
        SQLDatabaseReader reader = utils.hasPassword()
                ? new SQLDatabaseReader(utils.getDriverName(), url, arg(args, next++, "DB_USER", "tester"), arg(args, next, "DB_PASSWORD", "tester"), utils)
                : new SQLDatabaseReader(utils.getDriverName(), url, utils);
        try {
            System.out.println("Database " + reader.getDatabaseName());
            Set<String> tables = utils.collectTables(reader);
            System.out.println("Tables: " + tables);
            System.out.println("Views: " + utils.collectViews(reader));
            for (String table : tables) {
                SQLReadResult result = reader.readTable(table);
                // Names are trimmed for printing only; readTable gets them as collected.
                System.out.println(table.trim() + ":");
                for (Map.Entry<SQLColumnMetadata, Object> column : result.getData().entrySet()) {
                    System.out.println("  " + column.getKey().columnName() + " = " + values(column.getValue()));
                }
                for (SQLColumnMetadata column : result.getUnsupportedColumns()) {
                    System.out.println("  " + column.columnName() + " (" + column.columnTypeName() + ") not read");
                }
            }
            if (utils == SQLUtils.SQLite) {
                System.out.print(utils.createDatabaseScheme(reader));
            }
        } finally {
            // The reader is disposed even when a read or print throws.
            reader.dispose();
        }
    }

    /**
     * Array.get boxes primitive elements, so int[] and double[] columns print their values rather
     * than the array's identity.
     */
    private static List<Object> values(Object array) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < Array.getLength(array); i++) {
            values.add(Array.get(array, i));
        }
        return values;
    }

    private static String arg(String[] args, int index, String setting, String fallback) {
        // A command-line argument wins, then the system property, then the environment variable,
        // then the fallback.
        return index < args.length ? args[index] : System.getProperty(setting, System.getenv().getOrDefault(setting, fallback));
    }

}
