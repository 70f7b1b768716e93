/*
 * Lists the templates held in binary template files under the pub directories of enabled packages,
 * and turns a chosen template into a document definition. For the listing, each package's pub
 * directory is scanned for a top-level templates.bin and for *.template files one folder down,
 * where the folder name is the standard and the file name is the version. Each template name is
 * checked through the templateMgr getTemplate service. The listing is cached in _migData under
 * _synchObject, and migrateTemplate clears that cache after each build so that the Exists flags
 * are computed again. The other services read a form selection, load one template from its file,
 * and prepare the folder, the dictionary and the names that the build needs.
 */
package wm.b2b.edi;

import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageStore;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.ff.parse.BuildUtil;
import com.wm.ff.parse.NodeUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Name;
import com.wm.util.coder.IDataBinCoder;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import wm.b2b.edi.parse.migration.MigrateTemplate;

/*
 * Lists the templates that are available for migration and performs the
 * actual migration work.
 */
public class migration {

    /**
     * Cached result of getTemplatesToMigrate. It is read and written only while holding
     * _synchObject, and is null until first built or after a migration resets it.
     */
    static IData[] _migData = null;
    /**
     * Lock that guards every read-then-assign and every reset of _migData, so that two concurrent
     * listings do not both rebuild it.
     */
    static final Object _synchObject = new Object();
    /**
     * Fully qualified service name (folder:service) that templateExists calls once per template
     * name to look up that template's record.
     */
    static final String TEMPLATE_EXISTS_SVC =
        "wm.b2b.edi.templateMgr:getTemplate";
    /**
     * Parsed once here so that each lookup in templateExists can pass a ready NSName instead of
     * parsing the string again.
     */
    static final NSName EXISTS_SERVICE = NSName.create(TEMPLATE_EXISTS_SVC);

    /**
     * Translates the incoming IData object from the user form information into a
     * more manageable structure.
     * <br>
     * <b>Input parameters</b><br>
     * <i>PackagesToMigrate</i> The template information for the selected
     * packages, separated by commas.
     * i.e. <tt>myTemplatePackage:UN/EDIFACT:D96A</tt>
     * <i>myTemplatePackage:UN/EDIFACT:D96A_fileName</i> The name of the given
     * template file.
     * <i>myTemplatePackage:UN/EDIFACT:D96A_toMigrate</i> Template names separated
     * by commas.
     * i.e. <tt>JOURNALTEST,JOURNALTEST2,JOURNALTEST3</tt>
     * @param pipeline <b>data</b><br>
     * @exception com.wm.app.b2b.server.ServiceException
     */
    public static final void translateUIInfo(IData pipeline)
        throws ServiceException {
        // Two cursors are in use: cur reads and later updates the caller's pipeline, while mCur
        // fills toMigrate, a copy of the raw form values that is returned alongside the parsed
        // records.
        IDataCursor cur = pipeline.getCursor();
        IData toMigrate = IDataFactory.create();
        IDataCursor mCur = toMigrate.getCursor();
        try {
            String pkgString = null;
            // The raw selection string is copied into toMigrate before validation, so toMigrate
            // always mirrors what the form sent.
            if (cur.first("PackagesToMigrate")) {
                pkgString = (String) cur.getValue();
                mCur.insertAfter("PackagesToMigrate", pkgString);
            }
            // A missing, null or blank selection stops the service at once, and neither Packages
            // nor toMigrate is written.
            if (pkgString == null || pkgString.trim().length() == 0) {
                throw new ServiceException("No Templates were selected");
            }
            // parse the string: myTemplatePackage:UN/EDIFACT:D96A
            StringTokenizer pkgNameToke =
                new StringTokenizer(pkgString, ",");
            // Collects one record per selection entry that names at least one template. Entries
            // without templates are skipped without error.
            Vector allInfo = new Vector();
            // StringTokenizer drops empty tokens, so "a:b:c,,d:e:f" produces two entries and a
            // trailing comma adds nothing.
            while (pkgNameToke.hasMoreTokens()) {
                String toParse = pkgNameToke.nextToken();
                String pkgName = null;
                String stdName = null;
                String verName = null;
                int startIndex = 0;
                // The package name runs up to the first colon. An entry with no colon fails here
                // with the format error.
                int endIndex = toParse.indexOf(":", startIndex);
                if (startIndex == -1 || endIndex == -1) {
                    throw new ServiceException("Internal format error");
                }
                // set the package name
                pkgName = toParse.substring(startIndex, endIndex);
                // set the standard name
                startIndex = endIndex + 1;
                // The standard lies between the first and second colons, so a standard such as
                // UN/EDIFACT may contain slashes but not colons.
                endIndex = toParse.indexOf(":", startIndex);
                if (startIndex == -1 || endIndex == -1) {
                    throw new ServiceException("Internal format error");
                }
                stdName = toParse.substring(startIndex, endIndex);
                // set the version name
                if (startIndex == -1 || endIndex == -1) {
                    throw new ServiceException("Internal format error");
                }
                // The version is everything after the second colon. For
                // myTemplatePackage:UN/EDIFACT:D96A the trace gives package myTemplatePackage,
                // standard UN/EDIFACT and version D96A. Any further colons stay in the version.
                verName = toParse.substring(endIndex + 1);
                String templatesString = null;
                String filename = null;
                // Per-entry form fields are keyed by the whole unsplit entry plus a suffix, for
                // example myTemplatePackage:UN/EDIFACT:D96A_toMigrate, so the lookup uses toParse
                // rather than the parsed parts.
                if (cur.first(toParse + "_toMigrate")) {
                    templatesString = (String) cur.getValue();
                    mCur.insertAfter(toParse + "_toMigrate", templatesString);
                }
                if (cur.first(toParse + "_fileName")) {
                    // The file name may be absent, in which case FileName in the record below is
                    // null.
                    filename = (String) cur.getValue();
                    mCur.insertAfter(toParse + "_fileName", filename);
                }
                // With no _toMigrate field the entry produces no record, even though its file name
                // may still have been copied into toMigrate.
                if (templatesString != null) {
                    StringTokenizer templateToke =
                        new StringTokenizer(templatesString, ",");
                    Vector templateCollector = new Vector();
                    while (templateToke.hasMoreTokens()) {
                        String tmpName = templateToke.nextToken();
                        templateCollector.addElement(tmpName);
                    }
                    int tSize = templateCollector.size();
                    if (tSize > 0) {
                        String[] tNames = new String[tSize];
                        templateCollector.copyInto(tNames);
                        // Each record carries PackageName, Standard, Version, FileName and the
                        // template names as a String array, for example Templates = {JOURNALTEST,
                        // JOURNALTEST2, JOURNALTEST3}.
                        IData data =
                            IDataFactory.create(new Object[][] { { "PackageName",
                                                                   pkgName }, {
                                                                 "Standard",
                                                                 stdName },
                                                                 { "Version",
                                                                   verName },
                                                                 { "FileName",
                                                                   filename },
                                                                 { "Templates",
                                                                   tNames } });
                        allInfo.addElement(data);
                    }
                }
            }
            int aSize = allInfo.size();
            // Packages is written only when at least one record exists. Otherwise any Packages
            // value already in the pipeline is left untouched.
            if (aSize > 0) {
                IData[] retval = new IData[aSize];
                allInfo.copyInto(retval);
                if (cur.first("Packages")) {
                    cur.setValue(retval);
                } else {
                    // Moving to the last key before insertAfter appends the new key at the end of
                    // the pipeline rather than at the cursor's current position.
                    cur.last();
                    cur.insertAfter("Packages", retval);
                }

            }
            // toMigrate is always written back, replacing an earlier value with the same key if
            // there is one.
            if (cur.first("toMigrate")) {
                cur.setValue(toMigrate);
            } else {
                cur.last();
                cur.insertAfter("toMigrate", toMigrate);
            }
        } finally {
            // Both cursors are released in the finally block, so they are freed on the error paths
            // as well.
            cur.destroy();
            mCur.destroy();
        }
    }

    /**
     * Creates an interface node hierarchy in this name space.
     *
     * @param folderName
     * @exception com.wm.app.b2b.server.ServiceException
     */
    public static final void makeFolder(String folderName, String pkgName)
        throws ServiceException {
        // folderName is the namespace name whose interface levels are created in package pkgName,
        // one level at a time from the outermost.
        NSName folder = NSName.create(folderName);
        Namespace ns = Namespace.current();
        Package pkg = (Package) ns.getPackage(pkgName);
        PackageStore store = pkg.getStore();
        // If a description for the whole folder already exists in the package store, nothing is
        // created and no name is validated.
        if (store.descriptionExists(NSName.create(folderName))) {
            return;
        } else {
            Name[] path = folder.getInterfacePath();
            if (path != null) {
                NSName fullPath = null;
                // One input record is reused for every makeNode call. Only node_nsName changes
                // between levels, while the package and the node type interface stay fixed.
                IData data =
                    IDataFactory.create(new Object[][] { { "node_nsName", "" }, {
                                                         "node_pkg", pkgName },
                                                         { "node_type",
                                                           "interface" } });
                IDataCursor cur = data.getCursor();
                // Builds each prefix of the interface path in turn. For path elements a, b and c
                // the names tried are a, then a.b, then a.b.c, so parents are created before their
                // children.
                for (int i = 0; i < path.length; i++) {
                    if (fullPath == null) {
                        fullPath = NSName.create(path[i].toString());
                    } else {
                        fullPath =
                            NSName.create(fullPath.toString() + "." + path[i].toString());
                    }
                    String inf = fullPath.toString();
                    // Validation sits outside the try block, so an invalid segment name raises to
                    // the caller instead of being ignored.
                    NodeUtil.validateName(inf);
                    if (cur.first("node_nsName")) {
                        cur.setValue(inf);
                    }
                    try {
                        // Levels whose description already exists are skipped. Any failure from
                        // makeNode is swallowed, and the loop goes on with deeper levels.
                        if (!store.descriptionExists(NSName.create(inf))) {
                            Service.doInvoke("wm.server.ns", "makeNode", data);
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                }
                cur.destroy();
            }
        }
    }

    /**
     * Get the appropriate namespace information that will be used for building
     * the document definition.
     * <br>
     * <b>Input parameters</b><br>
     * <i>templateName</i> The full name of the template that will be used in
     * this migration.
     * i.e. <tt>myTemplateFolder.myTemplateName</tt>
     * <i>packageName</i> The target package.
     * i.e. <tt>Templates</tt>
     * <i>targetDictionary</i> The target dictionary.
     * @param pipeline <b>data</b><br>
     * @exception com.wm.app.b2b.server.ServiceException
     */
    public static final void getMigrationInfo(IData pipeline)
        throws ServiceException {
        String tName = null;
        String pkgName = null;
        String dictName = null;
        IDataCursor cur = pipeline.getCursor();
        try {
            if (cur.first("templateName")) {
                tName = (String) cur.getValue();
            }
            if (cur.first("packageName")) {
                pkgName = (String) cur.getValue();
            }
            if (cur.first("targetDictionary")) {
                dictName = (String) cur.getValue();
            }

            // The full template name is split into an interface part, which becomes the folder,
            // and a node part, which becomes the document name.
            NSName fullName = NSName.create(tName);
            String folderName = fullName.getInterfaceName().toString();
            String docName = fullName.getNodeName().toString();

            // The dictionary is looked up before the folder is made. A null result means no
            // dictionary exists under dictName yet.
            Object dictionary = NodeUtil.getDocumentPartHolder(dictName);

            // The folder is created in the target package before the optional dictionary creation,
            // so the folder exists even if creating the dictionary then fails.
            makeFolder(folderName, pkgName);

            // create the dictionary if it does not exist yet
            if (dictionary == null) {
                IData tmp =
                    IDataFactory.create(new Object[][] { { "PackageName",
                                                           pkgName }, { "nsName",
                                                                        dictName } });
                // The new dictionary is created in the same target package as the folder, under
                // the name given as targetDictionary.
                Service.doInvoke("wm.server.ff", "createFFDictionary", tmp);
            }

            // documentName and folderName are written back, replacing earlier values or being
            // appended at the end of the pipeline.
            if (cur.first("documentName")) {
                cur.setValue(docName);
            } else {
                cur.last();
                cur.insertAfter("documentName", docName);
            }

            if (cur.first("folderName")) {
                cur.setValue(folderName);
            } else {
                cur.last();
                cur.insertAfter("folderName", folderName);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A ServiceException is passed on unchanged. Any other exception, including runtime
            // ones, is printed and then wrapped.
            if (e instanceof ServiceException) throw (ServiceException) e;
            throw new ServiceException(e);
        }
        cur.destroy();
    }

    /**
     * Get the appropriate template out of the information.
     *
     * @param pipeline <b>data</b><br>
     * @exception com.wm.app.b2b.server.ServiceException
     */
    public static final void getTemplate(IData pipeline)
        throws ServiceException {
        IDataCursor cur = pipeline.getCursor();
        try {
            String fName = null;
            String tName = null;
            // Both inputs are optional keys here, but a missing fileName leaves fName null, and
            // the File constructor below does not accept null.
            if (cur.first("fileName")) {
                fName = (String) cur.getValue();
            }
            if (cur.first("templateName")) {
                tName = (String) cur.getValue();
            }
            File file = new File(fName);
            // The file is read only if its canonical path lies inside some enabled package's pub
            // directory. Any other path, including one that climbs out through "..", is refused
            // before the file is opened.
            if (!isInPackagePubDir(file)) {
                throw new ServiceException("Template file is not located in a package: " +
                                           fName);
            }
            // read the specified file in
            IDataBinCoder coder = new IDataBinCoder();
            // The file is decoded as one IData whose top-level keys are the template names.
            IData tmpls = coder.readFromFile(file);
            if (tmpls == null) {
                throw new ServiceException("Could not find templates in file: " +
                                           fName);
            }
            // Picks the template stored under templateName and writes it to the pipeline as
            // template.
            IData retval = (IData) ValuesEmulator.get(tmpls, tName);
            if (cur.first("template")) {
                cur.setValue(retval);
            } else {
                cur.last();
                cur.insertAfter("template", retval);
            }
        } catch (IOException io) {
            // I/O failures, whether from canonicalising the path or from decoding the file, are
            // wrapped as ServiceException.
            throw new ServiceException(io);
        } finally {
            cur.destroy();
        }
    }

    /**
     * Obtain all of the templates that can be used for
     * migration from the enabled packages.
     *
     * @param pipeline <b>data</b><br>
     * @exception com.wm.app.b2b.server.ServiceException
     */
    public static final void getMigrateTemplates(IData pipeline)
        throws ServiceException {
        try {
            // The cache is built at most once until migrateTemplate resets it. Because
            // getTemplatesToMigrate returns null when no package has templates, a null result is
            // rebuilt on every call.
            synchronized (_synchObject) {
                if (_migData == null) {
                    _migData = getTemplatesToMigrate();
                }
            }
            // The same cached array is placed in every caller's pipeline under Packages.
            ValuesEmulator.put(pipeline, "Packages", _migData);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServiceException(e);
        }
    }

    /**
     * Build a document definition from the information provided.
     * <br>
     * <b>Input parameters</b><br>
     * <i>oldTemplate</i> The old template to migrate.
     * <i>templateName</i> The full name of the template. i.e.
     * <tt>myTemplateFolder.myTemplateName</tt>
     * <tt>documentName</tt> The name of the migration document definition to be
     * created. i.e. <tt>myDocumentDefinition</tt>
     * <i>targetFolder</i> The target folder for document definition.
     * i.e. <tt>myTheDocumentFolder</tt>
     * <i>targetPackage</i> The target package for the document definition.
     * i.e. <tt>Templates</tt>
     * <i>targetDictionary</i> The target dictionary to use for this document.
     * i.e. <tt>sample.document.TargetDictionary</tt> 
     * <i>sourceDictionaries</i> The list of source dictionaries.
     * <i>overwrite</i> Determines if any existing document definition should be
     * overwritten. Values are <tt>true</tt> or <tt>false</tt>.
     * @param pipeline <b>data</b><br>
     * @exception com.wm.app.b2b.server.ServiceException
     */
    public static final void migrateTemplate(IData pipeline)
        throws ServiceException {

        IDataCursor cur = pipeline.getCursor();
        try {
            IData tmplt = null;
            String tmpltName = null;
            String targetFolder = null;
            String targetPackage = null;
            String targetDictionary = null;
            String documentName = null;
            String[] sourceDictionaries = null;
            boolean overwrite = false;

            if (cur.first("oldTemplate")) {
                tmplt = (IData) cur.getValue();
            }
            if (cur.first("templateName")) {
                tmpltName = (String) cur.getValue();
            }
            // The four string inputs are required and trimmed, and they are checked in this order,
            // so a missing documentName is reported before a missing template.
            documentName = getString("documentName", cur);
            targetFolder = getString("targetFolder", cur);
            targetPackage = getString("targetPackage", cur);
            targetDictionary = getString("targetDictionary", cur);

            if (cur.first("sourceDictionaries")) {
                sourceDictionaries = (String[]) cur.getValue();
            }

            // Only the string "true", in any letter case, turns overwrite on. Any other value, or
            // no value at all, leaves it false.
            if (cur.first("overwrite")) {
                String tmp = (String) cur.getValue();
                if ("true".equalsIgnoreCase(tmp)) {
                    overwrite = true;
                }
            }

            // The template check comes after the string checks, so it is reached only when all
            // four names are present.
            if (tmplt == null) {
                throw new ServiceException("Template required");
            }

            // BuildUtil takes the target dictionary, the optional source dictionaries (which may
            // be null) and the overwrite choice. It is then handed to MigrateTemplate.
            BuildUtil buildUtil =
                new BuildUtil(targetDictionary, sourceDictionaries, overwrite);

            MigrateTemplate newTemplate =
                new MigrateTemplate(documentName, tmplt, tmpltName,
                                    targetFolder, targetPackage, buildUtil);

            // Warnings come from constructing MigrateTemplate and are written to the pipeline
            // before the build. They therefore remain there even if buildDocumentDefinition
            // throws.
            String[] warnings = newTemplate.getWarnings();
            if (warnings != null) {
                if (cur.first("warnings")) {
                    cur.setValue(warnings);
                } else {
                    cur.last();
                    cur.insertAfter("warnings", warnings);
                }
            }
            // Migrate it.
            newTemplate.buildDocumentDefinition();
            // Clearing the cache after a successful build makes the next getMigrateTemplates
            // recompute the Exists flags. It is not cleared when the build throws.
            synchronized (_synchObject) {
                _migData = null; // the listing's Exists flags change
            }
        } catch (Exception e) {
            if (e instanceof ServiceException) throw (ServiceException) e;
            throw new ServiceException(e);
        } finally {
            cur.destroy();
        }
    }

    private static boolean isInPackagePubDir(File file) throws IOException {
        // Canonical paths resolve "." and ".." segments and symbolic links, so the prefix test
        // below compares real locations.
        String path = file.getCanonicalPath();
        String[] pkgNames = ServerAPI.getEnabledPackages();
        for (int i = 0; pkgNames != null && i < pkgNames.length; i++) {
            Package pkg = PackageManager.getPackage(pkgNames[i]);
            // Packages without a store or without a pub directory are skipped, not treated as
            // errors.
            if (pkg == null || pkg.getStore() == null) {
                continue;
            }
            File pubDir = pkg.getStore().getPubDir();
            if (pubDir == null) {
                continue;
            }
            String base = pubDir.getCanonicalPath();
            // Adding a trailing separator keeps a sibling directory from matching. For example,
            // base /pkgs/A/pub/ does not match /pkgs/A/pubX/t.bin, while /pkgs/A/pub/t.bin does
            // match. The pub directory itself never matches.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            if (path.startsWith(base)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a required string input. A missing key, a null value or an all-whitespace value raises
     * the same message naming the key. Otherwise the trimmed value is returned, so "  Foo "
     * becomes "Foo".
     */
    private static String getString(String key, IDataCursor cur)
        throws ServiceException {
        String retval = null;
        if (cur.first(key)) {
            retval = (String) cur.getValue();
            if (retval == null || retval.trim().length() <= 0) {
                throw new ServiceException("Please specify a value for parameter " +
                                           key);
            }
            retval = retval.trim();
        } else {
            throw new ServiceException("Please specify a value for parameter " +
                                       key);
        }
        return retval;
    }

    public static IData[] getTemplatesToMigrate() throws IOException,
                                                         Exception {

        IData[] retval = null;
        // Each enabled package is scanned in the order the server returns them. Packages with no
        // template files add nothing.
        String[] pkgNames = ServerAPI.getEnabledPackages();
        Vector pkgs = new Vector();

        for (int i = 0; i < pkgNames.length; i++) {
            Package pkg = PackageManager.getPackage(pkgNames[i]);
            IData data = migratePackage(pkg);
            if (data != null) {
                pkgs.addElement(data);
            }
        }

        // Returns null rather than an empty array when no package yields a record.
        if (pkgs.size() > 0) {
            retval = new IData[pkgs.size()];
            pkgs.copyInto(retval);
        }
        return retval;
    }

    /**
     * Returns a record with PackageName and Files for a package that has at least one template
     * file with at least one template, or null otherwise.
     */
    public static IData migratePackage(Package pkg) throws IOException,
                                                           Exception {
        IData retval = null;
        PackageStore store = pkg.getStore();
        File pubDir = store.getPubDir();
        Vector theFiles = new Vector();

        // templates.bin directly in the pub directory is handled first, with no standard or
        // version. The subdirectory scan follows, so its entries come after it in Files.
        if (pubDir.exists()) {
            File templateFile = new File(pubDir, "templates.bin");
            if (templateFile.exists()) {
                IData tmp = migrateTemplateFile(pkg.getName(), null,
                                                templateFile);
                if (tmp != null) {
                    theFiles.addElement(tmp);
                }
            }
            searchPubDir(pkg.getName(), pubDir, theFiles);
        }
        if (theFiles.size() > 0) {
            IData[] tmp = new IData[theFiles.size()];
            theFiles.copyInto(tmp);
            retval = IDataFactory.create();
            IDataCursor cur = retval.getCursor();
            cur.insertAfter("PackageName", pkg.getName());
            cur.insertAfter("Files", tmp);
            cur.destroy();
        }
        return retval;
    }

    public static void searchPubDir(String pkgName, File file,
                                    Vector theFiles) throws IOException,
                                                            Exception {
        // Only the direct subdirectories of the pub directory are searched, and only the
        // *.template files directly inside each one. Deeper levels are not visited, and *.template
        // files lying in the pub directory itself are not picked up here.
        if (file != null && file.exists()) {
            SubDirFilter filter1 = new SubDirFilter();
            File[] dirs = file.listFiles(filter1);
            if (dirs != null) {
                TemplateFilter filter2 = new TemplateFilter();
                for (int i = 0; i < dirs.length; i++) {
                    File[] templateFiles = dirs[i].listFiles(filter2);
                    // Each template file in a subdirectory is treated as one version of the
                    // standard named by that subdirectory.
                    for (int j = 0; j < templateFiles.length; j++) {
                        IData tmp =
                            migrateTemplateFile(pkgName, dirs[i],
                                                templateFiles[j]);
                        if (tmp != null) {
                            theFiles.addElement(tmp);
                        }
                    }
                }
            }
        }
    }

    /**
     * dirName is null for the top-level templates.bin. Otherwise it is the standard's directory,
     * and the record gets Standard and Version fields as well.
     */
    public static IData migrateTemplateFile(String pkgName, File dirName,
                                            File fileName) throws IOException,
                                                                  Exception {

        IData retval = null;
        IDataBinCoder coder = new IDataBinCoder();
        // The top-level keys of the decoded IData are the template names collected below. A file
        // that decodes to null or to an empty IData yields null.
        IData templates = coder.readFromFile(fileName);

        if (templates != null) {
            IDataCursor cur = templates.getCursor();
            Vector templateNames = new Vector();

            while (cur.next()) {
                templateNames.addElement(cur.getKey());
            }
            if (templateNames.size() > 0) {
                String[] tNames = new String[templateNames.size()];
                templateNames.copyInto(tNames);

                // File directly in the pub directory, without standard or version
                if (dirName == null) {
                    IData[] tInfo = templateExists(pkgName, tNames);
                    if (tInfo != null) {
                        retval =
                                IDataFactory.create(new Object[][] { { "FileName",
                                                                       fileName.getAbsolutePath() }, {
                                                                     "TemplateInfo",
                                                                     tInfo } });
                    }
                } else {
                    String standardName = dirName.getName();
                    String fName = fileName.getName();
                    // The version is the file name up to the first ".template", so D96A.template
                    // gives D96A. A file named just .template has index 0 and gets a null version.
                    int index = fName.indexOf(".template");
                    String versionName = null;
                    if (index > 0) {
                        versionName = fName.substring(0, index);
                    }
                    // A null version leaves the version key out of the existence lookup, just as a
                    // null standard does.
                    IData[] tInfo =
                        templateExists(pkgName, standardName, versionName,
                                       tNames);
                    if (tInfo != null) {
                        retval =
                                IDataFactory.create(new Object[][] { { "Standard",
                                                                       standardName }, {
                                                                     "Version",
                                                                     versionName },
                                                                     { "FileName",
                                                                       fileName.getAbsolutePath() },
                                                                     { "TemplateInfo",
                                                                       tInfo } });
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Used for top-level template files, which have neither standard nor version. Passing nulls
     * makes the lookup send only the package and the name.
     */
    public static IData[] templateExists(String pkgName, String[] tNames) throws Exception {
        return templateExists(pkgName, null, null, tNames);
    }
    
    public static IData[] templateExists(String pkgName, String stdName, String verName, String[] tNames)
        throws Exception {
        IData[] retval = null;

        if (tNames != null && tNames.length > 0) {
            // One pipeline is reused for every lookup. packageName and the optional standard and
            // version are set once, while the per-template keys are removed after each call so
            // that the next lookup starts clean.
            IData pipe = IDataFactory.create();
            IDataCursor pipeCur = pipe.getCursor();
            try {
                // The result has exactly one entry per input name, in the same order. Null or
                // empty input returns null.
                retval = new IData[tNames.length];
                pipeCur.insertAfter("packageName", pkgName);
                if (stdName != null) {
                    pipeCur.insertAfter("standard", stdName);
                }
                if (verName != null) {
                    pipeCur.insertAfter("version", verName);
                }
                for (int i = 0; i < retval.length; i++) {
                    // The template name is added just before each invocation and deleted
                    // afterwards, so each call sees only one name.
                    pipeCur.insertAfter("name", tNames[i]);

                    Service.doInvoke(EXISTS_SERVICE, pipe);

                    // The template exists when the returned
                    // templateObject contains data.
                    boolean exists = false;
                    // Exists is true only when the service returns a templateObject whose
                    // templateName resolves, through NodeUtil.getDocument, to a document. A record
                    // without a matching document therefore counts as not existing.
                    if (pipeCur.first("templateObject")) {
                        IData tmp = (IData) pipeCur.getValue();
                        IDataCursor tmpCursor = tmp.getCursor();
                        if (tmpCursor.first("templateName") && NodeUtil.getDocument((String) tmpCursor.getValue()) != null) {
                            exists = true;
                        }

                        tmpCursor.destroy();
                        // The returned templateObject is removed so that a later template with no
                        // record cannot be mistaken for this one.
                        pipeCur.delete();
                    }
                    if (pipeCur.first("name")) {
                        pipeCur.delete();
                    }

                    // Exists is stored as the string "true" or "false", which is the form the
                    // listing passes on.
                    retval[i] =
                            IDataFactory.create(new Object[][] { { "TemplateName",
                                                                   tNames[i] }, {
                                                                 "Exists",
                                                                 String.valueOf(exists) } });
                }
            } finally {
                pipeCur.destroy();
            }
        }
        return retval;
    }

    /**
     * Accepts any entry that exists and is a directory. Used to pick the standard folders inside a
     * pub directory.
     */
    public static class SubDirFilter implements FileFilter {
        public boolean accept(File f) {
            if (f.exists() && f.isDirectory()) {
                return true;
            }
            return false;
        }
    }

    /**
     * Accepts names ending in .template, case-sensitively, so D96A.TEMPLATE is not matched.
     */
    public static class TemplateFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            if (name != null && name.endsWith(".template")) {
                return true;
            }
            return false;
        }
    }

    /**
     * Splits a string of the form pkg:std:ver:name taken from the first argument. The package part
     * is skipped, so P:UN/EDIFACT:D96A:ORDERS gives standard UN/EDIFACT, version D96A and template
     * ORDERS. Running it with no arguments fails on the array access.
     */
    public static void main(String[] args) throws Exception {
        String toParse = args[0];
        String stdName = null;
        String verName = null;
        String tmpName = null;
        int startIndex = toParse.indexOf(":") + 1;
        // At least three colons are needed. With fewer, one of the later indexOf calls returns -1
        // and the format error is thrown.
        int endIndex = toParse.indexOf(":", startIndex);
        if (startIndex == -1 || endIndex == -1) {
            throw new ServiceException("Internal format error");
        }
        
        stdName = toParse.substring(startIndex, endIndex);
        startIndex = endIndex + 1;
        endIndex = toParse.indexOf(":", startIndex);
        if (startIndex == -1 || endIndex == -1) {
            throw new ServiceException("Internal format error");
        }
        
        verName = toParse.substring(startIndex, endIndex);
        // set the template name
        if (startIndex == -1 || endIndex == -1) {
            throw new ServiceException("Internal format error");
        }
        // The template name is everything after the third colon, including any further colons.
        tmpName = toParse.substring(endIndex + 1);
    }
}
