package com.wm.edi.standard.framework;

/**
 * No registered standard recognises the data.
 */
public class UnknownStandardException extends Exception {
	/**
	 * Checked exception: callers must catch or declare it.
	 */
	public UnknownStandardException(String message) {
		super(message);
	}
}
