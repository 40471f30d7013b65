/*
 * Describes one relationship from a table to another table. It records where the key came from (a
 * file or the database), its direction, the other table, that table's key column and the reference
 * column. Equality, hashing and ordering all use a single string key built from direction, table
 * and both columns, so source plays no part in them.
 */
package com.talvobex.pc.dm.data.extract;

import java.io.Serializable;

/**
 * A class to represent primary/foreign key relationship between tables.
 * 
 *  Used to model the one-to-many and many-to-one relationships that 
 *  exist in the SQL data model.
 * 
 */
public class ForeignKey implements Comparable<ForeignKey>, Serializable {

    public enum SOURCE { FILE, DB };
    public enum DIRECTION {IN, OUT };

    private final SOURCE _source;

    private final DIRECTION _direction;
    private final String _targetTable;
    private final String _keyColumn;
    private final String _referenceColumn;

    public ForeignKey(SOURCE source, DIRECTION direction, String table,
            String keyColumn, String referenceColumn) {
        _source = source;
        _direction = direction;
        _targetTable = table;
        _keyColumn = keyColumn;
        _referenceColumn = referenceColumn;
    }

    public SOURCE getSource() {
        return _source;
    }

    public DIRECTION getDirection() {
        return _direction;
    }

    public String getTable() {
        return _targetTable;
    }

    public String getKeyColumn() {
        return _keyColumn;
    }

    public String getReferenceColumn() {
        return _referenceColumn;
    }

    /**
     * Concatenates the values without separators, for example IN, CLAIM, POLICY_ID and ID give
     * "INCLAIMPOLICY_IDID".
     */
    public String getKey() {
        return _direction + _targetTable + _keyColumn + _referenceColumn;
    }

    public String getXMLColumnName() {
        // OUT keys use the reference column alone, for example POLICY_ID. IN keys join the other
        // table and its key column, for example CLAIM with POLICY_ID gives CLAIM_POLICY_ID.
        return (_direction == ForeignKey.DIRECTION.OUT) ? _referenceColumn : _targetTable + "_" + _keyColumn;
    }

    @Override 
    public int compareTo(ForeignKey o) {
        return getKey().compareTo(o.getKey());
    }

    @Override 
    public boolean equals(Object obj) {
        return (obj instanceof ForeignKey ? (getKey().equals(((ForeignKey)obj).getKey())) : false);
    }

    @Override 
    public int hashCode() {
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        return  "[Source " + _source + ", Direction " + _direction + ", Other Table " + _targetTable +
        " Reference Column " +  _referenceColumn + ", Other Table Key Column " + _keyColumn + "]";
    }
}
