package eu.zenladex.utils.sql;

/**
 * Describes one column of a query's result: its label, its JDBC type ({@link java.sql.Types}) and type name, and its 1-based index.
 */
public record SQLColumnMetadata(String columnName, int columnType, String columnTypeName, int columnIndex) {

    /**
     * Same as columnIndex(); 1-based, as JDBC column indexes are.
     */
    public int getColumnIndex() {
        return columnIndex;
    }

}
