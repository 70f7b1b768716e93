// Stand-in for Trading Networks' pre-processing flags (com.wm.app.tn.route.PreRoutingFlags) of a rule or document type.
package com.wm.app.tn.route;

import java.io.Serializable;

/**
 * validate and persist are "yes", "no" or "dontcare" (a rule's "dontcare" leaves it
 * to the document type); persistOption says what to persist. verify is not kept.
 */
public class PreRoutingFlags implements Serializable {
    private static final long serialVersionUID = 1L;

    private String validate;
    private String persist;
    private String persistOption;

    public PreRoutingFlags(String verify, String validate, String persist, String persistOption) {
        this.validate = validate;
        this.persist = persist;
        this.persistOption = persistOption;
    }

    public String getValidate() {
        return validate;
    }

    public void setValidate(String validate) {
        this.validate = validate;
    }

    public String getPersist() {
        return persist;
    }

    public void setPersist(String persist) {
        this.persist = persist;
    }

    public String getPersistOption() {
        return persistOption;
    }

    public void setPersistOption(String option) {
        persistOption = option;
    }
}
