// Stand-in for Trading Networks' document type (com.wm.app.tn.doc.BizDocType): the base of the EDI document types.
package com.wm.app.tn.doc;

import com.wm.app.tn.util.IDMaker;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.app.tn.route.PreRoutingFlags;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;

import java.io.IOException;
import java.io.Reader;

/**
 * A document type: id, name, validation service and the attributes it extracts
 * (required flag and transform per attribute id). TN calls the hooks isType, recognize,
 * createEnvelope ... on the registered types. Viewed as an IData it shows {@link #getIData()}.
 */
public abstract class BizDocType implements IData, IDataCodable {
    private String id = IDMaker.get();
    private String name;
    private String description;
    private NSName validationService;
    private Values required = new Values();
    private Values transforms = new Values();
    private PreRoutingFlags flags = new PreRoutingFlags("no", "no", "yes", null);
    private boolean routable = true;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public NSName getValidationService() {
        return validationService;
    }

    public void setValidationService(NSName svc) {
        validationService = svc;
    }

    /** The type's own pre-processing flags, used where a processing rule says "dontcare". */
    public PreRoutingFlags getPreRoutingFlags() {
        return flags;
    }

    /** Whether documents of this type go to the processing rules. */
    public boolean isRoutable() {
        return routable;
    }

    public void setRouting(boolean routable) {
        this.routable = routable;
    }

    public void setAttributeRequirement(String attributeId, boolean isRequired) {
        required.put(attributeId, Boolean.valueOf(isRequired));
    }

    public boolean isAttributeRequired(String attributeId) {
        return Boolean.TRUE.equals(required.get(attributeId));
    }

    /** Makes the type extract the attribute, changed by the transform. */
    public void setAttributeTransform(String attributeId, BizDocAttributeTransform t) {
        transforms.put(attributeId, t);
    }

    /** Makes the type extract the transform's attribute. */
    public void setAttributeTransform(BizDocAttributeTransform t) {
        setAttributeTransform(t.getAttribute().getId(), t);
    }

    /** The ids of the attributes the type extracts. */
    public java.util.Enumeration getAttributeIds() {
        return com.wm.app.tn.util.ValuesEmulatorUtil.keys(transforms);
    }

    /** The transform set for the attribute; else one that keeps the value as it is. */
    public BizDocAttributeTransform getAttributeTransform(String attributeId) {
        BizDocAttributeTransform t = (BizDocAttributeTransform)transforms.get(attributeId);
        return t != null ? t : new BizDocAttributeTransform(getAttribute(attributeId), -1, null, -1, null);
    }

    public BizDocAttribute getAttribute(String attributeId) {
        return BizDocAttribute.get(attributeId);
    }

    /** A new document of this type, with a new internal id and timestamp. */
    public BizDocEnvelope newEnvelope() {
        BizDocEnvelope env = new BizDocEnvelope();
        env.setDocType(this);
        return env;
    }

    public IData getIData() {
        return IDataFactory.create(new Object[][] {
            {"TypeID", id},
            {"TypeName", name},
            {"TypeDescription", description},
            {"ValidationService", validationService == null ? null : validationService.toString()},
            {"required", required},
            {"transforms", transforms},
            {"preRoutingFlags", flags},
            {"routable", String.valueOf(routable)}});
    }

    public void setIData(IData data) {
        String typeId = ValuesEmulator.getString(data, "TypeID");
        id = typeId == null ? id : typeId;
        name = ValuesEmulator.getString(data, "TypeName");
        description = ValuesEmulator.getString(data, "TypeDescription");
        String svc = ValuesEmulator.getString(data, "ValidationService");
        validationService = svc == null ? validationService : NSName.create(svc);
        Object o = ValuesEmulator.get(data, "required");
        required = o == null ? new Values() : Values.use((IData)o);
        o = ValuesEmulator.get(data, "transforms");
        transforms = o == null ? new Values() : Values.use((IData)o);
        o = ValuesEmulator.get(data, "preRoutingFlags");
        flags = o == null ? flags : (PreRoutingFlags)o;
        routable = !"false".equals(ValuesEmulator.getString(data, "routable"));
    }

    public IDataCursor getCursor() {
        return getIData().getCursor();
    }

    public boolean isType(IData pipeline) {
        return false;
    }

    public boolean recognize(IData pipeline) throws BizDocTypeException {
        return false;
    }

    public abstract BizDocEnvelope createEnvelope(IData pipeline) throws BizDocTypeException;

    public abstract BizDocType copy();

    public String getContentType(BizDocEnvelope env) {
        BizDocContentPart part = env.getContentPart("xmldata");
        return part == null ? null : part.getMimeType();
    }

    public byte[] getContentBytes(BizDocEnvelope env) {
        return env.getContentBytes();
    }

    public void setContentBytes(BizDocEnvelope env, byte[] bytes) {
        env.setContentBytes(bytes);
    }

    public String getFtpFileExtension(BizDocEnvelope env) {
        return "dat";
    }

    /** The pipeline a processing rule's or delivery service gets: {bizdoc}. */
    public IData createPipeline(BizDocEnvelope env) throws BizDocTypeException {
        return IDataFactory.create(new Object[][] {{"bizdoc", env}});
    }

    public Object getDeliveryContent(BizDocEnvelope env) throws IOException {
        return env.getContentBytes();
    }

    public boolean isFormattedContentPart(BizDocEnvelope env, String partName) {
        return false;
    }

    public Reader getFormattedContentPart(BizDocEnvelope env, String partName) {
        return null;
    }

    public String getEditorName() {
        return null;
    }

    public String getDisplayName() {
        return getClass().getName();
    }
}
