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

/**
 * Parses a complete body as NebulaMsg, decompresses and then decrypts the payload as the header
 * specifies, and passes the result to onMessage.
 */
public abstract class MessageChannelHandler extends HeaderChannelHandler
{
  protected MessageChannelHandler() {}

  public abstract void onMessage(FrameHeader.SignalType paramSignalType, boolean paramBoolean, String paramString, byte[] paramArrayOfByte)
    throws InvalidProtocolBufferException;
  
  @Override
  public boolean readBody(Channel paramChannel)
  {
    // The body is read only after a valid header. End of stream returns false.
    if ((this.buffers.header != null) && (this.buffers.header.isValid()) && (this.buffers.bodyBuffer.hasRemaining()) && 
      (paramChannel.read(this.buffers.bodyBuffer) < 0)) { 
      return false;
    }
    
    // The frame is complete when the body fills the header's length. A zero-length body is
    // complete at once.
    if ((this.buffers.header != null) && (this.buffers.header.isValid()) && (!this.buffers.bodyBuffer.hasRemaining())) { 
        ((Buffer) this.buffers.bodyBuffer).flip();

        try
        {
          FrameHeader.SignalType localSignalType = this.buffers.header.getSignal();
          boolean bool = this.buffers.header.isRequest();
          String str = null;
          byte[] arrayOfByte1 = null;
          
          // With an empty body, both the message id and the payload passed on are null.
          if (this.buffers.bodyBuffer.limit() > 0)
          {
            Nebula.NebulaMsg localNebulaMsg = Nebula.NebulaMsg.parseFrom(ByteString.copyFrom(this.buffers.bodyBuffer));
            str = localNebulaMsg.getMsgid();
            
            if (localNebulaMsg.hasBody()) {
              byte[] arrayOfByte2 = localNebulaMsg.getBody().toByteArray();
              arrayOfByte2 = CompressionUtils.decompress(this.buffers.header.getCompression(), arrayOfByte2);
              arrayOfByte2 = CryptoManager.decrypt(this.buffers.header.getEncryption(), arrayOfByte2);
              arrayOfByte1 = arrayOfByte2;
            }
          }
          

          onMessage(localSignalType, bool, str, arrayOfByte1);
        }
        catch (InvalidProtocolBufferException localInvalidProtocolBufferException)
        {
          // A malformed body is logged and dropped, and the connection stays open.
          Logger.trace("HeaderHandler", localInvalidProtocolBufferException);
        }
        finally
        { 
          // Reset runs even if onMessage throws, so the next frame starts with an empty header.
          this.buffers.reset();
        }
        
        return true;
    }
    
    return true;
  }
}
