/*
 * Immutable description of one table or view: its name, a row count supplied by the caller, and
 * its columns keyed by name in a bidirectional map. This lets a column be looked up by name or
 * listed as a scheme.
 */
package eu.zenladex.utils.sql.utils;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableList;

import eu.zenladex.utils.sql.IColumnScheme;
import eu.zenladex.utils.sql.ITableScheme;

import java.util.Collections;
import java.util.Set;

public class SQLTableScheme implements ITableScheme {

  private final String name;
  private final int nRows;

  private final BiMap<String, IColumnScheme> columns = HashBiMap.create();
  private final BiMap<IColumnScheme, String> columnsNames = this.columns.inverse();

  protected SQLTableScheme(final String name, final ImmutableList<? extends IColumnScheme> columns, final int nRows) {
    this.name = name;
    for (final IColumnScheme col : columns) {
      // When column names repeat, the first column in the list is kept and later ones are dropped.
      this.columns.putIfAbsent(col.getColumnName(), col);
    }
    // The count is stored as given, and SQLiteUtils passes -1 because it reads no row count.
    this.nRows = nRows;
  }

  @Override
  public String getTableName() {
    return this.name;
  }

  @Override
  public IColumnScheme getColumnScheme(final String name) {
    return this.columns.get(name);
  }

  @Override
  public Set<String> getColumnNames() {
    return this.columns.keySet();
  }

  @Override
  public Set<IColumnScheme> getColumnSchemes() {
    // Read-only wrapper around the inverse map's key set, which shares storage with columns.
    return Collections.unmodifiableSet(this.columnsNames.keySet());
  }

  @Override
  public int countRows() {
    return this.nRows;
  }

  @Override
  public boolean hasColumn(final String name) {
    return this.columns.containsKey(name);
  }
}
