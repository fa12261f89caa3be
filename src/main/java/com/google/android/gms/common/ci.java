/*
 * Wraps a byte array through BytesWrapper, while getBytes returns bytes converted from a string
 * literal.
 */
package com.google.android.gms.common;

import util.ByteStrings;
import util.BytesWrapper;

final class ci extends BytesWrapper {
	ci(byte[] data) {
		super(data);
	}

	@Override
	protected final byte[] getBytes() {
		// ByteStrings.toBytes runs again on each call.
		return ByteStrings.toBytes("");
	}
}
