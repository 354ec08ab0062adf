/*
 * Describes a MySQL server for QueryUtils: it connects over host and port with a password, lists
 * tables with SHOW TABLES, and produces no views or table schemes.
 */
package eu.zenladex.utils.sql.utils;

import eu.zenladex.utils.ErrorReport;
import eu.zenladex.utils.sql.ITableScheme;
import eu.zenladex.utils.sql.SQLDatabaseReader;

import java.sql.SQLException;
import java.util.Optional;

public class MySQLUtils extends QueryUtils {

  public static final String NAME = "MySQL";

  public MySQLUtils() {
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
    return "jdbc:mysql://" + host + ":" + port + "/" + database;
  }

  @Override
  protected String getTablesQuery(final String database) {
    // The database name is appended as is, so it must already be a usable identifier in this
    // statement.
    return "SHOW TABLES FROM " + database;
  }

  @Override
  protected Optional<String> getViewsQuery(final String database) {
    return Optional.empty();
  }

  @Override
  public ITableScheme createTableScheme(final SQLDatabaseReader reader, final String tabName) throws SQLException {
    // Reporting and returning null leaves the database scheme without this table, because
    // addTableScheme skips null.
    ErrorReport.report("Table Scheme not YET supported for MySQL databases");
    return null;
  }

  @Override
  public ITableScheme createViewScheme(final SQLDatabaseReader reader, final String viewName) throws SQLException {
    ErrorReport.report("View Scheme not YET supported for MySQL databases");
    return null;
  }

}
