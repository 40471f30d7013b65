/*
 * Stand-in for the outside code-translation library, which no registry serves: a small working
 * replacement written from its callers in this project.
 */
package com.gwinteg.utils.codetranslate;

import com.gwinteg.utils.codetranslate.exceptions.CodeTranslateException;
import com.gwinteg.utils.codetranslate.exceptions.CodeTranslateNoMatchException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Translates source values to a target code through one table per target field: the file
 * {@code <rootDir>/<targetField>.csv}, whose header names the source fields and then the target
 * field, one comma separated row per translation.
 */
public class CodeTranslate {
    private final String _rootDir;
    private final Logger _logger;

    CodeTranslate(String rootDir, Logger logger) {
        _rootDir = rootDir;
        _logger = logger;
    }

    public String convert(String targetField, FieldValue... sourceFields)
            throws CodeTranslateException, CodeTranslateNoMatchException {
        File table = new File(_rootDir, targetField + ".csv");
        List<String> lines;
        try {
            lines = Files.readAllLines(table.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new CodeTranslateException("unable to read translation table " + table, e);
        }
        if (lines.isEmpty()) {
            throw new CodeTranslateException("empty translation table " + table);
        }
        List<String> header = Arrays.asList(lines.get(0).trim().split(",", -1));
        int target = header.size() - 1;
        int[] columns = new int[sourceFields.length];
        for (int x = 0; x < sourceFields.length; x++) {
            columns[x] = header.indexOf(sourceFields[x]._name);
            if (columns[x] < 0 || columns[x] == target) {
                throw new CodeTranslateException("unknown source field " + sourceFields[x]._name + " in " + table);
            }
        }
        for (String line : lines.subList(1, lines.size())) {
            String[] row = line.trim().split(",", -1);
            if (row.length != header.size()) {
                continue;
            }
            boolean match = true;
            for (int x = 0; x < sourceFields.length && match; x++) {
                match = row[columns[x]].equals(sourceFields[x]._value);
            }
            if (match) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("convert " + targetField + " to " + row[target]);
                }
                return row[target];
            }
        }
        throw new CodeTranslateNoMatchException("no " + targetField + " for " + describe(sourceFields));
    }

    private static String describe(FieldValue[] sourceFields) {
        StringBuilder sb = new StringBuilder();
        for (FieldValue field : sourceFields) {
            sb.append(field._name).append('=').append(field._value).append(' ');
        }
        return sb.toString().trim();
    }
}
