// Stand-in for the flat-file engine's host service wm.server.ff:createFFDictionary.
package wm.server;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.ff.parse.BuildUtil;
import com.wm.ff.parse.NodeUtil;

public final class ffImpl {
    /** Saves an empty flat-file dictionary nsName ("folder:name") for package PackageName. */
    public static final void createFFDictionary(IData pipeline) throws ServiceException {
        String name = ValuesEmulator.getString(pipeline, "nsName");
        String pkg = ValuesEmulator.getString(pipeline, "PackageName");
        if (PackageManager.getPackage(pkg) == null) {
            throw new ServiceException("Package " + pkg + " does not exist");
        }
        if (name == null || name.indexOf(':') <= 0) {
            throw new ServiceException("nsName (folder:name) is a required input");
        }
        try {
            if (NodeUtil.getDocumentPartHolder(name) != null || NodeUtil.getDocument(name) != null) {
                throw new ServiceException("Node " + name + " already exists");
            }
        } catch (com.wm.ff.parse.StorageException e) {
            throw new ServiceException(e);
        }
        new BuildUtil(name, null, false).saveTarget();
    }
}
