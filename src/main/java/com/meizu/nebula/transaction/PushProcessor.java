/*
 * Runs the receiving side of a push exchange keyed by callId. A MSG_PUSH request opens a SERVER
 * transaction and answers with MSG_SYNC. SERVER_MESSAGE requests then deliver their contents to
 * the listener and, depending on their flag, re-arm the timeout, send MSG_ACK or finish with
 * MSG_FIN. The sequences map is shared by every exchange this instance handles and records the
 * last accepted seq per account; buildMessageSeq copies it into each MSG_SYNC, MSG_ACK and
 * MSG_FIN, and isLowerSequence uses it to drop stale contents. Transactions live in the handler's
 * transactions table, and their timeouts run through handler.alarm.
 */
package com.meizu.nebula.transaction;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.meizu.nebula.nio.NioClient;
import com.meizu.nebula.proto.FrameHeader;
import com.meizu.nebula.proto.PushMessage;
import com.meizu.nebula.proto.PushMessage.Message.Content;
import com.meizu.nebula.proto.PushMessage.Message.Content.MsgType;
import com.meizu.nebula.proto.PushMessage.Message.Flag;
import com.meizu.nebula.proto.PushMessage.MessageSeq;
import com.meizu.nebula.proto.PushMessage.NotifyBody;
import com.meizu.platform.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class PushProcessor implements TransactionHandler.MessageProcessor {
    private TransactionHandler handler;
    /**
     * Last accepted seq per account; nothing here clears it, so it outlives individual
     * transactions.
     */
    private HashMap<String, Integer> sequences;

    public PushProcessor(TransactionHandler handler) {
        this.handler = handler;
        sequences = new HashMap<String, Integer>();
    }

    /**
     * Builds one Content entry per account from sequences, so an empty map gives a MessageSeq with
     * no entries; entry order follows HashMap iteration and is unspecified.
     */
    private MessageSeq buildMessageSeq() {
        MessageSeq.Builder msb = MessageSeq.newBuilder();
        Iterator<Map.Entry<String, Integer>> it = sequences.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> entry = it.next();
            MessageSeq.Content.Builder contentBuilder = MessageSeq.Content.newBuilder();
            contentBuilder.setAccount(entry.getKey());
            contentBuilder.setSeq(entry.getValue());
            msb.addContent(contentBuilder.build());
        }
        return msb.build();
    }

    @Override
    public void handle(final FrameHeader.SignalType signal, boolean isRequest, final String callId, Message body) {
        // Null when no transaction exists yet for this callId.
        HashMap<FrameHeader.SignalType, Transaction> transDic = handler.transactions.get(callId);
        if (isRequest) {
            if (signal == FrameHeader.SignalType.MSG_PUSH) {
                if (transDic == null) {
                    transDic = new HashMap<FrameHeader.SignalType, Transaction>();
                    handler.transactions.put(callId, transDic);
                }
                // A repeated MSG_PUSH for a callId that already has one is ignored, so only the
                // first MSG_PUSH opens a transaction and sends MSG_SYNC.
                if (!transDic.containsKey(signal)) {
                    final Transaction transaction = new Transaction(handler, Transaction.TransactionRole.SERVER, callId, signal);
                    transaction.transition(Transaction.TransactionState.CALLING);
                    // Timeout of handler.timeout seconds (32 by default, so 32000 ms); the id is
                    // kept so that a later SERVER_MESSAGE can cancel and re-arm it.
                    transaction.timeoutId = handler.alarm.schedule(handler.timeout * 1000, handler.new TimeoutTask(transaction.getCallId(), transaction.getSignal()), false, true);
                    transDic.put(signal, transaction);

                    MessageSeq msgSeq = buildMessageSeq();
                    // If the MSG_SYNC write fails, the exchange completes with NET, which cancels
                    // the push timeout and drops the callId.
                    handler.send(FrameHeader.SignalType.MSG_SYNC, transaction.getCallId(), true, msgSeq, new NioClient.WriteCallback() {
                        @Override
                        public void onComplete(boolean ok) {
                            if (!ok) {
                                handler.completeTransaction(transaction.getCallId(), FrameHeader.SignalType.MSG_SYNC, Transaction.TransactionError.NET);
                            }
                        }
                    });
                }
            } else if (signal == FrameHeader.SignalType.SERVER_MESSAGE) {
                // A SERVER_MESSAGE whose callId has no open transactions is ignored.
                if (transDic != null) {
                    final Transaction pushTransaction = transDic.get(FrameHeader.SignalType.MSG_PUSH);
                    // Cancels the pending push timeout; each flag branch below either re-arms it
                    // or completes the exchange.
                    handler.alarm.cancel(pushTransaction.timeoutId);
                    PushMessage.Message message = (PushMessage.Message) body;
                    if (message.getContentCount() > 0) {
                        List<Content> contentList = message.getContentList();
                        // Contents missing type, account or seq are skipped, and so are those
                        // isLowerSequence reports as stale. An equal seq is not stale, so that
                        // content is stored and delivered again.
                        for (Content content : contentList) {
                            // 判断seq 是否小于 map中存储的seq 如果时则不处理
                            if (!content.hasType()
                                    || !content.hasAccount()
                                    || !content.hasSeq()
                                    || isLowerSequence(content)) {
                                continue;
                            }
                            // The accepted seq becomes the account's latest even when there is no
                            // body or the type is not ePushMessage, so later MSG_ACK or MSG_FIN
                            // frames report it.
                            sequences.put(content.getAccount(), content.getSeq());
                            if (content.hasBody()) {
                                try {
                                    // Only ePushMessage bodies are parsed as NotifyBody and passed
                                    // on, with the seq as a decimal string; a parse failure is
                                    // logged and the loop goes on.
                                    if (content.getType() == MsgType.ePushMessage && handler.getListener() != null) {
                                        handler.getListener().onPushMessage(content.getType(), NotifyBody.parseFrom(content.getBody()), String.valueOf(content.getSeq()));
                                    }
                                } catch (InvalidProtocolBufferException e) {
                                    Logger.trace("PushProcessor", e);
                                }
                            }
                        }
                    }
                    // With no flag, more SERVER_MESSAGE frames are expected, so a fresh timeout is
                    // armed under the incoming signal.
                    if (!message.hasFlag()) {
                        pushTransaction.timeoutId = handler.alarm.schedule(handler.timeout * 1000, handler.new TimeoutTask(callId, signal), false, true);
                    } else {
                        Flag flag = message.getFlag();
                        if (flag == Flag.MESSAGE_ACK) {
                            // MESSAGE_ACK re-arms the push timeout and acknowledges with the
                            // current sequences; a failed ACK write ends the exchange with NET.
                            final MessageSeq seq = buildMessageSeq();
                            pushTransaction.timeoutId = handler.alarm.schedule(handler.timeout * 1000, handler.new TimeoutTask(pushTransaction.getCallId(), pushTransaction.getSignal()), false, true);
                            handler.send(FrameHeader.SignalType.MSG_ACK, callId, true, seq, new NioClient.WriteCallback() {
                                @Override
                                public void onComplete(boolean ok) {
                                    if (!ok) {
                                        handler.completeTransaction(pushTransaction.getCallId(), FrameHeader.SignalType.MSG_PUSH, Transaction.TransactionError.NET);
                                    }
                                }
                            });
                        } else if (flag == Flag.MESSAGE_END) {


                            // MESSAGE_END first completes the push, which cancels its timeout and
                            // removes the callId, and then sends MSG_FIN with the final sequences
                            // and no write callback.
                            handler.completeTransaction(callId, FrameHeader.SignalType.MSG_PUSH, Transaction.TransactionError.NONE);
                            handler.send(FrameHeader.SignalType.MSG_FIN, pushTransaction.getCallId(), true, buildMessageSeq(), null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stale only when a seq is already stored for the account and the incoming one is smaller.
     * With stored 5, incoming 4 gives true, while incoming 5 or 6 gives false; an unknown account
     * always gives false.
     */
    protected boolean isLowerSequence(Content content) {
        boolean result = false;
        if (sequences.get(content.getAccount()) != null &&
                content.getSeq() < sequences.get(content.getAccount())) {
            result = true;
        }
        Logger.e("PushProcessor", "isLowerSeqence " + result + " content seq=" + content.getSeq() + " map seq=" + sequences.get(content.getAccount()));
        return result;
    }

    @Override
    public boolean accepts(FrameHeader.SignalType signal) {
        // MSG_PUSH opens the exchange and SERVER_MESSAGE continues it; handle acts only on their
        // request form.
        return signal == FrameHeader.SignalType.MSG_PUSH ||
                signal == FrameHeader.SignalType.SERVER_MESSAGE;
    }
}
