// Stand-in for Trading Networks console's table layout (com.wm.app.tn.ui.util.layout.TableLayout).
package com.wm.app.tn.ui.util.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * A grid given by column widths and row heights ({columns, rows}): a size of 1 or more is
 * pixels, a negative size is a weight in the space left over. Components are placed with the
 * constraint "column,row".
 */
public class TableLayout implements LayoutManager2 {
    private final double[][] sizes;
    private final Map cells = new HashMap();

    public TableLayout(double[][] sizes) {
        this.sizes = sizes;
    }

    public void addLayoutComponent(Component comp, Object constraints) {
        String[] cr = constraints.toString().split(",");
        cells.put(comp, new int[] {Integer.parseInt(cr[0].trim()), Integer.parseInt(cr[1].trim())});
    }

    public void addLayoutComponent(String name, Component comp) {
        addLayoutComponent(comp, name);
    }

    public void removeLayoutComponent(Component comp) {
        cells.remove(comp);
    }

    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int[] x = offsets(sizes[0], parent.getWidth() - in.left - in.right, in.left);
        int[] y = offsets(sizes[1], parent.getHeight() - in.top - in.bottom, in.top);
        Component[] comps = parent.getComponents();
        for (int i = 0; i < comps.length; i++) {
            int[] cr = (int[])cells.get(comps[i]);
            if (cr != null) {
                comps[i].setBounds(x[cr[0]], y[cr[1]], x[cr[0] + 1] - x[cr[0]], y[cr[1] + 1] - y[cr[1]]);
            }
        }
    }

    private static int[] offsets(double[] s, int total, int start) {
        double fixed = 0, weights = 0;
        for (int i = 0; i < s.length; i++) {
            if (s[i] >= 0) {
                fixed += s[i];
            } else {
                weights -= s[i];
            }
        }
        int[] off = new int[s.length + 1];
        off[0] = start;
        for (int i = 0; i < s.length; i++) {
            double w = s[i] >= 0 ? s[i] : Math.max(0, total - fixed) * -s[i] / weights;
            off[i + 1] = off[i] + (int)w;
        }
        return off;
    }

    public Dimension preferredLayoutSize(Container parent) {
        return new Dimension(400, 300);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return new Dimension(100, 100);
    }

    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    public void invalidateLayout(Container target) {
    }
}
