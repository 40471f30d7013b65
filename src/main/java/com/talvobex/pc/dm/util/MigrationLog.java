/*
 * Exposes one named log4j logger per area of the migration code as static constants, each made by
 * loadLogger. The first call to find the root logger without appenders sets up logging, and later
 * calls only look up their names.
 */
package com.talvobex.pc.dm.util;

import com.talvobex.pc.dm.exception.DAException;

import java.util.Enumeration;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/*
 * Class: Migration Log
 *
 * Purpose: Manages application logging
 *
 */
public class MigrationLog {
  /**
   * Static fields initialize in declaration order, so the load for CODE_TRANSFORM is the one that
   * configures logging.
   */
  public static final Logger CODE_TRANSFORM = loadLogger("CodeTransform");
  public static final Logger CODE_TRANSLATE = loadLogger("CodeTranslate");
  public static final Logger CONTROLLER = loadLogger("Controller");
  public static final Logger DATA_ACCESS = loadLogger("DataAccess");
  public static final Logger EXTRACT = loadLogger("Extract");
  public static final Logger JAXB = loadLogger("JAXB");
  public static final Logger INTEGRATION = loadLogger("Integration");
  public static final Logger TESTING = loadLogger("Testing");
  public static final Logger TRANSLATORS = loadLogger("Translators");
  public static final Logger UTIL = loadLogger("Util");

  private static final String _CONFIG_FILE = "logging";

  private MigrationLog() {
  }

  /**
   * Method: loadLogger
   *
   * Purpose: Initialize the logger
   *
   * @param key The logger to load
   * @return A handle to the logger
   */
  private static Logger loadLogger(String key) {
    try {
      final Enumeration<?> appenders = Logger.getRootLogger().getAllAppenders();
      // An empty appender list means logging is not yet set up. The console default at DEBUG goes
      // in first, and the properties applied after it can then change the level and appenders.
      if (!appenders.hasMoreElements()) {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.DEBUG);
        PropertyHelper config = new PropertyHelper(_CONFIG_FILE);
        PropertyConfigurator.configure(config.getAllProperties());
      }

      return (org.apache.log4j.Logger.getLogger(key));
    } catch (DAException e) {
      System.out.println("\n\n\n\n" + "****WARNING**** : Unable to load logger");
      // The console appender is already in place unless the failure came before it.
      if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
        BasicConfigurator.configure();
      }
      return (org.apache.log4j.Logger.getLogger(key));
    }
  }
}
