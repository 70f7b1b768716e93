/*
 * Holds the English strings for this UI as key/value pairs in a ListResourceBundle. These are the
 * picker labels, the select prompts that NewDocTypePicker puts at index 0, a schema-install
 * message with its button text, and the tab titles.
 */
package com.wm.edi.ui.client;

import java.util.ListResourceBundle;

/**
 * Container for localized resources.
 */
public class Resources extends ListResourceBundle {


    /**
     * Each row is {key, text}, and lookups fail with MissingResourceException for keys not listed
     * here.
     */
    public final static String resources[][] = {

    { "standard-label",       "Standard: "        },
    { "version-label",        "Version: "         },
    { "transaction-label",    "Transaction: "       },
    { "select-standard",     "<<Select a Standard>>" },
    { "select-version",      "<<Select a Version>>"  },
    { "select-transaction",    "<<Select a Transaction>>" },
    { "invalid-std-ver-type", "Please select standard, version and transaction type." },

    { "label-install-schema", "To extract attributes, you must install a flat file schema.  Click \"Create\" to install the schema." },
    { "label-button-create",   "Create" },
    { "InstanceIdQueryKey" , "Instance Id Query"},
    
    /*
     * Strings for tabs
     */
    { "label-extract-tab","Extract" },
    { "label-options-tab","Options" },    
    };

    /**
     * Returns the shared public array itself, not a copy.
     */
    @Override
    protected Object[][] getContents()  {
        return resources;
    }
}
