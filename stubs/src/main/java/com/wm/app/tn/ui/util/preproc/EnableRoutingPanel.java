// Stand-in for Trading Networks console's "route documents of this type" switch (com.wm.app.tn.ui.util.preproc.EnableRoutingPanel).
package com.wm.app.tn.ui.util.preproc;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class EnableRoutingPanel extends JPanel {
    private final JCheckBox routing = new JCheckBox("Route documents of this type to the processing rules");

    public EnableRoutingPanel() {
        add(routing);
    }

    public boolean getData() {
        return routing.isSelected();
    }

    public void setData(boolean enabled) {
        routing.setSelected(enabled);
    }
}
