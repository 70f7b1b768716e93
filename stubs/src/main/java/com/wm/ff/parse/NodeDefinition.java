// Stand-in for the flat-file engine's NodeDefinition (com.wm.ff.parse): a record, composite or field definition.
package com.wm.ff.parse;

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

    /** Length limits of a field; -1 = none. */
    public void setLengths(int min, int max) {
        minLength = min;
        maxLength = max;
    }
}
