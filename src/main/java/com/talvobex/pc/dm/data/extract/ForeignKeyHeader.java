/*
 * A lighter form of ForeignKey that keeps only source, direction and the other table's name.
 * Equality, hashing and ordering use direction plus name, so two headers that differ only in
 * source are equal. Its SOURCE and DIRECTION enums are separate types from those in ForeignKey, so
 * values cannot be passed from one to the other.
 */
package com.talvobex.pc.dm.data.extract;

/**
 * A class to model cross references between tables.
 * 
 * Only the direction and the name of the other table are kept.
 * 
 *
 */
public class ForeignKeyHeader implements Comparable<ForeignKeyHeader> {

    public enum SOURCE { FILE, DB };
    public enum DIRECTION {IN, OUT };

    private final SOURCE _source;
    private DIRECTION _direction;
    private String _name;

    public ForeignKeyHeader(SOURCE source, DIRECTION direction, String name) {
        _direction = direction;
        _name = name;
        _source = source;
    }

    public DIRECTION getDirection() {
        return _direction;
    }

    public String getName() {
        return _name;
    }

    public SOURCE getSource() {
        return _source;
    }

    public int compareTo(ForeignKeyHeader o) {
        return getKey().compareTo(o.getKey());
    }

    @Override 
    public boolean equals(Object obj) {
        return (obj instanceof ForeignKeyHeader ? (getKey().equals(((ForeignKeyHeader)obj).getKey())) : false);
    }

    @Override 
    public int hashCode() {
        return getKey().hashCode();
    }

    /**
     * For example, direction OUT and name CLAIM give "OUTCLAIM".
     */
    public String getKey() {
        return _direction + _name;
    }

    public String toString() {
        return  "[Direction " + _direction + ", Table " + _name + "]";
    }
}
