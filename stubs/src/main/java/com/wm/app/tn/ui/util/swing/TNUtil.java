// Stand-in for Trading Networks console's Swing factories (com.wm.app.tn.ui.util.swing.TNUtil).
package com.wm.app.tn.ui.util.swing;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

public class TNUtil {
    public static JTabbedPane newTabbedPane() {
        return new JTabbedPane();
    }

    public static JLabel newLabel(String text) {
        return new JLabel(text);
    }

    public static JComboBox newComboBox(Object[] items) {
        return new JComboBox(new DefaultComboBoxModel(items));
    }

    public static JComboBox newComboBox(ComboBoxModel model) {
        return new JComboBox(model);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
