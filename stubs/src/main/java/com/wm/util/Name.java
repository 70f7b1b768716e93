// Stand-in for the integration server's name part (com.wm.util.Name): one part of a namespace name.
package com.wm.util;

public class Name {
    private final String name;

    public Name(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
