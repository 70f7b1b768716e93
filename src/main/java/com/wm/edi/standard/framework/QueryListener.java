package com.wm.edi.standard.framework;

import com.wm.ff.parse.NodeDefinition;
import com.wm.ff.parse.ParsedElement;
import com.wm.ff.parse.Parser;

/**
 * Told by EDIDocument of the documents and records it goes through.
 */
public interface QueryListener {
	/**
	 * Called before parseRecord with the definition of the record (null if the schema has
	 * none) and the parser that can take its fields out.
	 */
	public void preParseRecord(String key, String docType, NodeDefinition nodeDefinition, Parser rootParser);

	/**
	 * Called after preParseRecord for each record given to a document; info is that document's.
	 */
	public void parseRecord(String key, ParsedElement element, DocumentInfo info);

	/**
	 * A document starts on the record key.
	 */
	public void startEnvelope(String key, String docType);

	/**
	 * The document started on the record key ends.
	 */
	public void endEnvelope(String key, DocumentInfo info);
}
