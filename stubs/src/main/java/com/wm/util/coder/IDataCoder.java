// Stand-in for the integration server's IDataCoder (com.wm.util.coder): turns an IData into bytes and back.
package com.wm.util.coder;

import com.wm.data.IData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class IDataCoder {
    public abstract void encode(OutputStream os, IData data) throws IOException, InvalidDatatypeException;

    public abstract IData decode(InputStream is) throws IOException, InvalidDatatypeException;

    public abstract String getContentType();
}
