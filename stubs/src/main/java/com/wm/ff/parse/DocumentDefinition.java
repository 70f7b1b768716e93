// Stand-in for the flat-file engine's DocumentDefinition (com.wm.ff.parse): a flat-file schema.
package com.wm.ff.parse;

import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;

import java.io.Serializable;
import java.util.HashMap;

public class DocumentDefinition implements Serializable {
    String name;
    Package pkg;
    interfaces.RecordParser recordParser;
    interfaces.RecordIdentifier recordIdentifier;
    interfaces.NodeUsageContainer container;
    DelimiterExtractorContainer delimiters;
    NodeUsage recordWithNoID;
    String[] areaNames;
    boolean undefinedData;
    String floatingRecord;

    public DocumentDefinition(Namespace ns, Package pkg, NSName name) {
        this.pkg = pkg;
        this.name = name.toString();
    }

    public NSName getNSName() {
        return NSName.create(name);
    }

    public Package getPackage() {
        return pkg;
    }

    public void allowUndefinedData(boolean allow) {
        undefinedData = allow;
    }

    public void setDelimiterExtractorContainer(DelimiterExtractorContainer dec) {
        delimiters = dec;
    }

    public DelimiterExtractorContainer getDelimiterExtractorContainer() {
        return delimiters;
    }

    public void setRecordParser(interfaces.RecordParser parser) {
        recordParser = parser;
    }

    public interfaces.RecordParser getRecordParser() {
        return recordParser;
    }

    public void setRecordIdentifier(interfaces.RecordIdentifier ri) {
        recordIdentifier = ri;
    }

    public interfaces.RecordIdentifier getRecordIdentifier() {
        return recordIdentifier;
    }

    public void setNodeUsageContainer(interfaces.NodeUsageContainer container) {
        this.container = container;
    }

    public interfaces.NodeUsageContainer getNodeUsageContainer() {
        return container;
    }

    public void setRecordWithNoID(NodeUsage nu) {
        recordWithNoID = nu;
    }

    public NodeUsage getRecordWithNoID() {
        return recordWithNoID;
    }

    public void setAreaNames(String[] names) {
        areaNames = names;
    }

    /** The record that may stand anywhere, or null; the schemas built here have none. */
    public String getFloatingRecord() {
        return floatingRecord;
    }

    /** Every record usage of the schema by name. */
    public HashMap getAllRecords() {
        HashMap all = new HashMap();
        addRecords((NodeContainer)container, all);
        return all;
    }

    static void addRecords(NodeContainer c, HashMap all) {
        for (int i = 0; c != null && i < c.size(); i++) {
            all.put(c.usage(i).getName(), c.usage(i));
            addRecords(c.child(i), all);
        }
    }
}
