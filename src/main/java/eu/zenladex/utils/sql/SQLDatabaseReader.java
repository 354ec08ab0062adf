/*
 * Opens a JDBC connection through DriverManager when constructed, runs SQL queries on it and turns
 * each result set into one typed array per column. For each result column, the dialect's SQLUtils
 * maps the JDBC type code to a Java class, and that class picks a setter object that collects one
 * value per row. Columns with no mapped class or no matching setter are left out of the data and
 * listed as unsupported instead. readTable builds a SELECT * query from a dialect-quoted table
 * name and hands it to executeQuery. The connection lives as long as the reader and is released
 * only by dispose.
 */
package eu.zenladex.utils.sql;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Primitives;

import eu.zenladex.utils.ErrorReport;
import eu.zenladex.utils.IDisposable;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.collections.impl.list.mutable.primitive.DoubleArrayList;
import org.eclipse.collections.impl.list.mutable.primitive.IntArrayList;

public class SQLDatabaseReader implements IDisposable{
    
    private final Connection connection;
    private final String dtbName;
    private final SQLUtils dbmsUtils;
    
    public SQLDatabaseReader(String uniqueDriverName, String url, String user, String password, SQLUtils dbmsUtils)
            throws SQLException {
        // All three values are null-checked, but empty strings pass, so the short constructor's ""
        // user and password reach the driver unchanged.
        this.connection = DriverManager.getConnection(checkNotNull(url), checkNotNull(user), checkNotNull(password));
        // getCatalog may return null; the url then serves as the name, and url is already known to
        // be non-null here.
        this.dtbName = MoreObjects.firstNonNull(connection.getCatalog(), url);
        this.dbmsUtils = checkNotNull(dbmsUtils);
    }
    
    public SQLDatabaseReader(String uniqueDriverName, String url, SQLUtils dbmsUtils)
            throws SQLException {
        // Delegates with empty credentials, for drivers that connect from the url alone.
        this(uniqueDriverName, url, "", "", dbmsUtils);
    }
    
    public String getDatabaseName() {
        return dtbName;
    }
    
    public SQLReadResult executeQuery(String query) throws SQLException {
        checkNotNull(query);
        // Declared outside the try so the finally block can close it even when executeQuery or
        // metadata reading throws; closing a JDBC Statement also closes its ResultSet.
        Statement statement = null;
        try {
            statement = connection.createStatement();
            ResultSet result = statement.executeQuery(query);
            ResultSetMetaData meta = result.getMetaData();
            int numCols = meta.getColumnCount();
            // table will exclude unsupported columns
            List<SQLColumnMetadata> supportedColumnsDescriptors = Lists.newArrayList();
            Set<SQLColumnMetadata> unsupportedColumnsDescriptors = Sets.newHashSet();
            List<IColumnDataSetter> columnSetters = Lists.newArrayListWithCapacity(numCols);
            // JDBC column indexes start at 1, so this loop runs from 1 to numCols inclusive.
            for (int i = 1; i <= numCols; i++){
                // getColumnLabel returns the AS alias when the query gives one, otherwise the
                // column name.
                String columnName = meta.getColumnLabel(i);
                int columnType = meta.getColumnType(i);
                String columnTypeName = meta.getColumnTypeName(i);
                // The 1-based JDBC index is kept in the metadata because skipped columns shift
                // list positions. With columns 1 INTEGER, 2 BLOB and 3 VARCHAR, list positions 0
                // and 1 hold indexes 1 and 3.
                SQLColumnMetadata columnMetadata = new SQLColumnMetadata(columnName, columnType, columnTypeName, i);
                IColumnDataSetter columnDataSetter = createColumnDataSetter(columnType);
                // A null setter means the type cannot be read; the column goes only into the
                // unsupported set, so the two lists stay the same length and aligned by position.
                if (columnDataSetter == null) {
                    // the column will be skipped
                    unsupportedColumnsDescriptors.add(columnMetadata);
                } else {
                    columnSetters.add(columnDataSetter);
                    supportedColumnsDescriptors.add(columnMetadata);
                }
            }
            
            // From here numCols counts only supported columns, so position i in both lists refers
            // to the same column.
            numCols = columnSetters.size();
            // Each row adds exactly one value to every setter, so all arrays end up as long as the
            // row count; a result with no rows gives empty arrays.
            while (result.next()){
                for (int i = 0; i < numCols; i++) {
                    SQLColumnMetadata sqlColumn = supportedColumnsDescriptors.get(i);
                    IColumnDataSetter dataSetter = columnSetters.get(i);
                    // Reads by the stored JDBC index, not by i, so skipped columns are never read.
                    dataSetter.addData(result, sqlColumn.getColumnIndex());
                }
            }
            
            // get the map to data from every column
            Map<SQLColumnMetadata, Object> resultMap = Maps.newLinkedHashMap();
            // The LinkedHashMap keeps the supported columns in query order; the unsupported set is
            // a HashSet and keeps no order.
            for (int i = 0; i < numCols; i++) {
                SQLColumnMetadata sqlColumn = supportedColumnsDescriptors.get(i);
                resultMap.put(sqlColumn, columnSetters.get(i).getAsArray());
            }
            
            return new SQLReadResult(resultMap, unsupportedColumnsDescriptors);
            
        }finally{
            // Null only when createStatement itself failed.
            if (statement != null){
                statement.close();
            }
        }
    }
    
    /**
     * The dtbName parameter hides the field of the same name, so the qualifier comes only from the
     * caller. With dtbName "shop" the query is "SELECT * FROM shop." followed by the dialect's
     * quoted table name; the database name itself is not quoted.
     */
    public SQLReadResult readTable(String dtbName, String tableName) throws SQLException {
        checkNotNull(dtbName);
        checkNotNull(tableName);
        // An empty table name raises IllegalArgumentException, while an empty database name is
        // allowed and means no qualifier.
        checkArgument(!tableName.isEmpty());
        String table = dbmsUtils.getTableStringForQuery(tableName);
        String query = "SELECT * FROM " + (dtbName.isEmpty() ? table : dtbName + "." + table);
        return executeQuery(query);
    }
    
    public SQLReadResult readTable(String tableName) throws SQLException {
        // Passing "" makes the query use the quoted table name alone.
        return readTable("", tableName);
    }
    
    @Override
    public void dispose() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                ErrorReport.report(e);
            }
        }
    }
    
    /**
     * Returns null when the dialect maps the type code to no class, and executeQuery treats that
     * column as unsupported.
     */
    private IColumnDataSetter createColumnDataSetter(int columnType) {
        Class<?> objectType = dbmsUtils.getJavaObjectClass(columnType);
        if (objectType == null) {
            return null;
        }
        // Turns primitive classes such as boolean.class into their wrappers, so both forms of a
        // dialect's answer match the checks below.
        objectType = Primitives.wrap(objectType);
        IColumnDataSetter setter = null;
        if (Boolean.class == objectType){
            setter = new BooleanDataSetter();
        }else if (Integer.class == objectType){
            setter = new IntegerDataSetter();
        }else if (Double.class == objectType){
            setter = new DoubleDataSetter();
        }else if (Date.class == objectType){
            setter = new DateDataSetter();
        }else if (Time.class == objectType){
            setter = new TimeDataSetter();
        }else if (Timestamp.class == objectType){
            setter = new TimestampDataSetter();
        }else if (String.class == objectType){
            setter = new StringDataSetter();
        }else {
            ErrorReport.report("Unexpected java object type for SQL column: " + objectType);
        }
        return setter;
    }
    
    /**
     * One instance serves one column for one query. addData is called once per row in row order,
     * then getAsArray once at the end; the result is a typed array returned as Object.
     */
    private interface IColumnDataSetter {
        void addData(ResultSet resultSet, int columnIndex) throws SQLException;
        Object getAsArray();
    }
    
    /**
     * Stores values as primitive ints; JDBC getInt returns 0 for SQL NULL, so nulls cannot be told
     * apart from zeros.
     */
    private static class IntegerDataSetter implements IColumnDataSetter {
        private final IntArrayList list = new IntArrayList();
        
        @Override
        public void addData(ResultSet rs, int colIndex) throws SQLException {
            int data = getData(rs, colIndex);
            list.add(data);
        }
        
        /**
         * Hook that subclasses override to change how a cell is read while keeping the int
         * storage.
         */
        protected int getData(ResultSet rs, int colIndex) throws SQLException {
            return rs.getInt(colIndex);
        }
        
        @Override
        public Object getAsArray() {
            // Produces an int[] with one entry per row.
            return list.toArray();
        }
    }
    
    /**
     * Stores booleans as 1 or 0, so a boolean column comes out as int[]; SQL NULL reads as false
     * and becomes 0.
     */
    private static class BooleanDataSetter extends IntegerDataSetter {
        @Override
        protected int getData(ResultSet rs, int colIndex) throws SQLException {
            boolean value = rs.getBoolean(colIndex);
            return value ? 1 : 0;
        }
    }
    
    /**
     * JDBC getDouble returns 0 for SQL NULL. BIGINT, DECIMAL and NUMERIC also land here under the
     * default mapping, so integers above 2^53 in magnitude are rounded to the nearest double.
     */
    private static class DoubleDataSetter implements IColumnDataSetter {
        private final DoubleArrayList list = new DoubleArrayList();
        
        @Override
        public void addData(ResultSet rs, int colIndex) throws SQLException {
            double data = rs.getDouble(colIndex);
            list.add(data);
        }
        
        @Override
        public Object getAsArray() {
            return list.toArray();
        }
    }
    
    /**
     * SQL NULL stays a null element; toArray with new String[0] yields a String[] of the right
     * size.
     */
    private static class StringDataSetter implements IColumnDataSetter {
        private final List<String> list = Lists.newArrayList();
        
        @Override
        public void addData(ResultSet rs, int colIndex) throws SQLException {
            String data = rs.getString(colIndex);
            list.add(data);
        }
        
        @Override
        public Object getAsArray() {
            return list.toArray(new String[0]);
        }
    }
    
    /**
     * Shares list storage for the date-like types and keeps SQL NULL as a null element. Subclasses
     * supply the JDBC read and the typed array, because an array of the erased type T cannot be
     * created here.
     */
    private abstract static class ADateDataSetter<T extends java.util.Date> implements IColumnDataSetter {
        private final List<T> list = Lists.newArrayList();
        
        protected abstract T getData(ResultSet resultSet, int columnIndex) throws SQLException;
        protected abstract T[] toArray(List<T> dates);
        
        @Override
        public final void addData(ResultSet resultSet, int columnIndex) throws SQLException {
            list.add(getData(resultSet, columnIndex));
        }
        
        @Override
        public final Object getAsArray() {
            return toArray(list);
        }
    }
    
    /**
     * Reads with getDate and returns a java.sql.Date[].
     */
    private static class DateDataSetter extends ADateDataSetter<Date> {
        @Override
        protected Date getData(ResultSet resultSet, int columnIndex) throws SQLException {
            return resultSet.getDate(columnIndex);
        }

        @Override
        protected Date[] toArray(List<Date> dates) {
            return dates.toArray(new Date[0]);
        }
    }

    /**
     * Reads with getTime and returns a java.sql.Time[].
     */
    private static class TimeDataSetter extends ADateDataSetter<Time> {
        @Override
        protected Time getData(ResultSet resultSet, int columnIndex) throws SQLException {
            return resultSet.getTime(columnIndex);
        }

        @Override
        protected Time[] toArray(List<Time> dates) {
            return dates.toArray(new Time[0]);
        }
    }

    /**
     * Reads with getTimestamp and returns a java.sql.Timestamp[].
     */
    private static class TimestampDataSetter extends ADateDataSetter<Timestamp> {
        @Override
        protected Timestamp getData(ResultSet resultSet, int columnIndex) throws SQLException {
            return resultSet.getTimestamp(columnIndex);
        }

        @Override
        protected Timestamp[] toArray(List<Timestamp> dates) {
            return dates.toArray(new Timestamp[0]);
        }
    }

}
