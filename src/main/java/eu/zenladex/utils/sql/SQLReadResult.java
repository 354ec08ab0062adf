/*
 * Holds one query result: an unchangeable map from each supported column's metadata to its value
 * array, kept in insertion order, plus the set of skipped columns. Both are copied when
 * constructed, so later changes to the caller's map or collection do not show here.
 */
package eu.zenladex.utils.sql;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class SQLReadResult {
    
    private final Map<SQLColumnMetadata, Object> data;
    private final Set<SQLColumnMetadata> unsupportedColumns;
    
    public SQLReadResult(Map<SQLColumnMetadata, Object> data, Collection<SQLColumnMetadata> unsupportedColumns) {
        this.data = ImmutableMap.copyOf(checkNotNull(data));
        this.unsupportedColumns = ImmutableSet.copyOf(unsupportedColumns);
    }
    
    /**
     * Each value is a typed array built by SQLDatabaseReader, such as int[], double[], String[] or
     * a java.sql date array, one entry per row.
     */
    public Map<SQLColumnMetadata, Object> getData() {
        return data;
    }
    
    public Set<SQLColumnMetadata> getUnsupportedColumns() {
        return unsupportedColumns;
    }
    
    /**
     * True when at least one column was left out of getData because its type could not be read.
     */
    public boolean hasUnsupportedColumns() {
        return unsupportedColumns!= null && !unsupportedColumns.isEmpty();
    }
    
}
