/*
 * Holds one request/response exchange: its role, a state that only moves forward, the request and
 * response messages, alarm ids and the final error. TransactionHandler and its processors create
 * instances, store them by callId and signal, and drive them through transition, which reports
 * each change to the handler's listener.
 */
package com.meizu.nebula.transaction;

import android.text.TextUtils;

import com.google.protobuf.Message;
import com.meizu.nebula.proto.FrameHeader;

public class Transaction {

    public enum TransactionRole {
        CLIENT, SERVER
    }

    public enum TransactionState {
        NONE, CALLING, EARLY, CONFIRM, COMPLETED
    }

    public enum TransactionError {
        NONE, NET, TIMEOUT
    }

    protected TransactionHandler handler;
    protected TransactionRole role;
    protected TransactionState state;
    public FrameHeader.SignalType signal;
    public String generatedId;
    public String callId;
    public boolean reliable;
    public String resendId;
    public Message requestMessage;
    public Message responseMessage;
    public String timeoutId;
    public TransactionError error;

    public Transaction(TransactionRole type, String callId, FrameHeader.SignalType signal) {
        this.role = type;
        this.state = TransactionState.NONE;
        this.callId = callId;
        this.signal = signal;
        // Only CLIENT INVITE and UPDATE transactions are reliable, and being reliable is what
        // makes sendRequest schedule a resend.
        if (role == TransactionRole.CLIENT && (this.signal == FrameHeader.SignalType.INVITE ||
                this.signal == FrameHeader.SignalType.UPDATE)) {
            reliable = true;
        }
        error = TransactionError.NONE;
    }

    public Transaction(TransactionHandler handler, TransactionRole type, String callId, FrameHeader.SignalType signal) {
        this(type, callId, signal);
        this.handler = handler;
        // A generated id is always made, but it replaces callId only when the given one is null or
        // empty, so sendRequest called without a callId gets a fresh one.
        this.generatedId = this.handler.newCallId(signal);
        if (TextUtils.isEmpty(callId)) {
            this.callId = generatedId;
        }
    }

    public Transaction transition(TransactionState state) {
        // Moves only to a later state in enum order: CALLING to COMPLETED is allowed, COMPLETED
        // back to CALLING is not. EARLY may repeat, and each repeat notifies again. When the state
        // does not change, the listener is not called.
        if (this.state.ordinal() < state.ordinal() ||
                (state == TransactionState.EARLY && this.state == TransactionState.EARLY)) {
            this.state = state;
            if (handler.getListener() != null) {
                handler.getListener().onStateChanged(this);
            }
        }
        return this;
    }

    public String getCallId() {
        return callId;
    }

    public FrameHeader.SignalType getSignal() {
        return signal;
    }

    public Message getRequestMessage() {
        return requestMessage;
    }

    public Message getResponseMessage() {
        return responseMessage;
    }

    @Override
    public String toString() {
        return "Transaction{" +
                "mType=" + role +
                ", mState=" + state +
                ", mSignal=" + signal +
                ", mCallId='" + callId +
                ", mError=" + error +
                '}';
    }
}
