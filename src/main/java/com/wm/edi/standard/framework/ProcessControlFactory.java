package com.wm.edi.standard.framework;

/**
 * Gives the process controls of a standard's documents.
 */
public interface ProcessControlFactory {
	/**
	 * The control of the root document, or null.
	 */
	public ProcessControl getRootControl();

	/**
	 * The control of the document the record starts, or null.
	 */
	public ProcessControl getControlFor(String recordName, DocumentInfo thisDoc);
}
