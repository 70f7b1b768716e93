// Stand-in for Trading Networks console's attribute row of the extract panel (com.wm.app.tn.ui.doctype.DocTypeAttribute).
package com.wm.app.tn.ui.doctype;

/**
 * An attribute the document type extracts: its name and id, the query, the transform
 * function with its argument (and custom service), the pre-function of sender and receiver,
 * and whether it is required.
 */
public class DocTypeAttribute {
    private final String name;
    private final String id;
    private String query;
    private final int function;
    private final String args;
    private final String customSvc;
    private boolean required;
    private final int preFunction;
    private final String preArgs;

    public DocTypeAttribute(String name, String id, String query, int function, String args, String customSvc,
            boolean required, boolean envelope) {
        this(name, id, query, function, args, required, envelope, -1, null, customSvc);
    }

    public DocTypeAttribute(String name, String id, String query, int function, String args, boolean required,
            boolean envelope, int preFunction, String preArgs, String customSvc) {
        this.name = name;
        this.id = id;
        this.query = query;
        this.function = function;
        this.args = args;
        this.customSvc = customSvc;
        this.required = required;
        this.preFunction = preFunction;
        this.preArgs = preArgs;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public int getFunction() {
        return function;
    }

    public String getArgs() {
        return args;
    }

    public String getCustomSvc() {
        return customSvc;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public int getPreFunction() {
        return preFunction;
    }

    public String getPreArgs() {
        return preArgs;
    }
}
