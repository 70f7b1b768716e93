// Stand-in for Trading Networks' attribute transform (com.wm.app.tn.doc.BizDocAttributeTransform).
package com.wm.app.tn.doc;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.io.Serializable;

/**
 * What to do with the value(s) a query extracted before they become the attribute:
 * {@link #FN_NONE} keep the first value, {@link #FN_PARTNER} look the value up as an
 * external partner id of the ID type args[0] and give the partner's internal id,
 * {@link #FN_CUSTOM} run the service args[0] on {values, SourceDoc} and take its newValue.
 */
public class BizDocAttributeTransform implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int FN_NONE = -1;
    public static final int FN_PARTNER = 1;
    public static final int FN_CUSTOM = 99;

    private final BizDocAttribute attribute;
    private final int function;
    private final String[] args;
    private int preFunction = -1;
    private String[] preArgs;
    private String customSvc;

    public BizDocAttributeTransform(BizDocAttribute attribute, int function, String[] args, int preFunction, String[] preArgs) {
        this.attribute = attribute;
        this.function = function;
        this.args = args;
        this.preFunction = preFunction;
        this.preArgs = preArgs;
    }

    public BizDocAttributeTransform(BizDocAttribute attribute, int function, String arg) {
        this(attribute, function, arg == null ? null : new String[] {arg}, -1, null);
    }

    /** The first argument of the function. */
    public String getArg() {
        return args == null || args.length == 0 ? null : args[0];
    }

    public int getPreFunction() {
        return preFunction;
    }

    public String getPreFnArg() {
        return preArgs == null || preArgs.length == 0 ? null : preArgs[0];
    }

    /** The service of the custom function (99). */
    public String getCustomSvc() {
        return customSvc;
    }

    public void setCustomSvc(String svc) {
        customSvc = svc;
    }

    public BizDocAttribute getAttribute() {
        return attribute;
    }

    public int getFunction() {
        return function;
    }

    public Object apply(String[] values) throws Exception {
        String value = values == null || values.length == 0 ? null : values[0];
        if (function == FN_PARTNER && value != null) {
            return ProfileStore.getInternalId(value.trim(), args == null ? null : args[0]);
        }
        return value;
    }

    public Object applyCustom(String[] values, IData pipeline) throws Exception {
        IDataCursor cur = pipeline.getCursor();
        cur.last();
        cur.insertAfter("values", values);
        cur.destroy();
        Service.doInvoke(NSName.create(args[0]), pipeline);
        return ValuesEmulator.get(pipeline, "newValue");
    }

    /** Sets the sender when the id is a known partner (or the Unknown partner); else notes an error. */
    public static void validateAndSetSender(BizDocEnvelope env, String id) {
        validateAndSetSender(env, id, id);
    }

    public static void validateAndSetReceiver(BizDocEnvelope env, String id) {
        validateAndSetReceiver(env, id, id);
    }

    public static void validateAndSetSender(BizDocEnvelope env, String id, String raw) {
        if (check(env, id, raw, "Sender")) {
            env.setSenderId(id);
        }
    }

    public static void validateAndSetReceiver(BizDocEnvelope env, String id, String raw) {
        if (check(env, id, raw, "Receiver")) {
            env.setReceiverId(id);
        }
    }

    private static boolean check(BizDocEnvelope env, String id, String raw, String role) {
        if (id != null && ProfileStore.exists(id)) {
            return true;
        }
        env.getErrorSet().addError(new com.wm.app.tn.err.ActivityLogEntry(0, "Recognition",
                "Unknown " + role, role + " " + raw + " is not a known partner"));
        return false;
    }
}
