/*
 * Converts text to and from zlib-compressed bytes: deflate encodes a string as UTF-8 and
 * compresses it with a Deflater, while deCompress and inflate pass the bytes through an
 * InflaterInputStream and drain it into a byte array with readInputStreamAsByteArray before
 * building a string.
 */
package com.lansabex.mobile.servicebrokerLib.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.Deflater;
import java.util.zip.InflaterInputStream;

public class ServiceBrokerCompression {
	/**
	 * push compress buffer size : default 8 Kb.
	 */
	public static final int DEFLATE_BUFFER_SIZE = 8 * 1024;
	public static final int INFLATE_BUFFER_SIZE = 8 * 1024;

	public static String deCompress(byte[] compressData) throws IOException {

		return inflate(compressData);
	}
	/**
	 * 입력받은 String 값을 deflate을 수행하고, byte[] 결과를 반환한다.
	 * Text Data(String) -> compress data(bytearray)
	 * @throws UnsupportedEncodingException
	 */
	public static byte[] deflate(String inputText) throws UnsupportedEncodingException {
		byte[] input = inputText.getBytes("UTF-8");
		Deflater d = new Deflater();
		d.setInput(input);
		d.finish();

		// The output buffer is the input length plus 8 KB, and deflate is called once after
		// finish; endOffset is the number of bytes that call wrote, and the copy below trims the
		// buffer to exactly that length.
		byte[] result = new byte[input.length + DEFLATE_BUFFER_SIZE];
		int endOffset = d.deflate(result);// 압축
		d.end();

		byte[] compressed = new byte[endOffset];
		
		System.arraycopy(result, 0, compressed, 0, endOffset);

		return compressed;
	}
	
	/**
	 * compress data(bytearray) -> Text Data(String)
	 * @throws IOException
	 */
	public static String inflate(byte[] byteData) throws IOException {
		InflaterInputStream iis = new InflaterInputStream(new ByteArrayInputStream(byteData));
		// new String without a charset argument decodes the inflated bytes with the platform
		// default charset.
		return new String(readInputStreamAsByteArray(iis));
	}

	/**
	 * read bytes from input stream.
	 * 
	 * @param is
	 *            Input Stream
	 * 
	 * @return Byte[]
	 * @throws IOException Exception
	 */

	public static byte[] readInputStreamAsByteArray(final InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
		final byte[] buff = new byte[1024];
		int len = -1;

		// Reads in 1 KB chunks; the loop ends when read returns -1 at end of stream, and also on a
		// return of 0.
		while ((len = is.read(buff)) > 0) {
			bos.write(buff, 0, len);
		}

		bos.close();

		return bos.toByteArray();
	}
}
