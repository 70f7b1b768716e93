/*
 * Turns a parsed STX segment, whose composites arrive as nested records, into a TransmissionInfo.
 * It copies the known fields and component values and puts three STX values into the attribute
 * map. Absent values stay null, and nothing is validated or trimmed.
 */
package com.wm.edi.base.standard.tradacoms;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Reads TRADACOMS envelope segments.
 */
public class TransmissionUtils {
    /**
     * Reads the STX segment (STX01..STX08, composites STX01 STDS01/STDS02, STX02 FROM01/FROM02,
     * STX03 UNTO01/UNTO02, STX04 TRDT01/TRDT02).
     *
     * @param stx the STX segment; may be null, giving an empty TransmissionInfo
     */
    public static TransmissionInfo extractTransmissionStartInfo(IData stx) {
        // Never returns null; for a null stx every field is null and the attribute map is empty.
        TransmissionInfo info = new TransmissionInfo();
        if (stx != null) {
            IDataCursor cur = stx.getCursor();
            info.controlNumber = IDataUtil.getString(cur, "STX05");
            String appRef = IDataUtil.getString(cur, "STX07");
            String priority = IDataUtil.getString(cur, "STX08");
            IData stds = IDataUtil.getIData(cur, "STX01");
            IData from = IDataUtil.getIData(cur, "STX02");
            IData unto = IDataUtil.getIData(cur, "STX03");
            IData trdt = IDataUtil.getIData(cur, "STX04");
            // The outer cursor is destroyed before the variable is reused for each composite's
            // cursor.
            cur.destroy();
            // A missing composite leaves its two values null; for STX01 it also leaves out the
            // SyntaxRulesIdentifier key.
            if (stds != null) {
                cur = stds.getCursor();
                info.attributes.put("SyntaxRulesIdentifier", IDataUtil.getString(cur, "STDS01"));
                info.version = IDataUtil.getString(cur, "STDS02");
                cur.destroy();
            }
            if (from != null) {
                cur = from.getCursor();
                info.senderQualifier = IDataUtil.getString(cur, "FROM01");
                info.senderID = IDataUtil.getString(cur, "FROM02");
                cur.destroy();
            }
            if (unto != null) {
                cur = unto.getCursor();
                info.receiverQualifier = IDataUtil.getString(cur, "UNTO01");
                info.receiverID = IDataUtil.getString(cur, "UNTO02");
                cur.destroy();
            }
            if (trdt != null) {
                cur = trdt.getCursor();
                info.docDate = IDataUtil.getString(cur, "TRDT01");
                info.docTime = IDataUtil.getString(cur, "TRDT02");
                cur.destroy();
            }
            // Both keys are put even when their values are null, so any non-null stx yields them,
            // after SyntaxRulesIdentifier when present, in insertion order.
            info.attributes.put("ApplicationReference", appRef);
            info.attributes.put("PriorityCode", priority);
        }
        return info;
    }
}
