package com.bs2.core;

import java.io.Closeable;
import java.io.IOException;

/**
 * The maker's core utilities, with only the member that this project calls.
 */
public class Util {

	/**
	 * close() - close a stream quietly
	 * @param c stream, or null
	 */
	public static void close(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			// closing quietly
		}
	}
}
