/*
 * Computes MD5 digests as lowercase hex strings, either for a whole file or stream, or for only
 * the first and last block of a file. The whole-content methods feed 1 KB chunks to MessageDigest
 * and pass the raw digest to encodeHex. Failures are printed and return null rather than throwing.
 */
package com.meizu.hybrid.update.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Helper {
	
	
	/**
	 * Opens the file, delegates to the stream version and closes the file in finally; a missing or
	 * unreadable file gives null.
	 */
	public static String md5sum(String filename) {
		InputStream fis = null;
		String result = null;
		try {
			fis = new FileInputStream(filename);
			result = md5sum(fis);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}
	
	/**
	 * Reads until a read returns no bytes, then hex-encodes the 16-byte digest into 32 characters.
	 * The stream is not closed here, so the caller owns it.
	 */
	public static String md5sum(InputStream is) {
		String result = null;
		try {
			byte[] buffer = new byte[1024];
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			for (int numRead = 0; (numRead = is.read(buffer)) > 0; ) {
				md5.update(buffer, 0, numRead);
			}
			result = encodeHex(md5.digest());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private static final char[] hexDigits = {
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
			'd', 'e', 'f' };

	/**
	 * Encode an array of bytes as String representation of hexadecimal.
	 * 
	 * @param bytes
	 *            The bytes to convert.
	 * @return A String representation of hexadecimal of the given bytes.
	 */
	public static String encodeHex(final byte[] bytes) {
		final int nBytes = bytes.length;
		char[] result = new char[2 * nBytes];

		int j = 0;
		// Masking before the shift keeps negative bytes from giving a negative index. For example,
		// byte 0xA5 gives 0xA0 >>> 4 = 10, which is 'a', and 0x05, which is '5', so the result is
		// "a5".
		for (int i = 0; i < nBytes; i++) {
			// Char for top 4 bits
			result[j++] = hexDigits[(0xF0 & bytes[i]) >>> 4];
			// Char for bottom 4 bits
			result[j++] = hexDigits[(0x0F & bytes[i])];
		}

		return new String(result);
	}
	
	
	
	/**
	 * Feeds the first block bytes and then the last block bytes into one digest. A file shorter
	 * than 2*block returns null; with block 4096, an 8000-byte file gives null. A file of exactly
	 * 8192 bytes is hashed in full.
	 */
	public static String md5sumHeadTail(String filename, int block) {
		InputStream fis = null;
		String result = null;
		try {
			File file = new File(filename);
			long filelen = file.length();
			if(filelen < block*2) {
				return null;
			}
			fis = new FileInputStream(filename);

			byte[] buffer = new byte[1024];
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			int numRead = 0;
			int total = 0;
			while(total < block) {
				// Each read is capped at the buffer size and at what is left of the block; for
				// example, block 2500 reads 1024, 1024 and then 452 bytes.
				int readlen = block - total > buffer.length ? buffer.length : block - total;
				numRead = fis.read(buffer, 0, readlen);
				if(numRead<=0) {
					break;
				}				
				md5.update(buffer, 0, numRead);
				total = total + numRead;
			}

			fis.close();
			// The file is reopened so that skipping starts from the beginning.
			fis = new FileInputStream(filename);
			long skip = filelen - block;
			// skip may move fewer bytes than asked, so the loop repeats until filelen - block
			// bytes have been passed.
			while(skip > 0) {
				long sk = fis.skip(skip);
				if(sk > 0) {
					skip = skip - sk;
				}
			}
			
			// Reading to the end from here covers exactly the last block bytes.
			while ((numRead = fis.read(buffer,0,buffer.length)) > 0) {
				md5.update(buffer, 0, numRead);
			}
			result = encodeHex(md5.digest());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}
}
