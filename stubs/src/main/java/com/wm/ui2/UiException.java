// Stand-in for the console framework's checked exception (com.wm.ui2.UiException).
package com.wm.ui2;

public class UiException extends Exception {
    public UiException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
