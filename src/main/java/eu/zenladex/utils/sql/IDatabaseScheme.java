/*
 * Describes a database by name and its tables and views, each found by name or listed in a set.
 * Views use the same ITableScheme type as tables.
 */
package eu.zenladex.utils.sql;

import java.util.Set;

public interface IDatabaseScheme {

   public String getDatabaseName();

   public Set<String> getTableNames();

   public boolean hasTable(String tableName);

   public ITableScheme getTableScheme(String tableName);

   public Set<ITableScheme> getTableSchemes();

   public Set<String> getViewNames();

   public boolean hasView(String viewName);

   public ITableScheme getViewScheme(String viewName);

   public Set<ITableScheme> getViewSchemes();
}
