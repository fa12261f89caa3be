/*
 * Holds a given byte array and overrides b() with decoded constant bytes.
 */
package com.google.android.gms.common;

import support.BytesHolder;
import support.ByteDecoder;

final class dn extends BytesHolder {
	dn(byte[] array) {
		super(array);
	}


	@Override
	protected final byte[] b() {
		return ByteDecoder.decode("");
	}
}
