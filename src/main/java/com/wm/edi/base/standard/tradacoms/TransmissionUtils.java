package com.wm.edi.base.standard.tradacoms;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Reads TRADACOMS envelope segments.
 */
public class TransmissionUtils {
    /**
     * Reads the STX segment (STX01..STX08, composites STX02 FROM01/FROM02, STX03 UNTO01/UNTO02 ...).
     *
     * @param stx the STX segment; may be null, giving an empty TransmissionInfo
     */
    public static TransmissionInfo extractTransmissionStartInfo(IData stx) {
        TransmissionInfo info = new TransmissionInfo();
        if (stx != null) {
            IDataCursor cur = stx.getCursor();
            info.controlNumber = IDataUtil.getString(cur, "STX05");
            IData unto = IDataUtil.getIData(cur, "STX03");
            cur.destroy();
            if (unto != null) {
                cur = unto.getCursor();
                info.receiverQualifier = IDataUtil.getString(cur, "UNTO01");
                cur.destroy();
            }
        }
        return info;
    }
}
