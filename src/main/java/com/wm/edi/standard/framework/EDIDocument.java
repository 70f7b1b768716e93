package com.wm.edi.standard.framework;

import com.wm.edi.standard.framework.util.BuildResult;
import com.wm.edi.standard.framework.util.InvalidVersionException;
import com.wm.ff.parse.DefaultRecordIdentifier;
import com.wm.ff.parse.EDIRecordParser;
import com.wm.ff.parse.NodeDefinition;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.ParsedElement;
import com.wm.ff.parse.Parser;
import com.wm.ff.parse.StorageException;
import com.wm.ff.parse.interfaces;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Goes through the records of EDI data with the templates of its standard and
 * records what documents the data holds: one DocumentInfo per document, each level
 * of documents in its own DocumentInfoSet under the root set.
 * <p>
 * For each record the template of the innermost open document tells what it means
 * (getBuildResults). A start result opens a child document with the template's child
 * template (createDocumentInfo, getInfoFromParent, the parent's setChildDocumentInfo,
 * setDocumentStartInfo, then the settings of the process control for the record); an
 * end result closes the innermost document (close, the parent's addChildDocument,
 * then the info is stored). The record itself goes to setDocumentInfo of the document
 * it belongs to: the one it opens, the one it ends (an end result with a usage), or
 * the innermost one. An error result is an unexpected record of the innermost
 * document; where the template has a child template for it, it opens a child
 * document as a start result does.
 */
public class EDIDocument {
	private EDIDataSource _source;
	private DocumentInfoSet _root;
	private List _listeners = new ArrayList();
	private String _reprocessingLevel;
	private boolean _updateControlNumber;

	private Standard _standard;
	private ProcessControlFactory _controls;
	private Parser _parser;
	private Stack _open = new Stack();
	private Map _usages = new HashMap();

	public EDIDocument(EDIDataSource source) {
		_source = source;
	}

	/**
	 * Parses the data again as a stored document of the given level (its file type).
	 */
	public void setReprocessingMode(String level, boolean updateControlNumber) {
		_reprocessingLevel = level;
		_updateControlNumber = updateControlNumber;
	}

	public void addEDIDocumentListener(QueryListener listener) {
		_listeners.add(listener);
	}

	/**
	 * Returns the set of the root document; its child sets hold the levels below.
	 */
	public DocumentInfoSet getInfoSet() {
		return _root;
	}

	/**
	 * Goes through the whole data source.
	 * @param close whether to close the info sets at the end (they can be read only then)
	 */
	public void buildDocument(boolean close) throws IOException, StorageException, InvalidVersionException {
		Factory factory;
		try {
			// identifyStandard leaves the source where it was, so the first record below is read
			// from the start of the data.
			factory = Manager.getManager().identifyStandard(_source);
		} catch (UnknownStandardException e) {
			throw new IOException(e.getMessage());
		}
		_standard = factory.createStandard();
		_controls = _standard.getProcessControlFactory();
		_parser = new Parser(_source, null);
		// The delimiters go from the data into the parser before the first record is parsed with
		// it.
		_standard.getDelimiterExtractor().getDelimiters(_source, _parser);
		EDIRecordParser recordParser = (EDIRecordParser)_standard.getRecordParser();
		interfaces.RecordIdentifier identifier = _standard.getRecordIdentifier();
		// Any other identifier takes the record id from field 0.
		int idPosition = identifier instanceof DefaultRecordIdentifier ? ((DefaultRecordIdentifier)identifier).getPosition() : 0;

		// A record spans from the position before its read to the one after; start and end carry
		// these.
		long start = _source.getCurrentPosition();
		ParsedElement record = recordParser.getNextElement(_source, _parser);
		Template rootTemplate = record == null ? null : _standard.getTemplate(record);
		if (rootTemplate == null) {
			// Empty data or an unknown first record ends here, before _root is set, so getInfoSet
			// still gives null.
			throw new InvalidVersionException("No template for the data of " + _standard.getStandardName());
		}
		_root = new DocumentInfoSet("root");
		_root.setTemplate(rootTemplate);
		_root.setDocType(rootTemplate.getDocType());
		if (_reprocessingLevel != null) {
			rootTemplate.setReprocessing(_reprocessingLevel);
			rootTemplate.setUpdateControlNumber(_updateControlNumber);
		}
		DocumentInfo rootInfo = rootTemplate.createDocumentInfo();
		rootInfo.setStandardName(_standard.getStandardName());
		rootInfo.setStartPosition(start);
		applyControl(rootTemplate, _controls.getRootControl(), null, rootInfo);
		// The root has no key, so listeners never get startEnvelope or endEnvelope for it.
		_open.push(new Open(rootTemplate, rootInfo, _root, null));

		while (record != null) {
			long end = _source.getCurrentPosition();
			String id = record.getFieldString(idPosition, false);
			Open top = (Open)_open.peek();
			// The first record, already used to pick the root template, is processed here too.
			BuildResult[] results = top.template.getBuildResults(id, record);
			Open owner = null;
			NodeUsage ownerUsage = null;
			for (int i = 0; i < results.length; i++) {
				BuildResult result = results[i];
				NodeUsage usage = result.getUsage();
				if (usage != null) {
					// Remembered by id: a later record of that id given without a usage gets the
					// last one seen.
					_usages.put(id, usage);
				}
				// Peeked again per result, as an earlier result of the same record may have opened
				// or closed a document.
				top = (Open)_open.peek();
				// An error with no child template falls to the last branch, so the record goes to
				// the innermost document.
				Template child = result.isStart() || result.isError() ? top.template.getChildTemplate() : null;
				if (result.isError()) {
					top.info.addStructuralError("Unexpected record: " + id);
				}
				if (child != null) {
					owner = open(child, top, id, record, usage, start);
					ownerUsage = usage;
				} else if (result.isEnd()) {
					if (usage != null) {
						// With a usage, the record goes to the document it ends. Without one, it
						// goes nowhere unless a later result takes it.
						giveRecord(top, id, record, usage);
					}
					// end is past this record, so the ending record lies inside the closed
					// document.
					close(end);
					owner = null;
				} else {
					owner = top;
					ownerUsage = usage;
				}
			}
			// Only the owner left by the last result gets the record here.
			if (owner != null) {
				giveRecord(owner, id, record, ownerUsage);
			}
			start = end;
			record = recordParser.getNextElement(_source, _parser);
		}
		long end = _source.getCurrentPosition();
		// Documents still open at the end close innermost first; the root stays, as close needs a
		// parent below it.
		while (_open.size() > 1) {
			close(end);
		}
		rootTemplate.close(rootInfo);
		rootInfo.setEndPosition(end);
		rootInfo.setClosed(true);
		_root.writeDocumentInfo(rootInfo);
		if (close) {
			_root.closeAll();
		}
	}

	/**
	 * Opens a child document of parent on the record.
	 */
	private Open open(Template child, Open parent, String id, ParsedElement record, NodeUsage usage, long start) throws StorageException {
		if (_reprocessingLevel != null) {
			child.setReprocessing(_reprocessingLevel);
			child.setUpdateControlNumber(_updateControlNumber);
		}
		DocumentInfo info = child.createDocumentInfo();
		info.setKey(id);
		info.setStartPosition(start);
		info.setStandardName(_standard.getStandardName());
		child.getInfoFromParent(info, parent.info);
		parent.template.setChildDocumentInfo(parent.info, info);
		child.setDocumentStartInfo(id, record, info, _parser, usage);
		// Applied after setDocumentStartInfo, so the control sees the start record's values when
		// naming sender and receiver.
		applyControl(child, _controls.getControlFor(id, info), parent.info, info);
		// With no id from template or control, the parent's TN ids are taken.
		if (info.getTNSenderID() == null) {
			info.setTNSender(parent.info.getTNSenderID());
		}
		if (info.getTNReceiverID() == null) {
			info.setTNReceiver(parent.info.getTNReceiverID());
		}
		parent.set.setWorkingDocumentInfo(parent.info);
		DocumentInfoSet set;
		try {
			// One child set per record id, created when first needed.
			set = parent.set.getChildInfoSet(id, true);
		} catch (IOException e) {
			throw new StorageException(e.getMessage());
		}
		// The first document opened in a set fixes the set's template and doc type.
		if (set.getTemplate() == null) {
			set.setTemplate(child);
			set.setDocType(child.getDocType());
		}
		Open opened = new Open(child, info, set, id);
		_open.push(opened);
		return opened;
	}

	private void applyControl(Template template, ProcessControl control, DocumentInfo parentInfo, DocumentInfo info) {
		if (control != null) {
			template.setSplit(control.shouldSplit());
			template.setValidate(control.shouldValidate(info));
			template.setValidateControlNumber(control.shouldValidateControlNumber());
			template.setDuplicateControlNumberAction(control.getDuplicateAction());
			template.setOutOfSequenceControlNumberAction(control.getOutOfSequenceAction());
			template.getCustomSettings(control);
			String sender = control.identifySender(parentInfo, info);
			if (sender != null) {
				info.setTNSender(sender);
			}
			String receiver = control.identifyReceiver(parentInfo, info);
			if (receiver != null) {
				info.setTNReceiver(receiver);
			}
		}
	}

	/**
	 * Gives a record to the document it belongs to, and to the listeners.
	 */
	private void giveRecord(Open owner, String id, ParsedElement record, NodeUsage usage) throws StorageException {
		if (usage == null) {
			usage = (NodeUsage)_usages.get(id);
		}
		// Sent once, on the first record a non-root document gets. A document that gets no record
		// sees neither startEnvelope nor endEnvelope.
		if (owner.key != null && !owner.notified) {
			owner.notified = true;
			for (Iterator it = _listeners.iterator(); it.hasNext();) {
				((QueryListener)it.next()).startEnvelope(id, owner.info.getDocType());
			}
		}
		owner.template.setDocumentInfo(id, record, owner.info, _parser, usage);
		NodeDefinition def = usage == null ? null : usage.getRelatedNode();
		for (Iterator it = _listeners.iterator(); it.hasNext();) {
			QueryListener listener = (QueryListener)it.next();
			listener.preParseRecord(id, owner.info.getDocType(), def, _parser);
			listener.parseRecord(id, record, owner.info);
		}
	}

	/**
	 * Closes the innermost open document at the position.
	 */
	private void close(long end) throws IOException {
		// Needs a parent below: with only the root open, peek throws EmptyStackException.
		Open closing = (Open)_open.pop();
		Open parent = (Open)_open.peek();
		closing.info.setEndPosition(end);
		// The end position is set before the template closes the info. The info is marked closed
		// before the parent adds it and before it is written.
		closing.template.close(closing.info);
		closing.info.setClosed(true);
		parent.template.addChildDocument(closing.info, closing.template);
		closing.set.writeDocumentInfo(closing.info);
		if (closing.notified) {
			for (Iterator it = _listeners.iterator(); it.hasNext();) {
				((QueryListener)it.next()).endEnvelope(closing.key, closing.info);
			}
		}
	}

	/**
	 * An open document: its template, info and the set it goes into.
	 */
	private static class Open {
		Template template;
		DocumentInfo info;
		DocumentInfoSet set;
		String key;
		boolean notified;

		Open(Template template, DocumentInfo info, DocumentInfoSet set, String key) {
			this.template = template;
			this.info = info;
			this.set = set;
			this.key = key;
		}
	}
}
