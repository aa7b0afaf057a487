/*
 * Stream copy and close helpers; copyStream checks its arguments through Assert and reports any
 * copy failure as DataStoreManagerException.
 */
package com.lanmelia.android.currency.utils;

import com.lanmelia.android.currency.datastore.DataStoreManagerException;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
	public static void copyStream(InputStream inputStream,
			OutputStream outputStream, boolean closeStreamOnFinish) {
		Assert.argNotNull(inputStream, "inputStream");
		Assert.argNotNull(outputStream, "outputStream");

		try {
			int BUFFER_SIZE = 1024 * 16;
			byte[] buffer = new byte[BUFFER_SIZE];
			int size = -1;
			// The loop ends on any read result of 0 or less, not only on -1 at end of stream.
			// Streams are closed only when closeStreamOnFinish is set; otherwise the caller keeps
			// ownership of both.
			while ((size = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, size);
			}
		} catch (Exception ex) {
			throw new DataStoreManagerException(ex);
		} finally {
			if (closeStreamOnFinish) {
				safeCloseStream(inputStream);
				safeCloseStream(outputStream);
			}
		}
	}

	/**
	 * Null is ignored, and any exception from close, checked or not, is discarded.
	 */
	public static void safeCloseStream(InputStream inputStream) {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception ex) {
			}
		}
	}

	public static void safeCloseStream(OutputStream outputStream) {
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (Exception ex) {
			}
		}
	}
}
