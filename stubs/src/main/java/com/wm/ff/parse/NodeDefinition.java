// Stand-in for the flat-file engine's NodeDefinition (com.wm.ff.parse): a record, composite or field definition.
package com.wm.ff.parse;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.io.Serializable;

/** type 0 = record, 1 = composite, 2 = field. A field may carry its length limits. */
public class NodeDefinition implements Serializable {
    short type;
    NodeUsage[] usages = new NodeUsage[0];
    int dataType;
    String alternateName;
    int minLength = -1;
    int maxLength = -1;

    public NodeDefinition(short type) {
        this.type = type;
    }

    public NodeUsage[] getNodeUsages() {
        return usages;
    }

    public void setNodeUsages(NodeUsage[] usages) {
        this.usages = usages == null ? new NodeUsage[0] : usages;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getDataType() {
        return dataType;
    }

    public void setAlternateName(String name) {
        alternateName = name;
    }

    /**
     * The format service of a field, from its data type and lengths: DT 6 or 8, TM 4/4,
     * 4/6, 4/8, 6/6 (minimum/maximum), R, N0..N9; null when it has none.
     */
    String getFormatService() {
        String svc = null;
        if (dataType == 'd' && (maxLength == 6 || maxLength == 8)) {
            svc = "formatDate" + maxLength;
        } else if (dataType == 't' && ",4_4,4_6,4_8,6_6,".indexOf("," + minLength + "_" + maxLength + ",") >= 0) {
            svc = "formatTime" + minLength + "_" + maxLength;
        } else if (dataType == 'r') {
            svc = "formatDecimal";
        } else if (dataType >= '0' && dataType <= '9') {
            svc = "formatN" + (char)dataType;
        }
        return svc;
    }

    /**
     * Runs the field's format service on a value (direction convertToValues or
     * convertToString); returns its output pipeline (formattedValue, meetsFormat,
     * errorMessage), or null when the field has no format service or no value.
     */
    IData format(String value, String direction, boolean validate, IData formatInfo) throws Exception {
        String svc = getFormatService();
        if (svc == null || value == null || value.length() == 0) {
            return null;
        }
        return Service.doInvoke("wm.b2b.edi.util.formatServices", svc, IDataFactory.create(new Object[][] {
            {"value", value}, {"direction", direction}, {"validate", String.valueOf(validate)},
            {"FormatInfo", formatInfo}}));
    }

    /** Length limits of a field; -1 = none. */
    public void setLengths(int min, int max) {
        minLength = min;
        maxLength = max;
    }
}
