// Stand-in for Trading Networks console's main window (com.wm.app.tn.ui): the busy cursor and messages; headless it only logs.
package com.wm.app.tn.ui;

import java.awt.Cursor;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class TNMainFrame {
    JFrame frame;

    /** Shows the wait cursor while the console waits for the server. */
    public void setBusy(boolean busy) {
        if (frame != null) {
            frame.setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
        }
    }

    /** Shows the message in a dialog; without a window it goes to standard error. */
    public void showMessage(String msg) {
        if (frame != null) {
            JOptionPane.showMessageDialog(frame, msg, "Trading Networks", JOptionPane.ERROR_MESSAGE);
        } else {
            System.err.println(msg);
        }
    }
}
