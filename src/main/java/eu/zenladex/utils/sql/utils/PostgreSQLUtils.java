/*
 * Describes a PostgreSQL server for QueryUtils and is fixed to the public schema. Table and view
 * names are read from information_schema, and table names used in queries are qualified and
 * quoted. Table and view schemes are not built: both methods report and return null.
 */
package eu.zenladex.utils.sql.utils;

import eu.zenladex.utils.ErrorReport;
import eu.zenladex.utils.sql.ITableScheme;
import eu.zenladex.utils.sql.SQLDatabaseReader;

import java.sql.SQLException;
import java.util.Optional;

public class PostgreSQLUtils extends QueryUtils {

  /**
   * Every catalogue query and qualified name here is limited to this schema, and the database
   * argument plays no part in them.
   */
  private static final String DEFAULT_SCHEMA = "public";

  public static final String NAME = "PostgreSQL";

  public PostgreSQLUtils() {
    super();
  }

  @Override
  public boolean isRemote() {
    return true;
  }

  @Override
  public boolean hasPassword() {
    return true;
  }

  @Override
  public String getDriverName() {
    return NAME;
  }

  @Override
  public String getConnectionUrl(final String database, final String host, final String port) {
    return "jdbc:postgresql://" + host + ":" + port + "/" + database;
  }

  @Override
  public String getTableStringForQuery(final String table) {
    // Embedded double quotes are doubled so the name stays a single quoted identifier, e.g. my"tab
    // becomes public."my""tab".
    return DEFAULT_SCHEMA + ".\"" + table.replace("\"", "\"\"") + "\"";
  }

  @Override
  protected String getTablesQuery(final String database) {
    return "SELECT table_name FROM information_schema.tables WHERE table_schema = '" + DEFAULT_SCHEMA + "'";
  }

  @Override
  protected Optional<String> getViewsQuery(final String database) {
    // Views are listed here, unlike for MySQL and Firebird, so collectViews runs a second
    // catalogue query.
    return Optional.of("SELECT table_name FROM information_schema.views WHERE table_schema = '" + DEFAULT_SCHEMA + "'");
  }

  @Override
  public ITableScheme createTableScheme(final SQLDatabaseReader reader, final String tabName) throws SQLException {
    ErrorReport.report("Table Scheme not YET supported for PostgreSQL databases");
    return null;
  }

  @Override
  public ITableScheme createViewScheme(final SQLDatabaseReader reader, final String viewName) throws SQLException {
    ErrorReport.report("View Scheme not YET supported for PostgreSQL databases");
    return null;
  }

}
