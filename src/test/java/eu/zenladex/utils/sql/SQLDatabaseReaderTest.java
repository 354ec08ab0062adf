/*
 * Checks SQLUtils and SQLDatabaseReader against real databases by building fixtures over plain
 * JDBC and reading them back through the library. run creates the tables, rows and views. The
 * tests then compare the column arrays, the unsupported columns, the table and view sets and the
 * schemes. SQLite and Firebird use files in a per-test temporary directory, while MySQL and
 * PostgreSQL need servers reachable with the HOST, USER and PASSWORD settings. Every reader is
 * disposed in a finally block, even when an assertion fails.
 */
package eu.zenladex.utils.sql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reads real databases through the library: a SQLite and a Firebird file, MariaDB and PostgreSQL as .ci/run starts them. */
class SQLDatabaseReaderTest {

    /**
     * Fixed when the class loads; for MySQL and PostgreSQL, DATABASE is also what getDatabaseName
     * must return.
     */
    private static final String HOST = setting("DB_HOST", "127.0.0.1");
    private static final String DATABASE = setting("DB_NAME", "testdb");
    private static final String USER = setting("DB_USER", "tester");
    private static final String PASSWORD = setting("DB_PASSWORD", "tester");

    /**
     * %s is the binary type of column b (BLOB or BYTEA), which assertItems expects to be the one
     * column left unread.
     */
    private static final String TABLE = "CREATE TABLE items(id INTEGER NOT NULL PRIMARY KEY, ok BOOLEAN, price DOUBLE PRECISION,"
            + " name VARCHAR(20) NOT NULL, d DATE, t TIME, ts TIMESTAMP, b %s)";
    /**
     * SQLite keeps these date and time literals as text, so readsSQLite expects String arrays
     * where the other DBMSs yield Date, Time and Timestamp.
     */
    private static final String ROW = "INSERT INTO items VALUES(1, TRUE, 2.5, 'pen', '2024-01-02', '10:11:12', '2024-01-02 10:11:12', NULL)";
    private static final String VIEW = "CREATE VIEW cheap AS SELECT name FROM items WHERE price < 3";

    /**
     * JUnit makes a fresh directory for each test, so database files never carry over between
     * tests.
     */
    @TempDir
    Path dir;

    /**
     * Property first, then environment variable, then fallback; with DB_HOST set in neither, HOST
     * is 127.0.0.1.
     */
    private static String setting(String name, String fallback) {
        return System.getProperty(name, System.getenv().getOrDefault(name, fallback));
    }

    /**
     * Runs the statements in order on one new connection without the library, so the fixtures
     * don't depend on the code under test; the first failing statement throws and skips the rest.
     */
    private static void run(String url, String user, String password, String... statements) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url, user, password); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /** Checks the row of {@link #ROW}, read as the column arrays of the given classes, and the BLOB left out. */
    private static void assertItems(SQLReadResult result, List<String> values, Class<?>... arrays) {
        // Classes and values are gathered in getData's iteration order, so the expected lists
        // follow the table's column order.
        List<Class<?>> classes = new ArrayList<>();
        List<String> read = new ArrayList<>();
        result.getData().values().forEach(column -> {
            classes.add(column.getClass());
            // Array.get boxes primitive elements, so element 0 of an int[] holding 1 turns into
            // "1".
            read.add(String.valueOf(Array.get(column, 0)));
        });
        assertEquals(List.of(arrays), classes);
        assertEquals(values, read);
        assertEquals(1, result.getUnsupportedColumns().size());
        // Case is ignored, so an upper-cased label such as Firebird's "B" also passes.
        assertTrue(result.getUnsupportedColumns().iterator().next().columnName().equalsIgnoreCase("b"));
    }

    /**
     * For the server DBMSs and Firebird, BOOLEAN TRUE reads back as int 1, and a Timestamp with
     * zero nanoseconds prints with ".0" appended.
     */
    private static void assertTypedItems(SQLReadResult result) {
        assertItems(result, List.of("1", "1", "2.5", "pen", "2024-01-02", "10:11:12", "2024-01-02 10:11:12.0"),
                int[].class, int[].class, double[].class, String[].class, Date[].class, Time[].class, Timestamp[].class);
    }

    @Test
    void picksEachDbmsByNameAndBuildsItsUrl() {
        // An unknown name yields null, and lookups ignore case ("sqlite", "FIREBIRD").
        assertNull(SQLUtils.getDriverUtilsByName("Oracle"));
        SQLUtils sqlite = SQLUtils.getDriverUtilsByName("sqlite");
        assertEquals("SQLite", sqlite.getDriverName());
        assertEquals("jdbc:sqlite:/tmp/a.db", sqlite.getConnectionUrl("/tmp/a.db", null, null));
        assertFalse(sqlite.isRemote() || sqlite.hasPassword());
        SQLUtils mysql = SQLUtils.getDriverUtilsByName("MySQL");
        assertEquals("jdbc:mysql://h:3306/shop", mysql.getConnectionUrl("shop", "h", "3306"));
        assertTrue(mysql.isRemote() && mysql.hasPassword());
        assertEquals("items", mysql.getTableStringForQuery("items"));
        SQLUtils postgres = SQLUtils.getDriverUtilsByName("PostgreSQL");
        assertEquals("jdbc:postgresql://h:5432/shop", postgres.getConnectionUrl("shop", "h", "5432"));
        // PostgreSQL qualifies the name with the public schema and double-quotes it, while MySQL
        // leaves it bare.
        assertEquals("public.\"items\"", postgres.getTableStringForQuery("items"));
        SQLUtils firebird = SQLUtils.getDriverUtilsByName("FIREBIRD");
        assertEquals("jdbc:firebirdsql:embedded:/tmp/a.fdb", firebird.getConnectionUrl("/tmp/a.fdb", null, null));
        assertFalse(firebird.isRemote() || firebird.hasPassword());
    }

    @Test
    void readsSQLite() throws SQLException {
        String url = SQLUtils.SQLite.getConnectionUrl(dir.resolve("shop.db").toString(), null, null);
        run(url, "", "", String.format(TABLE, "BLOB"), ROW, VIEW);
        SQLDatabaseReader reader = new SQLDatabaseReader("SQLite", url, SQLUtils.SQLite);
        try {
            // For SQLite the database name is the whole URL; readServer expects the plain DATABASE
            // name instead.
            assertEquals(url, reader.getDatabaseName());
            assertItems(reader.readTable("items"), List.of("1", "1", "2.5", "pen", "2024-01-02", "10:11:12", "2024-01-02 10:11:12"),
                    int[].class, int[].class, double[].class, String[].class, String[].class, String[].class, String[].class);
            // The view cheap is left out of the tables here, unlike MySQL and PostgreSQL in
            // readServer.
            assertEquals(Set.of("items"), SQLUtils.SQLite.collectTables(reader));
            assertEquals(Set.of("cheap"), SQLUtils.SQLite.collectViews(reader));
        } finally {
            reader.dispose();
        }
    }

    @Test
    void readsMySQL() throws SQLException {
        // MySQL lists cheap among the tables but returns no views.
        readServer(SQLUtils.MySQL, setting("MYSQL_PORT", "3306"), "BLOB", Set.of());
    }

    @Test
    void readsPostgreSQL() throws SQLException {
        String port = setting("PG_PORT", "5432");
        String url = SQLUtils.PostgreSQL.getConnectionUrl(DATABASE, HOST, port);
        // The quoted mixed-case name with a space checks that readTable reaches a table only found
        // when quoted.
        run(url, USER, PASSWORD, "DROP TABLE IF EXISTS \"Order Lines\"", "CREATE TABLE \"Order Lines\"(id INT)", "INSERT INTO \"Order Lines\" VALUES(7)");
        SQLDatabaseReader reader = new SQLDatabaseReader("PostgreSQL", url, USER, PASSWORD, SQLUtils.PostgreSQL);
        try {
            assertArrayEquals(new int[] {7}, (int[]) reader.readTable("Order Lines").getData().values().iterator().next());
        } finally {
            reader.dispose();
        }
        // Dropped again so that readServer's collectTables sees exactly items and cheap.
        run(url, USER, PASSWORD, "DROP TABLE \"Order Lines\"");
        readServer(SQLUtils.PostgreSQL, port, "BYTEA", Set.of("cheap"));
    }

    private static void readServer(SQLUtils utils, String port, String blob, Set<String> views) throws SQLException {
        String url = utils.getConnectionUrl(DATABASE, HOST, port);
        // The view goes before the table it selects from; IF EXISTS lets a first run on an empty
        // database pass.
        run(url, USER, PASSWORD, "DROP VIEW IF EXISTS cheap", "DROP TABLE IF EXISTS items", String.format(TABLE, blob), ROW, VIEW);
        SQLDatabaseReader reader = new SQLDatabaseReader(utils.getDriverName(), url, USER, PASSWORD, utils);
        try {
            assertEquals(DATABASE, reader.getDatabaseName());
            assertTypedItems(reader.readTable(DATABASE, "items"));
            assertEquals(Set.of("items", "cheap"), utils.collectTables(reader));
            assertEquals(views, utils.collectViews(reader));
            // Only SQLite builds a scheme (see buildsSQLiteScheme), so for servers the table names
            // must be empty.
            assertTrue(utils.createDatabaseScheme(reader).getTableNames().isEmpty());
        } finally {
            reader.dispose();
        }
    }

    @Test
    void readsFirebird() throws Exception {
        String file = dir.resolve("shop.fdb").toString();
        // Needs isql-fb on the PATH; stderr is merged so a failure's text becomes the assertion
        // message.
        Process isql = new ProcessBuilder("isql-fb", "-q").redirectErrorStream(true).start();
        isql.getOutputStream().write(("CREATE DATABASE '" + file + "';").getBytes(StandardCharsets.UTF_8));
        // Closing its input lets isql exit after CREATE DATABASE, so waitFor doesn't block.
        isql.getOutputStream().close();
        assertEquals(0, isql.waitFor(), new String(isql.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        String url = SQLUtils.FireBird.getConnectionUrl(file, null, null);
        // No VIEW here, so collectViews must come back empty.
        run(url, "", "", String.format(TABLE, "BLOB"), ROW);
        SQLDatabaseReader reader = new SQLDatabaseReader("Firebird", url, SQLUtils.FireBird);
        try {
            Set<String> tables = SQLUtils.FireBird.collectTables(reader);
            // Firebird gives the table name upper-cased and possibly space-padded, hence the trim.
            assertEquals(Set.of("ITEMS"), tables.stream().map(String::trim).collect(Collectors.toSet()));
            // The untrimmed name goes straight back to readTable.
            assertTypedItems(reader.readTable(tables.iterator().next()));
            assertEquals(Set.of(), SQLUtils.FireBird.collectViews(reader));
        } finally {
            reader.dispose();
        }
    }

    @Test
    void buildsSQLiteScheme() throws SQLException {
        String url = SQLUtils.SQLite.getConnectionUrl(dir.resolve("scheme.db").toString(), null, null);
        run(url, "", "", "CREATE TABLE items(id INTEGER PRIMARY KEY, name VARCHAR NOT NULL, price REAL)", VIEW);
        SQLDatabaseReader reader = new SQLDatabaseReader("SQLite", url, SQLUtils.SQLite);
        try {
            IDatabaseScheme scheme = SQLUtils.SQLite.createDatabaseScheme(reader);
            ITableScheme items = scheme.getTableScheme("items");
            assertEquals(Set.of("id", "name", "price"), items.getColumnNames());
            assertEquals(Types.INTEGER, items.getColumnScheme("id").getColumnKind());
            assertEquals(Types.VARCHAR, items.getColumnScheme("name").getColumnKind());
            // Only id is declared PRIMARY KEY, so it must be the only column flagged.
            assertEquals(Set.of("id"), items.getColumnSchemes().stream().filter(IColumnScheme::isPrimaryKey)
                    .map(IColumnScheme::getColumnName).collect(Collectors.toSet()));
            assertEquals(Set.of("cheap"), scheme.getViewNames());
            // kind=4 is Types.INTEGER, printed after two tabs; the full scheme text is the failure
            // message.
            assertTrue(scheme.toString().contains("\t\tid - kind=4 - isPrimary:true\n"), scheme.toString());
        } finally {
            reader.dispose();
        }
    }

    @Test
    void reportsErrors() throws SQLException {
        // An empty in-memory database, so every table lookup below fails.
        SQLDatabaseReader reader = new SQLDatabaseReader("SQLite", SQLUtils.SQLite.getConnectionUrl(":memory:", null, null), SQLUtils.SQLite);
        PrintStream err = System.err;
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        try {
            assertThrows(SQLException.class, () -> reader.executeQuery("SELECT * FROM missing"));
            assertThrows(IllegalArgumentException.class, () -> reader.readTable(""));
            // Redirected only after the throwing checks, so just createTableScheme's report is
            // captured.
            System.setErr(new PrintStream(report, true, StandardCharsets.UTF_8));
            // For PostgreSQL, createTableScheme reports its message on stderr and returns null
            // instead of throwing.
            assertNull(SQLUtils.PostgreSQL.createTableScheme(reader, "items"));
        } finally {
            // Restored in finally so that later tests write to the real stderr.
            System.setErr(err);
            reader.dispose();
        }
        assertTrue(report.toString(StandardCharsets.UTF_8).contains("Table Scheme not YET supported for PostgreSQL databases"));
    }

}
