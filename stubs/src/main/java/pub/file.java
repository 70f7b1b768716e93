// Stand-in for the integration server's file services (pub.file).
package pub;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

public final class file {
    /** filename, loadAs (bytes | stream | string, default bytes), encoding -> body {bytes | stream | string}. */
    public static final void getFile(IData pipeline) throws ServiceException {
        String name = ValuesEmulator.getString(pipeline, "filename");
        String loadAs = ValuesEmulator.getString(pipeline, "loadAs");
        try {
            IData body = IDataFactory.create();
            if ("stream".equals(loadAs)) {
                ValuesEmulator.put(body, "stream", new FileInputStream(name));
            } else {
                byte[] bytes = Files.readAllBytes(new File(name).toPath());
                String enc = ValuesEmulator.getString(pipeline, "encoding");
                if ("string".equals(loadAs)) {
                    ValuesEmulator.put(body, "string", new String(bytes, enc == null ? "UTF-8" : enc));
                } else {
                    ValuesEmulator.put(body, "bytes", bytes);
                }
            }
            ValuesEmulator.put(pipeline, "body", body);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
