/*
 * Stand-in for the maker's Base64 utility (a module no registry serves): standard Base64 through
 * java.util.Base64, the bytes read as a big-endian number.
 */
package com.alrito.common.utilities;

import java.math.BigInteger;

public class Base64 {

	public static long longFromBase64(String text) {
		return new BigInteger(1, java.util.Base64.getDecoder().decode(text)).longValue();
	}
}
