/*
 * Matches AUTH and SUBSCRIBE frames to transactions in the handler's table. An inbound request
 * opens a SERVER transaction under its callId and arms a timeout for it; an inbound response
 * completes whatever is open under that callId.
 */
package com.meizu.nebula.transaction;

import com.google.protobuf.Message;
import com.meizu.nebula.proto.FrameHeader;

import java.util.HashMap;

class ResponseProcessor implements TransactionHandler.MessageProcessor {
    private TransactionHandler mHandler;

    public ResponseProcessor(TransactionHandler module) {
        mHandler = module;
    }

    @Override
    public void handle(final FrameHeader.SignalType signal, boolean isRequest, String callId, Message body) {
        HashMap<FrameHeader.SignalType, Transaction> d = mHandler.transactions.get(callId);
        if (isRequest) {
            // A request whose callId is already in the table is ignored, so a duplicate creates no
            // second transaction or timeout.
            if (d == null) {
                d = new HashMap<FrameHeader.SignalType, Transaction>();
                mHandler.transactions.put(callId, d);
                Transaction t = new Transaction(mHandler, Transaction.TransactionRole.SERVER, callId, signal);
                t.requestMessage = body;
                t.timeoutId = mHandler.alarm.schedule(mHandler.timeout * 1000,
                        mHandler.new TimeoutTask(t.getCallId(), t.getSignal()), false, true);
                d.put(signal, t);
                t.transition(Transaction.TransactionState.CALLING);
            }
        } else {
            if (d != null) {
                Transaction t = d.get(signal);
                if (t != null) {
                    t.responseMessage = body;
                    // The completeTransaction call below transitions to COMPLETED again, which
                    // changes nothing, so the listener hears COMPLETED once. It still cancels
                    // every alarm and removes the callId, even when no transaction matched this
                    // signal.
                    t.transition(Transaction.TransactionState.COMPLETED);
                }
                mHandler.completeTransaction(callId, signal, Transaction.TransactionError.NONE);
            }
        }
    }

    @Override
    public boolean accepts(FrameHeader.SignalType signal) {
        return signal == FrameHeader.SignalType.AUTH
                || signal == FrameHeader.SignalType.SUBSCRIBE;
    }
}
