/*
 * Like dn, passes its array to BytesHolder and overrides b() with decoded bytes.
 */
package com.google.android.gms.common;

import support.BytesHolder;
import support.ByteDecoder;

final class do_ extends BytesHolder {
	do_(byte[] array) {
		super(array);
	}


	@Override
	protected final byte[] b() {
		return ByteDecoder.decode("");
	}
}
