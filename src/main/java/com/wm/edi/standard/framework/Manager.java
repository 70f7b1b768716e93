package com.wm.edi.standard.framework;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the registered standards (their factories) by standard name.
 */
public class Manager {
  private static Manager _manager = new Manager();

  private Map<String, Factory> _standards = new LinkedHashMap<String, Factory>();

  /**
   * Returns the manager.
   */
  public static Manager getManager() {
    return _manager;
  }

  /**
   * Registers the factory of a standard under its standard name.
   */
  public synchronized void registerStandard(Factory factory) {
    _standards.put(factory.getStandardName(), factory);
  }

  /**
   * Returns the factory of the named standard, or null if it is not registered.
   */
  public synchronized Factory getStandard(String standardName) {
    return _standards.get(standardName);
  }
}
