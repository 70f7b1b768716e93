// Stand-in for Trading Networks' document content part (com.wm.app.tn.doc.BizDocContentPart).
package com.wm.app.tn.doc;

import com.wm.util.tspace.Reservation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A named content part: bytes kept in the database, or a reference to data kept
 * elsewhere (storage type "tspace": a Reservation).
 */
public class BizDocContentPart {
    private final String partName;
    private final String mimeType;
    private final int partIndex;
    private final String storageType;
    private final Object storageRef;
    private byte[] bytes;

    public BizDocContentPart(String partName, String mimeType, byte[] bytes, int partIndex,
                             String storageType, Object storageRef) {
        this.partName = partName;
        this.mimeType = mimeType;
        this.bytes = bytes;
        this.partIndex = partIndex;
        this.storageType = storageType;
        this.storageRef = storageRef;
    }

    public String getPartName() {
        return partName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getPartIndex() {
        return partIndex;
    }

    /** null or "database": the bytes; "tspace": the storage reference. */
    public String getStorageType() {
        return storageType;
    }

    /** Whether the content is kept in temporary storage ("tspace") rather than as bytes. */
    public boolean isLargePart() {
        return "tspace".equals(storageType);
    }

    public Object getStorageRef() {
        return storageRef;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /** The content: the bytes, or the Reservation holding the data kept elsewhere. */
    public Object getContent() throws IOException {
        return storageRef instanceof Reservation ? storageRef : bytes;
    }

    /** The content as a stream. */
    public InputStream getInputStream() throws IOException {
        if (storageRef instanceof Reservation) {
            return ((Reservation)storageRef).getInputStream();
        }
        return new ByteArrayInputStream(bytes == null ? new byte[0] : bytes);
    }

    /**
     * A parameter of a MIME type such as "application/EDI; charset=UTF-8"; null if absent.
     * A part's "encoding" is the charset parameter of its MIME type.
     */
    public static String getFromMimeType(String mimeType, String key) {
        if (mimeType == null) {
            return null;
        }
        String[] params = mimeType.split(";");
        for (int k = 0; k < 2; k++) {
            for (int i = 1; i < params.length; i++) {
                int eq = params[i].indexOf('=');
                if (eq > 0 && params[i].substring(0, eq).trim().equalsIgnoreCase(key)) {
                    return params[i].substring(eq + 1).trim().replace("\"", "");
                }
            }
            if (!"encoding".equalsIgnoreCase(key)) {
                break;
            }
            key = "charset";
        }
        return null;
    }
}
