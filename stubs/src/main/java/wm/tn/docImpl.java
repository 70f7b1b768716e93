// Stand-in for Trading Networks' document services (wm.tn.doc): recognize, persist, deleteDocuments, viewAs, getDeliveryContent, updateAttributes, setAttribute.
package wm.tn;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocRelationship;
import com.wm.app.tn.doc.BizDocType;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.util.EncodingNames;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class docImpl {
    /** Recognises the document and creates its envelope, without persisting or routing it. Out: bizdoc. */
    public static void recognize(IData pipeline) throws ServiceException {
        put(pipeline, "bizdoc", wm.tnImpl.recognize(pipeline));
    }

    /** In: bizdoc. Stores it. Out: bizdoc. */
    public static void persist(IData pipeline) throws ServiceException {
        BizDocEnvelope env = (BizDocEnvelope)ValuesEmulator.get(pipeline, "bizdoc");
        try {
            BizDocStore.persist(env);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** In: docId (String or String[]). Deletes those documents. */
    public static void deleteDocuments(IData pipeline) throws ServiceException {
        Object o = ValuesEmulator.get(pipeline, "docId");
        String[] ids = o instanceof String[] ? (String[])o : new String[] {(String)o};
        try {
            for (int i = 0; i < ids.length; i++) {
                BizDocStore.deleteDocument(ids[i]);
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * In: internalId, getContent ("false": no content parts), getRelated ("true": also relatedDocs).
     * Out: bizdoc, contentParts (part name: its text, as the type formats it where
     * isFormattedContentPart says so, else in the charset of the part's MIME type, default
     * UTF-8), relatedDocs IData[]{relationship, from, to}.
     */
    public static void viewAs(IData pipeline) throws ServiceException {
        String id = ValuesEmulator.getString(pipeline, "internalId");
        BizDocEnvelope env;
        try {
            env = BizDocStore.getDocument(id, !"false".equals(ValuesEmulator.getString(pipeline, "getContent")));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        put(pipeline, "bizdoc", env);
        if (env != null && !"false".equals(ValuesEmulator.getString(pipeline, "getContent"))) {
            BizDocType type = env.getDocType();
            BizDocContentPart[] parts = env.getContentParts();
            IData text = IDataFactory.create();
            try {
                for (int i = 0; i < parts.length; i++) {
                    String name = parts[i].getPartName();
                    ValuesEmulator.put(text, name, read(type.isFormattedContentPart(env, name)
                            ? type.getFormattedContentPart(env, name)
                            : new InputStreamReader(parts[i].getInputStream(), charset(parts[i].getMimeType()))));
                }
            } catch (IOException e) {
                throw new ServiceException(e);
            }
            put(pipeline, "contentParts", text);
        }
        if (env != null && "true".equals(ValuesEmulator.getString(pipeline, "getRelated"))) {
            BizDocRelationship[] rels = env.getRelationships();
            IData[] related = new IData[rels.length];
            for (int i = 0; i < rels.length; i++) {
                related[i] = IDataFactory.create(new Object[][] {{"relationship", rels[i].getRelationship()},
                    {"from", rels[i].getFrom()}, {"to", rels[i].getTo()}});
            }
            put(pipeline, "relatedDocs", related);
        }
    }

    /**
     * In: bizdoc. Out: content, what its type gives to deliver (getDeliveryContent); bytes
     * as text where the type's content type names a charset.
     */
    public static void getDeliveryContent(IData pipeline) throws ServiceException {
        BizDocEnvelope env = (BizDocEnvelope)ValuesEmulator.get(pipeline, "bizdoc");
        try {
            Object content = env.getDocType().getDeliveryContent(env);
            String ct = env.getDocType().getContentType(env);
            if (content instanceof byte[] && BizDocContentPart.getFromMimeType(ct, "charset") != null) {
                content = new String((byte[])content, charset(ct));
            }
            put(pipeline, "content", content);
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    /** The Java name of the charset the MIME type names; UTF-8 where it names none. */
    private static String charset(String mimeType) {
        String charset = BizDocContentPart.getFromMimeType(mimeType, "charset");
        return charset == null ? "UTF-8" : EncodingNames.getJavaName(charset);
    }

    private static String read(Reader r) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        for (int n; (n = r.read(buf, 0, buf.length)) >= 0;) {
            sb.append(buf, 0, n);
        }
        r.close();
        return sb.toString();
    }

    /** In: bizdoc (persisted). Stores its current attributes. */
    public static void updateAttributes(IData pipeline) throws ServiceException {
        try {
            BizDocStore.updateAttributes((BizDocEnvelope)ValuesEmulator.get(pipeline, "bizdoc"));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** In: bizdoc, attribId (defined attribute id or name), attribValue. Sets it, stored at once for a persisted document. */
    public static void setAttribute(IData pipeline) throws ServiceException {
        BizDocEnvelope env = (BizDocEnvelope)ValuesEmulator.get(pipeline, "bizdoc");
        String id = ValuesEmulator.getString(pipeline, "attribId");
        BizDocAttribute attr = BizDocAttribute.get(id);
        if (attr == null) {
            throw new ServiceException("No attribute " + id);
        }
        Object value = ValuesEmulator.get(pipeline, "attribValue");
        env.setStringValue(attr.getName(), value == null ? null : value.toString());
        if (env.isPersisted()) {
            updateAttributes(pipeline);
        }
    }

    private static void put(IData pipeline, String key, Object value) {
        IDataCursor cur = pipeline.getCursor();
        IDataUtil.put(cur, key, value);
        cur.destroy();
    }
}
