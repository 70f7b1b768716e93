// Stand-in for the integration server itself (com.wm.app.b2b.server.Server): server home, package start-up, main.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.WmPathInfo;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The server home is the folder named by the system property watt.server.home
 * (default target/is). Packages are the folders packages/&lt;name&gt; on the class path;
 * {@link #start()} copies the files of each into the server home where they are
 * missing, then runs the startup services its manifest.v3 lists.
 */
public class Server {
    private static Resources resources;
    private static boolean started;

    public static synchronized Resources getResources() {
        if (resources == null) {
            resources = new Resources(new File(System.getProperty("watt.server.home", "target/is")));
        }
        return resources;
    }

    /** Installs and starts the packages, in the order of their names; runs once. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        List pkgs = new ArrayList();
        for (Enumeration e = Server.class.getClassLoader().getResources("packages"); e.hasMoreElements();) {
            URL url = (URL)e.nextElement();
            if ("file".equals(url.getProtocol())) {
                pkgs.addAll(Arrays.asList(new File(url.toURI()).listFiles()));
            }
        }
        File[] dirs = (File[])pkgs.toArray(new File[pkgs.size()]);
        Arrays.sort(dirs, (a, b) -> a.getName().compareTo(b.getName()));
        for (int i = 0; i < dirs.length; i++) {
            install(dirs[i], getResources().getPackageDir(dirs[i].getName()));
        }
        for (int i = 0; i < dirs.length; i++) {
            File manifest = new File(dirs[i], "manifest.v3");
            if (!manifest.exists()) {
                continue;
            }
            NodeList records = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(manifest).getElementsByTagName("record");
            for (int r = 0; r < records.getLength(); r++) {
                Element rec = (Element)records.item(r);
                if (!"startup_services".equals(rec.getAttribute("name"))) {
                    continue;
                }
                NodeList svcs = rec.getElementsByTagName("null");
                for (int s = 0; s < svcs.getLength(); s++) {
                    String svc = ((Element)svcs.item(s)).getAttribute("name");
                    Service.doInvoke(NSName.create(svc), IDataFactory.create());
                }
            }
        }
    }

    private static void install(File from, File to) throws Exception {
        to.mkdirs();
        File[] files = from.listFiles();
        for (int i = 0; i < files.length; i++) {
            File target = new File(to, files[i].getName());
            if (files[i].isDirectory()) {
                install(files[i], target);
            } else if (!target.exists()) {
                Files.copy(files[i].toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Handles a request body as the server does: the content handler registered
     * for the content type builds the pipeline, the inputs (as in {@link #main})
     * are added to it, the service runs on it, and the handler writes the output.
     */
    public static IData receive(String contentType, String encoding, InputStream body, Map inputs,
                                String service, OutputStream out) throws Exception {
        ContentHandlerFactory factory = (ContentHandlerFactory)ServerAPI.contentHandlers.get(contentType);
        if (factory == null) {
            throw new ServiceException("No content handler for " + contentType);
        }
        ContentHandler handler = factory.create();
        InvokeState state = new InvokeState(new ContentInfo(encoding));
        Values values = handler.getInputValues(body, state);
        map(inputs, values);
        if (service != null) {
            Service.doInvoke(NSName.create(service), values);
        }
        handler.putOutputValues(out, values, state);
        return values;
    }

    /**
     * Puts each input at its path ("a/b/c": under the documents a and b, made where
     * missing), as a flow's map does; a key given twice or more is a String list.
     */
    private static void map(Map inputs, IData pipeline) {
        if (inputs == null) {
            return;
        }
        for (Iterator it = inputs.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            List values = (List)e.getValue();
            String[] path = ((String)e.getKey()).split("/");
            IData doc = pipeline;
            for (int i = 0; i < path.length - 1; i++) {
                Object child = ValuesEmulator.get(doc, path[i]);
                if (!(child instanceof IData)) {
                    ValuesEmulator.put(doc, path[i], child = IDataFactory.create());
                }
                doc = (IData)child;
            }
            ValuesEmulator.put(doc, path[path.length - 1],
                    values.size() == 1 ? values.get(0) : values.toArray(new String[values.size()]));
        }
    }

    /**
     * Starts the packages, runs the services named on the command line as a flow
     * (see {@link #flow}) and prints the pipeline; exits with 1 on a ServiceException.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0 || args[0].indexOf('=') >= 0) {
            System.err.println("usage: Server folder:service [key=value | a/b=value | key=@file | key=%a/b% ...] ...");
            System.exit(2);
        }
        try {
            System.out.println(flow(args));
        } catch (ServiceException e) {
            System.err.println("ServiceException: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Runs the services named in args in order on one pipeline, as a flow does, and
     * returns the pipeline. The key=value arguments after a service are put into the
     * pipeline just before it runs: key=@path reads the file as a string,
     * key=@@path[#name] the binary-encoded IData in it (or its entry name), key=%a/b%
     * takes the object the pipeline holds at a/b when the service starts. With
     * content-type=TYPE and body=@path the body goes through the content handler for
     * that type, whose pipeline takes the other inputs and goes on to the next service.
     */
    public static IData flow(String... args) throws Exception {
        start();
        IData pipeline = IDataFactory.create();
        for (int i = 0; i < args.length;) {
            String service = args[i++];
            Map inputs = new LinkedHashMap();
            for (; i < args.length && args[i].indexOf('=') >= 0; i++) {
                int eq = args[i].indexOf('=');
                String key = args[i].substring(0, eq);
                if (!inputs.containsKey(key)) {
                    inputs.put(key, new ArrayList());
                }
                ((List)inputs.get(key)).add(value(args[i].substring(eq + 1), pipeline));
            }
            List type = (List)inputs.remove("content-type");
            if (type != null) {
                byte[] body = ((String)((List)inputs.remove("body")).get(0)).getBytes("UTF-8");
                pipeline = receive((String)type.get(0), "UTF-8", new ByteArrayInputStream(body), inputs,
                        service, System.out);
                System.out.println();
            } else {
                map(inputs, pipeline);
                Service.doInvoke(NSName.create(service), pipeline);
            }
        }
        return pipeline;
    }

    /** The value of a start-line argument: @path, @@path[#name], %a/b% or the string itself. */
    private static Object value(String value, IData pipeline) throws Exception {
        if (value.startsWith("@@")) {
            String[] f = value.substring(2).split("#", 2);
            IData d = new IDataBinCoder().readFromFile(new File(f[0]));
            return f.length > 1 ? ValuesEmulator.get(d, f[1]) : d;
        }
        if (value.startsWith("@")) {
            return new String(Files.readAllBytes(new File(value.substring(1)).toPath()), "UTF-8");
        }
        if (value.length() > 1 && value.startsWith("%") && value.endsWith("%")) {
            return IDataWmPathProcessor.getNode(pipeline, WmPathInfo.parsePath(value.substring(1, value.length() - 1)));
        }
        return value;
    }
}
