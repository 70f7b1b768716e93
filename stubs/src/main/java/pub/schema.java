// Stand-in for the integration server's host service pub.schema:validate, against IS document types kept as XML files.
package pub;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An IS document type "folder.sub:name" is the file ns/folder/sub/name.xml of a package in the
 * server home: nested &lt;record name&gt; and &lt;field name&gt; elements; required="true" makes an
 * entry mandatory, length="n" or "min..max" bounds a field's length. Entries of the object that
 * the type doesn't name are allowed.
 */
public final class schema {
    /**
     * In: object (IData), conformsTo (document type name).
     * Out: isValid ("true"/"false"), errors (IData[]{pathName, errorCode, errorMessage}, null when valid).
     */
    public static final void validate(IData pipeline) throws ServiceException {
        String name = ValuesEmulator.getString(pipeline, "conformsTo");
        Element type = load(name);
        List errors = new ArrayList();
        check(type, (IData)ValuesEmulator.get(pipeline, "object"), "", errors);
        ValuesEmulator.put(pipeline, "isValid", String.valueOf(errors.isEmpty()));
        ValuesEmulator.put(pipeline, "errors", errors.isEmpty() ? null : (IData[])errors.toArray(new IData[errors.size()]));
    }

    static Element load(String name) throws ServiceException {
        int colon = name == null ? -1 : name.indexOf(':');
        if (colon < 0) {
            throw new ServiceException("Not a document type name: " + name);
        }
        String path = "ns/" + name.substring(0, colon).replace('.', '/') + "/" + name.substring(colon + 1) + ".xml";
        File[] pkgs = Server.getResources().getPackageDir("x").getParentFile().listFiles();
        for (int i = 0; pkgs != null && i < pkgs.length; i++) {
            File f = new File(pkgs[i], path);
            if (f.exists()) {
                try {
                    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
                } catch (Exception e) {
                    throw new ServiceException("Can't read " + name + ": " + e);
                }
            }
        }
        throw new ServiceException("No document type " + name);
    }

    static void check(Element rec, IData data, String path, List errors) {
        for (Node n = rec.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element)n;
            String key = e.getAttribute("name");
            String at = path + "/" + key;
            Object value = ValuesEmulator.get(data, key);
            if (value == null) {
                if ("true".equals(e.getAttribute("required"))) {
                    errors.add(error(at, "missing", key + " is missing"));
                }
            } else if ("record".equals(e.getTagName())) {
                if (value instanceof IData) {
                    check(e, (IData)value, at, errors);
                } else {
                    errors.add(error(at, "type", key + " is not a document"));
                }
            } else if (!(value instanceof String)) {
                errors.add(error(at, "type", key + " is not a string"));
            } else if (e.getAttribute("length").length() > 0) {
                String[] len = e.getAttribute("length").split("\\.\\.");
                int l = ((String)value).length();
                if (l < Integer.parseInt(len[0]) || l > Integer.parseInt(len[len.length - 1])) {
                    errors.add(error(at, "length", key + " has length " + l + ", allowed " + e.getAttribute("length")));
                }
            }
        }
    }

    static IData error(String path, String code, String msg) {
        return IDataFactory.create(new Object[][] {{"pathName", path}, {"errorCode", code}, {"errorMessage", msg}});
    }
}
