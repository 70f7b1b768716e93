// Stand-in for Trading Networks' built-in "Unknown" document type, given to documents no registered type recognises.
package com.wm.app.tn.doc;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

/** An Unknown document keeps the pipeline's Content bytes, if any. */
public class UnknownDocType extends BizDocType {
    public UnknownDocType() {
        setId("000000000000000000000000");
        setName("Unknown");
    }

    public BizDocEnvelope createEnvelope(IData pipeline) {
        BizDocEnvelope env = newEnvelope();
        Object content = ValuesEmulator.get(pipeline, "Content");
        if (content instanceof byte[]) {
            env.addContentPart("bytes", "application/octet-stream", (byte[])content, 0);
        }
        return env;
    }

    public BizDocType copy() {
        return new UnknownDocType();
    }
}
