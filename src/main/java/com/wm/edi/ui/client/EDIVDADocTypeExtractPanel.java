/*
 * Supplies the default query attributes for the EDI document type extraction panel, each a
 * localized label paired with an attribute name for the sender, receiver and conversation IDs. The
 * constructor passes its arguments unchanged to the superclass, and only the attribute list is
 * overridden.
 */
package com.wm.edi.ui.client;

import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.ui.doctype.xml.DocTypeTreePanel;

import java.util.ResourceBundle;

public class EDIVDADocTypeExtractPanel extends EDIDocTypeExtractPanel
{   
    public EDIVDADocTypeExtractPanel(BizDocType data, DocTypeTreePanel treePanel, EDIDocTypeEditor editor)
    {
        super(data, treePanel, editor);
    }

    @Override
    protected String[][] getDefaultAttributeList() {
        // The bundle is looked up on every call, and getString throws MissingResourceException if
        // either key is absent, so both keys must exist in that bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.tn.ui.resources.doctype_DocTypeExtractPanelRes");
        String EQRY_RVRID = bundle.getString("ui.doctype.DocTypeExtractPanel.EQRY_RVRID");
        String EQRY_SNDID = bundle.getString("ui.doctype.DocTypeExtractPanel.EQRY_SNDID");
        // Rows come in the order sender, receiver, conversation. EQRY_CNVID is not declared here,
        // so its label comes from what the class inherits rather than from the bundle read above.
        return new String[][] { 
                  { EQRY_SNDID, "SenderID" },
                  { EQRY_RVRID, "ReceiverID" }, 
                  { EQRY_CNVID, "ConversationID" } 
                  };
    }
}
