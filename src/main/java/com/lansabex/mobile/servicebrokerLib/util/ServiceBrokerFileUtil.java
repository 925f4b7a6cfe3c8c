/*
 * Static helpers for checking, reading, writing and deleting a file as UTF-8 text. The read and
 * write helpers close their streams in finally blocks, so a failed read or write does not leave
 * the stream open.
 */
package com.lansabex.mobile.servicebrokerLib.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the key file (key.dat).
 */
public class ServiceBrokerFileUtil {

	public static boolean isExists(File file) {
		// Gives false for a null file instead of throwing.
		return file != null && file.exists();
	}

	public static InputStream getInputStream(File file) throws FileNotFoundException {
		return new FileInputStream(file);
	}

	public static String inputStreamToString(InputStream in) throws IOException {
		try {
			// The stream is closed here even when reading throws, so callers must not reuse it
			// afterwards.
			return new String(ServiceBrokerCompression.readInputStreamAsByteArray(in), "UTF-8");
		} finally {
			in.close();
		}
	}

	public static void saveStringToFile(File file, String text) throws IOException {
		// FileOutputStream truncates an existing file, so the text replaces the old contents.
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	public static boolean deleteFile(File file) {
		return file.delete();
	}
}
