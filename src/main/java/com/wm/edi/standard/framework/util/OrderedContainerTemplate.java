/*
 * Walks an ordered container definition one record name at a time and classifies each record as
 * starting a child container, ending the envelope, plain allowed data, undefined data or an error.
 * The constructor takes the container's usage iterator and works out which record names start a
 * child envelope and, for non-root templates, which one ends this envelope. getBuildResults moves
 * through that iterator and, for a record with children, builds a child template through the
 * abstract createChildTemplate, which getChildTemplate then returns. close must come after the
 * last record, because it reads what the iterator skipped or never reached to report missing
 * mandatory segments. parseRecord pulls a record's elements using the definition linked to its
 * usage.
 */
package com.wm.edi.standard.framework.util;

import com.wm.data.IData;
import com.wm.edi.standard.framework.DocumentInfo;
import com.wm.edi.standard.framework.Template;
import com.wm.ff.parse.ErrorTracker;
import com.wm.ff.parse.ExistanceCheck;
import com.wm.ff.parse.NodeDefinition;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.OrderedNodeContainer;
import com.wm.ff.parse.ParseStatus;
import com.wm.ff.parse.ParsedElement;
import com.wm.ff.parse.StorageException;
import com.wm.ff.parse.interfaces;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class OrderedContainerTemplate extends BasicTemplate {
	public static final boolean IS_ROOT = true;
	public static final boolean IS_NOT_ROOT = false;
	
	/**
	 * True for a top-level template, which never collects end keys, so endsEnvelope is always
	 * false for it.
	 */
	protected boolean _isRoot;
	
	/**
     * Walks the node usages of the container.
     */
    protected interfaces.NodeUsageIterator _iterator;

	
	protected OrderedNodeContainer _container;

	/**
     * The child template created for the last record that starts a child container.
     */
	protected Template _nextChildTemplate;
	/**
	 * End keys hold at most one name, the last usage of the container; start keys hold every usage
	 * that has a non-empty child container.
	 */
	protected Set _endEnvelopeKeys;
	protected Set _startEnvelopeKeys;
	protected boolean _undefDataAllowed;
	/**
	 * Cleared at the start of every getBuildResults call, so close only passes on errors added
	 * since the latest record.
	 */
	protected List _structuralErrors = new ArrayList();
    protected ErrorTracker _validationErrors = new ErrorTracker();
    
	/**
	 * Public callers always get a root template; subclasses that are nested pass IS_NOT_ROOT to
	 * the protected constructor.
	 */
	public OrderedContainerTemplate(OrderedNodeContainer root, boolean undefDataAllowed) {
		this(root, undefDataAllowed, IS_ROOT);
	}
	
	protected OrderedContainerTemplate(OrderedNodeContainer root, 
									boolean undefDataAllowed,
									boolean isRoot) {
		
		_isRoot = isRoot;
		_container = root;
		_undefDataAllowed = undefDataAllowed;
		// One iterator per template, kept for its whole life: getBuildResults advances through it
		// and close reads what is left of it.
		_iterator = _container.getNodeUsageIterator();
		
		_endEnvelopeKeys = new HashSet();
		_startEnvelopeKeys = new HashSet();
		
		// Start keys are loaded for every template, end keys only for nested ones, since the root
		// has no closing record of its own.
		loadStartKeys();
		if (!_isRoot) {
			loadEndKeys();
		}
	}

	/**
	 * Debugging method to see the contents of a container.
	 * 
	 * @param pad Spaces to make it pretty
	 * @param it A NodeContainerIterator of the contents.
	 */
	public final static void print(String pad, interfaces.NodeContainerIterator it) {
		while(it.next()) {
			NodeUsage usage = it.getNodeUsage();
			System.out.println(pad + usage.getName() + " " + (usage.isManditory() ? "mandatory" : "optional"));
			interfaces.NodeUsageContainer kids = it.getChildContainer();
			if (kids != null) {
				// Each nesting level adds two spaces, so a child of child is printed four spaces
				// in.
				print(pad + "  ", kids.getContainerIterator());
			}
		}
	}
	
	/**
	 * Create a new child template invoked when an begin segment is encountered.
	 * This hook is only called when generating the child container.
	 * 
	 */
    public abstract Template createChildTemplate(String recordName, 
    									OrderedNodeContainer children, 
    									boolean undefDataAllowed);

    public boolean endsEnvelope(String recordName) {
    	return _endEnvelopeKeys.contains(recordName);
    }

    public BuildResult[] getBuildResults(String recordName, ParsedElement rec) {
    	BuildResult[] retval = null;
    	_structuralErrors.clear();
    	boolean isAllowed = _iterator.isAllowed(recordName);
    	// Reset so that getChildTemplate returns a template only right after a record that started
    	// a child container.
    	_nextChildTemplate = null;

    	if (isAllowed) {
    		//
    		// Get the current usage.
	        //
    		interfaces.NodeUsageContainer children = _iterator.getChildContainer();
    		NodeUsage usage = _iterator.getNodeUsage();
    		
    		// A usage with a null or empty child container is treated as a single record, not a
    		// nested envelope.
    		if (children != null && children.size() > 0) {
    			retval = new BuildResult[]{ BuildResult.getStartResult(usage) };
    			// The child's undefined-data flag comes from the usage, not from this template's
    			// own _undefDataAllowed.
    			_nextChildTemplate = createChildTemplate(recordName, 
    												(OrderedNodeContainer)children,
    												_iterator.getNodeUsage().isUndefinedDataAllowed());
    		} else {
    			// Only for nested templates: the container's last usage name closes the envelope,
    			// e.g. a container ending in EOB returns an end result for EOB.
    			if (endsEnvelope(recordName)) {
    				retval = new BuildResult[]{ BuildResult.getEndResult(usage) };
    			} else {
        			retval = new BuildResult[]{ BuildResult.ALLOWED_DATA_RESULT };
    			}
    		}
        } else if (_undefDataAllowed) {
        	// A record the iterator rejects is still accepted as undefined data when this template
        	// permits it; otherwise it becomes an error result.
        	retval = new BuildResult[]{BuildResult.UNDEFINED_DATA_RESULT};
        } else {
        	/*
        	 * Unexpected data and undefined data is not allowed. 
        	 */
        	retval = new BuildResult[] {BuildResult.ERROR_RESULT};
        }    	
		// Every path leaves exactly one result in the array; subclasses may add more.
		return retval;
    }

    public Template getChildTemplate() {
    	return _nextChildTemplate;
    }

    public boolean startsEnvelope(String recordName) {
    	return _startEnvelopeKeys.contains(recordName);
    }
    
	protected void loadStartKeys() {
		interfaces.NodeContainerIterator it = _container.getContainerIterator();
    	while(it.next()) {
    		interfaces.NodeUsageContainer children = it.getChildContainer();
    		// Same test as in getBuildResults, so a name is a start key exactly when that record
    		// would yield a start result.
    		if (children != null && children.size() > 0) {
    			_startEnvelopeKeys.add(it.getNodeUsage().getName());
    		}
    	}
	}
	
	protected void loadEndKeys() {
		interfaces.NodeContainerIterator it = _container.getContainerIterator();

		// After the loop this holds the last usage visited, the one that ends the envelope.
		NodeUsage lastUsage = null;
    	while(it.next()) {
       		lastUsage = it.getNodeUsage();
    	}
    	
    	/* lastUsage is null when the container is empty. */
    	if (lastUsage != null) {
    		_endEnvelopeKeys.add(lastUsage.getName());
    	}
	}

	public String toString() {
		return "startsOn = " + printSet(_startEnvelopeKeys) + " ends on " + printSet(_endEnvelopeKeys);
	}

	protected String printSet(Set set) {
		boolean started = false;
		StringBuffer buf = new StringBuffer();
		buf.append("{");
		Iterator it = set.iterator();
		while(it.hasNext()) {
			if (started) {
				buf.append(", ");
			} else {
				started = true;
			}
			// Entries appear in the set's iteration order, e.g. a set of A and B gives {A, B} or
			// {B, A}.
			buf.append((String)it.next());
		}
		buf.append("}");
		
		return buf.toString();
	}
	
	/**
	 * Make sure mandatory segments are present. Add errors to the
	 * document info object as contents.
	 * 
	 * @param thisDoc
	 */
	public void close(DocumentInfo thisDoc) {
		// Errors gathered through addStructuralError are passed on first, before the
		// missing-segment messages.
		thisDoc.addStructuralErrors(_structuralErrors);
		
		NodeUsage usage;
		// Mandatory usages the iterator stepped past without seeing are reported first.
		while((usage = _iterator.getSkippedNode()) != null) {
			thisDoc.addStructuralError("Missing mandatory segment: " + usage.getName());
		}
		
		// Then each mandatory usage not yet reached is reported, e.g. a missing trailer at the end
		// of the container.
		while((usage = _iterator.nextManditory()) != null) {
			thisDoc.addStructuralError("Missing mandatory segment: " + usage.getName());
		}
	}
	
	public void addStructuralError(Object errorMessage) {
		_structuralErrors.add(errorMessage);
	}
	
	protected IData parseRecord(NodeUsage usage, 
			String recordName, 
			ParsedElement rec,
			DocumentInfo info,
			ParseStatus parseStatus) throws StorageException {
		// Uses a fresh ErrorTracker that the caller never sees, so element errors from this
		// overload are not kept.
		return parseRecord(usage, recordName, rec, info, parseStatus, new ErrorTracker());
	}

	protected IData parseRecord(NodeUsage usage, 
			String recordName, 
			ParsedElement rec,
			DocumentInfo info,
			ParseStatus parseStatus,
			ErrorTracker errorTracker) throws StorageException {
		IData retval = null;
		// With no usage nothing is parsed and null is returned, which callers such as
		// extractBatchStartInfo check for.
		if (usage != null) {
			// The usage must describe the record being parsed; a mismatch throws instead of
			// extracting with the wrong definition.
			if (!recordName.equals(usage.getName())) {
				throw new RuntimeException("Assertion Failed: _usage.name = " + usage.getName() + " id = " + recordName);
			}
			NodeDefinition def = usage.getRelatedNode();
			// The usage's related definition drives the extraction, and errors go into
			// errorTracker.
			retval = parseStatus.extractElements(rec, errorTracker, def, new ExistanceCheck());
		}
		return retval;
	}

	/**
	 * Hook for the logical validation of a single record. Does nothing by default.
	 * 
	 * @param rec the parsed record
	 * @param info the document info
	 * @param errors validation errors
	 */
	public void performLogicalValidation(ParsedElement rec, DocumentInfo info, List errors) {
	}

}
