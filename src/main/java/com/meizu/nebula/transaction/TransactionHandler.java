/*
 * Sits on a message channel and turns frames into transactions. Inbound frames reach onMessage,
 * which handles PING and CONTROL_CLIENT itself and then parses the body for each accepting
 * processor in list order: LogProcessor, ResponseProcessor, PushProcessor. Outbound requests go
 * through sendRequest, which records a Transaction in the transactions table by callId and signal,
 * arms timeout and resend alarms, and queues the encoded frame via send. Every removal from the
 * table happens in completeTransaction, whether it is triggered by a response, a failed write or a
 * TimeoutTask.
 */
package com.meizu.nebula.transaction;

import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.meizu.nebula.nio.MessageChannelHandler;
import com.meizu.nebula.nio.NioClient;
import com.meizu.nebula.proto.AuthMessage;
import com.meizu.nebula.proto.CtlClientMessage;
import com.meizu.nebula.proto.FrameHeader;
import com.meizu.nebula.proto.Nebula;
import com.meizu.nebula.proto.PushMessage;
import com.meizu.nebula.proto.SubscribeMessage;
import com.meizu.nebula.serviceable.HeartbeatService;
import com.meizu.nebula.serviceable.Redirector;
import com.meizu.nebula.serviceable.RequestRedirectEvent;
import com.meizu.platform.base.AlarmWrapper;
import com.meizu.platform.base.Pair;
import com.meizu.platform.event.EventCore;
import com.meizu.platform.net.Channel;
import com.meizu.platform.net.Hop;
import com.meizu.platform.util.Logger;
import com.meizu.platform.util.Md5;
import com.meizu.push.compress.CompressionUtils;
import com.meizu.push.crypto.CryptoManager;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * channel上消息处理和事务管理
 */
public class TransactionHandler extends MessageChannelHandler {

    /**
     * Called by Transaction.transition and PushProcessor, both of which first check for a null
     * listener.
     */
    public interface TransactionListener {
        void onStateChanged(Transaction transaction);

        void onPushMessage(PushMessage.Message.Content.MsgType type, Message notify, String seqId);
    }

    /**
     * onMessage calls handle for every frame whose signal accepts returns true for, passing a body
     * that is already parsed or null.
     */
    public interface MessageProcessor {
        void handle(FrameHeader.SignalType signal, boolean isRequest, String callId, Message body);

        boolean accepts(FrameHeader.SignalType signal);
    }

    private TransactionListener listener;
    private boolean encrypted = true;
    private boolean compressed = false;
    /**
     * Maps callId to its transactions by signal. A callId may hold several signals, and
     * completeTransaction removes them all together.
     */
    public HashMap<String, HashMap<FrameHeader.SignalType, Transaction>> transactions;
    /**
     * Default timeout in seconds for most requests; BYE uses one eighth of it (32 >> 3 = 4 s).
     */
    int timeout = 32;
    /**
     * Timeout in seconds for INVITE requests.
     */
    int inviteTimeout = 64;
    AlarmWrapper alarm;
    private EventCore eventCore;
    /**
     * Hash of a random UUID, written into the first four bytes of every id newCallId builds.
     */
    private int uniqueSeed;
    private ArrayList<MessageProcessor> processors;

    public TransactionHandler(EventCore core) {
         eventCore=core;
        alarm = new AlarmWrapper(eventCore.getContext(), "com.meizu.nebula.transaction");

        transactions = new HashMap<String, HashMap<FrameHeader.SignalType, Transaction>>();
        processors = new ArrayList<MessageProcessor>();
        uniqueSeed = UUID.randomUUID().hashCode();

        // The order matters: LogProcessor logs a frame before ResponseProcessor and PushProcessor
        // act on it.
        processors.add(new LogProcessor(this));
        processors.add(new ResponseProcessor(this));
        processors.add(new PushProcessor(this));

        uniqueSeed = UUID.randomUUID().hashCode();
    }

    public void setListener(TransactionListener l) {
        this.listener = l;
    }

    TransactionListener getListener() {
        return listener;
    }

    @Override
    public void onMessage(FrameHeader.SignalType signal, boolean isRequest, String callId, byte[] block) throws InvalidProtocolBufferException {
        // PING frames are only logged and posted as an RX heartbeat; none of the processors
        // accepts PING.
        if (signal == FrameHeader.SignalType.PING) {//收到心跳包转发心跳包事件及日志
            Logger.i("TransactionHandler", "[handleRx] " + getLocalHop() + " <- " + getRemoteHop() + "\n{isRequest = " + isRequest + "; signal = " + signal + "}");
            eventCore.post(new HeartbeatPkgEvent().setData(new HeartbeatPkgEvent.HeartbeatData(HeartbeatPkgEvent.HeartbeatData.Direction.RX, true)));
        } else if (signal == FrameHeader.SignalType.CONTROL_CLIENT) {
            handleControlClient(block);
        }
        // The body is parsed again for each accepting processor. Signals with no case here, such
        // as MSG_PUSH, along with SERVER_MESSAGE responses and SUBSCRIBE requests, reach handle
        // with a null body.
        for (MessageProcessor processor : processors) {
            if (processor.accepts(signal)) {
                Message msg = null;
                switch (signal) {
                    case AUTH:
                        if (isRequest) {
                            msg = AuthMessage.AuthRequest.parseFrom(block);
                        } else {
                            msg = AuthMessage.AuthResponse.parseFrom(block);
                        }
                        break;
                    case SERVER_MESSAGE:
                        if (isRequest) {
                            msg = PushMessage.Message.parseFrom(block);
                        }
                        break;
                    case SUBSCRIBE:
                        if (!isRequest) {
                            msg = SubscribeMessage.SubscribeResponse.parseFrom(block);
                        }
                        break;
                }
                processor.handle(signal, isRequest, callId, msg);
            }
        }
    }

    /**
     * 处理主控命令
     */
    private void handleControlClient(byte[] block) throws InvalidProtocolBufferException{
        // Only force_redirect and change_to_specify_server trigger any action; other opcodes are
        // parsed and then ignored.
        CtlClientMessage.ControlClient cc = CtlClientMessage.ControlClient.parseFrom(block);
        if(cc.getOpCode().equals(CtlClientMessage.ControlClient.op.force_redirect)) {
            Logger.d("TransactionHandler","onControlClient, force_redirect");
            eventCore.post(new RequestRedirectEvent());
        } else if(cc.getOpCode().equals(CtlClientMessage.ControlClient.op.change_to_specify_server)) {
            CtlClientMessage.ControlClient.AddressGroup ag =  CtlClientMessage.ControlClient.AddressGroup.parseFrom(cc.getBody());
            ArrayList<Hop> hostList = new ArrayList<Hop>();
            for(CtlClientMessage.ControlClient.Address addr : ag.getAddrsList()) {
                // Ports arrive as strings; a non-numeric one makes Integer.parseInt throw
                // NumberFormatException, which propagates out of onMessage.
                hostList.add(new Hop(addr.getIp(), Integer.parseInt(addr.getPort())));
            }
            Logger.d("TransactionHandler", "onControlClient, change_to_specify_server: "+hostList);
            Redirector.HostListEvent.HostListData data = new Redirector.HostListEvent.HostListData();
            data.hopList = hostList;
            data.force = true;
            eventCore.post(new Redirector.HostListEvent().setData(data));
        }
    }

    void send(FrameHeader.SignalType signal, String callId, boolean isRequest, Message body, NioClient.WriteCallback cb) {
        boolean send = true;
        // Holds the header plus the encoded envelope; an envelope over 4154 bytes is turned away
        // below before it is put into the buffer.
        final ByteBuffer byteBuffer = ByteBuffer.allocate(0x1040);
        FrameHeader fh = new FrameHeader();
        fh.setSignal(signal);
        fh.setRequest(isRequest);
        // PING frames carry the heartbeat interval instead of compression and encryption settings;
        // 7 is used when no heartbeat event data has been posted.
        if (signal == FrameHeader.SignalType.PING) {
            HeartbeatService.HeartbeatEvent.HeartbeatData d = (HeartbeatService.HeartbeatEvent.HeartbeatData) eventCore.getEventData(HeartbeatService.HeartbeatEvent.ID);
            if(d != null)
                fh.setInterval(d.getInterval());
            else {
                Logger.e("TransactionHandler", "[send] heartbeat event data not found!!!");
                fh.setInterval(7);
            }
        } else {
            // Compression is off by default; when it is on, only bodies of 200 serialized bytes or
            // more use SNAPPY.
            fh.setCompression(compressed && body.getSerializedSize() >= 200 ?
                    CompressionUtils.CompressType.SNAPPY : CompressionUtils.CompressType.NONE);
            // AUTH uses CRYPTO_NO_KEY and other signals use CRYPTO1_WITH_KEY, each only while
            // encrypted is true, which is the default.
            if (signal == FrameHeader.SignalType.AUTH) {
                fh.setEncryption(encrypted ? CryptoManager.CryptoType.CRYPTO_NO_KEY : CryptoManager.CryptoType.NONE);
            } else {
                fh.setEncryption(encrypted ? CryptoManager.CryptoType.CRYPTO1_WITH_KEY : CryptoManager.CryptoType.NONE);
            }
        }
        if (body != null) {
            Nebula.NebulaMsg.Builder builder = Nebula.NebulaMsg.newBuilder();
            builder.setMsgid(callId);
            byte[] data = body.toByteArray();
            // Encrypts first and then compresses the ciphertext, so undoing it means decompressing
            // before decrypting; the callId travels as msgid beside the body.
            byte[] encryptData = CryptoManager.encrypt(fh.getEncryption(), data);
            byte[] compressData = CompressionUtils.compress(fh.getCompression(), encryptData);
            builder.setBody(ByteString.copyFrom(compressData));
            byte[] bytes = builder.build().toByteArray();
            // An oversize frame is logged and not queued, and its callback receives false, which
            // sendRequest and PushProcessor treat as a NET failure.
            if (bytes.length > 4154) {
                Logger.w("TransactionHandler", "[send] too many data in packet");
                send = false;
            } else {
                fh.setBodyLength(bytes.length);
                byteBuffer.put(fh.getHeader());
                byteBuffer.put(bytes);
            }
        } else {
            // A null body gives a header-only frame of length 0; sendRequest sends PING this way.
            fh.setBodyLength(0);
            byteBuffer.put(fh.getHeader());
        }
        // Sets the limit to the written length and the position to 0, so the frame is read from
        // its start.
        byteBuffer.flip();
        Logger.i("TransactionHandler", "[send] " + getLocalHop() + " -> " + getRemoteHop()
                +(!TextUtils.isEmpty(callId) ? "\n" + callId : "")
                + "\n" + fh+(body == null ? "" : "\n"+body));
        if (send) {
            synchronized (pendingWrites) {
                // addLast keeps pendingWrites in FIFO order behind a half-written head frame.
                pendingWrites.addLast(new Pair<ByteBuffer, NioClient.WriteCallback>(byteBuffer, cb));
            }
            // Requests OP_WRITE as well as OP_READ interest so that the queued frame can be
            // written.
            setInterest(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        } else {
            if (cb != null) cb.onComplete(false);
        }
    }

    public String sendRequest(FrameHeader.SignalType signal, String callId, Message body) {
        // PING bypasses the transaction table: a new id is returned, but the frame is sent with no
        // callId and no body, and the write callback posts a TX heartbeat event.
        if (signal == FrameHeader.SignalType.PING) {//主要是为了传输心跳包的raw data
            callId = newCallId(signal);
            send(signal, null, true, null, new NioClient.WriteCallback() {
                @Override
                public void onComplete(boolean ok) {
                    eventCore.post(new HeartbeatPkgEvent().setData(new HeartbeatPkgEvent.HeartbeatData(HeartbeatPkgEvent.HeartbeatData.Direction.TX, true)));
                }
            });
            return callId;
        }
        // With an empty callId the Transaction generates one, and that id keys the table and is
        // returned.
        final Transaction transaction = new Transaction(this, Transaction.TransactionRole.CLIENT, callId, signal);
        HashMap<FrameHeader.SignalType, Transaction> transDic;
        transDic = transactions.get(transaction.getCallId());
        if (transDic == null) {
            transDic = new HashMap<FrameHeader.SignalType, Transaction>();
            transactions.put(transaction.getCallId(), transDic);
        }
        transaction.requestMessage = body;
        // A second request with the same signal and callId is refused with null and nothing is
        // sent; the existing transaction stays in place.
        if (!transDic.containsKey(signal)) {
            transDic.put(signal, transaction);
        } else {
            Logger.w("TransactionHandler", "[sendRequest] the same signal " + signal + " with the same callId " + transaction.getCallId());
            return null;
        }

        int timeout;
        // With the defaults this gives INVITE 64 s, BYE 32 >> 3 = 4 s, and 32 s for everything
        // else.
        if (signal == FrameHeader.SignalType.INVITE) {
            timeout = this.inviteTimeout;
        } else if (signal == FrameHeader.SignalType.BYE) {
            timeout = this.timeout >> 3;
        } else {
            timeout = this.timeout;
        }

        // A resend is scheduled at a quarter of the timeout, and only when that quarter exceeds 1
        // s: INVITE 64 >> 2 = 16 s, UPDATE 32 >> 2 = 8 s.
        if (transaction.reliable && (timeout >> 2) > 1) {//可靠事务在四分之一超时时间后重发请求
            transaction.resendId = alarm.schedule((timeout >> 2) * 1000, new ResendTask(signal, transaction.getCallId(), true, body), false, true);
        }

        // Both alarms are armed before send, so an oversize frame, whose callback runs at once
        // with false, still finds them for completeTransaction to cancel.
        transaction.timeoutId = alarm.schedule(timeout * 1000,
                new TimeoutTask(transaction.getCallId(), signal), false, true);

        send(signal, transaction.getCallId(), true, body, new NioClient.WriteCallback() {
            @Override
            public void onComplete(boolean ok) {
                // The state reaches CALLING only after a successful write; a failed write
                // completes with NET and removes the callId.
                if (!ok) {
                    completeTransaction(transaction.getCallId(), transaction.getSignal(), Transaction.TransactionError.NET);
                } else {
                    transaction.transition(Transaction.TransactionState.CALLING);
                }
            }
        });

        return transaction.getCallId();
    }

    @Override
    protected void handleState(Channel.State state) {
        // Each channel state change is republished as a ChannelStateEvent.
        eventCore.post(new ChannelStateEvent().setData(state));
    }

    /**
     * Re-sends the original request frame under the same callId with no callback, so a failed
     * resend write is not reported.
     */
    private class ResendTask implements Runnable {
        public ResendTask(FrameHeader.SignalType signal, String callId, boolean isRequest, Message body) {
            this.signal = signal;
            this.callId = callId;
            this.isRequest = isRequest;
            this.body = body;
        }

        FrameHeader.SignalType signal;
        String callId;
        boolean isRequest;
        Message body;

        @Override
        public void run() {
            send(signal, callId, isRequest, body, null);
        }
    }

    /**
     * Scheduled by the alarm for each transaction; when run, it hands the TIMEOUT completion for
     * its callId and signal to post2.
     */
    public class TimeoutTask implements Runnable {
        String callId;
        FrameHeader.SignalType signal;

        public TimeoutTask(String callId, FrameHeader.SignalType signal) {
            this.callId = callId;
            this.signal = signal;
        }

        @Override
        public void run() {
            post2(new Runnable() {
                public void run() {
                    completeTransaction(callId, signal, Transaction.TransactionError.TIMEOUT);
                }
            });
        }
    }

    /**
     * Does nothing for an unknown callId, so late responses, timeouts or write failures after
     * completion have no effect. Only the transaction for the given signal gets the error and the
     * COMPLETED transition, but the alarms of every transaction under the callId are cancelled and
     * the whole entry is removed.
     */
    public void completeTransaction(String callId, FrameHeader.SignalType signal, Transaction.TransactionError error) {
        HashMap<FrameHeader.SignalType, Transaction> d = transactions.get(callId);
        if (d != null) {
            Transaction t = d.get(signal);
            if (t != null) {
                t.error = error;
                t.transition(Transaction.TransactionState.COMPLETED);
            }
            Logger.i("TransactionHandler", "completedAndRemoveTransax " + t);
            for (Map.Entry<FrameHeader.SignalType, Transaction> en : d.entrySet()) {
                alarm.cancel(en.getValue().resendId);
                alarm.cancel(en.getValue().timeoutId);
            }
            d.clear();
            transactions.remove(callId);
        }
    }

    /**
     * makeNewCallId: {srcId(32bits):signalType(seq)(8bits):dt(64bits)}
     */
    public String newCallId(FrameHeader.SignalType type) {
        // Packs 13 bytes in big-endian order: the four bytes of uniqueSeed, the low byte of the
        // signal ordinal, and the eight bytes of the current time in milliseconds, then
        // hex-encodes them through Md5.encodeHex. Two calls with the same signal in the same
        // millisecond return the same id.
        long cur = System.currentTimeMillis();
        byte[] ids = new byte[4 + 1 + 8];
        ids[0] = (byte) ((uniqueSeed >> 24) & 0xFF);
        ids[1] = (byte) ((uniqueSeed >> 16) & 0xFF);
        ids[2] = (byte) ((uniqueSeed >> 8) & 0xFF);
        ids[3] = (byte) (uniqueSeed & 0xFF);
        ids[4] = (byte) (type.ordinal() & 0xFF);
        ids[5] = (byte) ((cur >> 56) & 0xFF);
        ids[6] = (byte) ((cur >> 48) & 0xFF);
        ids[7] = (byte) ((cur >> 40) & 0xFF);
        ids[8] = (byte) ((cur >> 32) & 0xFF);
        ids[9] = (byte) ((cur >> 24) & 0xFF);
        ids[10] = (byte) ((cur >> 16) & 0xFF);
        ids[11] = (byte) ((cur >> 8) & 0xFF);
        ids[12] = (byte) (cur & 0xFF);
        return Md5.encodeHex(ids);
    }
}
