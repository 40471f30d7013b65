/*
 * Stand-in for the outside code-translation library, which no registry serves: a small working
 * replacement written from its callers in this project.
 */
package com.gwinteg.utils.codetranslate.exceptions;

/**
 * No row of the translation table matches the given source values.
 */
public class CodeTranslateNoMatchException extends Exception {

    private static final long serialVersionUID = 1L;

    public CodeTranslateNoMatchException(String message) {
        super(message);
    }
}
