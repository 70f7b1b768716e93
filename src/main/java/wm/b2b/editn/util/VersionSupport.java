package wm.b2b.editn.util;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.edi.standard.tradacoms.TradacomsConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Services that tell the console which standards, versions and transactions can have
 * EDI document types: those of the SEF files in the SEF folder, named
 * &lt;standard&gt;_&lt;version&gt;.sef (X12_4010.sef, UNEDIFACT_96A.sef). The folder is the
 * property EDISEFDirectory (it may be set in WmEDI's properties.cnf), else the folder
 * sef in the WmEDIforTN package's config folder. TRADACOMS versions and files are those
 * of the TRADACOMS configuration (TradacomsConfig); its SEF file per version holds the
 * messages of the files.
 */
public final class VersionSupport
{
	static final String TRADACOMS = "TRADACOMS";

	/**
	 * Returns the SEF folder.
	 */
	public static File getSEFDirectory()
	{
		String dir = System.getProperty("EDISEFDirectory");
		// A blank or whitespace-only property counts as unset; a set value is trimmed.
		if (dir != null && dir.trim().length() > 0)
			return new File(dir.trim());
		return new File(Server.getResources().getPackageConfigDir("WmEDIforTN"), "sef");
	}

	/**
	 * Returns the SEF file of the standard and version (it may not exist).
	 */
	public static File getSEFFile(String standard, String version)
	{
		// Existence isn't checked here; callers test exists() themselves.
		return new File(getSEFDirectory(), standard + "_" + version + ".sef");
	}

	/**
	 * Returns the sorted, distinct parts before (part 0) or after (part 1) the first
	 * underscore of the SEF file names, of the files whose standard is the given one
	 * (any when null).
	 */
	static String[] listFiles(String standard, int part)
	{
		// TreeSet sorts and drops duplicates, so X12_4010.sef and X12_4010.SEF give one version.
		TreeSet<String> set = new TreeSet<String>();
		// list() gives null when the folder is missing or unreadable; the result is then empty.
		String[] names = getSEFDirectory().list();
		for (int i = 0; names != null && i < names.length; i++)
		{
			int u = names[i].indexOf('_');
			// Skips names without an underscore or starting with one; the .sef test ignores case,
			// the standard match below does not.
			if (u <= 0 || !names[i].toLowerCase().endsWith(".sef"))
				continue;
			String std = names[i].substring(0, u);
			if (standard == null || standard.equals(std))
				set.add(part == 0 ? std : names[i].substring(u + 1, names[i].length() - 4));
		}
		return set.toArray(new String[set.size()]);
	}

	/**
	 * Lists the standards that have SEF files.
	 * Out: standards (String[]).
	 */
	public static final void getInstallableStandards(IData pipeline)
		throws ServiceException
	{
		ValuesEmulator.put(pipeline, "standards", listFiles(null, 0));
	}

	/**
	 * Lists the versions of a standard that have SEF files.
	 * In: standard. Out: versions (String[]).
	 */
	public static final void getVersionInfo(IData pipeline)
		throws ServiceException
	{
		String standard = ValuesEmulator.getString(pipeline, "standard");
		if (TRADACOMS.equals(standard))
			ValuesEmulator.put(pipeline, "versions", TradacomsConfig.getTradacomsConfig().getSupportedVersions());
		else
			ValuesEmulator.put(pipeline, "versions", listFiles(standard, 1));
	}

	/**
	 * Lists the transactions (the .SETS section) of the SEF file of a standard and version;
	 * for TRADACOMS the files of the version.
	 * In: standard, version. Out: transactions (String[]).
	 */
	public static final void getTransactionInfo(IData pipeline)
		throws ServiceException
	{
		String standard = ValuesEmulator.getString(pipeline, "standard");
		String version = ValuesEmulator.getString(pipeline, "version");
		if (TRADACOMS.equals(standard))
		{
			ValuesEmulator.put(pipeline, "transactions", TradacomsConfig.getTradacomsConfig().getSupportedFiles(version));
			return;
		}
		List<String> sets = new ArrayList<String>();
		File sef = getSEFFile(standard, version);
		// A missing SEF file yields an empty list, not an error.
		if (sef.exists())
		{
			try
			{
				BufferedReader reader = new BufferedReader(new FileReader(sef));
				try
				{
					boolean inSets = false;
					for (String line = reader.readLine(); line != null; line = reader.readLine())
					{
						// Any line starting with "." opens a section; only .SETS switches
						// collection on, and the next header switches it off.
						if (line.startsWith("."))
							inSets = line.trim().equals(".SETS");
						else if (inSets && line.indexOf('=') > 0)
							sets.add(line.substring(0, line.indexOf('=')).trim());
					}
				}
				finally
				{
					// Closed even when reading fails.
					reader.close();
				}
			}
			catch (IOException e)
			{
				throw new ServiceException(e);
			}
		}
		ValuesEmulator.put(pipeline, "transactions", sets.toArray(new String[sets.size()]));
	}
}
