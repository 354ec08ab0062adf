/*
 * Holds the table and view schemes of one database, each keyed by its name in a bidirectional map
 * so a scheme can be looked up by name or listed as a set. QueryUtils fills it through the
 * protected add methods, after which it is only read. toString renders every table and view with
 * its columns.
 */
package eu.zenladex.utils.sql.utils;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import eu.zenladex.utils.sql.IColumnScheme;
import eu.zenladex.utils.sql.IDatabaseScheme;
import eu.zenladex.utils.sql.ITableScheme;

import java.util.Collections;
import java.util.Set;

public class SQLDatabaseScheme implements IDatabaseScheme {

  private final String name;

  private final BiMap<String, ITableScheme> tables = HashBiMap.create();
  /**
   * The inverse shares storage with tables, so it always shows the same entries and needs no
   * separate updates.
   */
  private final BiMap<ITableScheme, String> tablesNames = this.tables.inverse();

  private final BiMap<String, ITableScheme> views = HashBiMap.create();
  private final BiMap<ITableScheme, String> viewsNames = this.views.inverse();

  protected SQLDatabaseScheme(final String name) {
    this.name = name;
  }

  protected boolean addTableScheme(final ITableScheme scheme) {
    // Null schemes and names already present are refused with false, so the first scheme added
    // under a name wins.
    if (scheme != null && this.tables.putIfAbsent(scheme.getTableName(), scheme) == null) {
      return true;
    }
    return false;
  }

  protected boolean addViewScheme(final ITableScheme scheme) {
    if (scheme != null && this.views.putIfAbsent(scheme.getTableName(), scheme) == null) {
      return true;
    }
    return false;
  }

  @Override
  public String getDatabaseName() {
    return this.name;
  }

  @Override
  public Set<String> getTableNames() {
    // The map's live key set is returned rather than a copy, so it reflects later additions.
    return this.tables.keySet();
  }

  @Override
  public boolean hasTable(final String name) {
    return this.tables.containsKey(name);
  }

  @Override
  public final ITableScheme getTableScheme(final String name) {
    return this.tables.get(name);
  }

  @Override
  public Set<ITableScheme> getTableSchemes() {
    // Wraps the inverse map's key set, which holds each table scheme once, in a read-only view.
    return Collections.unmodifiableSet(this.tablesNames.keySet());
  }

  @Override
  public Set<String> getViewNames() {
    return this.views.keySet();
  }

  @Override
  public boolean hasView(final String name) {
    return this.views.containsKey(name);
  }

  @Override
  public final ITableScheme getViewScheme(final String name) {
    return this.views.get(name);
  }

  @Override
  public Set<ITableScheme> getViewSchemes() {
    return Collections.unmodifiableSet(this.viewsNames.keySet());
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    // tables
    builder.append("TABLES:\n");
    final Set<String> tabs = getTableNames();
    for (final String tab : tabs) {
      // Each table prints as a tab-indented name line and then one line per column, e.g. "\t\tid -
      // kind=4 - isPrimary:true" for an INTEGER key column.
      builder.append("\t").append(tab).append(":\n");
      final ITableScheme tScheme = getTableScheme(tab);
      // The scheme is never null here, because addTableScheme refuses null entries.
      final Set<String> cols = tScheme.getColumnNames();
      for (final String col : cols) {
        final IColumnScheme cScheme = tScheme.getColumnScheme(col);
        builder.append("\t\t").append(col).append(" - kind=").append(cScheme.getColumnKind()).append(" - isPrimary:").append(cScheme.isPrimaryKey()).append("\n");
      }
    }
    // views
    builder.append("VIEWS:\n");
    final Set<String> views = getViewNames();
    for (final String tab : views) {
      builder.append("\t").append(tab).append(":\n");
      final ITableScheme tScheme = getViewScheme(tab);
      final Set<String> cols = tScheme.getColumnNames();
      for (final String col : cols) {
        final IColumnScheme cScheme = tScheme.getColumnScheme(col);
        // View columns print only their kind, without the primary-key flag that tables show.
        builder.append("\t\t").append(col).append(" - kind=").append(cScheme.getColumnKind()).append("\n");
      }
    }
    return builder.toString();
  }
}
