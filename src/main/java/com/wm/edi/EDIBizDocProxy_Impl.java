package com.wm.edi;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocRelationship;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.BizDocTypeException;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.util.Config;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.edi.base.EDILog;
import com.wm.edi.base.Resources;
import com.wm.edi.base.standard.framework.util.LargeOutputStream;
import com.wm.edi.standard.framework.DocumentInfo;
import com.wm.edi.standard.framework.DocumentInfoSet;
import com.wm.edi.standard.framework.EDIDataSource;
import com.wm.edi.standard.framework.EDIDocument;
import com.wm.edi.standard.framework.Factory;
import com.wm.edi.standard.framework.Manager;
import com.wm.edi.standard.framework.Part;
import com.wm.edi.standard.framework.UnknownStandardException;
import com.wm.edi.standard.framework.util.DocumentTracker;
import com.wm.edi.standard.framework.util.InvalidVersionException;
import com.wm.ff.parse.StorageException;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import wm.b2b.editn.EDIDocTypeCommon;
import wm.b2b.editn.EDIEnvelopeDocType;
import wm.b2b.editn.EDITransactionDocType;
import wm.b2b.editn.db.StatusDBops;

/**
 * The proxy for <code>com.wm.edi.standard.framework</code> classes
 */
public class EDIBizDocProxy_Impl implements EDIBizDocProxy {

	EDIBizDocEnvelope _envelope;
	String _standardName;
	
	DocumentTracker tracker;
	/**
	 * Set when a multi-group interchange is persisted as its own document. While true,
	 * buildEnvelope skips tracker.addItem. splitDocument clears it at the first level that creates
	 * documents and skips that level's startLevel/endLevel.
	 */
	boolean skipFirstStart;
	
	/**
	 * DocumentInfo objects from the root down to the node currently being processed.
	 * recurseDataStructure pushes and pops them, and setPipeInfo reads them.
	 */
	Stack docInfoStack = new Stack();
	
	/**
	 * PipeInfo entries pushed by setPipeInfo and popped by submitToTN or createEnvelope.
	 */
	Stack pipeInfoStack = new Stack();
	
	/**
	 * Creates an <code>EDIBizDocEnvelope</code> from a pipeline containing document data.
	 * @param pipeline the <code>IData</code> pipeline containing document data.
	 * @return the constructed <code>BizDocEnvelope</code>.
	 * @throws BizDocTypeException if the creation fails.
	 */
	public BizDocEnvelope createEnvelope(IData pipeline) throws BizDocTypeException {
		BizDocEnvelope retval = null;
		IDataCursor cur = pipeline.getCursor();
		try {
			// Nothing is built unless both factory and datasource were placed on the pipeline,
			// normally by isType. In that case null is returned.
			Factory stdFactory = (Factory)IDataUtil.get(cur,"factory");
			EDIDataSource dataSource = (EDIDataSource)IDataUtil.get(cur,"datasource");
			if (stdFactory != null && dataSource != null) {
				BizDocEnvelope env = null;
				EDIDocument doc = new EDIDocument(dataSource);
				doc.buildDocument(true);
				DocumentInfoSet root = doc.getInfoSet();					
				tracker = new DocumentTracker(root.getChildInfoSet().getDocType());
				Iterator it = root.getIterator();
				DocumentInfo info = null;
				// Only the first top-level item is processed.
				if (it.hasNext()) {
					info = (DocumentInfo)it.next();
					// More than one child here means more than one functional group.
					if (info.getChildCount() > 1L){
						// If there are multiple functional groups, make sure we handle 
						// the persistent criteria correctly at the next level.
						if (createMultiDoc()) {
							info.setCreateBizDoc(true);
							skipFirstStart = true;
						}
					}
					env = recurseDataStructure(dataSource,root,info,false,dataSource.getEncoding(), null);
				}
				// The tracker data is always written, even when no envelope was built.
				IDataUtil.put(cur,"envelopeDocuments",tracker.getIData());

				if(pipeInfoStack.size() > 0){
					PipeInfo pipeInfo = (PipeInfo)pipeInfoStack.pop();
					if(pipeInfo.name != null){
						IDataUtil.put(cur,pipeInfo.name,pipeInfo.info);
					}
				}
				
				
				// factory and datasource are removed only when an envelope was produced.
				if (env != null) {
					retval = env;
					IDataUtil.remove(cur,"factory");
					IDataUtil.remove(cur,"datasource");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();	
			throw new BizDocTypeException("",e);		
		} catch (StorageException e) {
			e.printStackTrace();
			throw new BizDocTypeException("",e);
		} catch (InvalidVersionException e) {
			e.printStackTrace();
			throw new BizDocTypeException("",e);
		} catch (Throwable t) {
			t.printStackTrace();
			throw new BizDocTypeException("",t);
		} finally {
			cur.destroy();
		}
		return retval;	
	}
	
	/**
	 * Determines whether or not a pipeline is of a builtin EDI utilizing this proxy.
	 * @param pipeline that will be examined.
	 */
	public boolean recognize(IData pipeline) {
		// Only a root envelope whose standard matches the pipeline's factory claims the pipeline.
		boolean retval = false;		
		// Are we the top level document?
		if (_envelope._isRootEnvelope) {
			// Were we able to determine the standard of the current document?
			IDataCursor cur = pipeline.getCursor();
			// yes, factory doc is on the pipeline.
			if (cur.first("factory")) {
				Factory stdFactory = (Factory)cur.getValue();
				if (stdFactory != null) {
					// Is the top level document of the same standard that we are using?
					if (stdFactory.getStandardName().equals(_envelope._standard)) {
						retval = true;
					}
				}
			}
			cur.destroy();
		}
		return retval;
	}
	
	/**
	 * Returns true if the EDI data on the pipeline belongs to a known standard.
	 * @param pipeline
	 */
	public boolean isType(IData pipeline) {
		boolean retval = false;
		IDataCursor cur = pipeline.getCursor();
		// Can we find the EDI data on the pipeline?
		if (cur.first("edidata")) {
			Object obj = cur.getValue();
			// Check to see if the data is in TSpace
			if (cur.first("_MAIN_RID_")) {
				Object tmpObj = cur.getValue();
				if (tmpObj instanceof Reservation)
					obj = tmpObj;
			}
			
			String encoding = findEncoding(cur);
			try {
				EDIDataSource src = EDIDataSource.getEDIDataSource(obj,encoding);
				if (src != null) {
					// We're sure the data is valid EDI, now which standard is it?
					Manager mgr = Manager.getManager();
					Factory stdFactory = null;
					try {
						stdFactory = mgr.identifyStandard(src);
					} catch (UnknownStandardException unknown) {
					}
					// True is returned only when a standard is identified. The source and factory
					// are then inserted after the current cursor position for createEnvelope to
					// pick up.
					if (stdFactory != null) {
						cur.insertAfter("datasource",src);
						cur.insertAfter("factory",stdFactory);
						retval = true;
					}
				}
				// src may have reallocated the data store, need to replace it
				// in the pipeline.
				if (src != null && cur.first("edidata")) {					
					Object replace = src.getDataSource();
					if (replace instanceof Reservation) {
						InputStream in = ((Reservation)replace).getInputStream();
						cur.setValue(in);
						if (cur.first("_MAIN_RID_"))
							cur.setValue(replace);
						else {
							cur.last();
							cur.insertAfter("_MAIN_RID_",replace);
						}
					} else
						cur.setValue(replace);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ReservationException e) {
				e.printStackTrace();
			}
		}
		cur.destroy();
		return retval;
	}
	
	/**
	 * This method builds an <code>EDIBizDocEnvelope</code> from a <code>DocumentInfo</code> object.
	 * @param info the <code>DocumentInfo</code> object.
	 * @param dataSource the data source for the document.
	 * @param encoding the encoding of the data.
	 * @param groupID the ID.
	 * @return the resulting <code>BizDocEnvelope</code>.
	 */
	private BizDocEnvelope buildEnvelope(DocumentInfo info,EDIDataSource dataSource,String encoding,String groupID) throws IOException{
		BizDocEnvelope thisEnvelope = null;
		String internalID = getInternalId(info.getVersion(),info.getDocType());
		BizDocType type = TNUtils.getNotNullBizDocTypeByInternalID(internalID);
		thisEnvelope = type.newEnvelope();
		thisEnvelope.setSenderId(info.getTNSenderID());
		thisEnvelope.setReceiverId(info.getTNReceiverID());	
		
		setPipeInfo();
		
		// Without a parent-supplied group ID, the document groups under its own control number.
		if(groupID == null)
			groupID = info.getControlNumber();
		thisEnvelope.setGroupId(groupID);
		thisEnvelope.setDocumentId(info.getControlNumber());
		if (info.getControlNumber() != null)
			thisEnvelope.setDocumentId(info.getControlNumber());					
		// When children are stored as parts, or alternate storage is used, those paths add the
		// content parts themselves, so the parsed document is not added here.
		if (!info.isStoreChildrenAsContentPart() && !info.usesAlternateStorage()) {
			// Add the part for the parsed document unless we are to store the 
			// children as separate content parts
			addContentPart(thisEnvelope,dataSource.getSubData(info,encoding),info,0,info.getContentPartName(),encoding);
		}
		info.putActivityLogEntries(thisEnvelope);
		Iterator it = info.getAttributeKeys();
		while (it.hasNext()) {
			String key = (String)it.next();
			thisEnvelope.setStringValue(key,info.getAttribute(key));
		}
		thisEnvelope.setStringValue("EDI Batch","None");
				
		// Suppressed for the multi-group envelope so that it is not listed among the tracked
		// documents.
		if (!skipFirstStart)
			tracker.addItem(thisEnvelope.getInternalId(),type.getId(),type.getName());
		return thisEnvelope;
	}

	/**
	* Adds document data as a content part to the BizDocEnvelope.
	* @param thisEnvelope the BizDocEnvelope created from info
	* @param out stream holding the document data, in memory or in TSpace
	* @param info DocumentInfo for the parsed data
	* @param index index of the content part
	* @param partName name of the content part
	* @param encoding encoding info for the data source
	* @throws IOException if adding the part fails.
	*/
	public void addContentPart(BizDocEnvelope thisEnvelope,LargeOutputStream out,DocumentInfo info,int index,String partName,String encoding) throws IOException {
		
		byte[] bytes = out.getByteArray();
		if (bytes != null) {
			thisEnvelope.addContentPart(partName,getContentType(encoding),bytes,index);
		}
		else {
			Reservation res = out.getReservation();	
			// The length comes from the Reservation's used byte count, cast to int.
			int length = (int)res.getUsed();
			Object toStore = res;
			String storageType = "tspace";

			thisEnvelope.addContentPart(partName,getContentType(encoding),index,length,storageType,toStore);
		}
	}
	
	/**
	 * This method builds the <code>BizDocEnvelope</code> tree.
	 * @param dataSource the dataSource for the document.
	 * @param root the <code>DocumentInfoSet</code> for the current tree level.
	 * @param info the <code>DocumentInfo</code> object we are building.
	 * @param submitLastDoc inter-document control.  If true on end group loops, we'll
	 * submit this document at the end of the loop.
	 * @param encoding the encoding of the data.
	 * @param parentEnvelope the parent <code>BizDocEnvelope</code> we're trying to relate to.
	 * @return the resulting <code>BizDocEnvelope</code>.
	 */
	private BizDocEnvelope recurseDataStructure(EDIDataSource dataSource,DocumentInfoSet root,DocumentInfo info,boolean submitLastDoc,String encoding,BizDocEnvelope parentEnvelope) throws IOException, ProfileStoreException {
		BizDocEnvelope thisEnvelope = null;
		docInfoStack.push(info);
		if (info.shouldCreateBizDoc()) {		
			/*
			 * We need to create a BizDocEnvelope here
			 */
			String groupID = null;
			if(parentEnvelope == null)
				groupID = info.getControlNumber();
			else
				groupID = parentEnvelope.getDocumentId();
			thisEnvelope = buildEnvelope(info,dataSource,encoding,groupID);
			
			// A rejected document is kept for internal persistence and recorded in the status
			// table. A database failure becomes a warning on the envelope rather than an
			// exception. Rejected documents are never split.
			if(info.isDocRejected()){
				thisEnvelope.setInternalPersistOption(true);
				StatusDBops statusDBOps = StatusDBops.getInstance();
				try{ 
					statusDBOps.rejectDoc(thisEnvelope, info.getDocRejectedReason());
				}catch(SQLException sql){
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					sql.printStackTrace(pw);
					pw.close();
					EDIDocTypeCommon.addWarning(thisEnvelope,"Unable to track rejected document","Exception occured adding updating status table:\n" + sw.toString());
				}
				if(!info.isStoreChildrenAsContentPart() || thisEnvelope == null){
					recurseChildDocuments(info,root);
				}
			}
		}

		if (info.shouldSplitDocument() && !info.isDocRejected()) {
			thisEnvelope = splitDocument(dataSource,root,info,submitLastDoc,encoding,thisEnvelope,parentEnvelope);
		} 
		if (info.isStoreChildrenAsContentPart() && thisEnvelope != null) {
			storeChildrenAsContentPart(dataSource,root,info,encoding,thisEnvelope);
		}
			
		if (info.usesAlternateStorage()) {
			thisEnvelope = useAlternateStorage(dataSource,root,info,submitLastDoc,encoding,thisEnvelope,parentEnvelope);
		}
		
		docInfoStack.pop();
		return thisEnvelope;		
	}
	
	/**
	 * This method executes the configured queries in the envelope definition.
	 * The queries work on the parsed / non custom disassembled data.
	 * @param thisEnvelope
	 */
	private void executeQueries(BizDocEnvelope thisEnvelope,String encoding) {
		if (thisEnvelope != null) {
			/*
			 * Get the queries for this envelope, and get the EDIDocType specific
			 * query details!
			 */
			BizDocType bdt = thisEnvelope.getDocType();
			if (bdt instanceof EDIBizDocEnvelope) {
				EDIBizDocEnvelope env = (EDIBizDocEnvelope)thisEnvelope.getDocType();
				QueryDetails iidDetails = env.getInstanceIdQueryDetails();
				IData queries = env.getAttributeQueries();
				Map contentMap = new HashMap();
				
				// The conversation ID query runs first and fills contentMap for the attribute
				// queries that follow.
				execConversationQuery(thisEnvelope,contentMap,iidDetails,encoding);
								
				if (queries != null) {
					IDataCursor cur = queries.getCursor();
					while (cur.hasMoreData()) {
						cur.next();
						QueryDetails query = (QueryDetails)cur.getValue();
						String value = execQuery(thisEnvelope,contentMap,query,encoding);
						if (value != null) {
							try {
								EDITransactionDocType.setAttribute(thisEnvelope,query.getQueryId(),value,_envelope.getAttributeTransform(query.getQueryId()),(IData)contentMap.get(query.getContentPartName()));
							} catch (Exception e) {
							}
						}
					}
					cur.destroy();
				}
			}
		}
	}

	private void execConversationQuery(BizDocEnvelope thisEnvelope,Map contentMap,QueryDetails iidDetails,String encoding) {
		String iid = execQuery(thisEnvelope,contentMap,iidDetails,encoding);
		if (iid != null) {
			try {
				// A null conversation ID for a found instance ID is recorded as an error on the
				// envelope, not thrown.
				String cid = EDIEnvelopeDocType.getConversationID(null,null,thisEnvelope.getSenderId(),thisEnvelope.getReceiverId(),iid,false);
				if (cid == null) {
					String shortmsg = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000102",new String[] {thisEnvelope.getDocType().getName()});
					String fullmsg = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000106",null);
					EDIDocTypeCommon.addError(thisEnvelope,shortmsg,fullmsg);					
				} else {
					thisEnvelope.setConversationId(cid);
				}
			} catch (Exception e) {
				e.printStackTrace();
				String shortmsg = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000102",new String[] {thisEnvelope.getDocType().getName()});
				String fullmsg = e.toString();
				EDIDocTypeCommon.addError(thisEnvelope,shortmsg,fullmsg);
			}
		}
	}
	
	/**
	 * This method executes one of the queries!
	 * @param thisEnvelope current envelope
	 * @param contentMap map of content part names to content parts (if they need to be parsed)
	 * @param query query details
	 * @param encoding character encoding used for parsing large content
	 * @return null if an error occurs or matching value found if ok
	 */
	private String execQuery(BizDocEnvelope thisEnvelope,Map contentMap,QueryDetails query,String encoding) {
		String retval = null;
		if (query != null) {
			try {
				// Have we already parsed it?
				IData data = null;
				// contentMap caches each parsed content part by name, so several queries on one
				// part run convertToValues only once per envelope.
				data = (IData)contentMap.get(query.getContentPartName());
				if (data == null) {
					// No so, get the content part (bytes)
					BizDocContentPart part = thisEnvelope.getContentPart(query.getContentPartName());
					byte[] bytes = getPartBytes(part);
					if (bytes != null) {
						// parse the partial document to an IData structure
						IData pipe = IDataFactory.create(new Object[][] {{"EDIFFSchema",query.getFfSchemaName()},{"edidata",bytes},{"encoding",encoding}});
						pipe = Service.doInvoke("wm.b2b.edi","convertToValues",pipe);
						data = (IData)ValuesEmulator.get(pipe,"EDIValues");
						contentMap.put(query.getContentPartName(),data);
					}
				}
				if (data != null) {
					// execute the query
					WmPathItem[] path = WmPathInfo.parsePath(query.getQuery());
					retval = (String)IDataWmPathProcessor.getNode(data,path);					
				}
			} catch (Exception e) {
				String shortmsg = EDIDocTypeCommon.formatMessage("EDIFTN.000010.000102",new String[] {thisEnvelope.getDocType().getName()});
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				String fullmsg = shortmsg + "\r\n" + sw.toString();
				EDIDocTypeCommon.addError(thisEnvelope,shortmsg,fullmsg);
			}
		}
		return retval;
	}
	
	private byte[] getPartBytes(BizDocContentPart part) throws IOException {
		byte[] retval = null;
		if (part.isLargePart()) {
			int threshold = Config.getXqlThresholdForXML();
			retval = new byte[threshold];
			int read = 0;
			Reservation reservation = (Reservation)part.getContent();
			InputStream inres = reservation.getInputStream();
			int bytesRead = 0;
			// A single read may return fewer bytes than asked, so reading repeats until the
			// threshold or end of stream. Large parts are only read up to
			// Config.getXqlThresholdForXML() bytes. The array is always threshold long, and any
			// positions past the end of the stream stay zero.
			while (bytesRead < threshold) {
				read = inres.read(retval,bytesRead,threshold-bytesRead);
				if (read == -1) break;
				bytesRead += read;
			}
		} else {
			retval = part.getBytes();
		}
		return retval;
	}
	
	
	/**
	 * Always returns null.
	 */
	public IData getParsedData(EDIBizDocEnvelope env, String encoding) {
		IData retval = null;
		/*
		 * The IData attribute queries operate on the raw data
		 */
		return retval;
	}
	
	/**
	 * This method calls itself recursively to walk through the info set's
	 * children.
	 * @param info the parent <code>DocumentInfo</code> object.
	 * @param infoSet the <code>DocumentInfoSet</code> object.
	 */
	private void recurseChildDocuments(DocumentInfo info, DocumentInfoSet infoSet) throws IOException {
		// The child count decides how many entries are taken from the child set iterator.
		long childCount = info.getChildCount();
		DocumentInfoSet childInfoSet = infoSet.getChildInfoSet();
		if(childInfoSet != null){
			Iterator it = childInfoSet.getCurrentIterator();
			for (long i = 0; i < childCount; i++) {
				DocumentInfo child = (DocumentInfo)it.next();
				recurseChildDocuments(child,childInfoSet);
			}
		}
	}
		
	/**
	 * loops through each child element of the <code>DocumentInfo</code> and
	 * generates an <code>EDIBizDocType</code> document for each child.  The
	 * generated documents are then related to the existing parent using the
	 * <code>addRelationship()</code> method.
	 * @param dataSource the dataSource for the document.
	 * @param root the <code>DocumentInfoSet</code> tree from the parent.
	 * @param info the current <code>DocumentInfo</code> object.
	 * @param submitLastDoc <code>true</code> if the last generated
	 * <code>BizDocEnvelope</code> should be submitted, <code>false</code> if it should be returned.
	 * @param encoding the encoding of the data.
	 * @param thisEnvelope the current <code>EDIBizDocType</code> envelope we need to relate to.
	 * @return the last generated <code>BizDocEnvelope</code> or the one passed in.	 
	 */
	private BizDocEnvelope useAlternateStorage(EDIDataSource dataSource,DocumentInfoSet root,DocumentInfo info,boolean submitLastDoc,String encoding,BizDocEnvelope thisEnvelope,BizDocEnvelope parentEnvelope) throws IOException, ProfileStoreException {
		DocumentInfoSet childSet = null;
						
		childSet = root.getChildInfoSet();
		long count = info.getChildCount();
		Iterator it = childSet.getCurrentIterator();
		BizDocEnvelope lastDoc = thisEnvelope;
		for (long i = 0; i < count; i++) {
			DocumentInfo child = (DocumentInfo)it.next();
			if (child.shouldCreateBizDoc()) {
				// The previous document is finished and submitted only when the next one starts.
				// The final one is handled after the loop.
				if (lastDoc != null) {
					// Execute the queries
					executeQueries(lastDoc,encoding);
					submitToTN(lastDoc);
				}
				String groupID = null;
				if(parentEnvelope == null)
					groupID = child.getControlNumber();
				else
					groupID = parentEnvelope.getDocumentId();
				
					
				lastDoc = buildEnvelope(child,dataSource,encoding,groupID);
				if (parentEnvelope != null) {
					String relationshipName = child.getRelatedDocName();
					if (relationshipName == null)
						relationshipName = lastDoc.getDocumentId();
					parentEnvelope.addRelationship(parentEnvelope.getInternalId(),lastDoc.getInternalId(),relationshipName);
				}
				info.putActivityLogEntries(lastDoc);
				List prepend = info.getPrependParts();
				// content part index in the BizDocEnvelope 
				String contentType = getContentType(encoding);
				// Part order for each document is Header, prepend parts, "Detail 0", append parts,
				// then Trailer. Indices are consecutive, starting at 0.
				long index = 0;
				if (prependHeader(info,lastDoc,encoding,index,contentType))
					index++;
				long addCount = addParts(lastDoc,prepend,encoding,index,contentType,dataSource);
				index += addCount;
					
				addContentPart(lastDoc,dataSource.getSubData(child,encoding),child,(int)index,"Detail " + 0,encoding);
				index++;
				List append = info.getAppendParts();
				addCount = addParts(lastDoc,append,encoding,index,contentType,dataSource);
				index += addCount;
				appendTrailer(info,lastDoc,encoding,index,contentType);
				Iterator attributeIterator = info.getAttributeKeys();
				while (attributeIterator.hasNext()) {
					String key = (String)attributeIterator.next();
					lastDoc.setStringValue(key,info.getAttribute(key));
				}
			}
		}
		// executeQueries ignores null, so this is harmless when no child created a document. When
		// submitLastDoc is true the last document is submitted and the passed-in envelope is
		// returned. Otherwise the last document is returned.
		executeQueries(lastDoc,encoding);
		if (lastDoc != null && submitLastDoc) {
			submitToTN(lastDoc);			
		}
		else {
			thisEnvelope = lastDoc;
		}
		
		return thisEnvelope;
	}
	
	private boolean prependHeader(DocumentInfo info,BizDocEnvelope envelope,String encoding,long index,String contentType) throws IOException {
		String contents = info.getPrependContents();
		return addPart(envelope,encoding,index,contents,"Header",contentType);
	}

	private boolean appendTrailer(DocumentInfo info,BizDocEnvelope envelope,String encoding,long index,String contentType) throws IOException {
		String contents = info.getAppendContents();
		return addPart(envelope,encoding,index,contents,"Trailer",contentType);		
	}
	
	private boolean addPart(BizDocEnvelope envelope,String encoding,long index,String contents,String partName,String contentType) throws IOException {
		boolean retval = false;
		if (contents != null) {
			byte[] toStore = contents.getBytes(encoding);		
			envelope.addContentPart(partName,contentType,toStore,(int)index);
			retval = true;
		}
		return retval;
	}
	
	/**
	 * The child elements of the <code>DocumentInfo</code> are stored as
	 * content parts of a single <code>EDIBizDocEnvelope</code>.
	 * @param dataSource the source for this <code>DocumentInfo</code>.
	 * @param root the tree of elements we are storing.
	 * @param info the element <code>DocumentInfo</code> object.
	 * @param encoding the encoding of the data
	 * @param thisEnvelope the <code>EDIBizDocType</code> envelope we're building.
	 */
	private void storeChildrenAsContentPart(EDIDataSource dataSource,DocumentInfoSet root,DocumentInfo info,String encoding,BizDocEnvelope thisEnvelope) throws IOException, ProfileStoreException {
		long count = info.getChildCount();
		DocumentInfoSet childSet = root.getChildInfoSet();
		Iterator it = childSet.getCurrentIterator();
		
		long start = 0;
		String contentType = getContentType(encoding);
		// A header takes index 0, so start and count both shift by one and the loop still runs
		// childCount times. With 3 children and a header, the parts are header 0, children 1 to 3
		// and trailer 4. Without a header they are children 0 to 2 and trailer 3.
		if (prependHeader(info,thisEnvelope,encoding,start,contentType)) {
			start++;
			count++;
		}
		
		for (long i = start; i < count; i++) {
			DocumentInfo childInfo = (DocumentInfo)it.next();
			childInfo.putActivityLogEntries(thisEnvelope);
			addContentPart(thisEnvelope,dataSource.getSubData(childInfo,encoding),childInfo,(int)i,childInfo.getContentPartName(),encoding);
		}
		
		appendTrailer(info,thisEnvelope,encoding,count,contentType);
		executeQueries(thisEnvelope,encoding);
	}
	
	/**
	 * This method adds Parts to a BizDocEnvelope as content parts.
	 * @param thisEnvelope the EDIBizDocEnvelope that we'll be adding the content parts to.
	 * @param list the <code>List</code> of <code>Part</code> objects in the 
	 * document.
	 * @param encoding the encoding of the data.
	 * @param partIndex the index of the first content part to add.
	 * @return the number of parts added.
	 */
	private long addParts(BizDocEnvelope thisEnvelope,List list,String encoding,long partIndex,String contentType,EDIDataSource dataSource) throws IOException {
		long retval = 0;
		if (list != null) {
			Iterator it = list.iterator();
			while (it.hasNext()) {
				Part p = (Part)it.next();
				DocumentInfo childInfo = p.getContents();
				addContentPart(thisEnvelope,dataSource.getSubData(childInfo,encoding),childInfo,(int)partIndex,childInfo.getContentPartName(),encoding);
				partIndex++;
				retval++;
			}	
		}
		return retval;
	}
	
	/**
	 * loops through each child element of the <code>DocumentInfo</code> and
	 * generates an <code>EDIBizDocType</code> document for each child.  The
	 * generated documents are then related to the existing parent using the
	 * <code>addRelationship()</code> method.
	 * @param dataSource the dataSource for the document.
	 * @param root the <code>DocumentInfoSet</code> tree from the parent.
	 * @param info the current <code>DocumentInfo</code> object.
	 * @param submitLastDoc <code>true</code> if the last generated
	 * <code>BizDocEnvelope</code> should be submitted, <code>false</code> if it should be returned.
	 * @param encoding the encoding of the data.
	 * @param thisEnvelope the current <code>EDIBizDocType</code> envelope we need to relate to.
	 * @return the last generated <code>BizDocEnvelope</code> or the one passed in.
	 */
	private BizDocEnvelope splitDocument(EDIDataSource dataSource,DocumentInfoSet root,DocumentInfo info,boolean submitLastDoc,String encoding,BizDocEnvelope thisEnvelope,BizDocEnvelope parentEnvelope) throws IOException, ProfileStoreException {

		long count = info.getChildCount();
		// When the caller will neither submit the last document nor has an envelope of its own,
		// the last child is held back and built separately with submitLastDoc false, so the caller
		// receives it. For example, 3 children give 2 submitted in the loop and the third
		// returned.
		boolean submitLast = true;
		if (!submitLastDoc && thisEnvelope == null) {
			count--;
			submitLast = false;
		}
		DocumentInfoSet childSet = root.getChildInfoSet();
		
		boolean skipped = false;
		// Start the tracker
		if (info.shouldCreateBizDoc()) {
			// The first document-creating level after a multi-group start reuses the tracker level
			// opened in createEnvelope instead of opening another one.
			if(skipFirstStart){
				skipped = true;
				skipFirstStart = false;
			}
			else {
				tracker.startLevel(childSet.getDocType());
			}
		}
		
		Iterator it = childSet.getCurrentIterator();
		for (long i = 0; i < count; i++) {
			BizDocEnvelope childsParentEnvelope = thisEnvelope == null ? parentEnvelope : thisEnvelope;
			// Each child should have a parent
			DocumentInfo childInfo = (DocumentInfo)it.next();
			// We want to submit individual documents on split
			BizDocEnvelope childDoc = recurseDataStructure(dataSource,childSet,childInfo,true,encoding,childsParentEnvelope);
			
			if(childDoc != null){
				submitToTN(childDoc);
				
				// Relationships are only recorded for children that were persisted by the submit.
				if(childDoc.isPersisted() && childsParentEnvelope != null){
					String relationshipName = childInfo.getRelatedDocName();
					if (relationshipName == null)
						relationshipName = childDoc.getDocumentId();
					childsParentEnvelope.addRelationship(childsParentEnvelope.getInternalId(),childDoc.getInternalId(),relationshipName);
				}
				
			}
		}
		// Do one more child if necessary
		if (!submitLast) {
			DocumentInfo childInfo = (DocumentInfo)it.next();
			thisEnvelope = recurseDataStructure(dataSource,childSet,childInfo,false,encoding,thisEnvelope);
		}
		if (info.shouldCreateBizDoc() && !skipped)
			tracker.endLevel();
		return thisEnvelope;
	}

	private void submitToTN(BizDocEnvelope env) throws ProfileStoreException {
		IData data = null;
		// The submit pipeline carries the bizdoc and, when the tracker has a current level name,
		// that level's data under the name.
		if (tracker.getLastName() != null)
			data = IDataFactory.create(new Object[][] {{"bizdoc",env},{tracker.getLastName(),tracker.getLastIData()}});
		else
			data = IDataFactory.create(new Object[][] {{"bizdoc",env}});
			
		//Handling Pipeline Transfer
		PipeInfo pipeInfo = (PipeInfo)pipeInfoStack.pop();
		if(pipeInfo.name != null){
			ValuesEmulator.put(data, pipeInfo.name, pipeInfo.info);
		}
		
		try {
			// Submit failures are only printed, so the caller continues with the next document.
			Service.doInvoke("wm.tn","submit",data);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	* Searches for a <code>String</code> encoding tag in the passed in <code>IDataCursor</code>,
	* falling back to the <code>EDIDocTypeCommon</code> class, for the name of the <code>String</code> encoding to
	* use for <code>byte</code>-<code>char</code> conversions.
	* @param cur the <code>IDataCursor</code> that should point to the actual data to be parsed if 
	* present.
	* @return the name of the character encoding to use.
	*/
	private String findEncoding(IDataCursor cur) {
		String retval = EDIDocTypeCommon.getEncoding();
		// "encoding" takes precedence over "encodingUsed". A name is accepted only if the JVM can
		// decode one byte with it. An unsupported name falls back to the default, and
		// "encodingUsed" is not consulted in that case.
		if (cur.first("encoding")) {
			String tmp = (String) cur.getValue();
			try {
				new String(new byte[] {0x61},tmp);
				retval = tmp;
			} catch (UnsupportedEncodingException e) {
			}
		}
		else if (cur.first("encodingUsed")) {
			String tmp = (String) cur.getValue();
			try {
				new String(new byte[] {0x61},tmp);
				retval = tmp;
			} catch (UnsupportedEncodingException e) {
			}		
		}
		return retval;
	}
	
	public void setEnvelope(EDIBizDocEnvelope envelope) {
		_envelope = envelope;
	}
	
	public String toString() {
		return "EDI BDT Proxy";
	}
	
	public void setStandardName(String standardName) {
		_standardName = standardName;
	}

	/**
	 * The ID combines the standard name set through setStandardName with the version and document
	 * type.
	 */
	public String getInternalId(String version,String docType){
		return EDIConfig.getInternalId(_standardName,version,docType);
	}

	/**
	 * For example, "UTF-8" gives "application/EDI; charset =UTF-8".
	 */
	protected static String getContentType(String encoding) {
		return "application/EDI; charset =" + encoding;
	}
	
	protected static boolean createMultiDoc() {
		boolean retval = false;
		try {
			// Any failure, including a missing TPA, is logged, and false is returned.
			TPA tpa = TNUtils.getTPA("000000000000000000000000","000000000000000000000000","EDITPA");
			if (tpa == null) throw new Exception("Could not find Default EDITPA.");
			IData tpaData = tpa.getTPAData();
			String tmp = (String)ValuesEmulator.get(tpaData,"persistMultipleDocEnvelope");
			// Only the exact value "true", in any case, enables multi-document persistence.
			if ("true".equalsIgnoreCase(tmp)) {
				retval = true;
			}
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			EDILog.log(Resources.UNABLE_TO_GET_TPA,4,sw.toString());
		}
		return retval;
	}


/*
 * This method parses the bizDoc passed into it and returns an IData array of items to be submitted to TN when
 * parsing has completed.
 */
public IData[] reprocess(BizDocEnvelope bizDoc, boolean generateFA, boolean updateControlNumber) throws Exception {
	
	// Functional acknowledgements cannot be generated while reprocessing.
	if(generateFA)
		throw new Exception(Resources.getMessage(Resources.CANT_GENERATEFA_REPROCESS));
	
	
	InputStream in = _envelope.getAllContents(bizDoc);
	String encoding = _envelope.getEncodingUsed(bizDoc);
	BizDocRelationship[] rel = bizDoc.getRelationships();
	int cnt = rel == null ? 0 : rel.length;
	
	EDIDataSource dataSource = EDIDataSource.getEDIDataSource(in,encoding);
	EDIDocument doc = new EDIDocument(dataSource);
	doc.setReprocessingMode(_envelope.getFileType(), updateControlNumber);
					
	doc.buildDocument(true);
	DocumentInfoSet root = doc.getInfoSet();					
	tracker = new DocumentTracker(root.getChildInfoSet().getDocType());
	Iterator it = root.getIterator();
	DocumentInfo info = null;
	if (it.hasNext()) {
		info = (DocumentInfo)it.next();
		// Interchanges with more than one functional group are rejected.
		if (info.getChildCount() > 1L){
			// Reprocessing multiple functional groups is not supported.
			throw new Exception(Resources.getMessage(Resources.CANT_REPROCESS_MULTI_ENV));
			
		}
		else {
		
			// submitLastDoc is true, so every generated document is submitted, and new
			// relationships are added to bizDoc.
			recurseDataStructure(dataSource,root,info,true,dataSource.getEncoding(),bizDoc);
			rel = bizDoc.getRelationships();
			int postCnt = rel == null ? 0 : rel.length;
			// Only relationships added during reprocessing are stored. For example, 2 before and 5
			// after stores indices 2, 3 and 4.
			if (postCnt > cnt) {
				for (int i = cnt; i < postCnt; i++) {
					BizDocStore.relateDocuments(rel[i].getFrom(),rel[i].getTo(),rel[i].getRelationship());
				}
			}
			
			return tracker.getIData();
		}
	}
	
	// Reached only when the parsed document has no top-level item.
	return null;
}
	
	/**
	 * Builds the pipeline data for the envelope being built by walking docInfoStack from the
	 * outermost entry (index 0) inward. The first entry with a pipeline name becomes the root.
	 * Each later named entry is nested under its own name inside the previous named one. For
	 * example, a stack [A "x", B unnamed, C "y"] gives PipeInfo("x", copy of A's info holding "y"
	 * = copy of C's info).
	 */
	protected void setPipeInfo(){
		int size = docInfoStack.size();
		IData root = null;
		IData current = null;
		String lastName = null;
		for(int i=0; i < size; i++){
			DocumentInfo info = (DocumentInfo)docInfoStack.get(i);
			String toAdd = info.getPipelineInfoName();
			if(toAdd != null){
				if(root == null){
					root = IDataUtil.clone(info.getPipelineInfo());
					current = root;
					lastName = toAdd;
				}
				else {
					IData newIData = IDataUtil.clone(info.getPipelineInfo());
					ValuesEmulator.put(current,toAdd,newIData);
					current = newIData;
				}
			}
		}
		// Exactly one entry is pushed per built envelope. submitToTN pops one for each submitted
		// envelope, and createEnvelope pops the last one for the envelope it returns, so calls
		// must stay paired.
		pipeInfoStack.push(new PipeInfo(lastName,root));
	}
	
}
