/*
 * Hands its bytes to the a.au constructor; b() returns whatever a.a_2.a produces.
 */
package com.google.android.gms.common;

final class cq extends a.au {

    cq(byte[] bytes) {
        super(bytes);
    }

    @Override // a.au
    protected final byte[] b() {
        return a.a_2.a("");
    }
}
