/*
 * Read access to one column's name, an integer kind and whether it is part of the primary key.
 */
package eu.zenladex.utils.sql;

public interface IColumnScheme {

   String getColumnName();

   int getColumnKind();
   
   boolean isPrimaryKey();

}
