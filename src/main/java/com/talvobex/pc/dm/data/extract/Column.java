package com.talvobex.pc.dm.data.extract;

import java.io.Serializable;

/**
 * A class to represent a column from the database.
 * 
 */
public class Column implements Comparable<Column>, Serializable {

    private String _name;
    private Integer _type;

    public Column(String name, Integer type) {
        super();
        _name = name;
        _type = type;
    }

    public String getName() {
        return _name;
    }

    public Integer getType() {
        return _type;
    }

    /**
     * Equality, hashing and ordering use only the name. The SQL type plays no part in them.
     */
    public boolean equals(Object obj) {
        return (obj instanceof Column ? _name.equals(((Column) obj)._name) : false);
    }

    public int hashCode() {
        return _name.hashCode();
    }

    public String toString() {
        return _name;
    }

    public int compareTo(Column o) {
        return _name.compareTo(o._name);
    }
}
