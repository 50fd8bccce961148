/*
 * Copies one stream into another in 1024-byte chunks until input ends. Any exception stops the
 * copy silently, and neither stream is closed here.
 */
package com.support;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

	public static void copyStream(InputStream inputStream,
			OutputStream outputStream) {
		try {
			byte[] buffer = new byte[1024];
			int bytesRead = 0;

			while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
		} catch (Exception ex) {
		}
	}
}
