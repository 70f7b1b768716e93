/*
 * A ListResourceBundle that maps string keys to English display text for FA status labels and
 * their longer descriptions. Callers use the public key constants with ResourceBundle.getString,
 * and the bundle answers from the key/text pairs in CONTENTS, which getContents hands to the base
 * class. Each label key has a matching description key for the same status, so the two groups stay
 * in step.
 */
package wm.b2b.editn.db.resources;

import java.util.ListResourceBundle;

/**
 * Defines language specific display strings for use on the user interface.
 *
 */
public class Resources extends ListResourceBundle{
	
/** Labels for display on the user interface */	
public static final String LABEL_FA_STATUS_UNKNOWN = "label.fa.status.unknown"; 
/**
 * The quoted string, not the constant name, is what a lookup matches, so changing a value breaks
 * any caller or other bundle using the old key.
 */
public static final String LABEL_FA_STATUS_NONE = "label.fa.status.none";
public static final String LABEL_FA_STATUS_DISABLE = "label.fa.status.disable";
public static final String LABEL_FA_STATUS_DUPLICATE = "label.fa.status.duplicate";
public static final String LABEL_FA_STATUS_ERROR = "label.fa.status.error";
public static final String LABEL_FA_STATUS_DUP_FA = "label.fa.status.dup.fa";
public static final String LABEL_FA_STATUS_ACCEPT = "label.fa.status.accept";
public static final String LABEL_FA_STATUS_ACCEPT_ERROR = "label.fa.status.accept.error";
public static final String LABEL_FA_STATUS_ACCEPT_PARTIAL = "label.fa.status.accept.partial";
public static final String LABEL_FA_STATUS_REJECT = "label.fa.status.reject";
public static final String LABEL_FA_STATUS_FAERROR = "label.fa.status.faerror";
/**
 * The constant is named ANY but its key ends in "all"; callers must use the constant, since
 * guessing the key from the name fails.
 */
public static final String LABEL_FA_STATUS_ANY = "label.fa.status.all";
public static final String LABEL_FA_STATUS_INTERCHANGE_RECEIVED = "label.fa.status.interchange.received";
public static final String LABEL_FA_STATUS_NOT_ACKNOWLEDGED = "label.fa.status.notacknowledged";

/** Descriptions for display on the user interface */
public static final String DESC_FA_STATUS_UNKNOWN = "desc.fa.status.unknown";
public static final String DESC_FA_STATUS_NONE = "desc.fa.status.none";
public static final String DESC_FA_STATUS_DISABLE = "desc.fa.status.disable";
public static final String DESC_FA_STATUS_DUPLICATE = "desc.fa.status.duplicate";
public static final String DESC_FA_STATUS_ERROR = "desc.fa.status.error";
public static final String DESC_FA_STATUS_DUP_FA = "desc.fa.status.dup.fa";
public static final String DESC_FA_STATUS_ACCEPT = "desc.fa.status.accept";
public static final String DESC_FA_STATUS_ACCEPT_ERROR = "desc.fa.status.accept.error";
public static final String DESC_FA_STATUS_ACCEPT_PARTIAL = "desc.fa.status.accept.partial";
public static final String DESC_FA_STATUS_REJECT = "desc.fa.status.reject";
/**
 * This description reads "Unknown FA Code" while its label reads "FA Error", so the two texts for
 * one status can differ.
 */
public static final String DESC_FA_STATUS_FAERROR = "desc.fa.status.faerror";
public static final String DESC_FA_STATUS_NOT_ACKNOWLEDGED = "desc.fa.status.notacknowledged";
public static final String DESC_FA_STATUS_ANY = "desc.fa.status.all";
public static final String DESC_FA_STATUS_INTERCHANGE_RECEIVED = "desc.fa.status.interchange.received";


/** Error message keys */
public static final String ERROR_CNTRL_NUM_PK_ERROR = "error.pk.controlnum";

/**
 * Each row is a {key, text} pair. ListResourceBundle throws NullPointerException for a null key or
 * value, and a later row with a repeated key replaces the earlier one. A key with no row here
 * makes getString throw MissingResourceException unless a parent bundle supplies it.
 */
public static final Object[][] CONTENTS = {

	{LABEL_FA_STATUS_UNKNOWN,"Unknown Status"},
	{LABEL_FA_STATUS_NONE,"None"},
	{LABEL_FA_STATUS_DISABLE,"Disabled"},
	{LABEL_FA_STATUS_DUPLICATE,"Duplicate"},
	{LABEL_FA_STATUS_ERROR,"Error"},
	{LABEL_FA_STATUS_DUP_FA,"Duplicate FA"},
	{LABEL_FA_STATUS_ACCEPT,"Accepted"},
	{LABEL_FA_STATUS_ACCEPT_ERROR,"Accept w/Error"},
	{LABEL_FA_STATUS_ACCEPT_PARTIAL,"Accept - Partial"},
	{LABEL_FA_STATUS_REJECT,"Rejected"},
	{LABEL_FA_STATUS_FAERROR,"FA Error"},
	{LABEL_FA_STATUS_ANY,"Any Status"},
	{LABEL_FA_STATUS_INTERCHANGE_RECEIVED,"Interchange Received"},
	{LABEL_FA_STATUS_NOT_ACKNOWLEDGED,"Not Acknowledged"},
	
	
	{DESC_FA_STATUS_UNKNOWN,"Unknown Status"},
	{DESC_FA_STATUS_NONE,"None"},
	{DESC_FA_STATUS_DISABLE,"Disabled"},
	{DESC_FA_STATUS_DUPLICATE,"Duplicate"},
	{DESC_FA_STATUS_ERROR,"Error"},
	{DESC_FA_STATUS_DUP_FA,"Duplicate FA"},
	{DESC_FA_STATUS_ACCEPT,"Accept"},
	{DESC_FA_STATUS_ACCEPT_ERROR,"Accept w/Error"},
	{DESC_FA_STATUS_ACCEPT_PARTIAL,"Accept - Partial"},
	{DESC_FA_STATUS_REJECT,"Reject"},
	{DESC_FA_STATUS_FAERROR,"Unknown FA Code"},
	{DESC_FA_STATUS_ANY,"Any status"},
	{DESC_FA_STATUS_INTERCHANGE_RECEIVED,"Interchange Received"},
	{DESC_FA_STATUS_NOT_ACKNOWLEDGED,"Not Acknowledged"},
	
	
	};

@Override
protected Object[][] getContents() {
	// ListResourceBundle reads this array once, on the first lookup, and caches it in its own map.
	return CONTENTS;
}
	


}
