/*
 * Stream and file copy helpers built as overload chains. Every writeToFile ends in the
 * InputStream-to-OutputStream copy, and readFile ends in the bounded readInputStream. Both end
 * points close the streams they are given, so callers must not reuse them. The close helpers
 * swallow failures and report only through their boolean result.
 */
package com.lanmelia.android.currency.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {
	public static void writeToFile(InputStream inputStream, String path)
			throws IOException {
		IoUtils.writeToFile(new BufferedInputStream(inputStream, 8192),
				new File(path));
	}

	/**
	 * String.getBytes() encodes with the platform default charset, and readInputStream decodes
	 * through toString with the same default.
	 */
	public static void writeToFile(String value, String path) throws IOException {
		IoUtils.writeToFile(new ByteArrayInputStream(value.getBytes()),
				new File(path));
	}

	public static void writeToFile(String value, FileOutputStream outputStream)
			throws IOException {
		IoUtils.writeToFile(new ByteArrayInputStream(value.getBytes()),
				outputStream);
	}

	public static void writeToFile(String value, OutputStream outputStream)
			throws IOException {
		IoUtils.writeToFile(new ByteArrayInputStream(value.getBytes()),
				outputStream);
	}

	public static void writeToFile(InputStream inputStream, File destination)
			throws IOException {
		IoUtils.writeToFile(inputStream, new FileOutputStream(destination));
	}

	/**
	 * Copies in 1 KB chunks until end of stream, then closes the input and the output in finally
	 * even on failure; closing the output flushes it first.
	 */
	public static void writeToFile(InputStream inputStream,
			OutputStream outputStream) throws IOException {
		try {
			int BUFFER_SIZE = 1024;
			byte[] buffer = new byte[BUFFER_SIZE];
			int size = -1;
			while ((size = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, size);
			}
		} finally {
			closeStreamSilently(inputStream);
			closeStreamSilently(outputStream);
		}
	}

	public static String readFile(String path, int maxBytesAllowed)
			throws IOException {
		return IoUtils.readInputStream(new BufferedInputStream(
				new FileInputStream(path), 8192), maxBytesAllowed);
	}

	/**
	 * Reads at most maxBytesAllowed bytes. Each read asks for min(1024, remaining), so a limit of
	 * 1500 reads up to 1024 bytes, then up to 476, and stops, leaving later bytes unread. A null
	 * stream gives null, and the stream is always closed.
	 */
	public static String readInputStream(InputStream inputStream,
			int maxBytesAllowed) throws IOException {
		try {
			if (inputStream == null)
				return null;

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			int BUFFER_SIZE = 1024;
			byte[] buffer = new byte[BUFFER_SIZE];
			int size = -1;
			int total = 0;
			while (total < maxBytesAllowed
					&& (size = inputStream.read(buffer, 0,
							Math.min(BUFFER_SIZE, maxBytesAllowed - total))) != -1) {
				outputStream.write(buffer, 0, size);
				total += size;
			}
			return outputStream.toString();

		} finally {
			closeStreamSilently(inputStream);
		}
	}

	public static String readInputStream(InputStream inputStream)
			throws IOException {
		return IoUtils.readInputStream(inputStream, Integer.MAX_VALUE);
	}

	/**
	 * Returns true only when close succeeds. An IOException is ignored, a RuntimeException is
	 * printed, and null gives false.
	 */
	public static boolean closeStreamSilently(InputStream inputStream) {
		if (inputStream == null)
			return false;
		else {
			try {
				inputStream.close();
				return true;
			} catch (IOException ex) {
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Flushes before closing so buffered bytes reach the target; the result rules are the same as
	 * for the input version.
	 */
	public static boolean closeStreamSilently(OutputStream outputStream) {
		if (outputStream == null)
			return false;
		else {
			try {
				outputStream.flush();
				outputStream.close();
				return true;
			} catch (IOException ex) {
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
			return false;
		}
	}
}
