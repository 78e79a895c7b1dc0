/*
 * Framing layer over a TCP channel on the shared Reactor. onStateChanged clears read state on
 * connect and fails queued writes on disconnect, then hands the state to the subclass's
 * handleState. readHeader fills the fixed header buffer over as many reads as needed and parses
 * the FrameHeader once it is full. It then limits the body buffer to the announced length, so
 * readBody reads exactly one body.
 */
package com.meizu.nebula.nio;

import com.meizu.nebula.nio.buffer.FrameBuffers;
import com.meizu.nebula.proto.FrameHeader;
import com.meizu.platform.base.Pair;
import com.meizu.platform.net.Channel;
import com.meizu.platform.net.Reactor;
import com.meizu.platform.net.TcpChannel;
import com.meizu.platform.util.Logger;

import java.nio.Buffer;
import java.nio.channels.SelectionKey;
import java.util.LinkedList;

public abstract class HeaderChannelHandler extends NioClient
{
  protected FrameBuffers buffers;
  
  /**
   * NioClient's constructor runs first and already calls createChannel, so an override of
   * createChannel must not use pendingWrites or buffers.
   */
  protected HeaderChannelHandler()
  {
    this.pendingWrites = new LinkedList();
    this.buffers = new FrameBuffers();
  }
  
  public final void onStateChanged(Channel paramChannel)
  {
    Logger.d("HeaderHandler", "[onStateChanged] " + paramChannel);
    if (paramChannel.getState() == Channel.State.CONNECTED)
    {
      paramChannel.interestOpts(SelectionKey.OP_READ);
      // Clearing the buffers keeps a partial frame from an earlier connection from being
      // continued.
      this.buffers.reset();
    } 
    else if (paramChannel.getState() == Channel.State.DISCONNECTED)
    { 
      paramChannel.close();
      // Each queued write gets onComplete(false). The lock covers only each poll, so callbacks run
      // outside it.
      while (this.pendingWrites.size() > 0)
      { 
        Pair localPair;
        synchronized (this.pendingWrites)
        {
          localPair = this.pendingWrites.pollFirst();
        }
        
        if ((localPair != null) && (localPair.second != null))
        {
          ((NioClient.WriteCallback)localPair.second).onComplete(false);
        }
      }

    }
    
    this.handleState(paramChannel.getState());
  }

  public boolean readHeader(Channel paramChannel)
  {
    // A non-null header means the header is done. Later calls then return true without reading, so
    // readBody continues the body.
    if ((this.buffers.header == null) && (this.buffers.headerBuffer.hasRemaining()))
    {

      // End of stream returns false, so onReadable skips readBody.
      if (paramChannel.read(this.buffers.headerBuffer) < 0) {
        return false;
      }

      if (!this.buffers.headerBuffer.hasRemaining())
      {
        ((Buffer) this.buffers.headerBuffer).flip();
        // The flip makes the 6 received bytes readable from position 0 for parsing.
        this.buffers.header = new FrameHeader(this.buffers.headerBuffer);
        Logger.d("HeaderHandler", "[readHeader] rx header  " + this.buffers.header);
        // reject invalid headers and bodies that would not fit the body buffer
        if ((!this.buffers.header.isValid()) || (this.buffers.header.getBodyLength() > this.buffers.bodyBuffer.limit()))
        { 
          paramChannel.close();
          return false;
        }

        ((Buffer) this.buffers.bodyBuffer).limit(this.buffers.header.getBodyLength());
      } 
    }

    return true;
  }
    
  @Override
  public Channel createChannel()
  {
    return new TcpChannel(Reactor.get(), this);
  }
}
