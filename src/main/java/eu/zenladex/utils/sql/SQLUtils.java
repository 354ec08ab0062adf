/*
 * Defines the per-DBMS behaviour the reader relies on: connection details, quoting of table names
 * for queries, listing of tables and views, and building of scheme objects from an open
 * SQLDatabaseReader. A default mapping from java.sql.Types codes to Java classes decides which
 * result columns SQLDatabaseReader can read, and a dialect may override it. Four shared dialect
 * instances are kept as constants and can be found by a case-insensitive name.
 */
package eu.zenladex.utils.sql;

import eu.zenladex.utils.sql.utils.FireBirdUtils;
import eu.zenladex.utils.sql.utils.MySQLUtils;
import eu.zenladex.utils.sql.utils.PostgreSQLUtils;
import eu.zenladex.utils.sql.utils.SQLiteUtils;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Set;

/**
 * An interface permitting to describe the characteristic of DBMS. This implementation is meant to be able to handle various DBMS
 * behaviors in a defined interface (e.g. SQLite, MySQL).
 */
public interface SQLUtils {

   boolean isRemote();

   boolean hasPassword();

   String getDriverName();

   String getConnectionUrl(String database, String host, String port);
   
   String getTableStringForQuery(String tableName);
   
   public Set<String> collectTables(SQLDatabaseReader reader) throws SQLException;
   
   public Set<String> collectViews(SQLDatabaseReader reader) throws SQLException;

   public IDatabaseScheme createDatabaseScheme(SQLDatabaseReader reader) throws SQLException;
   
   public ITableScheme createTableScheme(SQLDatabaseReader reader, String tableName) throws SQLException;
   
   public ITableScheme createViewScheme(SQLDatabaseReader reader, String viewName) throws SQLException;
   
   /**
    * A null result marks the column as unsupported in SQLDatabaseReader. The reader wraps
    * primitives, so boolean.class selects the boolean setter and int.class the integer setter.
    */
   public default Class<?> getJavaObjectClass(int sqlType) {
      switch (sqlType) {
         case Types.BIT:
         case Types.BOOLEAN:
            return boolean.class;
         case Types.INTEGER:
         case Types.TINYINT:
         case Types.SMALLINT:
            return int.class;
         // BIGINT goes to double rather than int, which keeps its magnitude but rounds values
         // above 2^53.
         case Types.BIGINT:
            return double.class;
         // DECIMAL and NUMERIC are read as double, so exact decimal digits are not kept.
         case Types.DECIMAL:
         case Types.NUMERIC:
            return double.class;
         case Types.FLOAT:
         case Types.REAL:
         case Types.DOUBLE:
            return double.class;
         case Types.DATE:
            return Date.class;
         case Types.TIME:
         case Types.TIME_WITH_TIMEZONE:
            return Time.class;
         case Types.TIMESTAMP:
         case Types.TIMESTAMP_WITH_TIMEZONE:
            return Timestamp.class;
         case Types.CHAR:
         case Types.NCHAR:
         case Types.NVARCHAR:
         case Types.VARCHAR:
         case Types.LONGVARCHAR:
         case Types.LONGNVARCHAR:
         // SQLXML is read through getString as text.
         case Types.SQLXML:
            return String.class;
         // These listed codes, and any code not listed above, return null; for example a BLOB
         // column ends up in the unsupported set.
         case Types.ARRAY:
         case Types.BINARY:
         case Types.BLOB:
         case Types.CLOB:
         case Types.DATALINK:
         case Types.DISTINCT:
         case Types.JAVA_OBJECT:
         case Types.LONGVARBINARY:
         case Types.NCLOB:
         case Types.NULL:
         case Types.OTHER:
         case Types.REF:
         case Types.ROWID:
         case Types.STRUCT:
         case Types.VARBINARY:
         default:
            return null;
      }
   }
   
   /**
    * Interface fields are implicitly static and final, so each dialect is a single shared
    * instance.
    */
   public static final SQLUtils  SQLite      = new SQLiteUtils();
   public static final SQLUtils  MySQL       = new MySQLUtils();
   public static final SQLUtils  FireBird    = new FireBirdUtils();
   public static final SQLUtils  PostgreSQL  = new PostgreSQLUtils();
   
   /**
    * Matching ignores case, so "mysql" returns MySQL; an unknown or null name matches nothing and
    * returns null.
    */
   public static SQLUtils getDriverUtilsByName(String canonicalName) {
      if ("SQLite".equalsIgnoreCase(canonicalName)) {
         return SQLite;
      }
      if ("MySQL".equalsIgnoreCase(canonicalName)) {
         return MySQL;
      }
      if ("Firebird".equalsIgnoreCase(canonicalName)) {
         return FireBird;
      }
      if ("PostgreSQL".equalsIgnoreCase(canonicalName)) {
         return PostgreSQL;
      }
      return null;
   }
   
}
