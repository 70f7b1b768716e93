// Stand-in for the integration server's table of rows (com.wm.util.Table).
package com.wm.util;

public class Table {
    private final Values[] rows;

    public Table(Values[] rows) {
        this.rows = rows;
    }

    public Values[] getValues() {
        return rows;
    }
}
