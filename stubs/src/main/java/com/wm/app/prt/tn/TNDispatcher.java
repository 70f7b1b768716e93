// Stand-in for the process runtime's Trading Networks dispatcher (com.wm.app.prt.tn): it runs no processes.
package com.wm.app.prt.tn;

public class TNDispatcher {
    /** The process instance for a conversation id; there are none in this stand-in. */
    public static String getInstanceId(Object model, String conversationId) {
        return null;
    }
}
