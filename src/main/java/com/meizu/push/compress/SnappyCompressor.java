/*
 * Adapts the native Snappy routines to the Compressor interface as one lazily created,
 * synchronized singleton, and passes each whole array with its length to the native call.
 */
package com.meizu.push.compress;

public class SnappyCompressor implements CompressionUtils.Compressor {

	private static SnappyCompressor instance;

	private SnappyCompressor() {
	}

	public static synchronized SnappyCompressor getInstance() {
		if (instance == null) {
			instance = new SnappyCompressor();
		}
		return instance;
	}
	
	@Override
	public byte[] compress2(byte[] input) {
		return compress(input, input.length);
	}

	@Override
	public byte[] decompress(byte[] input) {
		return uncompress(input, input.length);
	}

	private static native byte[] compress(byte[] input, long length);
	
	private static native byte[] uncompress(byte[] input, long length);

}
