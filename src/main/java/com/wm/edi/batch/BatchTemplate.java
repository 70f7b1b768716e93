package com.wm.edi.batch;

import com.wm.edi.standard.framework.DocumentInfo;
import com.wm.edi.standard.framework.ProcessControl;
import com.wm.edi.standard.framework.Template;
import com.wm.edi.standard.framework.util.EmptyProcessControl;
import com.wm.edi.standard.framework.util.OrderedContainerTemplate;
import com.wm.edi.standard.tradacoms.MHDCounter;
import com.wm.edi.standard.tradacoms.MHDTypeVersion;
import com.wm.edi.standard.tradacoms.TradacomsFileTemplate;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.OrderedNodeContainer;
import com.wm.ff.parse.ParseStatus;
import com.wm.ff.parse.ParsedElement;
import com.wm.ff.parse.StorageException;

/**
 * Template for a batch: MHD children become Tradacoms file templates, all
 * other children nested Tradacoms batch templates sharing one MHD counter.
 */
public class BatchTemplate extends OrderedContainerTemplate
{
	protected MHDTypeVersion _verInfo = null;
	final ProcessControl _emptyProcessControl = new EmptyProcessControl();
	/**
	 * Each batch creates one counter, and every file template and nested batch template it creates
	 * shares it.
	 */
	protected MHDCounter _mhdCounter;
	
	public BatchTemplate(OrderedNodeContainer root, boolean undefDataAllowed)
	{
		super(root, undefDataAllowed);
		// This constructor leaves _verInfo null, so MHD children created later receive null
		// version info.
		_mhdCounter = new MHDCounter();
	}

	public BatchTemplate(OrderedNodeContainer root, boolean undefDataAllowed, boolean isRoot)
	{
		super(root, undefDataAllowed,isRoot);
		_mhdCounter = new MHDCounter();
	}
	
	public BatchTemplate(OrderedNodeContainer root, boolean undefDataAllowed, ParsedElement record) {
		this(root,undefDataAllowed);
		// Runs after this(...), so the counter already exists when the version info is set.
		_verInfo = new MHDTypeVersion(record);
	}

	@Override
	public Template createChildTemplate(String key, OrderedNodeContainer childRoot, boolean undefDataAllowed)
	{
		Template childTemplate;
		// Exact, case-sensitive match on "MHD"; every other key becomes a nested batch.
		if(key.equals("MHD")){
			childTemplate = new TradacomsFileTemplate(_verInfo,key, childRoot, undefDataAllowed,_mhdCounter);
		}else{
			// Fully qualified because that class has the same simple name as this one.
			childTemplate = new com.wm.edi.standard.tradacoms.BatchTemplate(childRoot, undefDataAllowed,_mhdCounter);
		}
		return childTemplate;
	}
	
	/**
	 * Does nothing; the batch records no document info.
	 * @throws StorageException
	 */
	public void setDocumentInfo(String key, ParsedElement line, DocumentInfo documentInfo, ParseStatus parseStatus, NodeUsage followingUsage) throws StorageException
	{

	}

	/**
	 * Returns a plain DocumentInfo without standard specific overrides.
	 * @return
	 */
	public DocumentInfo createDocumentInfo()
	{
		return new DocumentInfo();
	}

	/**
	 * Does nothing; child documents are not collected.
	 * @param childDocumentInfo
	 * @param childTemplate
	 */
	public void addChildDocument(DocumentInfo childDocumentInfo, Template childTemplate)
	{
	}
	
	@Override
	public void getCustomSettings(ProcessControl control){
		// the MHDCounter is set up in the constructor
	}
}
