package com.talvobex.pc.dm.util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.log4j.Logger;

/**
 *
 * Class: NumberGenerator
 *
 * Purpose: utility class for generating public ids; tokens of the form ${prefix:key} are replaced with the prefix
 * followed by a number read from file and incremented by 1.  The tokens are replaced using the replaceMap contained
 * in the class, so a token keeps its number for the life of the object.
 *
 */
public class NumberGenerator {
  private final static String _LOG_PREFIX = NumberGenerator.class.getSimpleName() + " - ";
  private final static Logger _logger = MigrationLog.UTIL;
  private static final String _FILES_DIR = "files";

  /**
   * Group 1 is the prefix including its colon; the class also matches commas. Example: "${AB:x1}"
   * gives prefix "AB:" and key "x1", and the map key "AB:x1" is exactly what StrSubstitutor looks
   * up.
   */
  private static final Pattern _pubIdPattern = Pattern.compile("\\$\\{([a-z,A-Z,0-9]*:)([\\w]*)\\}");

  /**
   * Used for an empty file before any increment, so the first incremented number from a new file
   * is 2.
   */
  private static String _FIRST_NUMBER = "1";
  private HashMap<String, String> _replaceMap = new HashMap<String, String>();

  /**
   *
   * Method: getNumberFromFile
   *
   * Purpose: get a number from file and optionally increment the number
   *
   * NOTE!!! : THIS METHOD IS NOT THREAD SAFE!
   *
   * @param rootDir directory to find file 'file'
   * @param fileName the filename to locate or create containing the number
   * @param prefix prefix for the returned number
   * @param increment should number be incremented #true means increment
   * @return the number in the file resulting from any increment operation
   * @throws IOException
   */
  public static String getNumberFromFile(final File rootDir, final String fileName, final String prefix, boolean increment) throws IOException {
    if (_logger.isDebugEnabled()) {
      _logger.debug(_LOG_PREFIX + "getNumberFromFile: Entry");
    }

    // get the next number from file and increment by one
    String number = null;

    // if the files directory does not exist, create it.
    final File root = new File(rootDir, _FILES_DIR);
    final File file = new File(root, fileName);
    // The results of mkdirs and createNewFile are not checked; a failure shows up as an
    // IOException when the file is opened.
    if (!file.getParentFile().exists()) {
      root.mkdirs();
    }
    if (!file.exists()) {
      file.createNewFile();
    }

    FileWriter writer = null;
    FileReader reader = null;

    try {
      reader = new FileReader(file);
      String line = IOUtils.toString(reader);

      if (StringUtils.isEmpty(line)) {
        line = _FIRST_NUMBER;
      }

      // A file starting with '#' yields null and is left unwritten.
      if (line.startsWith("#")) {
        return null;
      }
      // Content that is not a whole number throws NumberFormatException before anything is
      // written.
      Long cnt = new Long(line.trim());

      if (increment) {
        cnt++;
      }

      number = cnt.toString();

      // Closed before the writer opens the same file, because FileWriter truncates it.
      reader.close();

      // The file is rewritten even when increment is false, leaving the same value.
      writer = new FileWriter(file);
      IOUtils.write(number, writer);

    } finally {
      IOUtils.closeQuietly(reader);
      IOUtils.closeQuietly(writer);
    }
    // The prefix goes only into the return value; the file holds the bare number.
    number = prefix + number;

    if (_logger.isDebugEnabled()) {
      _logger.debug(_LOG_PREFIX + "getNumberFromFile new number: " + number);
    }
    return number;
  }

  /**
   *
   * Method: replacePublicIdTokens
   *
   * Purpose: replace pubid tokens found in original with numbers and update replaceMap.
   *
   * NOTE!!! : THIS METHOD IS NOT THREAD SAFE!
   *
   * @param original String to scan for pubid number tokens
   * @param rootDir directory to locate file 'fileName' that contains current number
   * @param fileName file name containing current number
   * @return data with tokens replaced with numbers
   * @throws IOException
   */
  public String replacePublicIdTokens(final String original, final File rootDir, final String fileName) throws IOException {
    Matcher matcher = _pubIdPattern.matcher(original);

    while (matcher.find()) {
      String prefix = matcher.group(1);
      String key = matcher.group(2);
      if (_logger.isDebugEnabled()) {
        _logger.debug(_LOG_PREFIX + "replacePublicIdTokens replace " + key);
      }
      // Each distinct prefix+key draws one number for the object's life and is reused on later
      // matches and later calls. All prefixes share the one counter file.
      if (!_replaceMap.containsKey(prefix + key)) {
        _replaceMap.put(prefix + key, NumberGenerator.getNumberFromFile(rootDir, fileName, prefix, true));
      }
    }
    // Every entry gathered by earlier calls also applies here; tokens with no map entry are left
    // as written.
    StrSubstitutor substitutor = new StrSubstitutor(_replaceMap);
    if (_logger.isDebugEnabled()) {
      _logger.debug(_LOG_PREFIX + "replacePublicIdTokens replacement map " + _replaceMap);
    }
    return (substitutor.replace(original));
  }
}
