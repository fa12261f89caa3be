/*
 * Forwards the given bytes to a.au, with b() delegating to a.a_2.a.
 */
package com.google.android.gms.common;

final class d extends a.au {

    d(byte[] bytes) {
        super(bytes);
    }

    @Override // a.au
    protected final byte[] b() {
        return a.a_2.a("");
    }
}
