// Stand-in for Trading Networks console's error report (com.wm.app.tn.ui.error.ErrorMessage).
package com.wm.app.tn.ui.error;

/** Where an error happened, how bad it is and what the user should do. */
public class ErrorMessage {
    public static final int ERROR_LEVEL_ERROR_S = 2;

    String className;
    String methodName;
    int level;
    String actions;

    public void setClassName(String className) {
        this.className = className;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setErrorLevel(int level) {
        this.level = level;
    }

    public void setSuggestedActions(String actions) {
        this.actions = actions;
    }

    public String toString() {
        return className + "." + methodName + ": " + actions;
    }
}
