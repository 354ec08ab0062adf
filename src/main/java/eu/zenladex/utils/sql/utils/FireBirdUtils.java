/*
 * Describes a local Firebird database for the shared logic in QueryUtils. No host or password is
 * needed, the file is opened through the embedded JDBC driver, and user tables are listed from the
 * system catalogue. No views or schemes are produced.
 */
package eu.zenladex.utils.sql.utils;

import eu.zenladex.utils.ErrorReport;
import eu.zenladex.utils.sql.ITableScheme;
import eu.zenladex.utils.sql.SQLDatabaseReader;

import java.sql.SQLException;
import java.util.Optional;

public class FireBirdUtils extends QueryUtils {

  public static final String NAME = "Firebird";

  public FireBirdUtils() {
    super();
  }

  @Override
  public boolean isRemote() {
    return false;
  }

  @Override
  public boolean hasPassword() {
    return false;
  }

  @Override
  public String getDriverName() {
    return NAME;
  }

  @Override
  public String getConnectionUrl(final String databaseFilePath, final String host, final String port) {
    // Only the file path enters the URL and host and port are ignored, e.g. /data/app.fdb gives
    // jdbc:firebirdsql:embedded:/data/app.fdb.
    return "jdbc:firebirdsql:embedded:" + databaseFilePath;
  }

  @Override
  protected String getTablesQuery(final String name) {
    return "SELECT rdb$relation_name FROM rdb$relations WHERE rdb$system_flag=0";
  }

  @Override
  protected Optional<String> getViewsQuery(final String name) {
    // An empty query makes collectViews return an empty set without running anything.
    return Optional.empty();
  }

  @Override
  public ITableScheme createTableScheme(final SQLDatabaseReader reader, final String tabName) throws SQLException {
    // The null result is skipped by addTableScheme, so createDatabaseScheme ends up with no tables
    // for this dialect.
    ErrorReport.report("Table Scheme not YET supported for FireBIrd databases");
    return null;
  }

  @Override
  public ITableScheme createViewScheme(final SQLDatabaseReader reader, final String viewName) throws SQLException {
    ErrorReport.report("View Scheme not YET supported for FireBIrd databases");
    return null;
  }

}
