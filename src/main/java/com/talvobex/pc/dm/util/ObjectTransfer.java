package com.talvobex.pc.dm.util;

/**
 *
 * Class: ObjectTransfer
 *
 * Purpose: Holds a named object together with its parent hierarchy.
 *
 */
public class ObjectTransfer {
  private String _key;
  private ParentHierachy _parent;
  private Object _object;

  /**
   *
   * Method: ObjectTransfer  - constructor
   *
   * @param key name of object
   * @param parent parent of object
   * @param object the object itself
   */
  public ObjectTransfer(String key, ParentHierachy parent, Object object) {
    // Values are stored as given, without null checks. There are no setters, and the parent chain
    // is shared, not copied.
    _key = key;
    _parent = parent;
    _object = object;
  }

  /**
   * Method: getKey
   *
   * @return name of object
   */
  public String getKey() {
    return _key;
  }

  /**
   * Method: getParentHierarchy
   *
   * @return the parent
   */
  public ParentHierachy getParentHierarchy() {
    return _parent;
  }

  /**
   * Method: getValue
   *
   * @return the value of object
   */
  public Object getValue() {
    return _object;
  }
}
