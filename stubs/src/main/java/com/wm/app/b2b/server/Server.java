// Stand-in for the integration server itself (com.wm.app.b2b.server.Server): server home, package start-up, main.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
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
import java.util.List;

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
     * for the content type builds the pipeline, the service runs on it, and the
     * handler writes the output.
     */
    public static IData receive(String contentType, String encoding, InputStream body,
                                String service, OutputStream out) throws Exception {
        ContentHandlerFactory factory = (ContentHandlerFactory)ServerAPI.contentHandlers.get(contentType);
        if (factory == null) {
            throw new ServiceException("No content handler for " + contentType);
        }
        ContentHandler handler = factory.create();
        InvokeState state = new InvokeState(new ContentInfo(encoding));
        Values values = handler.getInputValues(body, state);
        if (service != null) {
            Service.doInvoke(NSName.create(service), values);
        }
        handler.putOutputValues(out, values, state);
        return values;
    }

    /**
     * Starts the packages, runs one service with key=value inputs (key=@path reads
     * the file as a string, key=@@path[#name] the binary-encoded IData in it, or its
     * entry name) and prints the pipeline. With content-type=TYPE and
     * body=@path the body goes through the content handler for that type instead.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: Server folder:service [key=value | key=@file ...]");
            System.exit(2);
        }
        IData pipeline = IDataFactory.create();
        IDataCursor cur = pipeline.getCursor();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            String value = args[i].substring(eq + 1);
            cur.last();
            if (value.startsWith("@@")) {
                String[] f = value.substring(2).split("#", 2);
                IData d = new IDataBinCoder().readFromFile(new File(f[0]));
                cur.insertAfter(args[i].substring(0, eq), f.length > 1 ? ValuesEmulator.get(d, f[1]) : d);
                continue;
            }
            cur.insertAfter(args[i].substring(0, eq), value.startsWith("@")
                    ? new String(Files.readAllBytes(new File(value.substring(1)).toPath()), "UTF-8") : value);
        }
        try {
            start();
            if (cur.first("content-type")) {
                String type = (String)cur.getValue();
                cur.first("body");
                byte[] body = ((String)cur.getValue()).getBytes("UTF-8");
                pipeline = receive(type, "UTF-8", new ByteArrayInputStream(body), args[0], System.out);
                System.out.println();
            } else {
                Service.doInvoke(NSName.create(args[0]), pipeline);
            }
            System.out.println(pipeline);
        } catch (ServiceException e) {
            System.err.println("ServiceException: " + e.getMessage());
            System.exit(1);
        }
    }
}
