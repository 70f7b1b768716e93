package com.wm.edi.standard.framework.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Lists the documents made from EDI data as a tree: each level is a list of items
 * {docID, docTypeID, docTypeName}; a level started below an item is kept in that item
 * under the level's name.
 */
public class DocumentTracker {
	private String _rootName;
	private List _root = new ArrayList();
	/**
	 * Items added before any startLevel go straight into the top level.
	 */
	private List _current = _root;
	private Stack _levels = new Stack();
	private IData _lastItem;

	public DocumentTracker(String rootLevelName) {
		_rootName = rootLevelName;
	}

	/**
	 * Adds a document to the current level.
	 */
	public void addItem(String docId, String docTypeId, String docTypeName) {
		_lastItem = IDataFactory.create(new Object[][] {{"docID", docId}, {"docTypeID", docTypeId}, {"docTypeName", docTypeName}});
		_current.add(_lastItem);
	}

	/**
	 * Starts a level below the last document added.
	 */
	public void startLevel(String levelName) {
		// Saves the parent list, the owning item and the level name for endLevel. With no item
		// added yet, the owner is null.
		_levels.push(new Object[] {_current, _lastItem, levelName});
		_current = new ArrayList();
	}

	/**
	 * Ends the current level; it is kept in the document it was started below.
	 */
	public void endLevel() {
		// Without a matching startLevel, the pop throws EmptyStackException.
		Object[] level = (Object[])_levels.pop();
		IData owner = (IData)level[1];
		// A level started before any item has no owner, and its documents are not kept anywhere.
		if (owner != null) {
			IDataCursor cur = owner.getCursor();
			cur.last();
			cur.insertAfter((String)level[2], toArray(_current));
			cur.destroy();
		}
		_current = (List)level[0];
		// The owner becomes the last item again, so a further startLevel adds another level under
		// the same document.
		_lastItem = owner;
	}

	/**
	 * Returns the documents of the top level.
	 */
	public IData[] getIData() {
		return toArray(_root);
	}

	/**
	 * Returns the name of the current level, null at the top.
	 */
	public String getLastName() {
		return _levels.isEmpty() ? null : (String)((Object[])_levels.peek())[2];
	}

	/**
	 * Returns the documents of the current level so far.
	 */
	public Object getLastIData() {
		// Each call builds a new array, so later addItem calls do not show in it.
		return toArray(_current);
	}

	private static IData[] toArray(List l) {
		return (IData[])l.toArray(new IData[l.size()]);
	}
}
