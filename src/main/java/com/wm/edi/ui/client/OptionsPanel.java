/*
 * Builds the Options tab for an EDI document type, made of routing, structure validation and
 * save-document panels. The constructor calls init and then layoutPanel: init reads the type's
 * routable flag and pre-routing flags into the panels, and layoutPanel places them. updateBizDoc
 * later writes the panel values back, setting routing on the given type and the validate, persist
 * and persist-option values on its PreRoutingFlags object in place.
 */
package com.wm.edi.ui.client;

import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.route.PreRoutingFlags;
import com.wm.app.tn.ui.util.layout.TableLayout;
import com.wm.app.tn.ui.util.preproc.EnableRoutingPanel;
import com.wm.app.tn.ui.util.preproc.SaveDocPanel;
import com.wm.app.tn.ui.util.preproc.TriButton;
import com.wm.app.tn.ui.util.preproc.ValidateStructurePanel;

import javax.swing.JPanel;

/**
 * Options Tab for EDI doc types
 */

public class OptionsPanel extends JPanel
{
    protected PreRoutingFlags gDefaultPreRoutingFlags;
    protected EnableRoutingPanel gEnableRoutingPanel;
    protected TriButton gValidate, gPersist;

    /**
     * hide doc type specification from Options panels
     */
    private static boolean DONT_SHOW_DOC_TYPE=false;

    public OptionsPanel(BizDocType docType)
    {
        init(docType);
        layoutPanel();
    }

    protected void init(BizDocType docType)
    {
        gEnableRoutingPanel = new EnableRoutingPanel();
        gEnableRoutingPanel.setData(docType.isRoutable());

        gDefaultPreRoutingFlags =
            new PreRoutingFlags( "no", 
                                 "no",
                                 "yes", 
                                 "don't care");
        
        // current PreRoutingFlags of the doc type
        PreRoutingFlags gFlags = docType.getPreRoutingFlags();

        // Create the panels
        gValidate = new ValidateStructurePanel(DONT_SHOW_DOC_TYPE);
        // gPersist is typed as TriButton, so its persist-option accessors need a cast to
        // SaveDocPanel here and in updateBizDoc. The cast works because init assigns a
        // SaveDocPanel.
        gPersist = new SaveDocPanel(DONT_SHOW_DOC_TYPE);

        // Set the current values
        gPersist.setValue(gFlags.getPersist());
        ((SaveDocPanel)gPersist).setPersistOption(gFlags.getPersistOption());
        gValidate.setValue(gFlags.getValidate());
    }

    protected void layoutPanel()
    {
        // Rows and columns 0, 2 and 4 use the explicit sizes 10, 5 and 10 as gaps, leaving entries
        // 1 and 3 for content.
        setLayout(
            new TableLayout(new double[][] {{10,
                                             -1.0,
                                             5,
                                             -1.0,
                                             10},
                                            {10,
                                             -3.0,
                                             5,
                                             -3.0,
                                             10 }}));

        // Panels fill cells (1,1), (3,1) and (1,3) of that grid, leaving (3,3) empty.
        add( gEnableRoutingPanel, "1,1");
        add( gValidate, "3,1");
        add( gPersist, "1,3");
    }

    public void updateBizDoc(BizDocType docType)
    {
        docType.setRouting(gEnableRoutingPanel.getData());

        // The flags object returned by the type is changed directly and never set back, so this
        // works only if getPreRoutingFlags returns the type's own object.
        PreRoutingFlags gFlags = docType.getPreRoutingFlags();
        gFlags.setValidate(gValidate.getValue());
        gFlags.setPersist(gPersist.getValue());
        gFlags.setPersistOption(((SaveDocPanel)gPersist).getPersistOption());
    }
}
