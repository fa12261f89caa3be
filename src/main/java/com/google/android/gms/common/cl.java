/*
 * Passes its byte array to a.au and overrides b() to return a.a_2.a's result.
 */
package com.google.android.gms.common;

final class cl extends a.au {

    cl(byte[] bytes) {
        super(bytes);
    }

    @Override // a.au
    protected final byte[] b() {
        return a.a_2.a("");
    }
}
