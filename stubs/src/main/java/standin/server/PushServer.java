package standin.server;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.meizu.nebula.proto.AuthMessage;
import com.meizu.nebula.proto.CtlClientMessage;
import com.meizu.nebula.proto.FrameHeader;
import com.meizu.nebula.proto.Nebula;
import com.meizu.nebula.proto.PushMessage;
import com.meizu.nebula.proto.SubscribeMessage;
import com.meizu.platform.util.Md5;
import com.meizu.push.compress.CompressionUtils;
import com.meizu.push.crypto.CryptoManager;
import com.meizu.push.crypto.crypto_framwork;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the push server (TCP, the nebula frames: 6-byte FrameHeader + NebulaMsg, bodies encrypted and
 * compressed with the app's own CryptoManager / crypto_framwork / CompressionUtils). It challenges AUTH with a
 * realm and nonce (401), accepts the digest token (MD5_MEIZU for a device whose serial it knows, MD5_DAA with
 * the rule and salt it hands out through the redirect route) or refuses it and closes the connection, keys the
 * connection with the token, answers SUBSCRIBE with a push id per app and device (kept across connections),
 * answers PING, sends control commands, and pushes a message to the connections of the devices where an app is
 * subscribed (MSG_PUSH, then SERVER_MESSAGE after the client's MSG_SYNC; a message body over
 * COMPRESS_OVER bytes goes snappy-compressed, with the frame's compression flag).
 * Listens on port 5224 (-Dstandin.push.port) of this machine; the name push.example points here (stubs/hosts).
 */
public final class PushServer {
    public static final String HOST = "push.example";
    public static final String REALM = "push.example";
    public static final String DAA_RULE = "hsh";
    static final int COMPRESS_OVER = 256;

    private static PushServer sInstance;

    private final int port = Integer.getInteger("standin.push.port", 5224);
    private final String daaSalt;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> serials = new HashMap<>();
    private final Map<String, String> pushIds = new HashMap<>();
    private final Map<String, Integer> seqs = new HashMap<>();
    private final List<Conn> conns = new ArrayList<>();
    private final Map<String, String[]> pending = new HashMap<>();
    private int pings;
    private int signIns;
    private int refusals;
    private int compressed;

    private PushServer() {
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        daaSalt = Md5.encodeHex(salt).substring(0, 12);
        // loads the app's cipher library, which crypto_framwork's natives need
        CryptoManager.encrypt(CryptoManager.CryptoType.NONE, new byte[0]);
    }

    public static synchronized PushServer get() {
        if (sInstance == null) {
            sInstance = new PushServer();
            sInstance.listen();
        }
        return sInstance;
    }

    public int port() {
        return port;
    }

    public String daaSalt() {
        return daaSalt;
    }

    /** The server's device records: the serial number of a device id (for MD5_MEIZU auth). */
    public synchronized void addDevice(String deviceId, String serial) {
        serials.put(deviceId, serial);
    }

    public synchronized int pings() {
        return pings;
    }

    /** How many times a device has signed in (once a connection). */
    public synchronized int signIns() {
        return signIns;
    }

    /** How many pushed messages went compressed. */
    public synchronized int compressed() {
        return compressed;
    }

    /** How many sign-ins were refused. */
    public synchronized int refusals() {
        return refusals;
    }

    /** The devices with a live, authenticated connection. */
    public synchronized List<String> devices() {
        List<String> list = new ArrayList<>();
        for (Conn c : conns) {
            if (c.device != null) list.add(c.device);
        }
        return list;
    }

    /** The push id the server gave this app on this device, or null. */
    public synchronized String pushId(String device, String app) {
        return pushIds.get(device + "/" + app);
    }

    /**
     * Pushes a message to every connection where the app is subscribed: body is the app's payload, ext the
     * control JSON ({"ctl":{"pushType":..},"statics":{..}}). Returns how many connections it went to.
     */
    public synchronized int push(String app, String ext, String body) {
        int n = 0;
        for (Conn c : conns) {
            if (c.device != null && pushIds.containsKey(c.device + "/" + app)) {
                String callId = Md5.encodeHex((app + System.nanoTime() + random.nextLong()).getBytes());
                pending.put(callId, new String[]{app, ext, body});
                c.send(FrameHeader.SignalType.MSG_PUSH, true, callId, null);
                n++;
            }
        }
        return n;
    }

    /** Tells every authenticated client to fetch its server settings again. */
    public synchronized void forceRedirect() {
        control(CtlClientMessage.ControlClient.newBuilder().setOpCode(CtlClientMessage.ControlClient.op.force_redirect).build());
    }

    /** Tells every authenticated client to move to these servers ("host:port"). */
    public synchronized void changeServer(String... hostPorts) {
        CtlClientMessage.ControlClient.AddressGroup.Builder group = CtlClientMessage.ControlClient.AddressGroup.newBuilder();
        for (String hp : hostPorts) {
            String[] parts = hp.split(":");
            group.addAddrs(CtlClientMessage.ControlClient.Address.newBuilder().setIp(parts[0]).setPort(parts[1]));
        }
        control(CtlClientMessage.ControlClient.newBuilder().setOpCode(CtlClientMessage.ControlClient.op.change_to_specify_server)
                .setBody(group.build().toByteString()).build());
    }

    /** Drops every connection, as a network loss would. */
    public synchronized void dropAll() {
        for (Conn c : new ArrayList<>(conns)) {
            c.close();
        }
        conns.clear();
    }

    private void control(CtlClientMessage.ControlClient cc) {
        for (Conn c : conns) {
            if (c.key != null) c.send(FrameHeader.SignalType.CONTROL_CLIENT, true, Md5.encodeHex(cc.toByteArray()), cc);
        }
    }

    private void listen() {
        final ServerSocket server;
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            throw new IllegalStateException("push stand-in cannot listen on " + port, e);
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Socket s = server.accept();
                        Conn c = new Conn(s);
                        synchronized (PushServer.this) {
                            conns.add(c);
                        }
                        Thread r = new Thread(c, "PushServer-conn");
                        r.setDaemon(true);
                        r.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "PushServer");
        t.setDaemon(true);
        t.start();
    }

    /** One client connection: its device, auth challenge and key (the device's subscriptions outlive it). */
    private final class Conn implements Runnable {
        final Socket socket;
        String device;
        String nonce;
        byte[] key;

        Conn(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] head = new byte[6];
                while (true) {
                    in.readFully(head);
                    FrameHeader header = new FrameHeader(java.nio.ByteBuffer.wrap(head));
                    byte[] frame = new byte[header.getBodyLength()];
                    in.readFully(frame);
                    if (!header.isValid()) break;
                    String callId = null;
                    byte[] body = null;
                    if (frame.length > 0) {
                        Nebula.NebulaMsg msg = Nebula.NebulaMsg.parseFrom(ByteString.copyFrom(frame));
                        callId = msg.getMsgid();
                        if (msg.hasBody()) {
                            body = decrypt(header.getEncryption(), CompressionUtils.decompress(header.getCompression(), msg.getBody().toByteArray()));
                        }
                    }
                    synchronized (PushServer.this) {
                        handle(header.getSignal(), header.isRequest(), callId, body);
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                synchronized (PushServer.this) {
                    conns.remove(this);
                }
                close();
            }
        }

        private void handle(FrameHeader.SignalType signal, boolean request, String callId, byte[] body) throws IOException {
            switch (signal) {
                case PING:
                    pings++;
                    send(FrameHeader.SignalType.PING, false, null, null);
                    break;
                case AUTH:
                    auth(callId, AuthMessage.AuthRequest.parseFrom(body));
                    break;
                case SUBSCRIBE:
                    subscribe(callId, SubscribeMessage.SubscribeRequest.parseFrom(body));
                    break;
                case MSG_SYNC:
                    String[] msg = pending.remove(callId);
                    if (msg != null && key != null) {
                        String account = pushIds.get(device + "/" + msg[0]);
                        int seq = seqs.containsKey(account) ? seqs.get(account) + 1 : 1;
                        seqs.put(account, seq);
                        PushMessage.NotifyBody.Builder notify = PushMessage.NotifyBody.newBuilder().setApp(msg[0]).setBody(msg[2]);
                        if (msg[1] != null) notify.setExt(msg[1]);
                        send(FrameHeader.SignalType.SERVER_MESSAGE, true, callId, PushMessage.Message.newBuilder()
                                .addContent(PushMessage.Message.Content.newBuilder().setType(PushMessage.Message.Content.MsgType.ePushMessage)
                                        .setAccount(account).setSeq(seq).setBody(notify.build().toByteString()))
                                .setFlag(PushMessage.Message.Flag.MESSAGE_END).build());
                    }
                    break;
                default:
                    // MSG_ACK / MSG_FIN close the exchange; nothing more to send
                    break;
            }
        }

        private void auth(String callId, AuthMessage.AuthRequest req) {
            AuthMessage.AuthResponse.Builder resp = AuthMessage.AuthResponse.newBuilder();
            String expected = null;
            if (nonce != null && req.hasToken() && !req.getToken().isEmpty()) {
                String user = req.getUsername();
                if (req.getAlgorithm() == AuthMessage.AuthRequest.Algorithm.MD5_MEIZU) {
                    String sn = serials.get(user);
                    if (sn != null) {
                        expected = Md5.md5Hex((Md5.md5Hex((user + ":" + REALM + ":" + sn).getBytes()) + ":" + user + ":" + REALM + ":" + sn + ":" + nonce).getBytes());
                    }
                } else {
                    String hash = Md5.md5Hex((daaSalt + ":" + user + ":" + nonce).getBytes());
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < DAA_RULE.length(); i++) {
                        sb.append(DAA_RULE.charAt(i) == 'h' ? hash : daaSalt);
                        if (i < DAA_RULE.length() - 1) sb.append(":");
                    }
                    expected = Md5.md5Hex(sb.toString().getBytes());
                }
            }
            if (expected != null && expected.equals(req.getToken())) {
                device = req.getUsername();
                key = req.getToken().getBytes();
                signIns++;
                resp.setStatus(200);
            } else {
                // a wrong answer to this connection's challenge is refused with the same challenge, and
                // the connection closed; otherwise (no token, or one for an old challenge) a challenge
                boolean refused = nonce != null && req.hasToken() && !req.getToken().isEmpty();
                if (nonce == null) {
                    byte[] n = new byte[8];
                    random.nextBytes(n);
                    nonce = Md5.encodeHex(n);
                }
                resp.setStatus(401).setRealm(REALM).setNonce(nonce);
                send(FrameHeader.SignalType.AUTH, false, callId, resp.build());
                if (refused) {
                    refusals++;
                    close();
                }
                return;
            }
            send(FrameHeader.SignalType.AUTH, false, callId, resp.build());
        }

        private void subscribe(String callId, SubscribeMessage.SubscribeRequest req) {
            SubscribeMessage.SubscribeResponse.Builder resp = SubscribeMessage.SubscribeResponse.newBuilder();
            boolean unsub = req.hasUnsubFlag() && req.getUnsubFlag();
            if (unsub) resp.setUnsubFlag(true);
            for (String app : req.getAppList()) {
                SubscribeMessage.SubscribeResponse.Content.Builder c = SubscribeMessage.SubscribeResponse.Content.newBuilder().setApp(app);
                if (device == null) {
                    c.setStatus(401);
                } else if (unsub) {
                    pushIds.remove(device + "/" + app);
                    c.setStatus(200);
                } else {
                    String id = pushIds.get(device + "/" + app);
                    if (id == null) {
                        id = Md5.md5Hex((device + "/" + app).getBytes()).substring(0, 23);
                        pushIds.put(device + "/" + app, id);
                    }
                    c.setStatus(200).setPushid(id);
                }
                resp.addContent(c);
            }
            send(FrameHeader.SignalType.SUBSCRIBE, false, callId, resp.build());
        }

        private byte[] decrypt(CryptoManager.CryptoType type, byte[] data) {
            if (type == CryptoManager.CryptoType.CRYPTO1_WITH_KEY && data != null && data.length > 0) {
                return key == null ? null : crypto_framwork.decryptCrypto1(key, data);
            }
            return CryptoManager.decrypt(type, data);
        }

        void send(FrameHeader.SignalType signal, boolean request, String callId, Message body) {
            FrameHeader fh = new FrameHeader().setSignal(signal).setRequest(request);
            byte[] frame = new byte[0];
            if (signal != FrameHeader.SignalType.PING) {
                CryptoManager.CryptoType type = key == null || signal == FrameHeader.SignalType.AUTH
                        ? CryptoManager.CryptoType.CRYPTO_NO_KEY : CryptoManager.CryptoType.CRYPTO1_WITH_KEY;
                fh.setEncryption(type).setCompression(CompressionUtils.CompressType.NONE);
                Nebula.NebulaMsg.Builder msg = Nebula.NebulaMsg.newBuilder().setMsgid(callId);
                if (body != null) {
                    byte[] data = body.toByteArray();
                    data = type == CryptoManager.CryptoType.CRYPTO1_WITH_KEY ? crypto_framwork.encryptCrypto1(key, data) : CryptoManager.encrypt(type, data);
                    if (signal == FrameHeader.SignalType.SERVER_MESSAGE && data.length > COMPRESS_OVER) {
                        fh.setCompression(CompressionUtils.CompressType.SNAPPY);
                        data = CompressionUtils.compress(CompressionUtils.CompressType.SNAPPY, data);
                        compressed++;
                    }
                    msg.setBody(ByteString.copyFrom(data));
                }
                frame = msg.build().toByteArray();
            }
            fh.setBodyLength(frame.length);
            try {
                OutputStream out = socket.getOutputStream();
                synchronized (this) {
                    out.write(fh.getHeader());
                    out.write(frame);
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
