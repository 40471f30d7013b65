package com.talvobex.pc.dm.util;

/**
 *
 * Class: ParentHierachy
 *
 * Purpose: holds chain of objects for building hierarchy
 *
 */
public class ParentHierachy {
  private ParentHierachy _parent;
  private Object _object;

  /**
   *
   * Method: ParentHierachy - constructor
   *
   * @param parent the next link up the chain, or null
   * @param object the object held at this link
   */
  public ParentHierachy(ParentHierachy parent, Object object) {
    _parent = parent;
    _object = object;
  }

  /**
   *
   * Method: findParent - retrieve the first object in the parent chain whose class is equal to _class
   *
   * @param _class Class to search for
   * @return The parent object or null if the parent chain is exhausted without hitting _class
   */
  public Object findParent(Class<?> _class) {
    // The search starts at this link and needs an exact class match, so subclasses do not match. A
    // null object at any visited link throws NullPointerException.
    if(_object.getClass().equals(_class)) {
      return (_object);
    } else if(_parent == null) {
      return (null);
    } else {
      return (_parent.findParent(_class));
    }
  }

  @Override
  public String toString() {
    StringBuilder chain = new StringBuilder();
    StringBuilder separator = new StringBuilder("-> ");

    // Walks from this link up to the root, one line per link.
    ParentHierachy parent = this;
    while(parent != null) {
      chain = updateChain(parent._object, chain, separator);
      parent = parent._parent;
      // Each level up gets one more leading space. Example: "-> a", " -> b", "  -> c".
      separator.insert(0, ' ');
    }
    return (chain.toString());
  }

  private StringBuilder updateChain(Object object, StringBuilder chain, StringBuilder separator) {
    chain.append(separator.toString());
    chain.append(object);
    chain.append('\n');
    return (chain);
  }
}
