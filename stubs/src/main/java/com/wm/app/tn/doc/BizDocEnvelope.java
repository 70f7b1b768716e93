// Stand-in for Trading Networks' business document (com.wm.app.tn.doc.BizDocEnvelope).
package com.wm.app.tn.doc;

import com.wm.app.tn.util.IDMaker;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Values;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * A business document; each one gets a unique internal ID and a timestamp when created.
 * It holds its type, sender, receiver, ids, attributes (by name), content parts,
 * relationships (stored ones and ones queued until it is persisted) and an error set.
 * Viewed as an IData it shows its fields under TN's key names (InternalID, SenderID ...).
 */
public class BizDocEnvelope implements IData {
    private final String internalId;
    private Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    private BizDocType docType;
    private String senderId;
    private String receiverId;
    private String documentId;
    private String groupId;
    private String conversationId;
    private String userStatus;
    private String systemStatus = "NEW";
    private byte[] content;
    private final Values attributes = new Values();
    private final List parts = new ArrayList();
    private final List relationships = new ArrayList();
    private final BizDocErrorSet errors = new BizDocErrorSet();
    private Boolean persistOption;
    private boolean persisted;

    public BizDocEnvelope() {
        internalId = IDMaker.get();
    }

    /** A stored document as read back from the store. */
    public BizDocEnvelope(String internalId, Timestamp timestamp) {
        this.internalId = internalId;
        this.timestamp = timestamp;
        persisted = true;
    }

    public String getInternalId() {
        return internalId;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public BizDocType getDocType() {
        return docType;
    }

    public void setDocType(BizDocType docType) {
        this.docType = docType;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String id) {
        senderId = id;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String id) {
        receiverId = id;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String id) {
        documentId = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String id) {
        groupId = id;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String id) {
        conversationId = id;
    }

    public String getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(String status) {
        userStatus = status;
    }

    public String getSystemStatus() {
        return systemStatus;
    }

    public void setSystemStatus(String status) {
        systemStatus = status;
    }

    /** Attribute values keyed by attribute name. */
    public IData getAttributes() {
        return attributes;
    }

    public String getStringValue(String attributeName) {
        return attributes.getString(attributeName);
    }

    /** Sets an attribute by name; a null value removes it. */
    public void setStringValue(String attributeName, String value) {
        setAttribute(attributeName, value);
    }

    public void setAttribute(String attributeName, Object value) {
        IDataCursor cur = attributes.getCursor();
        if (cur.first(attributeName)) {
            cur.delete();
        }
        if (value != null) {
            attributes.put(attributeName, value);
        }
    }

    public byte[] getContentBytes() {
        return content;
    }

    public void setContentBytes(byte[] bytes) {
        content = bytes;
    }

    public void setContent(byte[] bytes) {
        content = bytes;
    }

    public BizDocContentPart[] getContentParts() {
        return (BizDocContentPart[])parts.toArray(new BizDocContentPart[parts.size()]);
    }

    public BizDocContentPart getContentPart(String name) {
        for (int i = 0; i < parts.size(); i++) {
            BizDocContentPart p = (BizDocContentPart)parts.get(i);
            if (p.getPartName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /** Adds a part held in the database (bytes). */
    public void addContentPart(String name, String mimeType, byte[] bytes, int partIndex) {
        addPart(new BizDocContentPart(name, mimeType, bytes, partIndex, null, null));
    }

    /** Adds a part kept elsewhere, e.g. storage type "tspace" with a Reservation as reference. */
    public void addContentPart(String name, String mimeType, int partIndex, int length,
                               String storageType, Object storageRef) {
        addPart(new BizDocContentPart(name, mimeType, null, partIndex, storageType, storageRef));
    }

    private void addPart(BizDocContentPart part) {
        BizDocContentPart old = getContentPart(part.getPartName());
        if (old != null) {
            parts.remove(old);
        }
        parts.add(part);
    }

    /** True when a content part is kept outside the database (large document handling). */
    public boolean isLargeDocument() {
        for (int i = 0; i < parts.size(); i++) {
            if ("tspace".equals(((BizDocContentPart)parts.get(i)).getStorageType())) {
                return true;
            }
        }
        return false;
    }

    /** Queues a relationship; it is stored when this document is persisted. */
    public void addRelationship(String fromId, String toId, String label) {
        relationships.add(new BizDocRelationship(fromId, toId, label));
    }

    /** Relationships read from the store, then queued ones, in the order they were added. */
    public BizDocRelationship[] getRelationships() {
        return (BizDocRelationship[])relationships.toArray(new BizDocRelationship[relationships.size()]);
    }

    public BizDocErrorSet getErrorSet() {
        return errors;
    }

    /** true: store the document even if its type or rule says not to; false: don't store it. */
    public void setInternalPersistOption(boolean persist) {
        persistOption = Boolean.valueOf(persist);
    }

    /** The option set with setInternalPersistOption, null when none. */
    public Boolean getInternalPersistOption() {
        return persistOption;
    }

    public boolean isPersisted() {
        return persisted;
    }

    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }

    public IDataCursor getCursor() {
        return IDataFactory.create(new Object[][] {
            {"InternalID", internalId},
            {"DocType", docType == null ? null : docType.getName()},
            {"DocTypeID", docType == null ? null : docType.getId()},
            {"SenderID", senderId},
            {"ReceiverID", receiverId},
            {"DocumentID", documentId},
            {"GroupID", groupId},
            {"ConversationID", conversationId},
            {"DocTimestamp", timestamp},
            {"SystemStatus", systemStatus},
            {"UserStatus", userStatus},
            {"Attributes", attributes}}).getCursor();
    }

    public String toString() {
        return "BizDocEnvelope" + IDataFactory.create(new Object[][] {{"InternalID", internalId},
            {"DocType", docType == null ? null : docType.getName()}, {"SenderID", senderId},
            {"ReceiverID", receiverId}, {"DocumentID", documentId}, {"GroupID", groupId},
            {"UserStatus", userStatus}, {"Attributes", attributes}});
    }
}
