// Stand-in for Trading Networks console's document type editor frame (com.wm.app.tn.ui.doctype.DocTypeEditorIf).
package com.wm.app.tn.ui.doctype;

/** The console frame around a document type editor. */
public interface DocTypeEditorIf {
    void setEditDocTypeNameEnabled(boolean enabled);

    void setDocTypeName(String name);
}
