/*
 * Maps the queries stored on a QueriableDocType to and from the rows of the generic extract panel.
 * loadAttributes turns the doc type's custom attribute queries, its conversation id query and its
 * sender and receiver envelope queries into DocTypeAttribute rows. saveAttributes first clears the
 * doc type's attribute queries and conversation id query, then writes each row back as one of four
 * kinds: conversation id, sender or receiver envelope query, other envelope query, or a plain
 * attribute with a transform. The content part name and the owning editor's flat file schema name
 * are stored with each conversation id and attribute query, so the editor must have fetched the
 * schema before saving.
 */
package com.wm.edi.ui.client;

import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocAttributeTransform;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.EnvelopeData;
import com.wm.app.tn.ui.cache.CacheManager;
import com.wm.app.tn.ui.cache.DocumentAttributeCache;
import com.wm.app.tn.ui.doctype.DocTypeAttribute;
import com.wm.app.tn.ui.doctype.xml.DocTypeExtractPanel;
import com.wm.app.tn.ui.doctype.xml.DocTypeTreePanel;
import com.wm.app.tn.ui.util.swing.TNUtil;
import com.wm.edi.QueriableDocType;
import com.wm.edi.standard.tradacoms.MessageUtils;

import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Must subclass the main extractor panel and tweak for edi
 */
public class EDIDocTypeExtractPanel extends DocTypeExtractPanel {

	protected String[][]defaultAttributes;
	DocTypeTreePanel treePanel;
	/**
	 * Used only when saving, to get the current flat file schema name.
	 */
	EDIDocTypeEditor editor;
	
	/**
	 * Creates a new instance of EDIDocTypeExtractPanel
	 */
	public EDIDocTypeExtractPanel(BizDocType data, DocTypeTreePanel treePanel, EDIDocTypeEditor editor) {
		super(data, treePanel);
		this.editor = editor;
	}

	protected void setFields(BizDocType data)  {
		this.loadAttributes(data);
	}
	/**
	 * Load the attribute, conversation id and sender/receiver queries of the
	 * doc type into the panel.
	 */
	protected void loadAttributes(BizDocType data) {

		// A doc type that is not queriable loads no rows.
		if (! (data instanceof QueriableDocType))
			return;
		
		QueriableDocType edidata = (QueriableDocType)data;
		if (data != null) {
			DocumentAttributeCache attributeCache = CacheManager.getDocumentAttributeCache();
			Enumeration<?> attributeIds = data.getAttributeIds();
			if (attributeIds != null) {
				while (attributeIds.hasMoreElements()) {
					String id = (String) attributeIds.nextElement();
					BizDocAttribute attribute = attributeCache.getItemByID(id);
					if ( attribute != null ) {
						String name = attribute.getName();
						// Only attributes that the cache knows, that have a name and that have a
						// stored query become rows; their transform function, arg, custom service
						// and required flag are copied in.
						if( name != null && edidata.getAttributeQuery(id) != null) {
							DocTypeAttribute newAttribute = new DocTypeAttribute(name, id, edidata.getAttributeQuery(id),
									data.getAttributeTransform(id).getFunction(), 
									data.getAttributeTransform(id).getArg(), 
									data.getAttributeTransform(id).getCustomSvc(), 
									data.isAttributeRequired(id), false);
							super.addAttribute(newAttribute);
						}
					}
				}
			}
		}
		// The conversation id row has function -1 and no args or service, and it is never
		// required.
		if (edidata.getInstanceIdQuery() != null) { 
			String name = EQRY_CNVID;
			String id = "ConversationID";
			DocTypeAttribute newAttribute = new DocTypeAttribute(name, id, edidata.getInstanceIdQuery(),-1,null, null,false,false);
			super.addAttribute(newAttribute);
		}
		// Sender and Receiver are treated differently.
		ResourceBundle res1 = ResourceBundle.getBundle("com.wm.app.tn.ui.resources.doctype_DocTypeExtractPanelRes");
		String EQRY_RVRID1 = res1.getString("ui.doctype.DocTypeExtractPanel.EQRY_RVRID");
		String EQRY_SNDID1 = res1.getString("ui.doctype.DocTypeExtractPanel.EQRY_SNDID");
		EnvelopeData envData = edidata.getEnvelopeData(EQRY_SNDID1);
		if (envData != null) { 
			BizDocAttributeTransform transform = envData.getAttributeTransform();
			String args = transform.getArg();
			String svc = transform.getCustomSvc();
			String preargs = transform.getPreFnArg();
			int prefunc = transform.getPreFunction();
			String queryId = "SenderID";
			String query = envData.getQuery();
			// Unlike the other rows, envelope rows also carry the pre-function and its argument.
			DocTypeAttribute newAttribute = new DocTypeAttribute(EQRY_SNDID1, queryId, query, transform.getFunction(), args, data.isAttributeRequired(queryId),false, prefunc, preargs, svc); 
			super.addAttribute(newAttribute);
		}
		envData = edidata.getEnvelopeData(EQRY_RVRID1);
		if (envData != null) { 
			BizDocAttributeTransform transform = envData.getAttributeTransform();
			String args = transform.getArg();
			String svc = transform.getCustomSvc();
			String preargs = transform.getPreFnArg();
			int prefunc = transform.getPreFunction();
			String queryId = "ReceiverID";
			String query = envData.getQuery();
			DocTypeAttribute newAttribute = new DocTypeAttribute(EQRY_RVRID1, queryId, query, transform.getFunction(), args, data.isAttributeRequired(queryId),false, prefunc, preargs, svc); 
			super.addAttribute(newAttribute);
		}
	}

	protected String[][] getDefaultAttributeList() {
		// Only the conversation id row is offered by default.
		return new String[][] {{EQRY_CNVID,"ConversationID"}};
	}
	protected String getContentPartName() {
		// Every query saved by this panel is tagged with this part name.
		return MessageUtils.getDetailContentPartName(0L);
	}

	
	protected void saveAttributes(BizDocType docType){
		QueriableDocType dt = (QueriableDocType)docType;
		List<DocTypeAttribute> attribs = getDocTypeAttributes();
		// Clearing first means that rows the user removed are not kept; the conversation id stays
		// null unless a "ConversationID" row exists.
		dt.clearAttributeQueries();
		dt.setInstanceIdQuery(null,null,null);

		if ( attribs != null) {
			for (DocTypeAttribute extractAttribute : attribs) {
				String args = extractAttribute.getArgs();
				int function = extractAttribute.getFunction();
				// The conversation id row is found by its id and not by its name.
				if (extractAttribute.getId().equals("ConversationID")) {
					dt.setInstanceIdQuery(extractAttribute.getQuery(),getContentPartName(),editor.getFFSchemaName());
				} else {
					BizDocAttributeTransform bdat = null;
					String name = extractAttribute.getName();
					// The kind of envelope query is chosen by the row name, using the inherited
					// checks.
					if (isEnvelopeAttribute(name)) {
						if	(isSenderOrReceiver(name)) {
							//need to get the prefunction and args
							String preargs = extractAttribute.getPreArgs();
							int prefunction = extractAttribute.getPreFunction();
							// Single args and pre-args are wrapped in one-element arrays; this
							// call also passes the pre-function.
							dt.setEnvelopeQuery(extractAttribute.getId(), true, extractAttribute.getQuery(), function, new String[] {args}, prefunction, new String[] {preargs});
							// When the function is 99, the row's custom service is set on the
							// transform of the envelope data that was just stored, looked up by
							// row name.
							if (extractAttribute.getFunction() == 99){
								EnvelopeData ed = dt.getEnvelopeData(name);
								bdat = ed.getAttributeTransform();
								bdat.setCustomSvc(extractAttribute.getCustomSvc());
							}
							docType.setAttributeRequirement(extractAttribute.getId(), extractAttribute.isRequired());
						} else {
							dt.setEnvelopeQuery(extractAttribute.getId(), extractAttribute.getQuery(), function, new String[] {args} );
							if (extractAttribute.getFunction() == 99){
								EnvelopeData ed = dt.getEnvelopeData(name);
								bdat = ed.getAttributeTransform();
								bdat.setCustomSvc(extractAttribute.getCustomSvc());
							}
							docType.setAttributeRequirement(extractAttribute.getId(), extractAttribute.isRequired());
						}
					} else {
						BizDocAttribute attribute =  CacheManager.getDocumentAttributeCache().getItemByID(extractAttribute.getId());
						// Date attributes are saved with function 20 whatever the row chose, but
						// the check for 99 below still reads the row's own function; for example,
						// a date row with function 99 is saved with function 20 and still gets its
						// custom service.
						if (attribute.isDate()) function = 20;
						// Rows with an empty query are skipped, so neither their transform nor
						// their required flag is stored.
						if (!TNUtil.isEmpty(extractAttribute.getQuery())) {
							dt.setAttributeQuery(attribute,extractAttribute.getQuery(),getContentPartName(),editor.getFFSchemaName());
							bdat= new BizDocAttributeTransform(attribute, function, args);
							if (extractAttribute.getFunction() == 99)
								bdat.setCustomSvc(extractAttribute.getCustomSvc());
							docType.setAttributeTransform(bdat);
							docType.setAttributeRequirement(extractAttribute.getId(), extractAttribute.isRequired());
						}
					}
				}
			}
		}
	}
}
