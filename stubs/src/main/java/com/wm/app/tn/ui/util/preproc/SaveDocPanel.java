// Stand-in for Trading Networks console's "save document" choice (com.wm.app.tn.ui.util.preproc.SaveDocPanel).
package com.wm.app.tn.ui.util.preproc;

import javax.swing.JComboBox;

/** Save yes / no, and what to save (the persist option). */
public class SaveDocPanel extends TriButton {
    private final JComboBox option = new JComboBox(new String[] {"Content, attributes and activity log", "Content and attributes", "Attributes and activity log"});

    public SaveDocPanel(boolean showDontCare) {
        super("Save", showDontCare);
        option.setEditable(true);
        add(option);
    }

    public String getPersistOption() {
        Object o = option.getSelectedItem();
        return o == null ? null : o.toString();
    }

    public void setPersistOption(String value) {
        option.setSelectedItem(value);
    }
}
