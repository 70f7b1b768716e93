// Stand-in for Trading Networks' processing rule (com.wm.app.tn.route.RoutingRule).
package com.wm.app.tn.route;

import com.wm.app.tn.doc.BizDocEnvelope;

/**
 * A processing rule: matches documents of a type name, sender id and receiver id (each
 * null: any); has pre-processing flags and an optional service to run on the document.
 */
public class RoutingRule {
    private final String name;
    private final String docTypeName;
    private final String senderId;
    private final String receiverId;
    private final PreRoutingFlags flags;
    private final String service;

    public RoutingRule(String name, String docTypeName, String senderId, String receiverId, PreRoutingFlags flags,
                       String service) {
        this.name = name;
        this.docTypeName = docTypeName;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.flags = flags;
        this.service = service;
    }

    public String getName() {
        return name;
    }

    public PreRoutingFlags getPreRoutingFlags() {
        return flags;
    }

    /** The service to run, "folder:name", or null. */
    public String getServiceName() {
        return service;
    }

    public boolean matches(BizDocEnvelope env) {
        return (docTypeName == null || (env.getDocType() != null && docTypeName.equals(env.getDocType().getName())))
                && (senderId == null || senderId.equals(env.getSenderId()))
                && (receiverId == null || receiverId.equals(env.getReceiverId()));
    }
}
