// Stand-in for the integration server's service invoker (com.wm.app.b2b.server.Service).
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Runs a service "folder:name": the method <code>public static void name(IData)</code>
 * of the class named folder, or of folder + "Impl" where no such class exists.
 * The service runs on the caller's IData in place, and that same IData is returned.
 */
public class Service {
    public static IData doInvoke(NSName service, IData pipeline) throws Exception {
        return doInvoke(service.getInterfaceName(), service.getNodeName(), pipeline);
    }

    public static IData doInvoke(String folder, String name, IData pipeline) throws Exception {
        if (pipeline == null) {
            pipeline = IDataFactory.create();
        }
        Method m = find(folder, name);
        try {
            m.invoke(null, new Object[] {pipeline});
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof Exception) {
                throw (Exception)t;
            }
            throw (Error)t;
        }
        return pipeline;
    }

    /** The error document a service merges into its pipeline. */
    public static IData throwError(String msg) {
        return IDataFactory.create(new Object[][] {{"$error", msg}});
    }

    static Method find(String folder, String name) throws ServiceException {
        Class c;
        try {
            c = Class.forName(folder);
        } catch (ClassNotFoundException e) {
            try {
                c = Class.forName(folder + "Impl");
            } catch (ClassNotFoundException e2) {
                throw new ServiceException("Service not found: " + folder + ":" + name);
            }
        }
        try {
            return c.getMethod(name, new Class[] {IData.class});
        } catch (NoSuchMethodException e) {
            throw new ServiceException("Service not found: " + folder + ":" + name);
        }
    }
}
