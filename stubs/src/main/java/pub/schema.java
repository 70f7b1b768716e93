// Stand-in for the integration server's host service pub.schema:validate (a document against an IS document type).
package pub;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A document type "folder:name" is the file ns/folder/.../name/node.xml of an installed
 * package: a &lt;record&gt; whose &lt;record name=".."&gt; and &lt;field name=".."&gt; children
 * describe the entries (list="true": an array; optional="true": may be missing;
 * values="a|b": a field's allowed values; length="n" or "min..max": a field's length; default="v": a
 * field's default value, see {@link #defaults}). Entries the type does not name are allowed.
 */
public final class schema {
    /** Checks object against conformsTo; errors[] {pathName, errorCode, errorMessage} and isValid. */
    public static final void validate(IData pipeline) throws ServiceException {
        Object object = ValuesEmulator.get(pipeline, "object");
        String conformsTo = ValuesEmulator.getString(pipeline, "conformsTo");
        if (conformsTo == null) {
            throw new ServiceException("conformsTo is a required input");
        }
        List errors = new ArrayList();
        if (!(object instanceof IData)) {
            error(errors, "", "1", "The object is not a document");
        } else {
            check((IData)object, type(conformsTo), "", errors);
        }
        if (errors.size() > 0) {
            ValuesEmulator.put(pipeline, "errors", errors.toArray(new IData[errors.size()]));
        }
        ValuesEmulator.put(pipeline, "isValid", String.valueOf(errors.isEmpty()));
    }

    /** The &lt;record&gt; of the document type's node.xml in an enabled package. */
    public static Element type(String name) throws ServiceException {
        String path = name.replace('.', File.separatorChar).replace(':', File.separatorChar);
        String[] pkgs = ServerAPI.getEnabledPackages();
        for (int i = 0; i < pkgs.length; i++) {
            File f = new File(new File(new File(Server.getResources().getPackageDir(pkgs[i]), "ns"), path), "node.xml");
            if (f.exists()) {
                try {
                    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
                } catch (Exception e) {
                    throw new ServiceException(e);
                }
            }
        }
        throw new ServiceException("Document type " + name + " does not exist");
    }

    /** The default values of a type's &lt;record&gt;: its fields' defaults, in the records (not lists) that hold some. */
    public static IData defaults(Element type) {
        IData d = IDataFactory.create();
        for (Node n = type.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && !"true".equals(((Element)n).getAttribute("list"))) {
                Element e = (Element)n;
                Object v = "record".equals(e.getNodeName()) ? defaults(e) : e.getAttributeNode("default") == null ? null
                        : e.getAttribute("default");
                if (v instanceof String || ValuesEmulator.size((IData)v) > 0) {
                    ValuesEmulator.put(d, e.getAttribute("name"), v);
                }
            }
        }
        return d;
    }

    static void check(IData doc, Element type, String path, List errors) {
        for (Node n = type.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element)n;
            String name = e.getAttribute("name");
            String at = path + "/" + name;
            Object v = ValuesEmulator.get(doc, name);
            boolean record = "record".equals(e.getNodeName());
            if (v == null) {
                if (!"true".equals(e.getAttribute("optional"))) {
                    error(errors, at, "2", "Missing required entry");
                }
                continue;
            }
            boolean list = "true".equals(e.getAttribute("list"));
            Object[] items = v instanceof Object[] ? (Object[])v : new Object[] {v};
            if (list != v instanceof Object[]) {
                error(errors, at, "3", list ? "A list is expected" : "A single value is expected");
                continue;
            }
            for (int i = 0; i < items.length; i++) {
                String ati = list ? at + "[" + i + "]" : at;
                if (record) {
                    if (items[i] instanceof IData) {
                        check((IData)items[i], e, ati, errors);
                    } else {
                        error(errors, ati, "4", "A document is expected");
                    }
                } else if (!(items[i] instanceof String)) {
                    error(errors, ati, "5", "A string is expected");
                } else if (e.hasAttribute("values")
                        && !Arrays.asList(e.getAttribute("values").split("\\|")).contains(items[i])) {
                    error(errors, ati, "6", "Value " + items[i] + " is not one of " + e.getAttribute("values"));
                } else if (e.hasAttribute("length")) {
                    String[] len = e.getAttribute("length").split("\\.\\.");
                    int l = ((String)items[i]).length();
                    if (l < Integer.parseInt(len[0]) || l > Integer.parseInt(len[len.length - 1])) {
                        error(errors, ati, "7", "Length " + l + " is not " + e.getAttribute("length"));
                    }
                }
            }
        }
    }

    static void error(List errors, String path, String code, String msg) {
        errors.add(IDataFactory.create(new Object[][] {{"pathName", path}, {"errorCode", code}, {"errorMessage", msg}}));
    }
}
