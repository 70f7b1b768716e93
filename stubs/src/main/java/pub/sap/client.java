// Stand-in for an SAP system behind the host services pub.sap.client:invoke and getStructureDefinition.
package pub.sap;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Table;
import com.wm.util.Values;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the IDoc calls of an SAP system from an IDoc description file, whose path is the
 * system property sap.idoc.description. Its lines (# starts a comment):
 * <pre>
 * idoc      IDOCTYPE
 * segment   NAME [parent=PARENT] [mandatory] [min=N] [max=N]
 * structure NAME FIELD:LENGTH FIELD:LENGTH ...
 * </pre>
 * Segments belong to the idoc line above them and come in document order. HLEVEL, the parent
 * flag and the field offsets are worked out from the file.
 */
public final class client {
    /** Runs an RFC; only EDI_IDOC_SYNTAX_GET (PI_IDOCTYP in, PT_SYNTAX_TABLE out) is known. */
    public static final void invoke(IData pipeline) throws ServiceException {
        String rfc = ValuesEmulator.getString(pipeline, "$rfcname");
        if (!"EDI_IDOC_SYNTAX_GET".equals(rfc)) {
            throw new ServiceException("Function module " + rfc + " not found");
        }
        List segs = (List)read().idocs.get(ValuesEmulator.getString(pipeline, "PI_IDOCTYP"));
        if (segs == null) {
            return;
        }
        Map level = new HashMap();
        Table tbl = new Table();
        for (int i = 0; i < segs.size(); i++) {
            String[] s = (String[])segs.get(i);
            Integer parentLevel = (Integer)level.get(s[1]);
            int hlevel = parentLevel == null ? 2 : parentLevel.intValue() + 1;
            level.put(s[0], new Integer(hlevel));
            boolean isParent = false;
            for (int j = i + 1; j < segs.size(); j++) {
                isParent |= s[0].equals(((String[])segs.get(j))[1]);
            }
            Values row = new Values();
            row.put("SEGTYP", s[0]);
            row.put("PARSEG", s[1] == null ? "" : s[1]);
            row.put("PARFLG", isParent ? "X" : "");
            row.put("HLEVEL", String.valueOf(hlevel));
            row.put("MUSTFL", s[2]);
            row.put("OCCMIN", s[3]);
            row.put("OCCMAX", String.format("%010d", new Object[] {new Long(s[4])}));
            tbl.addRow(row);
        }
        ValuesEmulator.put(pipeline, "PT_SYNTAX_TABLE", tbl);
    }

    /** Gives fields {fieldName, offset, length} of the structure structName. */
    public static final void getStructureDefinition(IData pipeline) throws ServiceException {
        String name = ValuesEmulator.getString(pipeline, "structName");
        Map fields = (Map)read().structures.get(name);
        if (fields == null) {
            throw new ServiceException("Structure " + name + " not found");
        }
        IData[] out = new IData[fields.size()];
        int offset = 0, i = 0;
        for (Iterator it = fields.entrySet().iterator(); it.hasNext(); i++) {
            Map.Entry f = (Map.Entry)it.next();
            out[i] = IDataFactory.create(new Object[][] {{"fieldName", f.getKey()},
                {"offset", String.valueOf(offset)}, {"length", f.getValue()}});
            offset += Integer.parseInt((String)f.getValue());
        }
        ValuesEmulator.put(pipeline, "fields", out);
    }

    private static Description read() throws ServiceException {
        String path = System.getProperty("sap.idoc.description");
        if (path == null) {
            throw new ServiceException("No SAP system: set sap.idoc.description");
        }
        Description d = new Description();
        try {
            List segs = null;
            List lines = Files.readAllLines(new File(path).toPath());
            for (int i = 0; i < lines.size(); i++) {
                String[] w = ((String)lines.get(i)).replaceAll("#.*", "").trim().split("\\s+");
                if (w[0].equals("idoc")) {
                    d.idocs.put(w[1], segs = new ArrayList());
                } else if (w[0].equals("segment")) {
                    String[] s = {w[1], null, "", "1", "1"};
                    for (int k = 2; k < w.length; k++) {
                        if (w[k].equals("mandatory")) {
                            s[2] = "X";
                        } else {
                            int j = w[k].startsWith("parent=") ? 1 : w[k].startsWith("min=") ? 3 : 4;
                            s[j] = w[k].substring(w[k].indexOf('=') + 1);
                        }
                    }
                    segs.add(s);
                } else if (w[0].equals("structure")) {
                    Map fields = new LinkedHashMap();
                    for (int k = 2; k < w.length; k++) {
                        fields.put(w[k].substring(0, w[k].indexOf(':')), w[k].substring(w[k].indexOf(':') + 1));
                    }
                    d.structures.put(w[1], fields);
                }
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        return d;
    }

    private static class Description {
        final Map idocs = new HashMap();
        final Map structures = new HashMap();
    }
}
