/*
 * Passes a byte array to a.au unchanged and overrides its b method.
 */
package com.google.android.gms.common;

final class bp extends a.au {
    bp(byte[] bytes) {
        super(bytes);
    }

    @Override // a.au
    protected final byte[] b() {
        return a.a_2.a("");
    }
}
