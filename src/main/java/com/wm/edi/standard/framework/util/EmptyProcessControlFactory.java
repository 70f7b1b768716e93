/*
 * A ProcessControlFactory that hands out a single EmptyProcessControl for the root and for every
 * relationship and document.
 */
package com.wm.edi.standard.framework.util;

import com.wm.edi.standard.framework.DocumentInfo;
import com.wm.edi.standard.framework.ProcessControl;
import com.wm.edi.standard.framework.ProcessControlFactory;

/**
 * A factory which provides no control.
 * 
 */
public class EmptyProcessControlFactory implements ProcessControlFactory {
	
	ProcessControl _emptyControl;
	
	public EmptyProcessControlFactory() {
		// Built once here and shared by every call below, whatever arguments they get.
		_emptyControl = new EmptyProcessControl();
	}
	
	public ProcessControl getRootControl() {
		return _emptyControl;
	}

	public ProcessControl getControlFor(String relationshipName, DocumentInfo thisDoc) {
		return _emptyControl;
	}

}
