/*
 * Finishes a frame once readHeader has sized the body buffer. It parses the body as a NebulaMsg,
 * decompresses and then decrypts its body according to the header, and hands signal, request flag,
 * message id and payload to onMessage. The finally block resets the buffers after each complete
 * frame, even when parsing fails, so the next read starts a new header.
 */
package com.meizu.nebula.nio;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.meizu.nebula.proto.FrameHeader;
import com.meizu.nebula.proto.Nebula;
import com.meizu.platform.net.Channel;
import com.meizu.platform.util.Logger;
import com.meizu.push.compress.CompressionUtils;
import com.meizu.push.crypto.CryptoManager;

import java.nio.Buffer;

public abstract class MessageChannelHandler extends HeaderChannelHandler
{
  protected MessageChannelHandler() {}

  public abstract void onMessage(FrameHeader.SignalType signal, boolean isRequest, String callId, byte[] block)
    throws InvalidProtocolBufferException;
  
  @Override
  public boolean readBody(Channel paramChannel)
  {
    // While the body is incomplete, reads continue. A read of -1 returns false.
    if ((this.buffers.header != null) && (this.buffers.header.isValid()) && (this.buffers.bodyBuffer.hasRemaining()) && 
      (paramChannel.read(this.buffers.bodyBuffer) < 0)) { 
      return false;
    }
    
    if ((this.buffers.header != null) && (this.buffers.header.isValid()) && (!this.buffers.bodyBuffer.hasRemaining())) { 
        ((Buffer) this.buffers.bodyBuffer).flip();

        try
        {
          FrameHeader.SignalType signal = this.buffers.header.getSignal();
          boolean isRequest = this.buffers.header.isRequest();
          String callId = null;
          byte[] block = null;
          
          // A body length of 0 gives limit 0 here, so parsing is skipped and onMessage gets a null
          // callId and a null block.
          if (this.buffers.bodyBuffer.limit() > 0)
          {
            Nebula.NebulaMsg nebulaMsg = Nebula.NebulaMsg.parseFrom(ByteString.copyFrom(this.buffers.bodyBuffer));
            callId = nebulaMsg.getMsgid();
            
            if (nebulaMsg.hasBody()) {
              byte[] body = nebulaMsg.getBody().toByteArray();
              // Compression is undone before decryption, so the payload is treated as encrypted
              // first and compressed second.
              body = CompressionUtils.decompress(this.buffers.header.getCompression(), body);
              body = CryptoManager.decrypt(this.buffers.header.getEncryption(), body);
              block = body;
            }
          }
          

          onMessage(signal, isRequest, callId, block);
        }
        catch (InvalidProtocolBufferException e)
        {
          // A malformed body is only logged. onMessage is not called and the connection stays
          // open.
          Logger.trace("HeaderHandler", e);
        }
        finally
        { 
          this.buffers.reset();
        }
        
        return true;
    }
    
    // A partial body also returns true, and the rest arrives on later readable events.
    return true;
  }
}
