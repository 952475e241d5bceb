package com.selmetec.MemoryTestPro.utils;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

	/**
	 * Closes the stream, if any, ignoring errors.
	 */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
