// Stand-in for the integration server's host service wm.server.ns:makeNode (a folder in a package's namespace).
package wm.server;

import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.ff.parse.NodeUtil;
import com.wm.lang.ns.NSName;

import java.io.File;

public final class nsImpl {
    /** Makes the folder node_nsName (node_type "interface") in package node_pkg: the folder ns/a/b of the package. */
    public static final void makeNode(IData pipeline) throws ServiceException {
        String name = ValuesEmulator.getString(pipeline, "node_nsName");
        String pkg = ValuesEmulator.getString(pipeline, "node_pkg");
        if (!"interface".equals(ValuesEmulator.getString(pipeline, "node_type"))) {
            throw new ServiceException("Only folders (node_type interface) can be made");
        }
        Package p = PackageManager.getPackage(pkg);
        if (p == null) {
            throw new ServiceException("Package " + pkg + " does not exist");
        }
        NodeUtil.validateName(name);
        if (p.getStore().descriptionExists(NSName.create(name))) {
            throw new ServiceException("Node " + name + " already exists");
        }
        new File(new File(Server.getResources().getPackageDir(pkg), "ns"), name.replace('.', File.separatorChar)).mkdirs();
    }
}
