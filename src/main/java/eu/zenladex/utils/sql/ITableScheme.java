/*
 * Describes one table or view: its name, its columns by name or as a set, and a row count.
 */
package eu.zenladex.utils.sql;

import java.util.Set;

public interface ITableScheme {

   public String getTableName();

   public Set<String> getColumnNames();

   public boolean hasColumn(String columnName);

   public IColumnScheme getColumnScheme(String columnName);

   public Set<IColumnScheme> getColumnSchemes();

   public int countRows();

}
