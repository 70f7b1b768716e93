// Stand-in for the flat-file engine's DefaultRecordIdentifier (com.wm.ff.parse): the record ID is the Nth field.
package com.wm.ff.parse;

import java.io.Serializable;

/** The record ID is the field at position (0 = the first) of a delimited record. */
public class DefaultRecordIdentifier implements interfaces.RecordIdentifier, Serializable {
    int position;

    public DefaultRecordIdentifier(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void addIDToComposer(String id, Composer composer) {
        composer.id = id;
    }
}
