/*
 * Package-private class with no fields or methods, so it holds no state.
 */
package com.wm.edi.standard.framework.util;

class BuildResultClosure {

}
