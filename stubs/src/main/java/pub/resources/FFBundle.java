// Stand-in for the flat-file engine's message bundle (pub.resources.FFBundle).
package pub.resources;

import java.util.ListResourceBundle;

public class FFBundle extends ListResourceBundle {
    static final Object[][] contents = {
        {"9", "No data to parse was given"},
        {"10", "Data of type {0} can not be parsed"},
        {"11", "Flat file schema {0} does not exist"},
        {"12", "Neither validate nor keepResults is set: nothing to return"},
        {"13", "Unsupported encoding {0}"},
        {"19", "maxErrors {0} is not a number"},
    };

    protected Object[][] getContents() {
        return contents;
    }
}
