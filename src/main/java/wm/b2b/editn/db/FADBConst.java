/*
 * Converts the integer status codes defined here into localized labels and descriptions, and
 * converts a label back into a code. Every lookup goes through getString, which loads the named
 * resource bundle for a given locale. The overloads without a Locale take theirs from getLocale,
 * which prefers the locale of the current server invocation over the JVM default. The array
 * getters return text in a fixed order that does not follow the numeric codes, so an array
 * position is not a code.
 */
package wm.b2b.editn.db;

import com.wm.app.b2b.server.InvokeState;

import java.util.Locale;
import java.util.ResourceBundle;

public class FADBConst {
	/**
	 * Base name passed to ResourceBundle.getBundle. Each key used below must exist in this bundle,
	 * or getString throws MissingResourceException.
	 */
	public static final String BUNDLE_CLASS_NAME = "wm.b2b.editn.db.resources.Resources";

	/**
	 * The codes step by 10 from 100 to 190, then 195 and 200. When a code is added, both switch
	 * statements, getStatusAsInteger and the two array getters must be updated together.
	 */
	public static final int FA_STATUS_NONE = 100;

	public static final int FA_STATUS_DISABLE = 110;
	public static final int FA_STATUS_DUPLICATE = 120;
	public static final int FA_STATUS_ERROR = 130;
	public static final int FA_STATUS_DUP_FA = 140;
	public static final int FA_STATUS_ACCEPT = 150;
	public static final int FA_STATUS_ACCEPT_ERROR = 160;
	public static final int FA_STATUS_ACCEPT_PARTIAL = 170;
	public static final int FA_STATUS_REJECT = 180;
	public static final int FA_STATUS_FAERROR = 190;
	public static final int FA_STATUS_ANY = 195;
	public static final int FA_STATUS_INTERCHANGE_RECEIVED = 200;

	public static final String getStatusDescription(int msg) {
		return getStatusDescription(getLocale(), msg);
	}

	public static final String getStatusDescription(Locale l, int msg) {
		// An unmatched code keeps this key, so a value such as 105 returns the unknown-status
		// description rather than throwing.
		String msgKey = "desc.fa.status.unknown";
		switch(msg) {
		case FA_STATUS_NONE:
			msgKey = "desc.fa.status.none";
		break;

		case FA_STATUS_DISABLE:
			msgKey = "desc.fa.status.disable";
		break;

		case FA_STATUS_DUPLICATE:
			msgKey = "desc.fa.status.duplicate";
		break;

		case FA_STATUS_ERROR:
			msgKey = "desc.fa.status.error";
		break;

		case FA_STATUS_DUP_FA:
			msgKey = "desc.fa.status.dup.fa";
		break;

		case FA_STATUS_ACCEPT:
			msgKey = "desc.fa.status.accept";
		break;

		case FA_STATUS_ACCEPT_ERROR:
			msgKey = "desc.fa.status.accept.error";
		break;

		case FA_STATUS_ACCEPT_PARTIAL:
			msgKey = "desc.fa.status.accept.partial";
		break;

		case FA_STATUS_REJECT:
			msgKey = "desc.fa.status.reject";
		break;

		case FA_STATUS_FAERROR:
			msgKey = "desc.fa.status.faerror";
		break;

		case FA_STATUS_ANY:
			msgKey = "desc.fa.status.all";
		break;

		case FA_STATUS_INTERCHANGE_RECEIVED:
			msgKey = "desc.fa.status.interchange.received";
		break;
		default:
			break;

		}
		return getString(l, msgKey);
	}

	public static final String getStatusName(int msg) {
		return getStatusName(getLocale(), msg);
	}

	public static final String getStatusName(Locale l, int msg) {
		// This fallback is a desc key, not a label key, so for an unknown code getStatusName
		// returns the same text as getStatusDescription.
		String msgKey = "desc.fa.status.unknown";
		switch(msg) {
		case FA_STATUS_NONE:
			msgKey = "label.fa.status.none";
		break;

		case FA_STATUS_DISABLE:
			msgKey = "label.fa.status.disable";
		break;

		case FA_STATUS_DUPLICATE:
			msgKey = "label.fa.status.duplicate";
		break;

		case FA_STATUS_ERROR:
			msgKey = "label.fa.status.error";
		break;

		case FA_STATUS_DUP_FA:
			msgKey = "label.fa.status.dup.fa";
		break;

		case FA_STATUS_ACCEPT:
			msgKey = "label.fa.status.accept";
		break;

		case FA_STATUS_ACCEPT_ERROR:
			msgKey = "label.fa.status.accept.error";
		break;

		case FA_STATUS_ACCEPT_PARTIAL:
			msgKey = "label.fa.status.accept.partial";
		break;

		case FA_STATUS_REJECT:
			msgKey = "label.fa.status.reject";
		break;

		case FA_STATUS_FAERROR:
			msgKey = "label.fa.status.faerror";
		break;

		case FA_STATUS_ANY:
			msgKey = "label.fa.status.all";
		break;

		case FA_STATUS_INTERCHANGE_RECEIVED:
			msgKey = "label.fa.status.interchange.received";
			break;

		default:
			break;
		}
		return getString(l, msgKey);
	}

	/**
	 * Compares statusName with each label resolved in locale l, in order. The notacknowledged
	 * label also maps to FA_STATUS_NONE, so names and codes are not one-to-one. A name matching no
	 * label, including a misspelt one, falls through to FA_STATUS_INTERCHANGE_RECEIVED instead of
	 * failing. A null statusName throws NullPointerException.
	 */
	public static final int getStatusAsInteger(Locale l, String statusName) {
		if (statusName.equals(getString(l, "label.fa.status.none"))) {
			return FA_STATUS_NONE;
		}else if (statusName.equals(getString(l, "label.fa.status.notacknowledged"))) {
			return FA_STATUS_NONE;
		} else if (statusName.equals(getString(l, "label.fa.status.disable"))){
			return FA_STATUS_DISABLE;
		}else if (statusName.equals(getString(l, "label.fa.status.duplicate"))) {
			return FA_STATUS_DUPLICATE;
		}else if (statusName.equals(getString(l, "label.fa.status.error"))) {
			return FA_STATUS_ERROR;
		}else if (statusName.equals(getString(l, "label.fa.status.dup.fa"))) {
			return FA_STATUS_DUP_FA;
		}else if (statusName.equals(getString(l, "label.fa.status.accept"))) {
			return FA_STATUS_ACCEPT;
		}else if (statusName.equals(getString(l, "label.fa.status.accept.error"))) {
			return FA_STATUS_ACCEPT_ERROR;
		}else if (statusName.equals(getString(l, "label.fa.status.accept.partial"))) {
			return FA_STATUS_ACCEPT_PARTIAL;
		}else if (statusName.equals(getString(l, "label.fa.status.reject"))) {
			return FA_STATUS_REJECT;
		}else if (statusName.equals(getString(l, "label.fa.status.faerror"))) {
			return FA_STATUS_FAERROR;
		}else if (statusName.equals(getString(l, "label.fa.status.all"))) {
			return FA_STATUS_ANY;
		}else {
			// Also the result for the interchange-received label itself, since that label is never
			// compared explicitly.
			return FA_STATUS_INTERCHANGE_RECEIVED;
		}
	}

	public static final int getStatusAsInteger(String statusName) {
		return getStatusAsInteger(getLocale(), statusName);
	}

	public static final String[] getStatusNames() {
		return getStatusNames(getLocale());
	}

	public static final String[] getStatusNames(Locale l) {
		// Thirteen entries: the labels of the twelve codes plus the notacknowledged label at index
		// 11. The FA_STATUS_ANY label is at index 9 and faerror is last, so for example index 10
		// is code 200, not 110.
		String[] retval = new String[13];
		retval[0] = getString(l, "label.fa.status.none");
		retval[1] = getString(l, "label.fa.status.disable");
		retval[2] = getString(l, "label.fa.status.duplicate");
		retval[3] = getString(l, "label.fa.status.error");
		retval[4] = getString(l, "label.fa.status.dup.fa");
		retval[5] = getString(l, "label.fa.status.accept");
		retval[6] = getString(l, "label.fa.status.accept.error");
		retval[7] = getString(l, "label.fa.status.accept.partial");
		retval[8] = getString(l, "label.fa.status.reject");
		retval[9] = getString(l, "label.fa.status.all");
		retval[10] =getString(l, "label.fa.status.interchange.received");
		retval[11] =getString(l, "label.fa.status.notacknowledged");
		retval[12] =getString(l, "label.fa.status.faerror");
		return retval;
	}


	public static final String[] getStatusDescriptions() {
		return getStatusDescriptions(getLocale());
	}

	public static final String[] getStatusDescriptions(Locale l) {
		// Uses the same order as getStatusNames, so index i in both arrays refers to the same
		// status.
		String[] retval = new String[13];
		retval[0] = getString(l, "desc.fa.status.none");
		retval[1] = getString(l, "desc.fa.status.disable");
		retval[2] = getString(l, "desc.fa.status.duplicate");
		retval[3] = getString(l, "desc.fa.status.error");
		retval[4] = getString(l, "desc.fa.status.dup.fa");
		retval[5] = getString(l, "desc.fa.status.accept");
		retval[6] = getString(l, "desc.fa.status.accept.error");
		retval[7] = getString(l, "desc.fa.status.accept.partial");
		retval[8] = getString(l, "desc.fa.status.reject");
		retval[9] = getString(l, "desc.fa.status.all");
		retval[10] =getString(l, "desc.fa.status.interchange.received");
		retval[11] =getString(l, "desc.fa.status.notacknowledged");
		retval[12] =getString(l, "desc.fa.status.faerror");
		return retval;
	}

	protected static String getString(Locale l, String msgKey) {
		// getBundle throws MissingResourceException if no bundle is found for the base name, and
		// bundle.getString throws the same exception for an absent key.
		ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_CLASS_NAME, l);
		return bundle.getString(msgKey);
	}


	protected static Locale getLocale() {
		Locale retval = Locale.getDefault();
		// When getCurrentState returns null, the JVM default locale is kept. Otherwise the
		// invocation's locale from getCurrentLocale replaces it.
		InvokeState iState = InvokeState.getCurrentState();
		if (iState != null) {
			retval = InvokeState.getCurrentLocale();
		}
		return retval;
	}

}
