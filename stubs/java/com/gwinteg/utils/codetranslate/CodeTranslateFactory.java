/*
 * Stand-in for the outside code-translation library, which no registry serves: a small working
 * replacement written from its callers in this project.
 */
package com.gwinteg.utils.codetranslate;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Hands out translators reading their tables from a root directory.
 */
public class CodeTranslateFactory {

    private CodeTranslateFactory() {
    }

    public static CodeTranslate getTranslator(String rootDir, Properties properties, Logger logger) {
        return new CodeTranslate(rootDir, logger);
    }
}
