package com.wm.edi.standard.framework;

import com.wm.ff.parse.DelimiterExtractorContainer;
import com.wm.ff.parse.ParsedElement;
import com.wm.ff.parse.interfaces;

/**
 * An EDI standard as its Factory creates it for parsing one data source.
 */
public interface Standard {
	public String getStandardName();

	/**
	 * The versions that may be parsed, null if any.
	 */
	public String[] getSupportedVersions();

	/**
	 * Reads the delimiters from the data into the parser before any record is parsed.
	 */
	public DelimiterExtractorContainer getDelimiterExtractor();

	/**
	 * Must be an EDIRecordParser, as EDIDocument casts it.
	 */
	public interfaces.RecordParser getRecordParser();

	/**
	 * A DefaultRecordIdentifier gives the position of the record id; any other means field 0.
	 */
	public interfaces.RecordIdentifier getRecordIdentifier();

	/**
	 * The root template for data starting with the record.
	 */
	public Template getTemplate(ParsedElement firstRecord);

	public ProcessControlFactory getProcessControlFactory();
}
