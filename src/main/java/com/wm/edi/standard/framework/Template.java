package com.wm.edi.standard.framework;

import com.wm.edi.standard.framework.util.BuildResult;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.ParseStatus;
import com.wm.ff.parse.ParsedElement;
import com.wm.ff.parse.StorageException;

/**
 * Knows the structure of one level of a standard's documents. EDIDocument asks the
 * template of the current document what each record means (getBuildResults) and tells
 * it the records, the start and end of its documents and of their children.
 */
public interface Template {
	/**
	 * The result may be one of BuildResult's shared arrays (ONE_START, ONE_ERROR), which every
	 * caller sees, so callers must not write into it.
	 */
	public BuildResult[] getBuildResults(String recordName, ParsedElement record);

	/**
	 * The template of the child document the last start result opens.
	 */
	public Template getChildTemplate();

	public DocumentInfo createDocumentInfo();

	/**
	 * Called with the record that starts the document, before its process control is asked.
	 */
	public void setDocumentStartInfo(String recordName, ParsedElement record, DocumentInfo info, ParseStatus status, NodeUsage usage) throws StorageException;

	/**
	 * Called with every record of the document, its start and end record included.
	 */
	public void setDocumentInfo(String recordName, ParsedElement record, DocumentInfo info, ParseStatus status, NodeUsage usage) throws StorageException;

	/**
	 * Called when a child document is closed, before its info is stored.
	 */
	public void addChildDocument(DocumentInfo childInfo, Template childTemplate);

	public void setChildDocumentInfo(DocumentInfo parentInfo, DocumentInfo childInfo);

	public void getInfoFromParent(DocumentInfo thisInfo, DocumentInfo parentInfo);

	public void close(DocumentInfo info);

	public boolean startsEnvelope(String recordName);

	public boolean endsEnvelope(String recordName);

	/**
	 * The name of this template's level (e.g. "envelopeDocuments").
	 */
	public String getDocType();

	public void getCustomSettings(ProcessControl control);

	public void setSplit(boolean split);

	public void setValidate(boolean validate);

	public void setValidateControlNumber(boolean validate);

	public void setDuplicateControlNumberAction(int action);

	public void setOutOfSequenceControlNumberAction(int action);

	public void setReprocessing(String level);

	public void setUpdateControlNumber(boolean updateControlNumber);
}
