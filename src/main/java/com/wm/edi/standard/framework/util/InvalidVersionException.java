package com.wm.edi.standard.framework.util;

/**
 * The data is of a version its standard does not support.
 */
public class InvalidVersionException extends Exception {
	/**
	 * Checked exception: callers must catch or declare it.
	 */
	public InvalidVersionException(String message) {
		super(message);
	}
}
