/*
 * Stand-in for the outside code-translation library, which no registry serves: a small working
 * replacement written from its callers in this project.
 */
package com.gwinteg.utils.codetranslate;

/**
 * A source field name with the value to translate.
 */
public class FieldValue {
    final String _name;
    final String _value;

    public FieldValue(String name, String value) {
        _name = name;
        _value = value;
    }
}
