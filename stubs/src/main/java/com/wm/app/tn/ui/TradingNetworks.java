// Stand-in for Trading Networks console's application (com.wm.app.tn.ui.TradingNetworks): opens a document type's editor in a window and saves the type.
package com.wm.app.tn.ui;

import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.ui.doctype.DocTypeEditorIf;
import com.wm.app.tn.ui.doctype.framework.UIAbstractEditor;
import com.wm.ui2.UiException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The console: one server (the IS stand-in in this JVM) and a main window. main opens
 * the editor named by a document type's getEditorName(): of the stored type with the
 * given name, or of a new type of the given class (-new className).
 */
public class TradingNetworks {
    private static final TradingNetworks instance = new TradingNetworks();

    private final Server server = new Server();
    private final TNMainFrame mainFrame = new TNMainFrame();

    public static TradingNetworks getTNInstance() {
        return instance;
    }

    public Server getServer() {
        return server;
    }

    public TNMainFrame getTNMainFrame() {
        return mainFrame;
    }

    public void showError2(UiException e) {
        e.printStackTrace();
        mainFrame.showMessage(e.getMessage());
    }

    /** The type's editor (class getEditorName(), constructor (BizDocType, boolean isNew)), put in the frame. */
    public static UIAbstractEditor openEditor(BizDocType type, boolean isNew, DocTypeEditorIf frame) throws Exception {
        Class c = Class.forName(type.getEditorName());
        UIAbstractEditor editor = (UIAbstractEditor)c.getConstructor(new Class[] {BizDocType.class, boolean.class})
            .newInstance(new Object[] {type, Boolean.valueOf(isNew)});
        editor.setDocTypeEditorIf(frame);
        return editor;
    }

    /** Takes the type from the editor, names it and stores it in the document type registry. */
    public static BizDocType save(UIAbstractEditor editor, String name) throws Exception {
        BizDocType type = editor.getEditorData();
        if (name != null && name.trim().length() > 0) {
            type.setName(name.trim());
        }
        BizDocTypeStore.save(type);
        return type;
    }

    /** The name field of the editor window. */
    static class NameField extends JTextField implements DocTypeEditorIf {
        NameField(String name) {
            super(name, 30);
        }

        public void setEditDocTypeNameEnabled(boolean enabled) {
            setEditable(enabled);
        }

        public void setDocTypeName(String name) {
            setText(name);
        }
    }

    /** Starts the server and opens the window: {@code typeName} or {@code -new className}. */
    public static void main(String[] args) throws Exception {
        com.wm.app.b2b.server.Server.start();
        final boolean isNew = args.length > 1 && "-new".equals(args[0]);
        final BizDocType type = isNew ? (BizDocType)Class.forName(args[1]).getDeclaredConstructor().newInstance()
            : BizDocTypeStore.getByName(args[0], true, true);
        if (type == null) {
            throw new IllegalArgumentException("No document type named " + args[0]);
        }
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    final NameField name = new NameField(type.getName());
                    final UIAbstractEditor editor = openEditor(type, isNew, name);
                    final JFrame frame = new JFrame("Document type: " + (isNew ? "new" : type.getName()));
                    instance.mainFrame.frame = frame;
                    JPanel top = new JPanel();
                    top.add(new JLabel("Name:"));
                    top.add(name);
                    JButton saveButton = new JButton("Save");
                    saveButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            try {
                                BizDocType saved = save(editor, name.getText());
                                frame.setTitle("Document type: " + saved.getName());
                                System.out.println("Saved " + saved.getName() + " (" + saved.getId() + ")");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                instance.mainFrame.showMessage("Cannot save: " + ex);
                            }
                        }
                    });
                    JPanel bottom = new JPanel();
                    bottom.add(saveButton);
                    frame.getContentPane().add(top, BorderLayout.NORTH);
                    frame.getContentPane().add(editor, BorderLayout.CENTER);
                    frame.getContentPane().add(bottom, BorderLayout.SOUTH);
                    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                    frame.setSize(900, 700);
                    frame.setVisible(true);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
