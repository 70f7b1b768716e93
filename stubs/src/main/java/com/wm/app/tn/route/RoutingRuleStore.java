// Stand-in for Trading Networks' processing rule list (com.wm.app.tn.route.RoutingRuleStore).
package com.wm.app.tn.route;

import com.wm.app.tn.doc.BizDocEnvelope;

import java.util.ArrayList;
import java.util.List;

/** Rules in order; the default rule (validate and persist "dontcare", no service) matches what no other rule does. */
public class RoutingRuleStore {
    public static final RoutingRule DEFAULT = new RoutingRule("Default", null, null, null, new PreRoutingFlags("dontcare", "dontcare", "dontcare", null), null);

    private static final List rules = new ArrayList();

    /** Adds a rule before the default rule. */
    public static synchronized void add(RoutingRule rule) {
        rules.add(rule);
    }

    public static synchronized void clear() {
        rules.clear();
    }

    public static synchronized RoutingRule getFirstMatch(BizDocEnvelope env) {
        for (int i = 0; i < rules.size(); i++) {
            RoutingRule r = (RoutingRule)rules.get(i);
            if (r.matches(env)) {
                return r;
            }
        }
        return DEFAULT;
    }
}
