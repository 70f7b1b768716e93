/*
 * Groups numeric codes for envelope types, production modes and statuses, strings for production
 * modes and standards, BigDecimal control number defaults, and sort codes with a lookup that turns
 * a sort code into a column name. The lookup is built once, at class initialization, from two
 * parallel arrays.
 */
package wm.b2b.editn.db;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * <p/>
 * Some constant used in IS EDI
 */
public class DBConst
{
    /**
     * Envelope type codes share one numeric series with the production mode codes below, so each
     * value from 1000 to 1007 is distinct across both groups.
     */
    public static final int ENV_TYPE_ENVELOPE = 1000;
    public static final int ENV_TYPE_GROUP    = 1001;
    public static final int ENV_TYPE_CUSTOM    = 1007;
    public static final int ENV_TYPE_NOT_USED = 1002;

    public static final int PROD_MODE_PRODUCTION = 1003;
    public static final int PROD_MODE_TEST = 1004;
    public static final int PROD_MODE_OTHER = 1005;
    public static final int PROD_TYPE_NOT_USED = 1006;

    public static final int STATUS_DUPLICATE = 120;
    public static final int STATUS_OUTOFSEQUENCE = 210;
    public static final int STATUS_REJECTED = 180;

    public static final String PROD_MODE_STRING_PRODUCTION = "PRODUCTION";
    public static final String PROD_MODE_STRING_TEST       = "TEST";
    public static final String PROD_MODE_STRING_CUSTOM      = "CUSTOM";

    /**
     * Sort codes step by ten, and each one also appears in ALL_ENV_ORDER_BY_CONST.
     */
    public static final int ORDER_BY_SENDER_ID = 10;
    public static final int ORDER_BY_SENDER_QUAL = 20;
    public static final int ORDER_BY_RECEIVER_ID = 30;
    public static final int ORDER_BY_RECEIVER_QUAL = 40;
    public static final int ORDER_BY_ENV_TYPE = 50;
    public static final int ORDER_BY_PROD_MODE = 60;
    public static final int ORDER_BY_VERSION = 70;
    public static final int ORDER_BY_GROUP_TYPE = 80;
    public static final int ORDER_BY_STANDARD = 90;

    /**
     * Default largest control number has nine digits; the large variant allows fourteen.
     */
    public static final BigDecimal DEFAULT_CONTROL_NUMBER_CAP = new BigDecimal(999999999);
    public static final BigDecimal DEFAULT_LARGE_CONTROL_NUMBER_CAP = new BigDecimal("99999999999999");
    public static final BigDecimal DEFAULT_INITIAL_CONTROL_NUMBER = new BigDecimal(1);
    public static final BigDecimal DEFAULT_CONTROL_NUMBER_MIN = new BigDecimal(1);
    public static final int DEFAULT_CONTROL_NUMBER_INCREMENT = 1;
    public static final int DEFAULT_CONTROL_NUMBER_WINDOW = 100;

    public static final BigDecimal BIG_DECIMAL_NEGATIVE_ONE = new BigDecimal(-1);
    /**
     * -1 marks a control number with no cap, so it cannot be confused with any positive default.
     */
    public static final BigDecimal NO_CONTROL_NUMBER_CAP = DBConst.BIG_DECIMAL_NEGATIVE_ONE;

    public static final BigDecimal BIG_DECIMAL_ZERO = new BigDecimal(0);
    public static final BigDecimal BIG_DECIMAL_TWO = new BigDecimal(2);

    public static final String X12_STANDARD = "X12";
    public static final String EDIFACT_STANDARD = "UNEDIFACT";
    public static final String VICS_STANDARD = "VICS";
    public static final String EANCOM_STANDARD = "EANCOM";
    public static final String ODETTE_STANDARD = "ODETTE";
    public static final String UCS_STANDARD = "UCS";
    public static final String VDA_STANDARD = "VDA";

    // Functional group Information
    public static final String GROUP_TYPE_ENVELOPE = "ENVELOPE";
    public static final String GROUP_TYPE_ALL_GROUPS = "ALL GROUPS";

    public static final String NULL_VALUE = "NULL";

    // --------------------------------------------------
    // Constants for OrderLookup class
    public static final int[]      ALL_ENV_ORDER_BY_CONST    = { ORDER_BY_SENDER_ID,
                                                                  ORDER_BY_SENDER_QUAL,
                                                                  ORDER_BY_RECEIVER_ID,
                                                                  ORDER_BY_RECEIVER_QUAL,
                                                                  ORDER_BY_ENV_TYPE,
                                                                  ORDER_BY_PROD_MODE,
                                                                  ORDER_BY_VERSION,
                                                                  ORDER_BY_GROUP_TYPE,
                                                                  ORDER_BY_STANDARD
                                                                };

    /**
     * Column names line up with ALL_ENV_ORDER_BY_CONST by position, so both arrays must keep the
     * same length and order; ORDER_BY_ENV_TYPE maps to the text NOT USED.
     */
    public static final String[]   ALL_ENV_ORDER_BY_COL_NAME  = { "SenderID",
                                                                   "SenderQual",
                                                                   "ReceiverID",
                                                                   "ReceiverQual",
                                                                   "NOT USED",
                                                                   "ProductionMode",
                                                                   "Version",
                                                                   "GroupType",
                                                                   "Standard"
                                                                };

    /**
     * Built during class initialization, so a length mismatch between the two arrays makes loading
     * DBConst itself fail.
     */
    public static final OrderLookup LOOKUP_ORDER_BY = new OrderLookup(DBConst.ALL_ENV_ORDER_BY_CONST,
                                                                DBConst.ALL_ENV_ORDER_BY_COL_NAME);

    /**
     * Maps sort codes to column names, using each code's decimal string as the HashMap key; a
     * repeated code replaces the earlier name.
     */
    public static class OrderLookup
    {
        HashMap _store = new HashMap();

        public OrderLookup(int[] orderByConst, String[] colNames)
        {
            // Rejects mismatched arrays before the loop could index past the end of the shorter
            // one.
            if (orderByConst.length != colNames.length)
                throw new RuntimeException("Assertion failed, length mismatch");

            for(int i = 0; i < orderByConst.length; i++)
            {
                _store.put(String.valueOf(orderByConst[i]), colNames[i]);
            }
        }

        /**
         * Example: 60 gives ProductionMode, and a code that is not in the table gives null.
         */
        public String getColumnName(int orderBy)
        {
            return (String)_store.get(String.valueOf(orderBy));
        }
    }
    // --------------------------------------------------
}
