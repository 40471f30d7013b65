package com.talvobex.pc.dm.util;

import com.talvobex.pc.dm.exception.DAException;

import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;

/**
 * Class: PropertyHelper
 * <p/>
 * Purpose: Load property configurations
 * <p/>
 */
public class PropertyHelper {

  /**
   * Name of the system property whose value selects an environment-specific file.
   */
  private static final String _PC_ENV = "gw.pc.env";
  private static final ClassLoader _CL = PropertyHelper.class.getClassLoader();

  private Properties _properties = new Properties();
  private String _environment;
  /**
   * Applied to keys on every set and get, but not by merge, getAllProperties or the constructors.
   */
  private String _prefix = "";

  public PropertyHelper() {
  }

  /**
   * Method: PropertyHelper
   * <p/>
   * Purpose: loads <filename>.<value of environment system property>.properties if given, then
   * <filename>.<value of gw.pc.env system property>.properties, and lastly the required <filename>.properties
   *
   * @param name        the name of property file
   * @param environment the environment system property name
   * @throws DAException exception errors
   */
  public PropertyHelper(String name, String environment) throws DAException {
    // CompositeConfiguration returns a key from the first configuration added that has it, so the
    // order of the addConfig calls below sets precedence.
    final CompositeConfiguration config = new CompositeConfiguration();

    if (StringUtils.isNotEmpty(environment)) {
      addConfig(name, environment, config, false);
    }

    // Precedence is the caller's environment file, then the gw.pc.env file, then the base file;
    // only the base file is required.
    addConfig(name, _PC_ENV, config, false);
    addConfig(name, "", config, true);

    // Holds the system property name passed in, not its value.
    _environment = environment;

    final Iterator<String> keys = config.getKeys();
    while (keys.hasNext()) {
      final String next = keys.next();
      // Values are flattened to single strings; delimiter parsing is off, so commas stay literal.
      _properties.setProperty(next, config.getString(next));
    }
  }

  /**
   * Method: PropertyHelper
   * <p/>
   * Purpose: Loads a set of properties
   *
   * @param name The property name to load
   * @throws DAException exception errors
   */
  public PropertyHelper(String name) throws DAException {
    this(name, null);
  }

  /**
   * Method: PropertyHelper
   * <p/>
   * Purpose: create properties using a copy of existing properties
   *
   * @param existingProperties the existing properties
   */
  public PropertyHelper(Map<Object, Object> existingProperties) {
    for (Object key : existingProperties.keySet()) {
      // A null value throws NullPointerException; keys and values are stored via toString.
      _properties.put(key.toString(), existingProperties.get(key).toString());
    }
  }

  /**
   * Method: getEnvironment
   *
   * @return the environment
   */
  public String getEnvironment() {
    return _environment;
  }

  /**
   * Method: getPrefix
   *
   * @return the prefix
   */
  public String getPrefix() {
    return _prefix;
  }

  /**
   * Method: setPrefix
   * <p/>
   * Purpose: set the property prefix
   *
   * @param prefix the prefix to set
   */
  public void setPrefix(String prefix) {
    _prefix = prefix != null ? prefix : "";
  }

  /**
   * Method: getAllProperties
   *
   * @return the properties
   */
  public Properties getAllProperties() {
    // Returns the live object, so changes made through it affect this helper.
    return _properties;
  }

  /**
   * Method: setProperty
   * <p/>
   * Purpose: Adds a property
   *
   * @param key   the property to add
   * @param value the value to set
   */
  public void setProperty(String key, String value) {
    if (value == null) {
      // Properties rejects null values, so null is stored as an empty string; getIntProperty and
      // getLongProperty then return null for it.
      value = "";
    }
    _properties.setProperty(_prefix + key, value);
  }

  /**
   * Method: setProperty
   * <p/>
   * Purpose: Adds/overwrites a property
   *
   * @param key   the property to add
   * @param value the value to set
   */
  public void setProperty(String key, Integer value) {
    final String strValue = (value != null ? value.toString() : "");
    _properties.setProperty(_prefix + key, strValue);
  }

  /**
   * Method: setProperty
   * <p/>
   * Purpose: Adds a property with default value
   *
   * @param key     the property to add
   * @param value   the value to set if it is not empty
   * @param _default a default value to set if the value passed is not set
   */
  public void setProperty(String key, String value, String _default) {
    // A null or empty value falls back to _default, and a null _default is stored as "".
    setProperty(key, StringUtils.isNotEmpty(value) ? value : _default);
  }

  /**
   * Method: getProperty
   * <p/>
   * Purpose: Gets a string property
   *
   * @param key the property to get
   * @return the property value
   */
  public String getProperty(String key) {
    return _properties.getProperty(_prefix + key);
  }

  /**
   * Method: getIntProperty
   * <p/>
   * Purpose: Gets an integer property
   *
   * @param key the property to get
   * @return the property value
   */
  public Integer getIntProperty(String key) {
    final String value = getProperty(key);
    // Missing or empty gives null; any other non-integer text throws NumberFormatException.
    return (StringUtils.isNotEmpty(value) ? Integer.valueOf(value) : null);
  }

  /**
   * Method: getIntMinMaxProp
   * <p/>
   * Purpose: Gets an integer within the given properties
   *
   * @param key        the property to get
   * @param min        minimun value the property can have
   * @param max        maximum value the property can have
   * @param _default   the default value if the property is not set or out of range
   * @return the property value
   */
  public Integer getIntMinMaxProp(String key, Integer min, Integer max, Integer _default) {
    final Integer property = getIntProperty(key);
    // Bounds are inclusive. Example: min 1, max 10 and a value of 11 returns _default. A null min
    // or max throws NullPointerException on unboxing.
    if (property != null && property <= max && property >= min) {
      return property;
    }

    return _default;
  }

  /**
   * Method: getLongProperty
   * <p/>
   * Purpose: Gets a long property
   *
   * @param key the property to get
   * @return the property value
   */
  public Long getLongProperty(String key) {
    final String value = getProperty(key);
    return (StringUtils.isNotEmpty(value) ? Long.valueOf(value) : null);
  }

  /**
   * Method: getLongMinMaxProp
   * <p/>
   * Purpose: Gets a long within the given properties
   *
   * @param key        the property to get
   * @param min        minimun value the property can have
   * @param max        maximum value the property can have
   * @param _default   the default value if the property is not set or out of range
   * @return the property value
   */
  public Long getLongMinMaxProp(String key, Long min, Long max, Long _default) {
    final Long property = getLongProperty(key);
    if (property != null && property <= max && property >= min) {
      return property;
    }

    return _default;
  }

  /**
   * Method: getBooleanProperty
   * <p/>
   * Purpose: Check if a boolean property is set
   *
   * @param key the property name to get the boolean value
   * @return true or false
   */
  public boolean getBooleanProperty(String key) {
    // Only "true" in any letter case gives true; missing or any other value gives false.
    return Boolean.parseBoolean(getProperty(key));
  }

  /**
   * Method: getRequiredProp
   * <p/>
   * Purpose: Check to see if required property exists - if missing then throw exception
   *
   * @param key     the property to check
   * @param message the migration exception message in case of error
   * @return the property value
   * @throws DAException exception from data access
   */
  public String getRequiredProp(String key, String message) throws DAException {
    // Tests presence only, so a key holding an empty string passes.
    if (!_properties.containsKey(_prefix + key)) {
      if (message == null) {
        message = "missing property [" + _prefix + key + "]";
      }
      throw new DAException(message);
    }
    return getProperty(key);
  }

  /**
   * Method: getRequiredProp
   * <p/>
   * Purpose: Check to see if required property exists - if missing then throw exception
   *
   * @param key the property to check
   * @return the property value
   * @throws DAException exception from data access
   */
  public String getRequiredProp(String key) throws DAException {
    return getRequiredProp(key, null);
  }

  /**
   * Method: getPropertyOrDefault
   *
   * @param key      the property to get
   * @param _default default value if property is not set
   * @return current value or default
   */
  public String getPropertyOrDefault(String key, String _default) {
    final String value = getProperty(key);
    // Only a missing key gives the default; an empty value is returned as it is.
    return value != null ? value : _default;
  }

  /**
   * Method: merge
   * <p/>
   * Purposes: merge one property into this one
   *
   * @param helper the property to merge
   */
  public void merge(PropertyHelper helper) {
    final Properties properties = helper.getAllProperties();
    // Keys are copied as stored, with no prefix added, and overwrite existing entries.
    for (Object key : properties.keySet()) {
      _properties.setProperty(key.toString(), properties.get(key).toString());
    }
  }

  /**
   * Method: clone
   * <p/>
   * Purposes: create a copy of this property object
   *
   * @return the cloned property
   */
  @Override
  public PropertyHelper clone() {
    // Only the properties are copied; environment and prefix start at their defaults on the copy.
    final PropertyHelper clone = new PropertyHelper();
    clone._properties = (Properties) _properties.clone();
    return clone;
  }

  /**
   * Method: addConfig
   * <p/>
   * Purpose: Add loaded configuration to composite
   *
   * @param name        filename to use
   * @param environment environment property
   * @param config      composite version to add to
   * @param throwError  true means throw error, false do nothing on error
   * @throws DAException Migration Exception error
   */
  private void addConfig(String name, String environment, CompositeConfiguration config, boolean throwError)
          throws DAException {
    if (!StringUtils.isEmpty(environment)) {
      // An unset system property gives "null." here. Example: name "logging" with the property set
      // to "dev" gives "logging.dev.properties".
      environment = System.getProperty(environment) + ".";
    } else {
      environment = "";
    }

    final String fullName = name + "." + environment + "properties";
    try {
      final PropertiesConfiguration props = new PropertiesConfiguration();
      props.setDelimiterParsingDisabled(true);

      // Looked up on the classpath of this class's loader; a missing optional file is skipped
      // silently.
      final URL url = _CL.getResource(fullName);
      if (url != null) {
        props.load(url);
        config.addConfiguration(props);
      } else if (throwError) {
        throw new DAException("unable to load property file " + name);
      }
    } catch (ConfigurationException e) {
      if (throwError) {
        throw new DAException("unable to load property file " + name, e);
      }
    }
  }
}
