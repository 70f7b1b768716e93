// Stand-in for the integration server's binary IData coder (com.wm.util.coder.IDataBinCoder): Java serialization.
package com.wm.util.coder;

import com.wm.data.IData;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class IDataBinCoder extends IDataCoder {
    public void encode(OutputStream os, IData data) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(os);
        out.writeObject(data);
        out.flush();
    }

    public IData decode(InputStream is) throws IOException {
        try {
            return (IData)new ObjectInputStream(is).readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new InvalidDatatypeException("Not an encoded IData: " + e);
        }
    }

    public IData readFromFile(java.io.File file) throws IOException {
        try (InputStream in = new java.io.FileInputStream(file)) {
            return decode(in);
        }
    }

    public String getContentType() {
        return "application/x-java-serialized-object";
    }
}
