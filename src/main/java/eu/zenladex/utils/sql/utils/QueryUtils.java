/*
 * Shared base for the database-specific utilities: subclasses supply the catalogue queries, and
 * this class runs them through an SQLDatabaseReader and gathers the returned names into sets. It
 * then builds an SQLDatabaseScheme by asking the subclass for one scheme per table and per view.
 * Tables are collected before views, each with its own query, and duplicate names collapse in the
 * sets.
 */
package eu.zenladex.utils.sql.utils;

import eu.zenladex.utils.ErrorReport;
import eu.zenladex.utils.sql.IDatabaseScheme;
import eu.zenladex.utils.sql.SQLColumnMetadata;
import eu.zenladex.utils.sql.SQLDatabaseReader;
import eu.zenladex.utils.sql.SQLReadResult;
import eu.zenladex.utils.sql.SQLUtils;

import java.lang.reflect.Array;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

abstract class QueryUtils implements SQLUtils {

  protected abstract String getTablesQuery(final String databaseName);

  protected abstract Optional<String> getViewsQuery(final String databaseName);

  @Override
  public String getTableStringForQuery(final String table) {
    // Names are used unchanged unless a subclass quotes or qualifies them.
    return table;
  }

  @Override
  public Set<String> collectTables(final SQLDatabaseReader reader) throws SQLException {
    final Set<String> tabs = new HashSet<>();
    collectTables(getTablesQuery(reader.getDatabaseName()), reader, tabs);
    return tabs;
  }

  @Override
  public Set<String> collectViews(final SQLDatabaseReader reader) throws SQLException {
    final Set<String> tabs = new HashSet<>();
    // An empty query means the dialect has no view listing, so an empty set is returned and no
    // query is run.
    final Optional<String> query = getViewsQuery(reader.getDatabaseName());
    if (query.isPresent()) {
      collectTables(query.get(), reader, tabs);
    }
    return tabs;
  }

  @Override
  public IDatabaseScheme createDatabaseScheme(final SQLDatabaseReader reader) throws SQLException {
    final SQLDatabaseScheme scheme = new SQLDatabaseScheme(reader.getDatabaseName());
    // tables
    final Set<String> tabsNames = collectTables(reader);
    for (final String tabsName : tabsNames) {
      // A null scheme from the subclass is skipped by addTableScheme, and a name already present
      // keeps its first scheme.
      scheme.addTableScheme(createTableScheme(reader, tabsName));
    }
    // views
    final Set<String> viewNames = collectViews(reader);
    for (final String viewName : viewNames) {
      scheme.addViewScheme(createViewScheme(reader, viewName));
    }
    return scheme;
  }

  protected static void collectTables(final String query, final SQLDatabaseReader reader, final Set<String> tableSet) throws SQLException {
    final SQLReadResult ret = reader.executeQuery(query);
    final Map<SQLColumnMetadata, Object> data = ret.getData();
    // Only the first value the result map yields is read, so the query must return the names as
    // its first column; an empty result adds nothing.
    final Iterator<Object> it = data.values().iterator();
    if (it.hasNext()) {
      final Object stringArray = it.next();
      try {
        // A value that is not an array raises IllegalArgumentException and a non-String element
        // raises ClassCastException. Both are reported rather than thrown, and names added before
        // the failure stay in the set.
        final int numTables = Array.getLength(stringArray);
        for (int i = 0; i < numTables; i++) {
          tableSet.add((String) Array.get(stringArray, i));
        }
        return;
      } catch (final IllegalArgumentException e) {
        ErrorReport.report(e);
      } catch (final ClassCastException e) {
        ErrorReport.report(e);
      }
    }
  }

}
