// Stand-in for Trading Networks' receive service (wm.tn:receive) and the recognise / process steps it shares.
package wm;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.UnknownDocType;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

public class tnImpl {
    /**
     * Receives a document: recognises its type, creates its envelope, validates it when
     * the processing rule says so, persists it (with the relationships queued on it) unless
     * told not to, and routes it where its type's routing switch is on. Out: bizdoc.
     */
    public static void receive(IData pipeline) throws ServiceException {
        process(recognize(pipeline), pipeline);
    }

    /**
     * Asks each registered type isType, then recognize, on the pipeline; the first that
     * recognises it creates the envelope from that same pipeline; else the document is of type Unknown.
     */
    public static BizDocEnvelope recognize(IData pipeline) throws ServiceException {
        BizDocType[] types = BizDocTypeStore.list();
        for (int i = 0; i < types.length; i++) {
            try {
                if (types[i].isType(pipeline) && types[i].recognize(pipeline)) {
                    BizDocEnvelope env = types[i].createEnvelope(pipeline);
                    if (env.getDocType() == null) {
                        env.setDocType(types[i]);
                    }
                    return env;
                }
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        }
        return new UnknownDocType().createEnvelope(pipeline);
    }

    /** Validation, persistence and routing of a recognised document; puts bizdoc into the pipeline. */
    public static void process(BizDocEnvelope env, IData pipeline) throws ServiceException {
        RoutingRule rule = RoutingRuleStore.getFirstMatch(env);
        try {
            String validate = rule.getPreRoutingFlags().getValidate();
            if ("dontcare".equals(validate)) {
                validate = env.getDocType().getPreRoutingFlags().getValidate();
            }
            if ("yes".equals(validate) && env.getDocType().getValidationService() != null) {
                IData vp = com.wm.data.IDataFactory.create(new Object[][] {{"bizdoc", env}});
                try {
                    Service.doInvoke(env.getDocType().getValidationService(), vp);
                } catch (Exception e) {
                    env.getErrorSet().addError(new ActivityLogEntry(ActivityLogEntry.TYPE_ERROR, "Validation",
                            "Validation service failed", e.toString()));
                }
            }
            Boolean persist = env.getInternalPersistOption();
            if (persist == null ? persist(env, rule) : persist.booleanValue()) {
                BizDocStore.persist(env);
            }
            IData params = (IData)ValuesEmulator.get(pipeline, "TN_parms");
            if (!"true".equals(ValuesEmulator.getString(params, "doNotRoute")) && env.getDocType().isRoutable()) {
                route(env, rule);
            }
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        IDataCursor cur = pipeline.getCursor();
        IDataUtil.put(cur, "bizdoc", env);
        cur.destroy();
    }

    /** The rule's persist flag; where it is "dontcare", the document type's. */
    static boolean persist(BizDocEnvelope env, RoutingRule rule) {
        String p = rule.getPreRoutingFlags().getPersist();
        if ("dontcare".equals(p)) {
            p = env.getDocType().getPreRoutingFlags().getPersist();
        }
        return !"no".equals(p);
    }

    /** Runs the rule's service on the type's pipeline for the document plus bizdoc. */
    static void route(BizDocEnvelope env, RoutingRule rule) throws Exception {
        if (rule.getServiceName() != null) {
            IData p = env.getDocType().createPipeline(env);
            if (p == null) {
                p = com.wm.data.IDataFactory.create();
            }
            ValuesEmulator.put(p, "bizdoc", env);
            Service.doInvoke(com.wm.lang.ns.NSName.create(rule.getServiceName()), p);
        }
        env.setSystemStatus("DONE");
        if (env.isPersisted()) {
            BizDocStore.updateAttributes(env);
        }
    }

    /** Submits a document already made (in: bizdoc): validated, persisted and routed as on receive. */
    public static void submit(IData pipeline) throws ServiceException {
        process((BizDocEnvelope)ValuesEmulator.get(pipeline, "bizdoc"), pipeline);
    }

    /** Routes a recognised document: persists it unless told not to and runs its processing rule. */
    public static void routeBizdoc(BizDocEnvelope env) throws ServiceException {
        RoutingRule rule = RoutingRuleStore.getFirstMatch(env);
        try {
            Boolean persist = env.getInternalPersistOption();
            if (persist == null ? persist(env, rule) : persist.booleanValue()) {
                BizDocStore.persist(env);
            }
            route(env, rule);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
