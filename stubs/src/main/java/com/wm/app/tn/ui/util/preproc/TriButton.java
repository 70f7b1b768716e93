// Stand-in for Trading Networks console's three-way choice (com.wm.app.tn.ui.util.preproc.TriButton): yes / no / don't care.
package com.wm.app.tn.ui.util.preproc;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/** Values "yes", "no", "dontcare". */
public class TriButton extends JPanel {
    private static final String[] VALUES = {"yes", "no", "dontcare"};
    private final JRadioButton[] buttons = new JRadioButton[3];

    public TriButton(String title, boolean showDontCare) {
        setBorder(BorderFactory.createTitledBorder(title));
        ButtonGroup group = new ButtonGroup();
        String[] labels = {"Yes", "No", "Don't care"};
        for (int i = 0; i < 3; i++) {
            buttons[i] = new JRadioButton(labels[i]);
            group.add(buttons[i]);
            if (i < 2 || showDontCare) {
                add(buttons[i]);
            }
        }
    }

    public String getValue() {
        for (int i = 0; i < 3; i++) {
            if (buttons[i].isSelected()) {
                return VALUES[i];
            }
        }
        return null;
    }

    /** Selects the button of the value; "don't care" is taken as "dontcare". */
    public void setValue(String value) {
        String v = "don't care".equals(value) ? "dontcare" : value;
        for (int i = 0; i < 3; i++) {
            buttons[i].setSelected(VALUES[i].equals(v));
        }
    }
}
