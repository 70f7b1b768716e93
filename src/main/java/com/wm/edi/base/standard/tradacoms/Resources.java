/*
 * Holds the English texts of the TRADACOMS messages as a ListResourceBundle and gives each one an
 * int code. getMessage prefixes the code with "2." to form the key, loads the bundle by this
 * class's own name and formats the text with MessageFormat, filling {0} and {1} from the
 * parameters in order. The "2." matches major class 2 that LogTradacoms logs under, so a constant,
 * its key and its journal entry share one number.
 */
package com.wm.edi.base.standard.tradacoms;

import java.text.MessageFormat;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * Messages of the TRADACOMS classes: activity log entries, structural errors and
 * journal log entries (LogTradacoms, major class 2).
 */
public class Resources extends ListResourceBundle
{
	/**
	 * Each constant is the number after "2." of one entry in contents, and the codes run from 1 to
	 * 38 without gaps; a new message needs both a constant and a matching key, else getString
	 * throws MissingResourceException.
	 */
	public static final int USING_CONFIG_FILE = 1;
	public static final int CONFIG_FILE_NOT_FOUND = 2;
	public static final int ERROR_LOOKING_UP_X_IDS = 3;
	public static final int ERROR_READING_CONFIG_FILE = 4;
	public static final int ADD_EXTERNAL_ID_TYPE = 5;
	public static final int CANT_ADD_EXTERNAL_ID = 6;
	public static final int INVALID_EXTERNAL_ID = 7;
	public static final int NO_EXTERNAL_ID = 8;
	public static final int RESETTING_EXTERNAL_ID = 9;
	public static final int USING_VERSION_FILE = 10;
	public static final int ERROR_PARSING_CONFIG_FILE = 11;
	public static final int INVALID_CONFIG_LINE = 12;
	/**
	 * In each SHORT and LONG pair the SHORT text takes no parameters and the LONG text shows the
	 * values: UNKNOWN_SENDER_ID_LONG with "AB1" and "Shop" gives "No partner found for sender code
	 * AB1 name Shop".
	 */
	public static final int UNKNOWN_SENDER_ID_SHORT = 13;
	public static final int UNKNOWN_SENDER_ID_LONG = 14;
	public static final int UNKNOWN_RECEIVER_ID_SHORT = 15;
	public static final int UNKNOWN_RECEIVER_ID_LONG = 16;
	public static final int USE_DEFAULT_TPA = 17;
	public static final int USE_SPECIFIC_TPA = 18;
	public static final int CANT_FIND_TPA = 19;
	/**
	 * Texts 2.20 and 2.21 place {1} first, so the first parameter is the transmission's value and
	 * the second the one read from the RSG segment.
	 */
	public static final int INVALID_RSG_1_LONG = 20;
	public static final int INVALID_RSG_2_LONG = 21;
	public static final int INVALID_RSG_3_LONG = 22;
	public static final int NO_RSGRSG_LONG = 23;
	public static final int TOO_MANY_RSG = 24;
	public static final int INVALID_MESSAGE_COUNT_LONG = 25;
	public static final int INVALID_SEGMENT_COUNT_LONG = 26;
	public static final int BAD_APPLICATION_REF_SHORT = 27;
	public static final int BAD_APPLICATION_REF_LONG = 28;
	public static final int APP_REF_DOESNT_MATCH_SHORT = 29;
	public static final int APP_REF_DOESNT_MATCH_LONG = 30;
	/**
	 * VALIDATION_ERROR takes one parameter, VALIDATION_ERROR_LONG two with a line break between
	 * them, and VALIDATION_ERROR_2_LONG only the error text.
	 */
	public static final int VALIDATION_ERROR = 31;
	public static final int VALIDATION_ERROR_LONG = 32;
	public static final int VALIDATION_ERROR_2_LONG = 33;
	public static final int ERROR_VALIDATING_SHORT = 34;
	public static final int ERROR_VALIDATING_LONG = 35;
	public static final int CANT_FIND_SCHEMA = 36;
	public static final int CANT_UPDATE_CONTROL_NUMBER = 37;
	public static final int INVALID_MESSAGE_SEQUENCE = 38;

	/**
	 * ResourceBundle calls this to fill its lookup table; the same array is returned on every
	 * call.
	 */
	@Override
	public Object[][] getContents() {
		return contents;
	}

	/**
	 * Keys must be unique; MessageFormat treats a single quote as a quoting character, so an
	 * apostrophe in a text must be written twice.
	 */
	static final Object[][] contents = {
			{ "2.1", "Using TRADACOMS configuration file {0}" },
			{ "2.2", "TRADACOMS configuration file {0} not found" },
			{ "2.3", "Unable to look up the TRADACOMS external ID types" },
			{ "2.4", "Error reading TRADACOMS configuration file {0}" },
			{ "2.5", "Added external ID type {0}" },
			{ "2.6", "Unable to add external ID type {0}" },
			{ "2.7", "External ID type {0} does not exist" },
			{ "2.8", "Default external ID type {0} does not exist" },
			{ "2.9", "External ID type {0} replaced by {1}" },
			{ "2.10", "Using TRADACOMS versions file {0}" },
			{ "2.11", "Error {0} in TRADACOMS versions file {1}" },
			{ "2.12", "Invalid line \"{0}\" in TRADACOMS versions file {1}" },
			{ "2.13", "Unknown sender" },
			{ "2.14", "No partner found for sender code {0} name {1}" },
			{ "2.15", "Unknown receiver" },
			{ "2.16", "No partner found for receiver code {0} name {1}" },
			{ "2.17", "Using the default EDITPA" },
			{ "2.18", "Using the EDITPA of sender {0} and receiver {1}" },
			{ "2.19", "Unable to find the EDITPA" },
			{ "2.20", "Reconciliation reference RSGA {1} does not match the transmission reference {0}" },
			{ "2.21", "Reconciliation receiver RSGB {1} does not match the receiver code {0}" },
			{ "2.22", "{0} {1} given, but the transmission has no reconciliation message" },
			{ "2.23", "Syntax ANAA requires a reconciliation message (RSGRSG)" },
			{ "2.24", "More than one reconciliation message (RSGRSG)" },
			{ "2.25", "Message count reported {0}, counted {1}" },
			{ "2.26", "Segment count reported {0}, counted {1}" },
			{ "2.27", "Missing application reference" },
			{ "2.28", "The transmission has no application reference (STX07)" },
			{ "2.29", "Application reference does not match" },
			{ "2.30", "Application reference does not match file {0} ({1})" },
			{ "2.31", "Validation errors in {0}" },
			{ "2.32", "Validation errors in {0}:\n{1}" },
			{ "2.33", "Validation errors:\n{0}" },
			{ "2.34", "Error while validating" },
			{ "2.35", "Error while validating: {0}" },
			{ "2.36", "Flat file schema {0} not found" },
			{ "2.37", "Unable to update the control number {0}" },
			{ "2.38", "Message number {0} out of sequence, expected {1}" },
	};

	/**
	 * Returns the text of a message, formatted with the parameters.
	 */
	public static String getMessage(int key, Object... params) {
		// Example: getMessage(INVALID_MESSAGE_COUNT_LONG, 3, 4) looks up "2.25" and gives "Message
		// count reported 3, counted 4"; numbers are formatted for the locale, so 1234 shows as
		// "1,234" in English.
		return MessageFormat.format(ResourceBundle.getBundle(Resources.class.getName()).getString("2." + key), params);
	}
}
