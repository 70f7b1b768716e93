// Stand-in for the flat-file engine's PositionalRecordIdentifier (com.wm.ff.parse): the record ID is a field.
package com.wm.ff.parse;

import java.io.Serializable;

/**
 * The record ID is the field at position (0 = the first) of a delimited record; of a record
 * without field delimiter (fixed positions), the text from that character position to the next blank.
 */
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
