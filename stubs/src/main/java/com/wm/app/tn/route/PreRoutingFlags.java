// Stand-in for Trading Networks' processing rule pre-processing flags (com.wm.app.tn.route.PreRoutingFlags).
package com.wm.app.tn.route;

/** Each flag is "yes", "no" or "dontcare" (the document type decides). */
public class PreRoutingFlags {
    private final String validate;
    private final String persist;

    public PreRoutingFlags(String validate, String persist) {
        this.validate = validate;
        this.persist = persist;
    }

    public String getValidate() {
        return validate;
    }

    public String getPersist() {
        return persist;
    }
}
