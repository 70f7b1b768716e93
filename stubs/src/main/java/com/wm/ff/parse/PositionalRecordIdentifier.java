// Stand-in for the flat-file engine's PositionalRecordIdentifier (com.wm.ff.parse): the record ID is a field.
package com.wm.ff.parse;

import java.io.Serializable;

/** The record ID is the field at position (0 = the first) of a delimited record. */
public class PositionalRecordIdentifier implements interfaces.RecordIdentifier, Serializable {
    int position;

    public PositionalRecordIdentifier() {
    }

    public PositionalRecordIdentifier(int position) {
        this.position = position;
    }

    public void addIDToComposer(String id, Composer composer) {
        composer.id = id;
    }
}
