/*
 * Collects the values of chosen field paths while an EDI document is parsed, by acting as the
 * parser's query listener. Query paths are held in a QueryTree. Envelope start and end calls keep
 * a stack of open envelope keys. For each record, parseRecord counts how often its key has
 * appeared and finds the query nodes that match that key under the current envelope path. It then
 * reads the record's fields and appends their values to the matching leaf nodes. getValues
 * flattens the filled tree into a map from slash-joined paths to values.
 */
package com.wm.edi.query;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.edi.standard.framework.DocumentInfo;
import com.wm.edi.standard.framework.EDIDataSource;
import com.wm.edi.standard.framework.EDIDocument;
import com.wm.edi.standard.framework.Manager;
import com.wm.edi.standard.framework.QueryListener;
import com.wm.edi.standard.tradacoms.TradacomsFactory;
import com.wm.ff.parse.ErrorTracker;
import com.wm.ff.parse.ExistanceCheck;
import com.wm.ff.parse.NodeDefinition;
import com.wm.ff.parse.ParseError;
import com.wm.ff.parse.ParsedElement;
import com.wm.ff.parse.Parser;
import com.wm.ff.parse.StorageException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Implements QueryListener for 'intelligent' query parsing
 */
public class QueryAttributeListener implements QueryListener {

    /**
     * Joins path elements in getValues; because the walk starts from an empty root path, every
     * result key begins with it, e.g. "/STX/STX07".
     */
    public static final String s_FieldPathSepChar = "/";
    private QueryTree qryTree = null;
    private Collection<String> errors = null;
    /**
     * Counts how often each record key has been seen over the whole parse and is never reset; this
     * count is what a numeric qualifier such as MHD[2] is matched against.
     */
    private Map<String, Integer> segSeqMap = null;
    /**
     * Keys of the envelopes that are open right now, outermost first; findQueryNodes walks the
     * tree along it.
     */
    private Stack<String> segStack = null;
    
    public QueryAttributeListener() {
        qryTree = new QueryTree();
        errors = new ArrayList<String>();
        segStack = new Stack<String>();
        segSeqMap = new HashMap<String, Integer>();
    }

    /**
     * Creates the listener with a list of query fields to parse for
     * @param fldPathLst
     */
    public QueryAttributeListener (Collection<String> fldPathLst) {
        // Runs the no-argument constructor first so the tree and collections exist before any path
        // is added.
        this();
        addQueryField(fldPathLst);
    }
    
    /**
     * Adds a specified query field to parse into the attribute store
     * @param fldPath
     * @throws IllegalArgumentException
     */
    public void addQueryField(String fldPath) throws IllegalArgumentException {
        qryTree.addQueryField(fldPath);
    }

    /**
     * Adds a list of query fields to parse into the attribute store
     * @param fldPathLst
     */
    public void addQueryField(Collection<String> fldPathLst) {
        // Paths are added in iteration order; if one throws IllegalArgumentException, the paths
        // after it are not added.
        for (String fldPath : fldPathLst) {
            addQueryField(fldPath);
        }
    }

    /**
     * Checks if a field is already part of the query
     * @param fldPath
     * @return
     */
    public boolean isFieldInQuery(String fldPath) {
        return qryTree.isFieldInQuery(fldPath);
    }

    /**
     * Clears all queries added to the query stack
     */
    public void clearQuery() {
        qryTree.clearQueries();
    }

    /**
     * Returns the values collected for the specified field path
     * @param fldPath 
     * @return
     */
    public Collection<String> getValue(String fldPath) {
        return qryTree.getValue(fldPath);
    }

    /**
     * Returns all values as a Map of attribute to the store -> Collection of values
     * @return
     */
    public Map<String, Collection<String>> getValues() {
        Map<String, Collection<String>> results = new HashMap<String, Collection<String>>();
        QueryNode root = qryTree.getRootNode();
        // Starts from an empty path so each key is built as separator plus element at every level.
        fetchAttribFromNode(root, "", results);
        return results;
    }

    private void fetchAttribFromNode(QueryNode treeNode, String nodePath, Map<String, Collection<String>> results) {
        if(treeNode.isNodeLeaf()) {
            Collection<String> vals = treeNode.getValue();
            if(results.containsKey(nodePath)) {
                // Merges with values already stored under the same path, so two leaves that
                // produce one key share a single entry.
                vals.addAll(results.get(nodePath));
            }
            results.put(nodePath, vals);
            return;
        }
        Collection<QueryNode> chldElems = treeNode.getChildren();
        for(QueryNode chldNode : chldElems) {
            // Keeps bracket qualifiers in the key, e.g. "" + "/" + "STX" then + "/MHD[1]" gives
            // "/STX/MHD[1]".
            String chldPath = nodePath + s_FieldPathSepChar + chldNode.getPathElem();
            fetchAttribFromNode(chldNode, chldPath, results);
        }
    }
    
    private NodeDefinition nodeDef = null;
    private Parser parser = null;

    /**
     * @see com.wm.edi.standard.framework.QueryListener#preParseRecord(java.lang.String, java.lang.String, com.wm.ff.parse.NodeDefinition, com.wm.ff.parse.Parser)
     */
    public void preParseRecord(String key, String docType, NodeDefinition nodeDefinition, Parser rootParser) {
        // Kept only for the next parseRecord, which needs them just when the DocumentInfo carries
        // no pipeline data.
        this.nodeDef = nodeDefinition;
        this.parser = rootParser;
    }

    /**
     * @see com.wm.edi.standard.framework.QueryListener#parseRecord(java.lang.String, com.wm.ff.parse.ParsedElement, com.wm.edi.standard.framework.DocumentInfo)
     */
    public void parseRecord(String key, ParsedElement element, DocumentInfo info) {
        // First record with a key gets 1, the next 2, and so on; in the sample the four MHD
        // records get 1 to 4.
        Integer seqNum = segSeqMap.get(key);
        if(seqNum == null) {
            seqNum = 1;
        } else {
            seqNum++;
        }
        segSeqMap.put(key, seqNum);
        String docType = info.getDocType();
        Collection<QueryNode> nodeLst = findQueryNodes(key, docType, seqNum);
        // Returns before any extraction, so parser and nodeDef stay set in this case.
        if(nodeLst == null || nodeLst.size() == 0) {
            // queried fields not present in the segment that is currently being processed
            return;
        } 

        ErrorTracker errTracker = null;
        // Uses the document's own pipeline data and error tracker when present; otherwise it
        // extracts the record's fields with a new tracker, which needs preParseRecord to have run
        // first.
        IData data = info.getPipelineInfo();
        if(data != null) {
            errTracker = info.getParseErrorTracker();
        } else {
            errTracker = new ErrorTracker();
            try {
                data = parser.extractElements(element, errTracker, nodeDef, new ExistanceCheck());
            } catch (StorageException e) {
                // Records the failure message and skips this record; parser and nodeDef are left
                // as they were.
                e.printStackTrace();
                errors.add(e.getMessage());
                return;
            }
        }
        ParseError[] pErrArr = errTracker.getRunningErrors();
        if(pErrArr != null && pErrArr.length > 0) {
            for(ParseError pErr : pErrArr) {
                errors.add(pErr.toString());
            }
        }
        
        for(QueryNode qNode : nodeLst) {
            fetchQueryResult(data, qNode);
        }

        // Cleared after each served record, so a later record that needs extraction depends on a
        // fresh preParseRecord call.
        parser = null;
        nodeDef = null;
    }

    /**
     * A leaf takes the value stored under its own element name in data. An inner node visits each
     * child present in data and descends into that child's value when it is an IData; otherwise
     * the child is looked up again at the same level. E.g. STX/STX01/STDS02 reads STDS02 inside
     * the STX01 group.
     */
    private void fetchQueryResult(IData data, QueryNode qNode) {
        IDataCursor dCur = data.getCursor();
        if(qNode.isNodeLeaf()) {
            // A missing field leaves the node's values untouched; the cursor is still released
            // before returning.
            if(!dCur.first(qNode.getPathElem())) {
                dCur.destroy();
                return;
            }
            Collection<String> valLst = qNode.getValue();
            // The first value found for a leaf creates its list.
            if(valLst == null) {
                valLst = new ArrayList<String>();
            }
            valLst.add((String)dCur.getValue());
            qNode.setValue(valLst);
        } else {
            Collection<QueryNode> chldElems = qNode.getChildren();
            for(QueryNode chldNode : chldElems) {
                if(dCur.first(chldNode.getPathElem())) {
                    Object curObj = dCur.getValue();
                    if(curObj != null && (curObj instanceof IData)) {
                        fetchQueryResult((IData) curObj, chldNode);
                    } else {
                        fetchQueryResult(data, chldNode);                        
                    }
                }
            }
        }
        dCur.destroy();
    }

    /**
     * Walks from the root along the open envelopes, trying at each level the plain key, then
     * key[docType], then key[n], where n is that envelope key's current count.
     */
    private Collection<QueryNode> findQueryNodes(String key, String docType, int seqNum) {
        Collection<QueryNode> nodeLst = new ArrayList<QueryNode>();
        QueryNode treeNode = qryTree.getRootNode();
        int stackSize = segStack.size();
        for(int lv = 0; lv < stackSize; lv++) {
            String pElem = segStack.elementAt(lv);
            treeNode = treeNode.hasChild(pElem) ? treeNode.getChild(pElem) :
                treeNode.hasChild(String.format("%s[%s]", pElem, docType)) ? treeNode.getChild(String.format("%s[%s]", pElem, docType)):
                treeNode.getChild(String.format("%s[%d]", pElem, segSeqMap.get(pElem)));
            if(treeNode == null) {
                return nodeLst;
            }
        }
        // key optionally followed by bracketed qualifiers, e.g. MHD[1]
        String keyReg = key + "(?:\\[[^\\]]+\\])*";
        // When the walk already stands on a node for this key, such as the last open envelope
        // having the record's own key, it is kept; otherwise the walk goes one level deeper using
        // the same three forms, with seqNum as the count.
        if(!treeNode.getPathElem().matches(keyReg)) {
            treeNode = treeNode.hasChild(key) ? treeNode.getChild(key):
                treeNode.hasChild(String.format("%s[%s]", key, docType)) ? treeNode.getChild(String.format("%s[%s]", key, docType)):
                treeNode.getChild(String.format("%s[%d]", key, seqNum));
            if(treeNode == null) {
                return nodeLst;
            }
        }

        // Gathers every matching sibling under the parent, so one record can serve several
        // queries. E.g. if the first MHD has document type ORDHDR, both STX/MHD[ORDHDR] and
        // STX/MHD[1] are filled from it.
        QueryNode parent = treeNode.getParent();
        String chldKey = key;
        if(parent.hasChild(chldKey)) {
            nodeLst.add(parent.getChild(chldKey));
        }
        chldKey = String.format("%s[%s]", key, docType);
        if(parent.hasChild(chldKey)) {
            nodeLst.add(parent.getChild(chldKey));
        }
        chldKey = String.format("%s[%d]", key, seqNum);
        if(parent.hasChild(chldKey)) {
            nodeLst.add(parent.getChild(chldKey));
        }
        return nodeLst;
    }

    /**
     * @see com.wm.edi.standard.framework.QueryListener#startEnvelope(java.lang.String, java.lang.String)
     */
    public void startEnvelope(String key, String docType) {
        // Must be paired with endEnvelope so the stack mirrors the nesting being parsed.
        segStack.push(key);
    }

    /**
     * @see com.wm.edi.standard.framework.QueryListener#endEnvelope(java.lang.String, com.wm.edi.standard.framework.DocumentInfo)
     */
    public void endEnvelope(String key, DocumentInfo info) {
        // An unpaired call on an empty stack throws EmptyStackException.
        segStack.pop();
    }

    /**
     * Return errors generated while parsing queries
     * @return
     */
    public Collection<String> getErrors() {
        // Returns the same collection the listener appends to, so it also shows errors added
        // later.
        return errors;
    }

    /**
     * Replaces the collection that receives errors generated while parsing
     * @param errors
     */
    public void setErrors(Collection<String> errors) {
        // Errors added from now on go to the given collection; earlier ones stay in the old one.
        this.errors = errors;
    }
    
    // usage example
    public static void main(String[] args) throws Exception {
        // Sets each configuration property only when absent, so values given on the command line
        // win.
        if(!System.getProperties().containsKey("com.wm.edi.tradacoms.versionfile")) {
            System.getProperties().put("com.wm.edi.tradacoms.versionfile", 
                    "C:\\webM\\Rel652\\IntegrationServer\\packages\\WmEDI\\config\\TradacomsVersions.cnf");
        }
        if(!System.getProperties().containsKey("com.wm.edi.tradacoms.configfile")) {
            System.getProperties().put("com.wm.edi.tradacoms.configfile", 
                    "C:\\webM\\Rel652\\IntegrationServer\\packages\\WmEDI\\config\\sample-properties.cnf");
        }
          
        String ediData = 
            "STX=ANAA:1+1234567890123:Sending Company PLC+9876543210987:Receiving Company+000528:154952+4+      +ORDHDR+'" +
            "MHD=1+ORDHDR:9'" +
            "TYP=0430+ORDHDR'" +
            "SDT=9876543210987+Receiving Company Ltd.'" +
            "CDT=1234567890123+Sending Company Plc.'" +
            "FIL=4+1+000530'" +
            "MTR=6'" +
            "MHD=2+ORDERS:9'" +
            "CLO=1111222233334:APLACE+Customer Info'" +
            "ORD=000199::000530'" +
            "DIN=+++DELIVERY 06/10/00:Please Telephone our Goods In:on (01632) 960123 to arrange delivery.:TO-FOLLOWS Allowed.'" +
            "OLD=1+1234567890123+5555555555555+:20-25246+1+140+111111+++Product 1:50'" +
            "OLD=2+1234567890321+6666666666666+:23-25427+1+120+122222+++Product 2:50'" +
            "OLD=3+1111111111111+7777777777777+:12-39161+1+202+22223+++Product 3:50'" +
            "OLD=4+2222222222222+8888888888888+:12-12345+1+120+33332+++Product 4:220'" +
            "OTR=4'" +
            "MTR=10'" +
            "MHD=3+ORDTLR:9'" +
            "OFT=1'" +
            "MTR=3'" +
            "MHD=4+RSGRSG:2'" +
            "RSG=4+1234567890123'" +
            "MTR=3'" +
            "END=4'";
        // Wraps the sample bytes with their charset and registers the Tradacoms standard before
        // the document is built.
        EDIDataSource dSrc = EDIDataSource.getEDIDataSource(ediData.getBytes("UTF-8"), "UTF-8");
        Manager.getManager().registerStandard(TradacomsFactory.getTradacomsFactory());
        EDIDocument eDoc = new EDIDocument(dSrc);
        QueryAttributeListener docListener = new QueryAttributeListener();
        docListener.addQueryField("STX/STX01/STDS02");
        docListener.addQueryField("STX/STX07");
        docListener.addQueryField("STX/STX05");
        docListener.addQueryField("STX/STX03/UNTO01");
        docListener.addQueryField("STX/STX06");
        // A query whose path has no data in the message stays empty and is simply absent from the
        // results.
        docListener.addQueryField("STX/XYZ/ABC/DEF");
        docListener.addQueryField("STX/MHD[1]/MHD01");
        docListener.addQueryField("STX/MHD[ORDHDR]/MHD02/TYPE01");
        docListener.addQueryField("STX/MHD[1]/MHD02/TYPE01");
        docListener.addQueryField("STX/MHD[1]/MHD02/TYPE02");
        eDoc.addEDIDocumentListener(docListener);
        // Building the document drives the envelope and record callbacks that fill the query tree,
        // which is then printed.
        eDoc.buildDocument(true);
        System.out.println(docListener.qryTree.toString());
    }
}
