package com.wm.edi.base.util;

/**
 * Told when the EDI settings have changed.
 */
public interface ConfigListener {
    /**
     * Drops what was read from the settings, so that they are read again.
     */
    public void reset();
}
