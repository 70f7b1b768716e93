// Stand-in for the integration server's host services pub.xml:* (XML text to a node, a node to a document).
package pub;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class xml {
    /** Parses $filestream, or else xmldata, into node (a DOM document). */
    public static final void xmlStringToXMLNode(IData pipeline) throws ServiceException {
        try {
            Object stream = ValuesEmulator.get(pipeline, "$filestream");
            InputSource src = stream instanceof InputStream ? new InputSource((InputStream)stream)
                    : new InputSource(new StringReader(ValuesEmulator.getString(pipeline, "xmldata")));
            ValuesEmulator.put(pipeline, "node",
                    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(src));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Turns node into document: an element becomes a document keyed by its name,
     * attributes become "@name" entries, text-only elements become strings, and
     * repeated elements become arrays (IData[] or String[]).
     */
    public static final void xmlNodeToDocument(IData pipeline) throws ServiceException {
        Object node = ValuesEmulator.get(pipeline, "node");
        if (node == null) {
            throw new ServiceException("node is a required input");
        }
        Element root = node instanceof org.w3c.dom.Document
                ? ((org.w3c.dom.Document)node).getDocumentElement() : (Element)node;
        IData doc = IDataFactory.create();
        // Only node is read: the server's pub.xml:xmlNodeToDocument options, such as makeArrays or
        // documentTypeName, are ignored in this stub, so only repeated elements become arrays.
        ValuesEmulator.put(doc, root.getNodeName(), toValue(root));
        ValuesEmulator.put(pipeline, "document", doc);
    }

    private static Object toValue(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        Map children = new LinkedHashMap();
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element) {
                List l = (List)children.get(n.getNodeName());
                if (l == null) {
                    children.put(n.getNodeName(), l = new ArrayList());
                }
                l.add(toValue((Element)n));
            }
        }
        // Text of an element that has attributes or child elements is dropped in this stub,
        // whereas the server keeps it under a *body entry.
        if (attrs.getLength() == 0 && children.isEmpty()) {
            return e.getTextContent();
        }
        IData data = IDataFactory.create();
        IDataCursor cur = data.getCursor();
        for (int i = 0; i < attrs.getLength(); i++) {
            IDataUtil.put(cur, "@" + attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        for (Iterator it = children.entrySet().iterator(); it.hasNext();) {
            Map.Entry en = (Map.Entry)it.next();
            List l = (List)en.getValue();
            Object v = l.get(0);
            if (l.size() > 1) {
                v = l.toArray(v instanceof IData ? new IData[l.size()] : new Object[l.size()]);
            }
            IDataUtil.put(cur, (String)en.getKey(), v);
        }
        cur.destroy();
        return data;
    }
}
