package com.wm.edi.standard.tradacoms;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageState;
import com.wm.app.b2b.server.PackageStore;
import com.wm.app.tn.profile.LookupStoreException;
import com.wm.edi.TNUtils;
import com.wm.edi.base.standard.tradacoms.LogTradacoms;
import com.wm.edi.base.standard.tradacoms.Resources;
import com.wm.edi.base.util.ConfigListener;
import com.wm.edi.base.util.ConfigManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Process-wide TRADACOMS settings: the version table read from TradacomsVersions.cnf, plus the
 * partner external ID types from properties.cnf. It listens to ConfigManager so that reset() can
 * rebuild it.
 */
public class TradacomsConfig implements ConfigListener {

    public static final String TRADACOMS_CNF_FILE_NAME = "properties.cnf";
    public static final String SUPPORTED_VERSIONS_CONFIG_FILE = "com.wm.edi.tradacoms.versionfile";
    public static final String TRADACOMS_CONFIG_FILE_LOCATION
        = "com.wm.edi.tradacoms.configfile";

    public static final String PARAM_USE_CODE_ONLY_CONFIG = "wm.edi.tradacoms.CodeOnly";
    public static final String PARAM_NAME_EXTERNAL_ID_TYPE_NAME = "wm.edi.tradacoms.NameExternalIDType";
    public static final String PARAM_CODE_EXTERNAL_ID_TYPE_NAME = "wm.edi.tradacoms.CodeExternalIDType";

    public static final String DEFAULT_NAME_EXTERNAL_ID_TYPE="Tradacoms Name";
    public static final String DEFAULT_CODE_EXTERNAL_ID_TYPE="Tradacoms Code";

    protected static TradacomsConfig _singleton;
    protected HashMap _versionInfo;
    protected HashMap _filesInVersion = new HashMap();
    protected HashMap _reverseLookup = new HashMap();
    private String[] _supportedVersions;
    protected Set _supportedFiles = new HashSet();

    protected boolean _useCodeOnlyLookup;
    protected int _nameExternalIdType;
    protected String _nameExternalIdTypeName;
    protected int _codeExternalIdType;
    protected String _codeExternalIdTypeName;

    protected PartnerIDLookupTool _lookupTool;

    public static final String[] CONFIG_PARAMS = {
        PARAM_USE_CODE_ONLY_CONFIG,
        PARAM_NAME_EXTERNAL_ID_TYPE_NAME,
        PARAM_CODE_EXTERNAL_ID_TYPE_NAME
    };

    static {
        // Runs once on class load, so the three parameters are allowed before any instance exists.
        ConfigManager.addAllowedConfigParameters(CONFIG_PARAMS);
    }

    /**
     * Detaches this instance and builds a fresh one, which registers itself as the listener.
     * Everything cached here, including the lookup tool, is dropped.
     */
    @Override
    public void reset() {
        ConfigManager.removeConfigListener(this);
        this._singleton = null;
        TradacomsConfig.getTradacomsConfig();
    }

    public static TradacomsConfig getTradacomsConfig() {
        if (_singleton == null) {
            _singleton = new TradacomsConfig();
            ConfigManager.addConfigListener(_singleton);
        }
        return _singleton;
    }

    /**
     * Stays null when the version file is missing or has no valid lines. Versions are sorted as
     * strings, so "10" sorts before "9".
     */
    public String[] getSupportedVersions() {
        return _supportedVersions;
    }

    /**
     * Returns null for an unknown version, or when the version file was never read.
     */
    public String[] getSupportedFiles(String aVersion) {
        return (String[]) _filesInVersion.get(aVersion);
    }

    public FileMessageStructure getMHDTypes(MHDTypeVersion info) {
        return getMHDTypes(info.getVersion(), info.getType());
    }

    /**
     * Returns null when either the version or the file name is unknown.
     */
    public FileMessageStructure getMHDTypes(String aVersion, String aFile) {
        FileMessageStructure retval = null;

        HashMap verMap = (HashMap) _versionInfo.get(aVersion);
        if (verMap != null) {
            retval = (FileMessageStructure) verMap.get(aFile);
        }

        return retval;
    }

    /**
     * Versions always load. Properties and ID type registration are skipped whenever the
     * "--EDITESTINGMODE--" system property has any value. In that case both external ID types stay
     * 0 and their names stay null.
     */
    protected TradacomsConfig() {
        loadSupportedVersions();
        //get the config file
        //load the file
        //fill in lookups
        if (null == System.getProperty(
            "--EDITESTINGMODE--", null)) {
            loadConfigInfo();
        }
    }

    /**
     * Defaults are set and registered first, so the validation below still has default type names
     * when properties.cnf is absent.
     */
    private void loadConfigInfo() {

        this._codeExternalIdTypeName = DEFAULT_CODE_EXTERNAL_ID_TYPE;
        this._nameExternalIdTypeName = DEFAULT_NAME_EXTERNAL_ID_TYPE;

        registerDefaultIdType(DEFAULT_NAME_EXTERNAL_ID_TYPE);
        registerDefaultIdType(DEFAULT_CODE_EXTERNAL_ID_TYPE);

        File f = null;
        try {
            f = getConfigFileName(TradacomsConfig.
                                  TRADACOMS_CONFIG_FILE_LOCATION,
                                  TradacomsConfig.TRADACOMS_CNF_FILE_NAME);
            Properties props = new Properties();
            if (f != null && f.exists()) {
                LogTradacoms.log(Resources.USING_CONFIG_FILE,
                                 5, f.getPath());
                InputStream in = new FileInputStream(f);
                if (in != null) {
                    props.load(in);
                    in.close();
                }
                String tmp = props.getProperty(PARAM_USE_CODE_ONLY_CONFIG);
                if (tmp != null) {
                    // The raw value is copied to the system property. Only "true", in any case,
                    // turns on code-only lookups.
                    System.setProperty(PARAM_USE_CODE_ONLY_CONFIG, tmp);
                    if (tmp.equalsIgnoreCase("true")) {
                        _useCodeOnlyLookup = true;
                    }
                }

                this._codeExternalIdTypeName = props.getProperty(PARAM_CODE_EXTERNAL_ID_TYPE_NAME,
                        DEFAULT_CODE_EXTERNAL_ID_TYPE);
                this._nameExternalIdTypeName = props.getProperty(PARAM_NAME_EXTERNAL_ID_TYPE_NAME,
                        DEFAULT_NAME_EXTERNAL_ID_TYPE);
            } else {
                LogTradacoms.log(Resources.CONFIG_FILE_NOT_FOUND,
                                 4,
                                 TRADACOMS_CNF_FILE_NAME);
            }

            // Runs whether or not properties.cnf was found. If opening or reading the file throws,
            // this step is skipped and both ID types keep their current values.
            try {
                _codeExternalIdType = validateExternalIdTypeName(_codeExternalIdTypeName,
                        DEFAULT_CODE_EXTERNAL_ID_TYPE, PARAM_CODE_EXTERNAL_ID_TYPE_NAME);
                _nameExternalIdType = validateExternalIdTypeName(_nameExternalIdTypeName,
                        DEFAULT_NAME_EXTERNAL_ID_TYPE, PARAM_NAME_EXTERNAL_ID_TYPE_NAME);

            } catch (Throwable t) {
                LogTradacoms.logError(t);
                LogTradacoms.log(Resources.ERROR_LOOKING_UP_X_IDS, 4);
            }
        } catch (FileNotFoundException ex) {
            LogTradacoms.log(Resources.CONFIG_FILE_NOT_FOUND, 4,
                             (f == null ? TRADACOMS_CNF_FILE_NAME : f.getPath()));
        } catch (IOException e) {
            LogTradacoms.logError(e);
            LogTradacoms.log(Resources.ERROR_READING_CONFIG_FILE,
                             4, f);
        }
    }



    /**
     * Adds the type only when it is not already defined. A store failure is logged, not thrown.
     */
    private void registerDefaultIdType(String externalIdType) {
        try {
            Integer i = TNUtils.getProfileExternalIDType(externalIdType);
            if (i == null) {
                TNUtils.addProfileExternalIDType(externalIdType);
                LogTradacoms.log(Resources.ADD_EXTERNAL_ID_TYPE, 5, externalIdType);
            }
        } catch (LookupStoreException e) {
            LogTradacoms.log(Resources.CANT_ADD_EXTERNAL_ID, 4, externalIdType);
        }

    }

    /**
     * verify the configured ExternalIDtype is valid
     *   log appropriate message and setProperty
     *   @param defaultIdTypeName        - the default, built-in type
     *   @param externalIdTypeName       - user set
     *   @param propName                 - the name of the system property
     * @return ExternalIDType, or -1 if neither type exists
     * @throws LookupStoreException
     */
    private int validateExternalIdTypeName(String externalIdTypeName, String defaultIdTypeName, String propName)
            throws LookupStoreException {
        // Falls back to the default name when the configured one is undefined. The property is set
        // to the default only if the default exists.
        Integer i = TNUtils.getProfileExternalIDType(externalIdTypeName);
        if (i == null) {
            LogTradacoms.log(Resources.INVALID_EXTERNAL_ID, 5, externalIdTypeName);
            i = TNUtils.getProfileExternalIDType(defaultIdTypeName);
            if (i == null) {
                LogTradacoms.log(Resources.NO_EXTERNAL_ID, 3, defaultIdTypeName);
            } else {
                System.setProperty(propName, defaultIdTypeName);
            }
        } else {
            // The property is rewritten only when a non-default name is valid.
            if (!externalIdTypeName.equals(defaultIdTypeName)) {
                //reset the property and log the change
                System.setProperty(propName, externalIdTypeName);
                LogTradacoms.log(Resources.RESETTING_EXTERNAL_ID, 5,
                    defaultIdTypeName, externalIdTypeName);
            }
        }
        return ( i ==null) ? -1 : i.intValue();
    }


    /**
     * Public and may be called again. _versionInfo is replaced on every call, and _filesInVersion
     * only when the file exists. _reverseLookup is never cleared, so its entries accumulate.
     */
    public void loadSupportedVersions() {
        File file = null;
        _versionInfo = new HashMap();
        try {
            file = getConfigFileName(TradacomsConfig.SUPPORTED_VERSIONS_CONFIG_FILE,
                                     "TradacomsVersions.cnf");
            if (file != null && file.exists()) {
                LogTradacoms.log(Resources.USING_VERSION_FILE,
                                 5, file.getPath());
                InputStream inStream = new FileInputStream(file);
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        inStream, "UTF-8"));
                _filesInVersion = new HashMap();
                // readLines also replaces _supportedFiles.
                readLines(in, file.getCanonicalPath());
                in.close();
                // Must follow readLines. buildFileList turns each list of file names into a
                // String[], the type getSupportedFiles casts to.
                buildSupportedVersionList();
                buildFileList();
            } else {
                LogTradacoms.log(Resources.CONFIG_FILE_NOT_FOUND,
                                 4,
                                 "TradacomsVersions.cnf");
            }
        } catch (FileNotFoundException ex) {
            LogTradacoms.log(Resources.CONFIG_FILE_NOT_FOUND, 4,
                             (file == null ? "TradacomsVersions.cnf" :
                              file.getPath()));
        } catch (IOException e) {
            LogTradacoms.logError(e);
            LogTradacoms.log(Resources.ERROR_READING_CONFIG_FILE,
                             4, file);
        }
    }

    /**
     * A path in the lookup property wins and is returned without an existence check. A property
     * whose value is literally "notfound" counts as unset. Returns null if WmEDI is missing or
     * disabled, or the file is absent from its config folder.
     */
    protected File getConfigFileName(String lookupProperty,
                                     String configFileName) throws FileNotFoundException {
        File retval = null;

        String configFile = System.getProperty(lookupProperty, "notfound");
        if ("notfound".equals(configFile)) {
            //file not set as a property, so find it in the EDI folder
            com.wm.app.b2b.server.Package pkg = PackageManager.getPackage("WmEDI");
            if(pkg != null) {
                PackageState state = pkg.getState();
                PackageStore store = pkg.getStore();
                File pkgDir = store.getPackageDir();
                File configDir = new File(pkgDir, "config");

               if(state.isEnabled()) {
                    File tmp = new File(configDir, configFileName);
                    if(tmp.exists()) {
                        retval = tmp;
                    }
               }
            }
        } //else the file was set as a property, return the path to it
        else {
           retval = new File(configFile);
        }
        return retval;
    }

    private void buildFileList() {
        Iterator it = _filesInVersion.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            List l = (List) _filesInVersion.get(key);
            // Putting a value under an existing key is not a structural change, so the key
            // iterator stays valid.
            String[] tmp = new String[l.size()];
            l.toArray(tmp);
            _filesInVersion.put(key, tmp);
        }
    }



    private void buildSupportedVersionList() {
        int size = _versionInfo.size();

        // With no versions read, _supportedVersions keeps its previous value.
        if (size > 0) {
            _supportedVersions = new String[size];

            int i = 0;
            Iterator it = _versionInfo.keySet().iterator();
            while (it.hasNext()) {
                _supportedVersions[i] = (String) it.next();
                i++;
            }
            Arrays.sort(_supportedVersions);
        }
    }

    /**
     * Line format: the version comes before the first comma, and the rest is parsed by
     * FileMessageStructure. For example, " 9 ,..." yields version "9". A line with no comma or a
     * leading comma, including a blank line, is logged and skipped. A structure that fails to
     * parse is logged and skipped too.
     */
    protected void readLines(BufferedReader in, String fileName) throws
            IOException {
        String line = null;
        int linenum = 0;
        _supportedFiles = new HashSet();

        while ((line = in.readLine()) != null) {
            linenum++;
            int index = line.indexOf(",");
            if (index > 0) {
                String verAsString = line.substring(0, index);
                verAsString = verAsString.trim();
                try {
                    FileMessageStructure info = new FileMessageStructure(
                            line.substring(index + 1));
                    addFileToVersion(verAsString, info);
                } catch (IllegalArgumentException arg) {
                    LogTradacoms.log(Resources.ERROR_PARSING_CONFIG_FILE,
                                     5, arg.toString(), fileName);
                }
            } else {
                LogTradacoms.log(Resources.INVALID_CONFIG_LINE, 5,
                                 line, fileName);
            }

        }
    }


    /**
     * A file name repeated within a version is listed twice, but verMap keeps only the last entry.
     * _reverseLookup is shared across versions, so a later line overwrites any earlier entry with
     * the same segment name.
     */
    private void addFileToVersion(String verAsString, FileMessageStructure info) {
        List l = (List) _filesInVersion.get(verAsString);
        if (l == null) {
            l = new ArrayList();
            _filesInVersion.put(verAsString, l);
        }
        l.add(info.getFileName());

        HashMap verMap = (HashMap) _versionInfo.get(verAsString);
        if (verMap == null) {
            verMap = new HashMap();
            _versionInfo.put(verAsString, verMap);
        }

        // Holds header names, not file names; isValidHeader checks against this set.
        _supportedFiles.add(info.getHeaderName());

        verMap.put(info.getFileName(), info);

        _reverseLookup.put(info.getHeaderName(), info);
        _reverseLookup.put(info.getDetailName(), info);
        _reverseLookup.put(info.getTrailerName(), info);
        if (info.hasVAT()) {
            _reverseLookup.put(info.getVATName(), info);
        }
    }

    public FileMessageStructure reverseLookup(String messageType) {
        return (FileMessageStructure) _reverseLookup.get(messageType);
    }

    public boolean isValidHeader(String key) {
        return _supportedFiles.contains(key);
    }

    /**
     * Created once and cached, so later config changes take effect only after reset(). The two
     * tools take the type ids in opposite order.
     */
    public PartnerIDLookupTool getPartnerIDLookupTool() {
        if (_lookupTool == null) {
            if (codeOnlyIDLookups()) {
                _lookupTool = new CodeOnlyPartnerIDLookupTool(_codeExternalIdType, _nameExternalIdType);
            } else {
                _lookupTool = new DefaultPartnerIDLookupTool(_nameExternalIdType, _codeExternalIdType);
            }
        }
        return _lookupTool;
    }

    public boolean codeOnlyIDLookups() {
        return _useCodeOnlyLookup;
    }
}
