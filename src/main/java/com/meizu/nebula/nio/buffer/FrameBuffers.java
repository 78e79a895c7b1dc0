/*
 * Read state for one frame: a 6-byte header buffer, a 4154-byte body buffer that caps the accepted
 * body length, and the parsed header, which stays null until complete.
 */
package com.meizu.nebula.nio.buffer;

import com.meizu.nebula.proto.FrameHeader;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class FrameBuffers
{
	  public FrameHeader header;  
	  public ByteBuffer headerBuffer = ByteBuffer.allocate(6);
	  public ByteBuffer bodyBuffer = ByteBuffer.allocate(4154);
	  
	  /**
	   * Clearing restores the full body capacity that the last header had narrowed.
	   */
	  public void reset()
	  {
	    ((Buffer) this.headerBuffer).clear();
	    ((Buffer) this.bodyBuffer).clear();
	    this.header = null;
	  }

}
