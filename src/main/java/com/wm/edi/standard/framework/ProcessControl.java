package com.wm.edi.standard.framework;

/**
 * The settings that govern the processing of one level of documents.
 */
public interface ProcessControl {
	/**
	 * Called after the start record is read into thisDoc, so its values are there.
	 */
	public boolean shouldValidate(DocumentInfo thisDoc);

	public boolean shouldValidateControlNumber();

	/**
	 * A null sender or receiver id keeps the one already set.
	 */
	public boolean shouldSplit();

	/**
	 * The internal id of the document's sender.
	 */
	public String identifySender(DocumentInfo parent, DocumentInfo data);

	/**
	 * The internal id of the document's receiver.
	 */
	public String identifyReceiver(DocumentInfo parent, DocumentInfo data);

	public String getCustomSetting(String name);

	/**
	 * 3 log an error, 4 log a warning, 5 reject.
	 */
	public int getOutOfSequenceAction();

	/**
	 * 3 log an error, 4 log a warning, 5 reject.
	 */
	public int getDuplicateAction();
}
