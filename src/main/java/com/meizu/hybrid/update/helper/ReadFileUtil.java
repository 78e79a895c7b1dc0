/*
 * Reads a whole file or input stream into one String: the file path reads line by line, while the
 * stream path copies raw bytes and decodes them once at the end.
 */
package com.meizu.hybrid.update.helper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class ReadFileUtil {

	/**
	 * Line breaks are dropped, so "a\nb" becomes "ab".
	 */
	public static String readFileToString(File file) throws IOException {
		StringBuffer stringBuffer = new StringBuffer();
		String line = null;
		// FileReader decodes with the platform default charset.
		BufferedReader in = new BufferedReader(new FileReader(file));
		while ((line = in.readLine()) != null) {
			stringBuffer.append(line);
		}
		in.close();
		return stringBuffer.toString();
	}

	/**
	 * Closes the stream when done; the caller must not reuse it.
	 */
	public static String readStreamToString(InputStream inputStream)
			throws IOException {
		byte[] temp = new byte[200];
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int len;
		while ((len = inputStream.read(temp)) != -1) {
			byteBuffer.write(temp, 0, len);
		}
		inputStream.close();
		// Decoding all bytes at once keeps a multi-byte character intact even if it was split
		// across two 200-byte reads; the platform default charset is used.
		return byteBuffer.toString();
	}
}
