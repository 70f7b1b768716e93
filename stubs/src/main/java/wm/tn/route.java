// Stand-in for Trading Networks' routing services (wm.tn.route): routeBizdoc, addRule.
package wm.tn;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.route.PreRoutingFlags;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

public class route {
    /** In: bizdoc (recognised). Persists it and runs its processing rule. */
    public static void routeBizdoc(IData pipeline) throws ServiceException {
        wm.tnImpl.routeBizdoc((BizDocEnvelope)ValuesEmulator.get(pipeline, "bizdoc"));
    }

    /**
     * Adds a processing rule for the rest of the run, after the rules added before it.
     * In: ruleName; docTypeName, senderID, receiverID (partner internal ids) that a document
     * must have (each missing: any); verify, validate, persist ("yes", "no" or "dontcare",
     * the default), persistOption; serviceName (folder:name), run on the pipeline the
     * document's type creates (createPipeline) plus bizdoc.
     */
    public static void addRule(IData pipeline) throws ServiceException {
        RoutingRuleStore.add(new RoutingRule(ValuesEmulator.getString(pipeline, "ruleName"),
                ValuesEmulator.getString(pipeline, "docTypeName"), ValuesEmulator.getString(pipeline, "senderID"),
                ValuesEmulator.getString(pipeline, "receiverID"), new PreRoutingFlags(flag(pipeline, "verify"),
                flag(pipeline, "validate"), flag(pipeline, "persist"), ValuesEmulator.getString(pipeline, "persistOption")),
                ValuesEmulator.getString(pipeline, "serviceName")));
    }

    private static String flag(IData pipeline, String key) {
        String flag = ValuesEmulator.getString(pipeline, key);
        return flag == null ? "dontcare" : flag;
    }
}
