package com.wm.edi.standard.framework;

/**
 * An EDI standard as its Factory creates it for parsing one data source.
 */
public interface Standard {
}
