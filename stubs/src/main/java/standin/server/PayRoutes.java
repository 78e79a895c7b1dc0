package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the store backend's order and payment endpoints (store.example, for a signed-in
 * user: "iottoken") and the pay servers
 * (pay-service.example: device register, prepay check, pay). A billing stand-in: no trade is ever
 * paid here, the pay endpoint only hands out the channel's credentials and the channel answers
 * unpaid. Signatures are md5 of the "name=value&..." string followed by "&key=" and the key: the
 * register request is signed with the client key it sends as header x_req_k, later requests with
 * the key registered for their device_id, and every reply is signed with that same key.
 */
public final class PayRoutes {
    /** The pay server's code for a device it doesn't know (any more). */
    public static final int CODE_DEVICE_INVALID = 21001;
    public static final int CODE_SIGN_ERROR = 10002;
    public static final int CODE_BAD_REQUEST = 10003;

    /** The store's goods: id → price. */
    private static final Map<Integer, BigDecimal> sGoods = new HashMap<>();
    /** The channels the pay server offers: channel id → name. */
    private static final Map<Integer, String> sChannels = new LinkedHashMap<>();

    static {
        sGoods.put(1, new BigDecimal("9.90"));
        sGoods.put(2, new BigDecimal("29.00"));
        sChannels.put(35, "微信支付");
        sChannels.put(11, "支付宝");
    }

    /** An order of the store, with its trade on the pay server; it stays unpaid. */
    public static final class Trade {
        public final int uid;
        public final String partnerTradeNo;
        public final String subject;
        public final String totalFee;
        public String prepayId;
        public String tradeNo;
        public String deviceId;
        public String deviceTicket;
        public String payChannel;

        Trade(int uid, String partnerTradeNo, String subject, String totalFee) {
            this.uid = uid;
            this.partnerTradeNo = partnerTradeNo;
            this.subject = subject;
            this.totalFee = totalFee;
        }
    }

    private static final class Device {
        final String key;
        final String imei;
        final String sn;
        final String mac;

        Device(String key, String imei, String sn, String mac) {
            this.key = key;
            this.imei = imei;
            this.sn = sn;
            this.mac = mac;
        }
    }

    private static final Map<String, Trade> sOrders = new LinkedHashMap<>();
    private static final Map<String, Device> sDevices = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String STORE_KEY = randomHex();

    /** The store's orders so far, by partner_trade_no. */
    public static synchronized Map<String, Trade> orders() {
        return new LinkedHashMap<>(sOrders);
    }

    /** The device ids registered so far. */
    public static synchronized java.util.Set<String> devices() {
        return new java.util.HashSet<>(sDevices.keySet());
    }

    public static void install(Backend b) {
        b.route("store.example", "/order/create", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                return b.uidOf(r) == null ? relogin() : createOrder(b.uidOf(r), r.param("cart_info"));
            }
        });
        b.route("store.example", "/payment/create", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                return b.uidOf(r) == null ? relogin() : createPayment(b.uidOf(r), r.param("partner_trade_no"));
            }
        });
        b.route("pay-service.example", "/api/device/register", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                return register(r);
            }
        });
        b.route("pay-service.example", "/api/trade/check_prepay_id", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                return checkPrepay(r);
            }
        });
        b.route("pay-service.example", "/oauth/trade/do_pay", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                return doPay(r);
            }
        });
    }

    private static Backend.Response relogin() {
        return Backend.Response.error(SettingsRoutes.CODE_RELOGIN, "relogin");
    }

    private static synchronized Backend.Response createOrder(int uid, String cart) {
        BigDecimal total = BigDecimal.ZERO;
        int count = 0;
        try {
            for (JsonElement e : new JsonParser().parse(cart).getAsJsonArray()) {
                JsonObject item = e.getAsJsonObject();
                BigDecimal price = sGoods.get(item.get("goods_id").getAsInt());
                int number = item.get("goods_number").getAsInt();
                if (price == null || number <= 0) {
                    return Backend.Response.error(CODE_BAD_REQUEST, "goods not sold");
                }
                total = total.add(price.multiply(BigDecimal.valueOf(number)));
                count += number;
            }
        } catch (RuntimeException e) {
            return Backend.Response.error(CODE_BAD_REQUEST, "bad cart_info");
        }
        if (count == 0) {
            return Backend.Response.error(CODE_BAD_REQUEST, "empty cart");
        }
        Trade t = new Trade(uid, "PT" + randomHex().substring(0, 16), "商品" + count + "件", total.toPlainString());
        sOrders.put(t.partnerTradeNo, t);
        return Backend.Response.ok("{\"partner_trade_no\":\"" + t.partnerTradeNo + "\"}");
    }

    private static synchronized Backend.Response createPayment(int uid, String partnerTradeNo) {
        Trade t = partnerTradeNo == null ? null : sOrders.get(partnerTradeNo);
        if (t == null || t.uid != uid) {
            return Backend.Response.error(CODE_BAD_REQUEST, "no such order");
        }
        if (t.prepayId == null) {
            t.prepayId = randomHex();
            t.tradeNo = "T" + randomHex().substring(0, 20);
        }
        String nonce = randomHex();
        String sign = sign("prepay_id=" + t.prepayId + "&sign_nonce=" + nonce, STORE_KEY);
        return Backend.Response.ok("{\"prepay_id\":\"" + t.prepayId + "\",\"sign_type\":\"md5\",\"sign_nonce\":\""
                + nonce + "\",\"sign\":\"" + sign + "\"}");
    }

    private static synchronized Backend.Response register(Backend.Request r) {
        String key = r.header("x_req_k");
        String plain = "version=" + p(r, "version") + "&imei=" + p(r, "imei") + "&sn=" + p(r, "sn") + "&mac=" + p(r, "mac");
        if (key == null || key.isEmpty() || !sign(plain, key).equals(r.param("sign"))) {
            return Backend.Response.error(CODE_SIGN_ERROR, "sign error");
        }
        String did = randomHex().substring(0, 16);
        String deviceKey = randomHex();
        sDevices.put(did, new Device(key, p(r, "imei"), p(r, "sn"), p(r, "mac")));
        String sign = sign("device_id=" + did + "&device_key=" + deviceKey, key);
        return Backend.Response.ok("{\"device_id\":\"" + did + "\",\"device_key\":\"" + deviceKey + "\",\"sign\":\""
                + sign + "\"}");
    }

    private static synchronized Backend.Response checkPrepay(Backend.Request r) {
        Device d = sDevices.get(p(r, "device_id"));
        if (d == null) {
            return Backend.Response.error(CODE_DEVICE_INVALID, "device invalid");
        }
        Backend.Response refused = checkSigned(r, d, "prepay_id_data");
        if (refused != null) {
            return refused;
        }
        Trade t = null;
        for (Trade o : sOrders.values()) {
            if (p(r, "prepay_id_data").equals(o.prepayId)) {
                t = o;
            }
        }
        if (t == null) {
            return Backend.Response.error(CODE_BAD_REQUEST, "prepay id invalid");
        }
        t.deviceId = p(r, "device_id");
        t.deviceTicket = p(r, "device_ticket");
        JsonArray channels = new JsonArray();
        for (Map.Entry<Integer, String> c : sChannels.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("channel_id", c.getKey());
            o.addProperty("name", c.getValue());
            channels.add(o);
        }
        String nonce = randomHex();
        String sign = sign("subject=" + t.subject + "&total_fee=" + t.totalFee + "&trade_no=" + t.tradeNo
                + "&sign_nonce=" + nonce + "&support_pay_channels=" + channels, d.key);
        return Backend.Response.ok("{\"subject\":\"" + t.subject + "\",\"total_fee\":\"" + t.totalFee
                + "\",\"trade_no\":\"" + t.tradeNo + "\",\"support_pay_channels\":" + channels + ",\"sign_nonce\":\""
                + nonce + "\",\"sign\":\"" + sign + "\"}");
    }

    private static synchronized Backend.Response doPay(Backend.Request r) {
        Device d = sDevices.get(p(r, "device_id"));
        if (d == null) {
            return Backend.Response.error(CODE_DEVICE_INVALID, "device invalid");
        }
        Backend.Response refused = checkSigned(r, d, "trade_no", "pay_channel");
        if (refused != null) {
            return refused;
        }
        Trade t = null;
        for (Trade o : sOrders.values()) {
            if (p(r, "trade_no").equals(o.tradeNo)) {
                t = o;
            }
        }
        if (t == null || !p(r, "device_id").equals(t.deviceId) || !p(r, "device_ticket").equals(t.deviceTicket)) {
            return Backend.Response.error(CODE_BAD_REQUEST, "trade not checked on this device");
        }
        int channel;
        try {
            channel = Integer.parseInt(p(r, "pay_channel"));
        } catch (NumberFormatException e) {
            channel = -1;
        }
        if (!sChannels.containsKey(channel)) {
            return Backend.Response.error(CODE_BAD_REQUEST, "pay channel not offered");
        }
        t.payChannel = String.valueOf(channel);
        // The credentials handed out are only a query string of trade number, fee and nonce, which
        // no payment channel would accept to complete a payment. Nothing in this stub ever marks a
        // trade as paid, so every order stays unpaid.
        String credentials = "trade_no=" + t.tradeNo + "&total_fee=" + t.totalFee + "&nonce=" + randomHex();
        String nonce = randomHex();
        String sign = sign("third_pay_credentials=" + credentials + "&pay_channel=" + t.payChannel + "&sign_nonce="
                + nonce, d.key);
        return Backend.Response.ok("{\"third_pay_credentials\":\"" + credentials + "\",\"pay_channel\":\""
                + t.payChannel + "\",\"sign_nonce\":\"" + nonce + "\",\"sign\":\"" + sign + "\"}");
    }

    /**
     * Checks a pay request: its device data matches the registration and its sign (version, the
     * given fields, device_ticket, device_id, imei, sn, mac, sign_nonce) is made with the device's
     * key. Null when it passes, else the refusal.
     */
    private static Backend.Response checkSigned(Backend.Request r, Device d, String... fields) {
        if (!d.imei.equals(p(r, "imei")) || !d.sn.equals(p(r, "sn")) || !d.mac.equals(p(r, "mac"))) {
            return Backend.Response.error(CODE_DEVICE_INVALID, "device invalid");
        }
        StringBuilder plain = new StringBuilder("version=" + p(r, "version"));
        for (String f : fields) {
            plain.append('&').append(f).append('=').append(p(r, f));
        }
        for (String f : new String[]{"device_ticket", "device_id", "imei", "sn", "mac", "sign_nonce"}) {
            plain.append('&').append(f).append('=').append(p(r, f));
        }
        if (!"md5".equals(r.param("sign_type")) || !sign(plain.toString(), d.key).equals(r.param("sign"))) {
            return Backend.Response.error(CODE_SIGN_ERROR, "sign error");
        }
        return null;
    }

    private static String p(Backend.Request r, String name) {
        String v = r.param(name);
        return v == null ? "" : v;
    }

    static String sign(String plain, String key) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest((plain + "&key=" + key).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte x : d) {
                hex.append(String.format("%02x", x));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex() {
        return sign(String.valueOf(RANDOM.nextLong()), String.valueOf(System.nanoTime()));
    }
}
