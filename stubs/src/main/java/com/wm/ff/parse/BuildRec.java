// Stand-in for the flat-file engine's BuildRec (com.wm.ff.parse): builds a flat-file schema from a SEF file.
package com.wm.ff.parse;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import wm.b2b.edi.EDItemplate;
import wm.b2b.edi.SEF;
import wm.b2b.edi.parse.migration.MigrateTemplate;

/**
 * The SEF text is turned into a 4.x template by EDItemplate and that into a schema by
 * MigrateTemplate. Then the SEF's requirement designators and repeat counts
 * (.SETS), field requirements (.SEGS, .COMS) and lengths (.ELMS) are set on the
 * usages and definitions; TRADACOMS messages (MHD) repeat.
 * MigrateTemplate also lists every record at the root; only its loops stay there.
 * With isBig the envelope records do not hold the records under them, so that
 * each is a top-level record of its own. A SEF of the standard VDA gives fixed-length
 * records (FixedRecordParser).
 */
public class BuildRec {
    private static final String REPEATING = ",MHD,";
    private static final String ENVELOPE = ",ISA,GS,UNB,UNG,";

    byte[] sef;
    String docName;
    boolean isBig;
    String targetSchema;
    IData template;
    HashMap sections = new HashMap();
    HashMap occurs = new HashMap();
    BuildUtil buildUtil;

    public BuildRec(BufferedReader reader, String docName, boolean withEnvelope, boolean isBig, String targetDict,
                    String[] sourceDicts, boolean overwrite, String targetSchema, String version) throws Exception {
        StringBuffer sb = new StringBuffer();
        HashMap section = null;
        for (String line; (line = reader.readLine()) != null;) {
            sb.append(line).append('\n');
            if (line.startsWith(".")) {
                section = new HashMap();
                sections.put(line.trim().split(" ")[0].toUpperCase(), section);
            } else if (section != null && line.indexOf('=') > 0) {
                section.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
        }
        sef = sb.toString().getBytes("UTF-8");
        if (targetSchema == null || targetSchema.indexOf(':') < 0) {
            throw new StorageException("Target schema name (folder:name) is missing");
        }
        template = new EDItemplate(new ByteArrayInputStream(sef)).create(new String[] {docName}, withEnvelope);
        if (template == null) {
            throw new StorageException("Transaction set " + docName + " is not in the SEF file");
        }
        readOccurs(new SEF(new ByteArrayInputStream(sef)).parseSEF(new String[] {docName}, withEnvelope)[0]);
        this.docName = docName;
        this.isBig = isBig;
        this.targetSchema = targetSchema;
        buildUtil = new BuildUtil(targetDict, sourceDicts, overwrite);
    }

    /**
     * Requirement and maximum use of each segment or loop (by its first segment) in a .SETS definition,
     * by "parent/id" (parent: the first segment of the loop around; "" at the top) and, for its first
     * use, by id.
     */
    void readOccurs(String set) {
        int loopMax = 0;
        List loops = new ArrayList();
        for (int i = 0; i < set.length(); i++) {
            char c = set.charAt(i);
            if (c == '}') {
                loops.remove(loops.size() - 1);
            } else if (c == '{') {
                loopMax = 1;
                loops.add(null);
            } else if (c == ':' && loopMax == 1) {
                int j = i + 1;
                while (j < set.length() && set.charAt(j) != '[' && set.charAt(j) != '+' && set.charAt(j) != '{') {
                    j++;
                }
                String n = set.substring(i + 1, j);
                loopMax = n.startsWith(">") ? -1 : Integer.parseInt(n);
            } else if (c == '[') {
                String[] item = (set.substring(i + 1, set.indexOf(']', i)) + ",,").split(",", -1);
                String id = item[0].replaceAll("^[^A-Za-z0-9.]+", "").replaceAll("[*@].*", "");
                int max = item[2].length() == 0 ? 1 : item[2].startsWith(">") ? -1 : Integer.parseInt(item[2]);
                if (loopMax != 0) {
                    max = loopMax;
                    loopMax = 0;
                }
                if (REPEATING.indexOf("," + id + ",") >= 0) {
                    max = -1;
                }
                int p = loops.size() - 1;
                if (p >= 0 && loops.get(p) == null) {
                    loops.set(p--, id);
                }
                Object[] o = {Boolean.valueOf(item[1].equalsIgnoreCase("M")), new Integer(max)};
                String key = (p < 0 ? "" : loops.get(p)) + "/" + id;
                occurs.put(key, occurs.containsKey(key) ? occurs.get(key) : o);
                occurs.put(id, occurs.containsKey(id) ? occurs.get(id) : o);
            }
        }
    }

    /** Builds the schema and saves it with its dictionary. */
    public void save(String pkg) throws Exception {
        NSName name = NSName.create(targetSchema);
        MigrateTemplate mt = new MigrateTemplate(name.getNodeName(), template, docName, name.getInterfaceName(), pkg,
                buildUtil);
        NodeContainer root = (NodeContainer)mt.getNodeUsageContainer();
        for (int i = 0; i < root.size(); i++) {
            fields(root.usage(i));
            if (root.child(i) != null) {
                occurs(root.usage(i), "");
                walk(root.child(i), root.usage(i).getName());
            }
        }
        optionalGroup(root);
        FixedRecordParser fixed = FixedRecordParser.build(section(".INI"), root);
        if (isBig) {
            List us = new ArrayList();
            List cs = new ArrayList();
            for (int i = 0; i < root.size(); i++) {
                if (root.child(i) != null) {
                    flatten(root.usage(i), root.child(i), us, cs);
                }
            }
            for (int i = 0; i < root.size(); i++) {
                if (root.child(i) == null && cs.size() == us.size() && indexOf(us, root.usage(i).getName()) < 0) {
                    us.add(root.usage(i));
                    cs.add(null);
                }
            }
            root.usages = us;
            root.children = cs;
        }
        for (int i = root.size() - 1; !isBig && i >= 0; i--) {
            if (root.child(i) == null) {
                root.usages.remove(i);
                root.children.remove(i);
            }
        }
        mt.buildDocumentDefinition();
        if (fixed == null) {
            ediRecords();
        } else {
            fixed.install(targetSchema);
        }
    }

    /** An EDI schema's records are delimited EDI records whose ID is the first field. */
    void ediRecords() {
        DocumentDefinition def = NodeUtil.getDocument(targetSchema);
        def.setRecordParser(new EDIRecordParser());
        def.setRecordIdentifier(new DefaultRecordIdentifier(0));
        NodeUtil.addDocument(targetSchema, def.getPackage() == null ? null : def.getPackage().getName(), def);
    }

    void walk(NodeContainer c, String parent) throws StorageException {
        for (int i = 0; i < c.size(); i++) {
            occurs(c.usage(i), parent);
            if (c.child(i) != null) {
                walk(c.child(i), c.usage(i).getName());
            }
        }
    }

    /** Sets the requirement and maximum of the use of a segment or loop in parent's loop. */
    void occurs(NodeUsage nu, String parent) {
        Object[] o = (Object[])occurs.get(parent + "/" + nu.getName());
        o = o != null ? o : (Object[])occurs.get(nu.getName());
        if (o != null) {
            nu.setRequired(((Boolean)o[0]).booleanValue());
            nu.minOccur = nu.required ? 1 : 0;
            nu.setMaxOccur(((Integer)o[1]).intValue());
        }
    }

    /** Field requirements and lengths of a segment's definition. */
    void fields(NodeUsage seg) throws StorageException {
        NodeUsage[] us = seg.getRelatedNode().getNodeUsages();
        for (int i = 0; i < us.length; i++) {
            String[] item = item(".SEGS", seg.getName(), us[i].getName());
            if (item != null) {
                us[i].setRequired(item[1].equalsIgnoreCase("M"));
                NodeUsage[] subs = us[i].type == 1 ? us[i].getRelatedNode().getNodeUsages() : new NodeUsage[] {us[i]};
                for (int s = 0; s < subs.length; s++) {
                    String[] sub = us[i].type == 1 ? item(".COMS", item[0], subs[s].getName()) : item;
                    String elm = sub == null ? null : (String)section(".ELMS").get(sub[0]);
                    if (us[i].type == 1 && sub != null) {
                        subs[s].setRequired(sub[1].equalsIgnoreCase("M"));
                    }
                    if (elm != null && elm.split(",").length > 2) {
                        String[] e = elm.split(",");
                        int max = e[2].startsWith("1E") ? -1 : Integer.parseInt(e[2]);
                        subs[s].getRelatedNode().setLengths(Integer.parseInt(e[1]), max);
                    }
                }
            }
        }
    }

    /** The [id,requirement] item of definition def of section at the position that field's name ends with. */
    String[] item(String section, String def, String field) {
        String s = (String)section(section).get(def);
        if (s == null || !field.startsWith(def)) {
            return null;
        }
        int n = Integer.parseInt(field.substring(def.length()));
        String[] items = s.split("\\[");
        return n < items.length ? (items[n].replaceAll("\\].*", "") + ",,").split(",", -1) : null;
    }

    HashMap section(String name) {
        HashMap m = (HashMap)sections.get(name);
        return m == null ? new HashMap() : m;
    }

    /** Messages may also stand right under UNB, where the optional group UNG is left out (there UNH is optional). */
    void optionalGroup(NodeContainer root) {
        int b = root.indexOf("UNB");
        NodeContainer unb = b < 0 ? null : root.child(b);
        int g = unb == null ? -1 : unb.indexOf("UNG");
        NodeContainer ung = g < 0 ? null : unb.child(g);
        int h = ung == null ? -1 : ung.indexOf("UNH");
        if (h >= 0) {
            NodeUsage u = ung.usage(h);
            NodeUsage unh = new NodeUsage(u.refName, u.type, null, false, 0, u.maxOccur, u.loop);
            unh.dictionary = u.dictionary;
            unh.related = u.related;
            unb.usages.add(g + 1, unh);
            unb.children.add(g + 1, ung.child(h));
        }
    }

    static int indexOf(List us, String name) {
        for (int i = 0; i < us.size(); i++) {
            if (((NodeUsage)us.get(i)).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    void flatten(NodeUsage nu, NodeContainer child, List us, List cs) {
        if (child != null && ENVELOPE.indexOf("," + nu.getName() + ",") >= 0) {
            us.add(nu);
            cs.add(null);
            for (int i = 0; i < child.size(); i++) {
                flatten(child.usage(i), child.child(i), us, cs);
            }
        } else {
            us.add(nu);
            cs.add(child);
        }
    }

    /**
     * The engine's data type code of a SEF element type: its letter for ID (105), DT, TM,
     * R and n (EDIFACT numeric), the digit of N0..N9; else 0.
     */
    public static int getDataType(String type) {
        if (type == null) {
            return 0;
        }
        if (type.length() == 2 && type.charAt(0) == 'N' && Character.isDigit(type.charAt(1))) {
            return type.charAt(1);
        }
        return "ID".equals(type) || "DT".equals(type) || "TM".equals(type) || "R".equals(type) || "n".equals(type)
                ? Character.toLowerCase(type.charAt(0)) : 0;
    }

    /** Reloads the settings the builder uses (format services); this stand-in keeps none. */
    public static void resetConfig() {
    }
}
