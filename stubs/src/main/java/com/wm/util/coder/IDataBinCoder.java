// Stand-in for the integration server's binary IData coder (com.wm.util.coder.IDataBinCoder): Java serialization.
package com.wm.util.coder;

import com.wm.data.IData;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** Values that are IDataCodable but not Serializable are written as their class and getIData(). */
public class IDataBinCoder extends IDataCoder {
    public void encode(OutputStream os, IData data) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(os) {
            {
                enableReplaceObject(true);
            }

            protected Object replaceObject(Object o) {
                return o instanceof IDataCodable && !(o instanceof java.io.Serializable)
                        ? new Codable(o.getClass().getName(), ((IDataCodable)o).getIData()) : o;
            }
        };
        out.writeObject(data);
        out.flush();
    }

    public IData decode(InputStream is) throws IOException {
        try {
            return (IData)new ObjectInputStream(is) {
                {
                    enableResolveObject(true);
                }

                protected Object resolveObject(Object o) throws IOException {
                    if (!(o instanceof Codable)) {
                        return o;
                    }
                    try {
                        IDataCodable c = (IDataCodable)Class.forName(((Codable)o).type).getDeclaredConstructor().newInstance();
                        c.setIData(((Codable)o).data);
                        return c;
                    } catch (ReflectiveOperationException e) {
                        throw new InvalidDatatypeException("Cannot decode " + ((Codable)o).type + ": " + e);
                    }
                }
            }.readObject();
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

    /** An IDataCodable as written: its class and its IData. */
    static class Codable implements java.io.Serializable {
        final String type;
        final IData data;

        Codable(String type, IData data) {
            this.type = type;
            this.data = data;
        }
    }
}
