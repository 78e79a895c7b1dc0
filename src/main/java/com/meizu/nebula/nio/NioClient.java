/*
 * Base of the client network stack. It owns one Channel built by the subclass's createChannel, and
 * on readable events runs the abstract readHeader and then readBody steps. On writable events it
 * drains a queue of buffers one at a time, telling each optional WriteCallback whether the write
 * succeeded. Connect, close, state and addresses delegate to the channel, and post2 runs work on
 * the shared Reactor.
 */
package com.meizu.nebula.nio;

import com.meizu.platform.base.Pair;
import com.meizu.platform.net.Channel;
import com.meizu.platform.net.Hop;
import com.meizu.platform.net.Reactor;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.LinkedList;

public abstract class NioClient
  implements Channel.Callback
{
  protected Channel channel;
  /**
   * A FIFO of buffers and optional callbacks. Each peek or poll locks the list itself; the
   * subclass constructor creates it.
   */
  protected LinkedList<Pair<ByteBuffer, WriteCallback>> pendingWrites;
  
  public NioClient()
  {
    // The Reactor is initialised before createChannel, which builds channels on Reactor.get().
    Reactor.get().init();
    this.channel = createChannel();
  }
  
  public void connect(Hop paramHop)
  {
    this.channel.connect(paramHop);
  }

  public abstract Channel createChannel();

  public final void onReadable(Channel paramChannel) {
	    // The body is read only when the header step returns true.
	    if(this.readHeader(paramChannel)){
	    	this.readBody(paramChannel);
	    }
  }
  
  public abstract boolean readHeader(Channel paramChannel); 
  public abstract boolean readBody(Channel paramChannel);
  
  public void onWritable(Channel paramChannel)
  {
    if (this.pendingWrites.size() > 0)
    {
      Pair localPair;
      synchronized (this.pendingWrites)
      {
        localPair = this.pendingWrites.peekFirst();
      }
      
      // After a partial write the head stays queued, and the next writable event resumes from the
      // buffer's position.
      if (paramChannel.write((ByteBuffer)localPair.first) >= 0)
      {
        if (!((ByteBuffer)localPair.first).hasRemaining())
        {
          synchronized (this.pendingWrites)
          {
            this.pendingWrites.pollFirst();
          }
          if (localPair.second != null) {
            ((WriteCallback)localPair.second).onComplete(true);
          }
        }

      } 
      else
      {
        // A negative write drops only the head with onComplete(false). Later entries wait for the
        // next writable event.
        synchronized (this.pendingWrites)
        {
          this.pendingWrites.pollFirst();
        }
        if (localPair.second != null) {
          ((WriteCallback)localPair.second).onComplete(false);
        }
      }

    }
    else
    {
      // nothing left to write: listen for reads only
      paramChannel.interestOpts(SelectionKey.OP_READ);
    }
  }

  public boolean setInterest(int paramInt)
  {
    return this.channel.interestOpts(paramInt);
  }
  
  protected abstract void handleState(Channel.State paramState);
  
  public Hop getLocalHop()
  {
    return this.channel.getLocalAddress();
  }
  
  public Hop getRemoteHop() {
    return this.channel.getRemoteAddress();
  }

  public Channel.State getState() {
    return this.channel.getState();
  }

  public void close() {
    this.channel.close();
  }

  public void post2(Runnable paramRunnable) {
    Reactor.get().post(paramRunnable);
  }

  public static abstract interface WriteCallback {
    public abstract void onComplete(boolean paramBoolean);
  }
}
