// Stand-in for Trading Networks console's bundle of the EDI editor labels (com.wm.app.tn.ui.resources.EDIDocTypePanelRes): the EDI module's own Resources.
package com.wm.app.tn.ui.resources;

public class EDIDocTypePanelRes extends com.wm.edi.ui.client.Resources {
}
