/*
 * Builds and sends the device's authentication request over the agent's AUTH signal, then turns
 * the server's reply into an AuthEvent. onEvent collects inputs from the event bus: the device id
 * as username, the serial number, the channel state, heartbeat data and the network type. An
 * arriving device id or channel state triggers startAuth, which sends only once a username exists,
 * the channel is connected and no reply is outstanding. Realm and nonce come from a 401/407
 * challenge, are cached in shared preferences and reloaded in onStart. A 200 reply installs the
 * sent token as the CryptoManager key.
 */
package com.meizu.nebula.serviceable;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.protobuf.Message;
import com.meizu.nebula.agent.NebulaAgent;
import com.meizu.nebula.proto.AuthMessage;
import com.meizu.nebula.proto.AuthMessage.AuthRequest;
import com.meizu.nebula.proto.AuthMessage.AuthResponse;
import com.meizu.nebula.proto.FrameHeader;
import com.meizu.nebula.proto.PushMessage;
import com.meizu.nebula.transaction.ChannelStateEvent;
import com.meizu.nebula.transaction.Transaction;
import com.meizu.nebula.transaction.TransactionHandler;
import com.meizu.platform.event.DeviceInfoService;
import com.meizu.platform.event.Event;
import com.meizu.platform.event.EventCore;
import com.meizu.platform.event.Listener;
import com.meizu.platform.event.NetService;
import com.meizu.platform.event.Serviceable;
import com.meizu.platform.net.Channel;
import com.meizu.platform.util.Logger;
import com.meizu.platform.util.Md5;
import com.meizu.platform.util.Utility;
import com.meizu.push.crypto.CryptoManager;

public class AuthService extends Serviceable implements TransactionHandler.TransactionListener, Listener {
    private static AuthService sAuthService;

    private NebulaAgent mNebulaAgent;

    /**
     * True from sending a request until onStateChanged runs; only that callback clears it, so no
     * second request can leave while a reply is outstanding.
     */
    private boolean mAuthPending;

    private String mUsername;
    private String mSerialNumber;
    private String mRealm;
    /**
     * Realm and nonce from the last challenge reply; without both of them, startAuth sends an
     * empty token.
     */
    private String mNonce;

    private NetService.NetworkEvent.Data mNetworkData;
    private HeartbeatService.HeartbeatEvent.HeartbeatData mPingData;

    private Channel.State mChannelState;

    private SharedPreferences mPreferences;
    /**
     * Keys inside the "redirect_cache" preferences file that onStart opens.
     */
    private String mNonceKey = "redirect_nonce";
    private String mRealmKey = "redirect_realm";

    private AuthService(EventCore eventCore, NebulaAgent nebulaAgent) {
        super("AuthService", eventCore);
        mNebulaAgent = nebulaAgent;
    }

    /**
     * Lazily creates the single instance; arguments passed on later calls are ignored.
     */
    public static synchronized AuthService getInstance(EventCore eventCore, NebulaAgent nebulaAgent) {
        if (sAuthService == null) {
            sAuthService = new AuthService(eventCore, nebulaAgent);
        }

        return sAuthService;
    }

    /**
     * All three must hold: a username from DeviceIdEvent, a CONNECTED channel, and no reply still
     * pending.
     */
    private boolean canAuth() {
        return !TextUtils.isEmpty(mUsername)
                && mChannelState == Channel.State.CONNECTED
                && !mAuthPending;
    }

    private void startAuth() {
        if (canAuth()) {
            // Set before anything is sent, so events arriving before the reply cannot start
            // another request.
            mAuthPending = true;

            AuthRequest.Builder builder = AuthRequest.newBuilder();
            builder.setUsername(mUsername);
            // Username and uid both carry the device id.
            builder.setUid(mUsername);

            String token = "";
            if (!TextUtils.isEmpty(mRealm) && !TextUtils.isEmpty(mNonce)) {
                // The brand and ROM checks choose the algorithm: devices that pass the brand check
                // without the stock ROM use a digest over username, realm and serial number; all
                // others build the token from the rule and salt.
                if (Utility.isBrandMeizu() && !Utility.isFlymeRom()) {
                    builder.setAlgorithm(AuthRequest.Algorithm.MD5_MEIZU);
                    // Token is md5Hex(md5Hex("user:realm:sn") + ":user:realm:sn:nonce"); the
                    // serial number comes from SnEvent, which onStart subscribes to only under
                    // this same check.
                    token = Md5.md5Hex((Md5.md5Hex((mUsername + ":" + mRealm + ":" + mSerialNumber).getBytes()) + ":" + mUsername + ":" + mRealm + ":" + mSerialNumber + ":" + mNonce).getBytes());
                } else {
                    builder.setAlgorithm(AuthRequest.Algorithm.MD5_DAA);
                    // Rule and salt come from Redirector's Md5DaaEvent data; if either is missing,
                    // a redirect is requested and the token stays empty for this attempt.
                    Redirector.Md5DaaEvent.Md5DaaRule data = (Redirector.Md5DaaEvent.Md5DaaRule) mEventCore.getEventData(Redirector.Md5DaaEvent.eventId);
                    if (data != null) {
                        String rule = data.getRule();
                        String salt = data.getSalt();

                        if (!TextUtils.isEmpty(salt) && !TextUtils.isEmpty(rule)) {
                            StringBuilder sb = new StringBuilder();
                            String hashStr = Md5.md5Hex((salt + ":" + mUsername + ":" + mNonce).getBytes());
                            // Each 'h' appends the hash and each 's' the salt, with ':' between
                            // positions; any other character adds nothing but still gets a
                            // separator. Rule "hs" gives "<hash>:<salt>", rule "hsh" gives
                            // "<hash>:<salt>:<hash>", and the token is the MD5 hex of that string.
                            for (int i = 0; i < rule.length(); i++) {
                                if ('h' == rule.charAt(i)) {
                                    sb.append(hashStr);
                                } else if ('s' == rule.charAt(i)) {
                                    sb.append(salt);
                                }

                                if (i < rule.length() - 1) {
                                    sb.append(":");
                                }
                            }

                            token = Md5.md5Hex(sb.toString().getBytes());
                        } else {
                            mEventCore.post(new RequestRedirectEvent());
                        }
                    } else {
                        mEventCore.post(new RequestRedirectEvent());
                    }
                }
            }

            // An empty token is still sent; the ping and network parameters below are only added
            // when the token is non-empty.
            builder.setToken(token);

            if (!TextUtils.isEmpty(token)) {
                AuthMessage.Param.Builder pingParamBuilder = AuthMessage.Param.newBuilder();
                pingParamBuilder.setName("ping");
                // The ping value is the heartbeat interval in minutes, as HeartbeatService fills
                // it from getIntervalMinutes.
                pingParamBuilder.setValue(String.valueOf(mPingData.getInterval()));
                builder.addOtherInfo(pingParamBuilder.build());

                if (mNetworkData != null) {
                    AuthMessage.Param.Builder networkTypeParamBuilder = AuthMessage.Param.newBuilder();
                    networkTypeParamBuilder.setName("network");

                    NetService.NetworkEvent.Type type = mNetworkData.getType();
                    // Network type is encoded as 4 for Wi-Fi, 3, 2 and 1 for 4G, 3G and 2G, and 0
                    // for anything else.
                    if (type == NetService.NetworkEvent.Type.WIFI) {
                        networkTypeParamBuilder.setValue(String.valueOf(4));
                    } else if (type == NetService.NetworkEvent.Type.WIRELESS_4G) {
                        networkTypeParamBuilder.setValue(String.valueOf(3));
                    } else if (type == NetService.NetworkEvent.Type.WIRELESS_3G) {
                        networkTypeParamBuilder.setValue(String.valueOf(2));
                    } else if (type == NetService.NetworkEvent.Type.WIRELESS_2G) {
                        networkTypeParamBuilder.setValue(String.valueOf(1));
                    } else {
                        networkTypeParamBuilder.setValue(String.valueOf(0));
                    }

                    builder.addOtherInfo(networkTypeParamBuilder);
                }
            }

            // Only whether the token is empty is logged, never the token itself.
            Logger.i(mTag, "[startAuth] algorithm = " + builder.getAlgorithm() + "; realm = " + mRealm + "; mNonce = " + mNonce + "; token = " + (TextUtils.isEmpty(token) ? "<empty>" : "<hidden>"));

            // The reply comes back through onStateChanged, because onStart registered this object
            // with the agent for AUTH.
            mNebulaAgent.sendMessage(FrameHeader.SignalType.AUTH, null, builder.build());
        }
    }

    @Override
    public void onStateChanged(Transaction transaction) {
        // Cleared first, on every outcome, so the retry posted below can pass canAuth.
        mAuthPending = false;
        // A transaction without a response posts nothing; the next device id or channel change can
        // try again.
        if (transaction.getResponseMessage() != null) {
            AuthResponse response = (AuthResponse) transaction.getResponseMessage();
            if (response.getStatus() == 200) {
                // On status 200, the token that was sent becomes the crypto key.
                CryptoManager.setKey(((AuthRequest)transaction.getRequestMessage()).getToken());
                mEventCore.post(new AuthEvent().setData(true));
            } else if(response.getStatus() == 401 || response.getStatus() == 407) {
                if (response.hasRealm() && response.hasNonce()) {
                    String realm = response.getRealm();
                    String nonce = response.getNonce();

                    // A challenge that repeats the realm and nonce just used means that token was
                    // rejected, so it fails rather than looping; a new pair is stored, persisted
                    // and retried.
                    if (Utility.isSame(realm, mRealm) && Utility.isSame(nonce, mNonce)) {
                         mEventCore.post(new AuthEvent().setData(false));
                    } else {
                        mRealm = realm;
                        mNonce = nonce;

                        if (mPreferences != null) {
                            mPreferences.edit().putString(mNonceKey, mNonce).putString(mRealmKey, mRealm).apply();
                        }

                        // The retry is queued on the event core rather than called inside this
                        // callback.
                        mEventCore.post(new Runnable() {
                            @Override
                            public void run() {
                                startAuth();
                            }
                        });
                    }
                } else {
                    mEventCore.post(new AuthEvent().setData(false));
                }
            } else {
                mEventCore.post(new AuthEvent().setData(false));
            }
        }
    }

    @Override
    public void onPushMessage(PushMessage.Message.Content.MsgType type, Message message, String seqId) {
    }

    @Override
    public void onStart() {
        Logger.d(mTag, "[start]");

        mAuthPending = false;

        // Restores the last challenge, so the first request after a restart can already carry a
        // token.
        mPreferences = mEventCore.getContext().getSharedPreferences("redirect_cache", Context.MODE_PRIVATE);
        if (mPreferences != null) {
            mNonce = mPreferences.getString(mNonceKey, null);
            mRealm = mPreferences.getString(mRealmKey, null);
        }

        mNebulaAgent.addListener(this, FrameHeader.SignalType.AUTH);

        // SnEvent is only needed by the digest branch of startAuth; onStop uses the same check to
        // unsubscribe.
        if (Utility.isBrandMeizu() && !Utility.isFlymeRom()) {
            mEventCore.registerListener(DeviceInfoService.SnEvent.ID, this);
        }
        mEventCore.registerListener(DeviceInfoPushService.DeviceIdEvent.ID, this);
        mEventCore.registerListener(ChannelStateEvent.eventId, this);
        mEventCore.registerListener(HeartbeatService.HeartbeatEvent.ID, this);
        mEventCore.registerListener(NetService.NetworkEvent.ID, this);
    }

    @Override
    public void onStop() {
        Logger.d(mTag, "[stop]");

        mEventCore.unregisterListener(NetService.NetworkEvent.ID, this);
        mEventCore.unregisterListener(HeartbeatService.HeartbeatEvent.ID, this);
        mEventCore.unregisterListener(ChannelStateEvent.eventId, this);
        mEventCore.unregisterListener(DeviceInfoPushService.DeviceIdEvent.ID, this);
        if (Utility.isBrandMeizu() && !Utility.isFlymeRom()) {
            mEventCore.unregisterListener(DeviceInfoService.SnEvent.ID, this);
        }

        mNebulaAgent.removeListener(this, FrameHeader.SignalType.AUTH);
    }

    @Override
    public void onEvent(Event<?> event) {
        // Only the device id and the channel state trigger an attempt; serial number, heartbeat
        // and network data are just kept for the next request.
        if (event.getId() == DeviceInfoPushService.DeviceIdEvent.ID) {
            mUsername = (String) event.getData();
            startAuth();
        } else if (event.getId() == DeviceInfoService.SnEvent.ID) {
            mSerialNumber = (String) event.getData();
        } else if (event.getId() == ChannelStateEvent.eventId) {
            mChannelState = (Channel.State) event.getData();
            startAuth();
        } else if (event.getId() == HeartbeatService.HeartbeatEvent.ID) {
            mPingData = (HeartbeatService.HeartbeatEvent.HeartbeatData) event.getData();
        } else if (event.getId() == NetService.NetworkEvent.ID) {
            mNetworkData = (NetService.NetworkEvent.Data) event.getData();
        }
    }

    /**
     * Non-sticky result of an attempt: true on status 200, false on any rejected reply;
     * HeartbeatService starts pinging on true.
     */
    public static class AuthEvent extends Event<Boolean> {
        public static final int ID = Generator.generate();

        public AuthEvent() {
            super("AuthEvent");

            setSticky(false);
        }

        @Override
        public int getId() {
            return ID;
        }
    }
}
