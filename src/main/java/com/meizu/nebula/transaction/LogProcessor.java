/*
 * Logs every inbound AUTH, MSG_PUSH, SERVER_MESSAGE and SUBSCRIBE frame with the local and remote
 * hops. It is first in TransactionHandler's processor list, so its log line comes before
 * ResponseProcessor or PushProcessor acts on the same frame.
 */
package com.meizu.nebula.transaction;

import com.google.protobuf.Message;
import com.meizu.nebula.proto.FrameHeader;
import com.meizu.platform.util.Logger;

class LogProcessor implements TransactionHandler.MessageProcessor {
    private TransactionHandler handler;

    public LogProcessor(TransactionHandler module) {
        handler = module;
    }

    @Override
    public void handle(FrameHeader.SignalType signal, boolean isRequest, String callId, Message body) {
        Logger.i("LogProcessor",
                "[process] " + handler.getLocalHop() + " <- " + handler.getRemoteHop() +
                        "\n{isRequest = " + isRequest + "; signal = " + signal
                        + "; callId = " + callId + "}" + "\n" + body);
    }

    @Override
    public boolean accepts(FrameHeader.SignalType signal) {
        // The union of the signals that ResponseProcessor and PushProcessor accept.
        return signal == FrameHeader.SignalType.AUTH
                || signal == FrameHeader.SignalType.MSG_PUSH
                || signal == FrameHeader.SignalType.SERVER_MESSAGE
                || signal == FrameHeader.SignalType.SUBSCRIBE;
    }
}
