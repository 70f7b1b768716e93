// Stand-in for the flat-file engine's ExistanceCheck (com.wm.ff.parse): what a record parse found present.
package com.wm.ff.parse;

public class ExistanceCheck {
    public ExistanceCheck() {
    }
}
