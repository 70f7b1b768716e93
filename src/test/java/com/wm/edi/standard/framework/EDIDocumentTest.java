package com.wm.edi.standard.framework;

import static org.junit.Assert.assertEquals;

import com.wm.edi.standard.framework.util.BuildResult;
import com.wm.ff.parse.DefaultRecordIdentifier;
import com.wm.ff.parse.DelimiterExtractorContainer;
import com.wm.ff.parse.EDIRecordParser;
import com.wm.ff.parse.ParsedElement;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/** The order in which EDIDocument calls the template hooks, and what it stores. */
public class EDIDocumentTest {
    final List calls = new ArrayList();

    /** A template named name that records its hook calls; "S" records start a child, "E" records end this document. */
    Template template(final String name) {
        return (Template)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Template.class}, new InvocationHandler() {
            Template child;

            public Object invoke(Object p, Method m, Object[] a) {
                String hook = m.getName();
                if (hook.equals("getBuildResults")) {
                    String id = (String)a[0];
                    calls.add(name + "." + hook + " " + id);
                    child = id.startsWith("S") ? template(name + id.substring(1)) : null;
                    return new BuildResult[] {id.startsWith("S") ? BuildResult.ONE_START[0]
                        : id.startsWith("E") ? BuildResult.getEndResult(null) : BuildResult.ALLOWED_DATA_RESULT};
                }
                if (hook.equals("getChildTemplate")) {
                    return child;
                }
                if (hook.equals("createDocumentInfo")) {
                    calls.add(name + "." + hook);
                    return new DocumentInfo();
                }
                if (hook.equals("getDocType")) {
                    return name;
                }
                if (hook.startsWith("setDocument") || hook.equals("close") || hook.equals("addChildDocument")
                        || hook.equals("setChildDocumentInfo") || hook.equals("getInfoFromParent")) {
                    calls.add(name + "." + hook + (a[0] instanceof String ? " " + a[0] : ""));
                }
                return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
    }

    @Test
    public void hooksAreCalledInOrderAndLevelsStored() throws Exception {
        final Standard std = (Standard)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Standard.class}, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) {
                String n = m.getName();
                return n.equals("getStandardName") ? "TEST" : n.equals("getDelimiterExtractor") ? DelimiterExtractorContainer.getTradacomsExtractor()
                    : n.equals("getRecordParser") ? new EDIRecordParser() : n.equals("getRecordIdentifier") ? new DefaultRecordIdentifier(0)
                    : n.equals("getTemplate") ? template("root") : n.equals("getProcessControlFactory")
                    ? Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ProcessControlFactory.class}, this) : null;
            }
        });
        Manager.getManager().registerStandard((Factory)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Factory.class},
            new InvocationHandler() {
                public Object invoke(Object p, Method m, Object[] a) {
                    String n = m.getName();
                    return n.equals("getStandardName") ? "TEST" : n.equals("getCharsToRead") ? Integer.valueOf(2)
                        : n.equals("isStandardRecognized") ? Boolean.valueOf("S1".equals(a[0])) : n.equals("createStandard") ? std : null;
                }
            }));
        String data = "S1=a'S2=b'D=c'E=d'E=e'";
        EDIDocument doc = new EDIDocument(EDIDataSource.getEDIDataSource(data.getBytes(), "UTF-8"));
        doc.buildDocument(true);
        assertEquals("[root.createDocumentInfo, root.getBuildResults S1, root1.createDocumentInfo, root1.getInfoFromParent, "
            + "root.setChildDocumentInfo, root1.setDocumentStartInfo S1, root1.setDocumentInfo S1, "
            + "root1.getBuildResults S2, root12.createDocumentInfo, root12.getInfoFromParent, root1.setChildDocumentInfo, "
            + "root12.setDocumentStartInfo S2, root12.setDocumentInfo S2, root12.getBuildResults D, root12.setDocumentInfo D, "
            + "root12.getBuildResults E, root12.close, root1.addChildDocument, root1.getBuildResults E, root1.close, "
            + "root.addChildDocument, root.close]", calls.toString());

        DocumentInfoSet root = doc.getInfoSet();
        DocumentInfo info = (DocumentInfo)root.getIterator().next();
        assertEquals(1, info.getChildCount());
        assertEquals("root1", root.getChildInfoSet().getDocType());
        Iterator it = root.getChildInfoSet().getChildInfoSet().getIterator();
        DocumentInfo inner = (DocumentInfo)it.next();
        assertEquals("S2=b'D=c'E=d'", data.substring((int)inner.getStartPosition(), (int)inner.getEndPosition()));
        assertEquals("TEST", inner.getStandardName());
    }
}
