// Stand-in for the integration server's Table (com.wm.util): rows of Values with the same columns.
package com.wm.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Table implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List rows = new ArrayList();

    public void addRow(Values row) {
        rows.add(row);
    }

    public Values[] getValues() {
        return (Values[])rows.toArray(new Values[rows.size()]);
    }
}
