package com.wm.edi.standard.framework;

import com.wm.edi.standard.tradacoms.TradacomsFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the registered standards (their factories) by standard name; the built-in
 * standard TRADACOMS is registered from the start.
 */
public class Manager {
  /**
   * Created when the class loads, with TRADACOMS already registered.
   */
  private static Manager _manager = new Manager();

  private Map<String, Factory> _standards = new LinkedHashMap<String, Factory>();

  private Manager() {
    registerStandard(TradacomsFactory.getTradacomsFactory());
  }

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
    // A name registered again replaces the factory but keeps its place in the order tried.
    _standards.put(factory.getStandardName(), factory);
  }

  /**
   * Returns the factory of the named standard, or null if it is not registered.
   */
  public synchronized Factory getStandard(String standardName) {
    return _standards.get(standardName);
  }

  /**
   * Returns the factory of the standard whose start the data source holds; the data
   * source is left where it was.
   */
  public Factory identifyStandard(EDIDataSource source) throws UnknownStandardException {
    List<Factory> factories;
    synchronized (this) {
      // Copied under the lock, so the data is read without holding it.
      factories = new ArrayList<Factory>(_standards.values());
    }
    // Tried in registration order; the first to recognise the data wins.
    for (Iterator<Factory> it = factories.iterator(); it.hasNext();) {
      Factory factory = it.next();
      try {
        char[] start = new char[factory.getCharsToRead()];
        // Marks for exactly the characters read and resets before asking. Each factory and the
        // caller then start at the same place.
        source.mark(start.length);
        int n = 0;
        // read may return fewer characters, and short data stops at its end, so n can be below the
        // length.
        for (int r; n < start.length && (r = source.read(start, n, start.length - n)) > 0;) {
          n += r;
        }
        source.reset();
        if (factory.isStandardRecognized(new String(start, 0, n))) {
          return factory;
        }
      } catch (IOException e) {
        throw new UnknownStandardException(e.toString());
      }
    }
    throw new UnknownStandardException("No standard recognises the data");
  }
}
