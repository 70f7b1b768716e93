/*
 * Supplies the English message texts for the parse migration code as a ListResourceBundle that
 * pairs short numeric string keys, exposed as public constants, with their texts. Callers look a
 * text up by one of the constants, and some texts carry numbered placeholders such as {0} that
 * take arguments.
 */
package wm.b2b.edi.parse.migration.resources;

import java.util.ListResourceBundle;

public class Resources extends ListResourceBundle
{
	/**
	 * Keys run "1" to "21" and must stay unique: a ListResourceBundle maps each key to one text,
	 * so a duplicate would leave only one of the two texts reachable.
	 */
	public static final String SEG_DELIM_CANNOT_BE_NULL = "1";
	public static final String UNKNOWN_REC_TYPE = "2";
	/**
	 * These three keys map to bare labels with no placeholders, not to full sentences.
	 */
	public static final String MSG_SEG_DELIM = "3";
	public static final String MSG_FLD_DELIM = "4";
	public static final String MSG_SUB_FLD_DELIM = "5";
	public static final String NOT_A_NUMBER = "6";
	public static final String FIXED_NOT_A_NUMBER = "7";
	public static final String FIXED_REQUIRED = "8";
	public static final String KEYWORD_DELIM_NO_OFFSET = "9";
	public static final String NO_NAME_PRESENT = "10";
	public static final String SUB_FLD_POS_INVALID = "11";
	public static final String FLD_POS_INVALID = "12";
	public static final String FLD_START_INVALID = "13";
	public static final String FLD_LEN_INVALID = "14";
	public static final String INVALID_FLD_DEF = "15";
	public static final String INVALID_NUM_FORMAT = "16";
	public static final String UNK_FLD_TYPE = "17";
	public static final String WARN_SEG_NOT_DEF = "18";
	public static final String SEGS_NOT_NULL = "19";
	public static final String SEGS_NOT_LEN0 = "20";
	public static final String NO_FIELDS_DEF = "21";

	
	/**
	 * ListResourceBundle calls this to build its key-to-text lookup, so every key a caller uses
	 * must appear as a row of the returned table.
	 */
	protected Object[][] getContents()
	{
		return CONTENTS;
	}

	/**
	 * Each row is {key, text}, and row order does not affect lookup. INVALID_NUM_FORMAT expects
	 * three arguments ({0} to {2}). WARN_SEG_NOT_DEF uses {0} twice, so one argument fills both
	 * places.
	 */
	protected static final Object[][] CONTENTS = 
	{
		{SEG_DELIM_CANNOT_BE_NULL, "Segment Delimiter cannot be null."},
		{UNKNOWN_REC_TYPE, "Unknown record-type: {0}."},
		{MSG_SEG_DELIM, "Segment Delimiter"},
		{MSG_FLD_DELIM, "Field Delimiter"},
		{MSG_SUB_FLD_DELIM, "Sub-Field Delimiter"},
		{NOT_A_NUMBER, "OFFSET value is not a valid number: `{0}`."},
		{FIXED_NOT_A_NUMBER, "Parameter fixed value is not a valid number: `{0}`."},
		{FIXED_REQUIRED, "Parameter FIXED is required in fixed length record."},
		{KEYWORD_DELIM_NO_OFFSET, "Cannot have keyword delimiter without specifying offset."},
		{NO_NAME_PRESENT, "No name present"},
		{SUB_FLD_POS_INVALID, "Sub-field position is invalid."},
		{FLD_POS_INVALID, "Field position is invalid."},
		{FLD_START_INVALID, "Field start position is invalid."},
		{FLD_LEN_INVALID, "Field length is invalid."},
		{INVALID_FLD_DEF, "Invalid field definition"},
		{INVALID_NUM_FORMAT, "Invalid number format for field: {0}.  {1} value = `{2}`"},
		{UNK_FLD_TYPE, "Unknown field type"},
		{WARN_SEG_NOT_DEF, "Segment: `{0}`  is used in a loop, but not defined.  Creating schema without segment: `{0}`"},
		{SEGS_NOT_NULL, "Invalid template.  SEGMENTS cannot be null."},
		{SEGS_NOT_LEN0, "Invalid template.  SEGMENTS cannot be length zero."},
		{NO_FIELDS_DEF, "No fields defined"}
	};

}
