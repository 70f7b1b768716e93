// Stand-in for the integration server's InvalidDatatypeException (com.wm.util.coder).
package com.wm.util.coder;

import java.io.IOException;

public class InvalidDatatypeException extends IOException {
    public InvalidDatatypeException(String msg) {
        super(msg);
    }
}
