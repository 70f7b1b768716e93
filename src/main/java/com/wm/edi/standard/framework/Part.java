package com.wm.edi.standard.framework;

import java.io.Serializable;

/**
 * A content part of a document made of another (child) document.
 */
public class Part implements Serializable {
	private String _contentPartName;
	private DocumentInfo _contents;

	public Part(String contentPartName) {
		_contentPartName = contentPartName;
	}

	/**
	 * Keeps the child document as this part's contents.
	 */
	public void saveContents(DocumentInfo info) {
		// Renames the child's content part to this part's name; the child object itself is kept.
		info.setContentPartName(_contentPartName);
		_contents = info;
	}

	public DocumentInfo getContents() {
		return _contents;
	}
}
