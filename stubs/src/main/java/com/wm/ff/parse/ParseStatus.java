// Stand-in for the flat-file engine's ParseStatus (com.wm.ff.parse): the state of a parse that takes records one at a time.
package com.wm.ff.parse;

import com.wm.data.IData;

public interface ParseStatus {
    void setValidation(boolean b);

    /** The fields of one record as the definition names them; errors go to the tracker. */
    IData extractElements(ParsedElement record, ErrorTracker errors, NodeDefinition def, ExistanceCheck check)
        throws StorageException;
}
