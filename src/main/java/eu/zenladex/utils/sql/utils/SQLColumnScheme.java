/*
 * Immutable holder of one column's name, SQL kind and primary-key flag, as built by SQLiteUtils.
 */
package eu.zenladex.utils.sql.utils;

import eu.zenladex.utils.sql.IColumnScheme;

public class SQLColumnScheme implements IColumnScheme {

  private final String name;
  private final Integer type;
  private final boolean primaryKey;

  protected SQLColumnScheme(final String name, final Integer type, final boolean primaryKey) {
    this.name = name;
    this.type = type;
    this.primaryKey = primaryKey;
  }

  @Override
  public String getColumnName() {
    return this.name;
  }

  @Override
  public boolean isPrimaryKey() {
    return this.primaryKey;
  }

  @Override
  public int getColumnKind() {
    // The kind is stored boxed, so a null type makes this call throw NullPointerException on
    // unboxing.
    return this.type;
  }
}
