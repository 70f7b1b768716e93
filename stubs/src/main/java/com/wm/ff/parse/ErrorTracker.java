// Stand-in for the flat-file engine's ErrorTracker (com.wm.ff.parse): collects the errors of a parse.
package com.wm.ff.parse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ErrorTracker implements Serializable {
    List errors = new ArrayList();

    public ErrorTracker() {
    }

    /** The errors so far, null if none. */
    public ParseError[] getRunningErrors() {
        return errors.isEmpty() ? null : (ParseError[])errors.toArray(new ParseError[errors.size()]);
    }
}
