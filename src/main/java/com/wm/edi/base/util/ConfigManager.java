package com.wm.edi.base.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Keeps the names of the settings the EDI modules allow in properties.cnf, and the
 * listeners to tell when the settings change.
 */
public class ConfigManager {
    /**
     * A set in insertion order: a name registered twice is kept once, at its first place.
     */
    private static final Collection<String> allowedParameters = new LinkedHashSet<String>();
    private static final List<ConfigListener> listeners = new ArrayList<ConfigListener>();

    public static synchronized void addAllowedConfigParameter(String name) {
        allowedParameters.add(name);
    }

    public static synchronized void addAllowedConfigParameters(String[] names) {
        for (int i = 0; i < names.length; i++) {
            allowedParameters.add(names[i]);
        }
    }

    public static synchronized Collection<String> getAllowedConfigParameters() {
        // A copy, so callers can iterate without the lock while other threads register names.
        return new ArrayList<String>(allowedParameters);
    }

    public static synchronized void addConfigListener(ConfigListener listener) {
        listeners.add(listener);
    }

    public static synchronized void removeConfigListener(ConfigListener listener) {
        listeners.remove(listener);
    }

    /**
     * Calls reset on every listener; a listener may remove or add itself meanwhile.
     */
    public static void fireConfigListeners() {
        ConfigListener[] current;
        synchronized (ConfigManager.class) {
            // Copied under the lock and called outside it, so a listener may add or remove
            // listeners safely from the list's side. One added meanwhile is first called on the
            // next firing.
            current = listeners.toArray(new ConfigListener[listeners.size()]);
        }
        for (int i = 0; i < current.length; i++) {
            current[i].reset();
        }
    }
}
