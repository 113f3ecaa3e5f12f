/*
 * Reply carrying a BCAN value; type 603 maps to this class.
 */
package com.valletro.trading;

public class BcanResponse extends Response {

    public String getBcan() {
        return get(80);
    }
}
