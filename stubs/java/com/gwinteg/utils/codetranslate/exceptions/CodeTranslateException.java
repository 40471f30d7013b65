/*
 * Stand-in for the outside code-translation library, which no registry serves: a small working
 * replacement written from its callers in this project.
 */
package com.gwinteg.utils.codetranslate.exceptions;

/**
 * A translation table could not be read, or a source field is not one of its columns.
 */
public class CodeTranslateException extends Exception {

    private static final long serialVersionUID = 1L;

    public CodeTranslateException(String message) {
        super(message);
    }

    public CodeTranslateException(String message, Throwable cause) {
        super(message, cause);
    }
}
