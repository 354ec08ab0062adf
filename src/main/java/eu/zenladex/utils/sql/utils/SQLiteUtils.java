package eu.zenladex.utils.sql.utils;

import com.google.common.collect.ImmutableList;

import eu.zenladex.utils.ErrorReport;
import eu.zenladex.utils.sql.ITableScheme;
import eu.zenladex.utils.sql.SQLColumnMetadata;
import eu.zenladex.utils.sql.SQLDatabaseReader;
import eu.zenladex.utils.sql.SQLReadResult;

import java.sql.SQLException;
import java.sql.Types;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

public class SQLiteUtils extends QueryUtils {

  public static final String NAME = "SQLite";

  public SQLiteUtils() {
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
    // Only the file path is used and host and port are ignored, e.g. /tmp/a.db gives
    // jdbc:sqlite:/tmp/a.db.
    return "jdbc:sqlite:" + databaseFilePath;
  }

  @Override
  protected String getTablesQuery(final String database) {
    return "SELECT name FROM sqlite_master WHERE type='table'";
  }

  @Override
  protected Optional<String> getViewsQuery(final String database) {
    return Optional.of("SELECT name FROM sqlite_master WHERE type='view'");
  }

  @Override
  public ITableScheme createTableScheme(final SQLDatabaseReader reader, final String tabName) throws SQLException {
    final HashMap<String, Entry<Integer, Boolean>> columns = new HashMap<>();
    final String tabInfo = "PRAGMA table_info(" + tabName + ")";
    final SQLReadResult ret = reader.executeQuery(tabInfo);
    final Map<SQLColumnMetadata, Object> data = ret.getData();
    final Object[] values = data.values().toArray();
    try {
      if (values != null && values.length > 0) {
        // Position 1 holds the names, position 2 the declared types and the last position the pk
        // flags; the loop relies on the three arrays having the same length.
        final String[] names = (String[]) values[1];
        final String[] types = (String[]) values[2];
        final int[] flags = (int[]) values[values.length - 1];
        for (int r = 0; r < names.length; r++) {
          final int kind = getSqlKindFromLiteral(types[r]);
          // A pk value of exactly 1 marks a primary-key column, and 0 or any other value gives
          // false. A repeated name overwrites the earlier entry.
          columns.put(names[r], new AbstractMap.SimpleEntry<>(kind, (flags[r] == 1)));
        }
      }
    } catch (final IllegalArgumentException e) {
      ErrorReport.report(e);
      // An unexpected array type is reported and null is returned, which addTableScheme then
      // skips.
      return null;
    } catch (final ClassCastException e) {
      ErrorReport.report(e);
      return null;
    }
    final ImmutableList.Builder<SQLColumnScheme> builder = ImmutableList.builder();
    for (final Entry<String, Entry<Integer, Boolean>> entry : columns.entrySet()) {
      final String name = entry.getKey();
      final Entry<Integer, Boolean> info = entry.getValue();
      builder.add(new SQLColumnScheme(name, info.getKey(), info.getValue()));
    }
    // Column order follows HashMap iteration, not declaration order, and -1 stands for a row count
    // that was not read.
    return new SQLTableScheme(tabName, builder.build(), -1);
  }

  @Override
  public ITableScheme createViewScheme(final SQLDatabaseReader reader, final String tabName) throws SQLException {
    return createTableScheme(reader, tabName);
  }

  @Override
  public Class<?> getJavaObjectClass(final int sqlType) {
    switch (sqlType) {
      case Types.DATE:
      case Types.TIME:
      case Types.TIME_WITH_TIMEZONE:
      case Types.TIMESTAMP:
      case Types.TIMESTAMP_WITH_TIMEZONE:
        // These types are returned as String instead of the class the inherited mapping would
        // give, and all other types fall through to that mapping.
        return String.class;
    }
    return super.getJavaObjectClass(sqlType);
  }

  private static int getSqlKindFromLiteral(final String literal) {
    if (literal != null) {
      if (literal.equalsIgnoreCase("BOOLEAN")) {
        return Types.BOOLEAN;
      } else if (literal.equalsIgnoreCase("INTEGER")) {
        return Types.INTEGER;
      } else if (literal.equalsIgnoreCase("SMALLINT")) {
        return Types.SMALLINT;
      } else if (literal.equalsIgnoreCase("REAL")) {
        return Types.REAL;
      } else if (literal.equalsIgnoreCase("DOUBLE PRECISION")) {
        return Types.DOUBLE;
      } else if (literal.equalsIgnoreCase("VARCHAR")) {
        return Types.VARCHAR;
      }
    }
    // Matching is on the whole string and ignores case, e.g. "integer" gives Types.INTEGER, while
    // "VARCHAR(20)", "TEXT" or null give Types.OTHER.
    return Types.OTHER;
  }

}
