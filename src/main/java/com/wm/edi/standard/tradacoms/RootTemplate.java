/*
 * Serves as the top-level container template for a TRADACOMS parse, handing every child element to
 * a transmission template and describing itself as a split, multiple-envelope document that builds
 * no business document of its own. Children report back through addChildDocument, which fills in a
 * missing document type and version from the first child that had one.
 */
package com.wm.edi.standard.tradacoms;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.edi.TNUtils;
import com.wm.edi.base.EDILog;
import com.wm.edi.base.standard.framework.util.NSUtil;
import com.wm.edi.standard.framework.DocumentInfo;
import com.wm.edi.standard.framework.ProcessControl;
import com.wm.edi.standard.framework.Template;
import com.wm.edi.standard.framework.util.OrderedContainerTemplate;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.OrderedNodeContainer;
import com.wm.ff.parse.ParseStatus;
import com.wm.ff.parse.ParsedElement;
import com.wm.ff.parse.StorageException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import wm.b2b.editn.EDIDocTypeCommon;

public class RootTemplate extends OrderedContainerTemplate
{
	long _childCount;
	boolean _createMultiDoc; 
    private String _internalDocType;
    private String _version;
    private DocumentInfo _thisInfo;
    
	@SuppressWarnings("deprecation")
	public RootTemplate() throws IOException
	{
		super(NSUtil.getTRADACOMSenv(), true);
		
		try
		{
			// Only an explicit "false" (any case) for persistMultipleDocEnvelope turns the flag
			// off; a missing or other value leaves it on, while any failure here is logged and
			// leaves the field at its Java default of false.
			IData tpa = TNUtils.getTPA("000000000000000000000000", "000000000000000000000000", "EDITPA").getTPAData();
			String tmp = (String) ValuesEmulator.get(tpa,"persistMultipleDocEnvelope");
			if ("false".equalsIgnoreCase(tmp))
				_createMultiDoc = false;
			else
				_createMultiDoc = true;
		}
		catch(Exception e)
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			EDILog.log(com.wm.edi.base.Resources.UNABLE_TO_GET_TPA,4,sw.toString());
		}
	}
	
	@Override
	public Template createChildTemplate(String id, OrderedNodeContainer children, boolean undefDataAllowed)
	{
		// The id is ignored, so every child becomes a transmission template.
		return new TradacomsTransmissionTemplate(children, undefDataAllowed);
	}
	
	public DocumentInfo createDocumentInfo()
	{
		_thisInfo =  new DocumentInfo();
		_thisInfo.setSplitDocument(true);
		_thisInfo.setCreateBizDoc(false);
		_thisInfo.addAttribute("Is Multiple Envelope", "true");
		return _thisInfo;
	}
	
	public void setDocumentInfo(String id, ParsedElement record, DocumentInfo info, ParseStatus status, NodeUsage usage) throws StorageException
	{
	}
	
	public void addChildDocument(DocumentInfo childInfo, Template childTemplate)
	{
		// The first child seen sets the remembered type and version; if its doc type is null the
		// field stays null and the next child takes that role instead.
		if (_internalDocType == null)
	    {
			_internalDocType = childInfo.getDocType();
			_version = childInfo.getVersion();
	    }
		else 
		{
			if (childInfo.getDocType() == null)
			{
			    childInfo.setDocumentType(_internalDocType);
			    childInfo.setVersion(_version);
			}
		}
		if (EDIDocTypeCommon.useNewRelationshipLabel())
			childInfo.setRelatedDocName("Multiple Envelope - Envelope");
	}
	
	@Override
	public void getCustomSettings(ProcessControl control)
	{

	}
	
	@Override
	public void close(DocumentInfo info)
	{
		super.close(info);	
	}
}
