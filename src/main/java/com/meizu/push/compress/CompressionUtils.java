/*
 * Compresses and decompresses byte arrays by a CompressType that the caller picks, and passes NONE
 * input back unchanged. The static block loads the native snappy-jni library when the class is
 * first used. compress and decompress look up a cached Compressor in the shared map. On a miss
 * they call getCompressor, which builds the SNAPPY singleton, caches it under the map's lock and
 * returns it.
 */
package com.meizu.push.compress;

import java.util.HashMap;

public class CompressionUtils {

    static{
        System.loadLibrary("snappy-jni");
    }
    
	public interface Compressor {

		byte[] compress2(byte[] input);

		byte[] decompress(byte[] input);

	}

	public enum CompressType {
		NONE, ZIP, SNAPPY;
		
        /**
         * Narrows id to a byte, so 257 becomes 1 and maps to ZIP, while 0, negatives and ids of 3
         * or more all give NONE.
         */
        public static CompressType fromId(int id) {
        	byte typeId = (byte) id;
            if(typeId <= NONE.ordinal() || typeId >= CompressType.values().length)
                return NONE;
            
            for(CompressType type : CompressType.values())
                if(type.ordinal() == typeId)
                    return type;
            
            return NONE;
        }
	}

	private final static HashMap<CompressType, Compressor> compressors = new HashMap<CompressType, Compressor>();

	public static byte[] compress(CompressType type, byte[] input) {
		if (type != CompressType.NONE) {
			Compressor compressor = compressors.get(type);
			if (compressor == null) {
				compressor = getCompressor(type);
			}
			return compressor.compress2(input);
		}
		return input;
	}

	public static byte[] decompress(CompressType type, byte[] input) {
		if (type != CompressType.NONE) {
			Compressor compressor = compressors.get(type);
			if (compressor == null) {
				compressor = getCompressor(type);
			}
			return compressor.decompress(input);
		}
		return input;
	}

	private static Compressor getCompressor(CompressType compressType) {
		synchronized (compressors) {
			if (compressType.equals(CompressType.ZIP)) {
				// no compressor is registered for ZIP
			} else if (compressType.equals(CompressType.SNAPPY)) {
				SnappyCompressor compressor = SnappyCompressor.getInstance();
				compressors.put(compressType, compressor);
				return compressor;
			} else if (compressType.equals(CompressType.NONE)) {
			}
			return null;
		}
	}

}
