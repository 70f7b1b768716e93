// Stand-in for Trading Networks console's "validate structure" choice (com.wm.app.tn.ui.util.preproc.ValidateStructurePanel).
package com.wm.app.tn.ui.util.preproc;

public class ValidateStructurePanel extends TriButton {
    public ValidateStructurePanel(boolean showDontCare) {
        super("Validate structure", showDontCare);
    }
}
