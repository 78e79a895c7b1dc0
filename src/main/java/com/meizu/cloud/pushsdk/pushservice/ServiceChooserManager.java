/*
 * Decides, for each intent reaching the push service, whether this package runs the push channel
 * or hands the intent to another package, and reports the result through PushStatusListener's
 * onPushStart or onPushStop. The host comes from the encrypted setting read by SystemUtils. With
 * no setting, packages are ranked by configPriorityByPackageName and the top one is asked with a
 * request_token carrying this package's name. The asked package answers with a response_token
 * action, and the asker then stops. Meanwhile AskCurrentPackageNameCounter waits per candidate and
 * moves down the list, ending by telling this package to start itself.
 */
package com.meizu.cloud.pushsdk.pushservice;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.meizu.cloud.pushsdk.util.SystemUtils;
import com.meizu.platform.util.Logger;

import java.util.List;

/**
 * 根据当前设置的包名和优先级列表选择由哪个包运行pushService，
 * 必要时通过request token / response token 与其他包协商，并用countDown等待响应
 */
public class ServiceChooserManager {

    private static final String TAG = "ServiceChooserManager";
    private Context context;
    private AskCurrentPackageNameCounter askCurrentPackageNameCounter;
    private PushStatusListener pushStartListener;

    public ServiceChooserManager(Context context, final PushStatusListener pushStartListener) {
        this.context = context;
        this.pushStartListener = pushStartListener;
        // Times out after 10,000 ms with 1,000 ms ticks; the one instance is reused for every
        // candidate and is restarted from onFinish.
        this.askCurrentPackageNameCounter = new AskCurrentPackageNameCounter(10 * 1000, 1000, context);
    }

    public void processCommand(Intent pushCommand) {

        String currentSettingPackageName = SystemUtils.getCurrentSettingPackageName(context);

        // A null intent with this package as the configured host, such as a service restart,
        // starts the channel directly. A null intent in any other package matches no branch and
        // does nothing.
        if (pushCommand == null && context.getPackageName().equals(currentSettingPackageName)) {
            Logger.e(TAG, "pushService restart start current "+context.getPackageName() + " MzPushService");
            pushStartListener.onPushStart();
        } else if (pushCommand != null && pushStartListener != null) {
            // An intent with no action, aimed explicitly at a component in com.meizu.cloud, starts
            // the channel without consulting the setting.
            if (pushCommand.getAction() == null && pushCommand.getComponent() != null &&
                "com.meizu.cloud".equals(pushCommand.getComponent().getPackageName())) {
                pushStartListener.onPushStart();
                Logger.e(TAG, "com.meizu.cloud bind start channel");
            } else {
                Logger.i(TAG, "pushcomand action " + pushCommand.getAction());
                // With a configured host, this package either starts, stops on request, or
                // forwards the intent to the host and stops.
                if (!TextUtils.isEmpty(currentSettingPackageName)) {
                    if (context.getPackageName().equals(currentSettingPackageName)) {
                        Logger.e(TAG, "start current setting push service package " + currentSettingPackageName);
                        pushStartListener.onPushStart();
                    } else if (pushCommand.hasExtra("require_stop_itself") && pushCommand.getBooleanExtra("require_stop_itself", false)) {
                        Logger.i(TAG, "curent package " + context.getPackageName() + " need stop itself");
                        pushStartListener.onPushStop();
                    } else {
                        // Forwarding reuses the incoming intent with its action and extras and
                        // only retargets it to the host's MzPushService.
                        pushCommand.setClassName(currentSettingPackageName, "com.meizu.cloud.pushsdk.pushservice.MzPushService");
                        context.startService(pushCommand);
                        Logger.e(TAG, "redirect register request to " + currentSettingPackageName + " and stop " + context.getPackageName() + " itself");
                        pushStartListener.onPushStop();
                    }
                } else {
                    // No host is configured: the START action always starts this package, and
                    // anything else goes into the token negotiation below.
                    if ("com.meizu.pushservice.action.START".equals(pushCommand.getAction())) {
                        Logger.i(TAG, "pushService otherIntent action " + pushCommand.getAction());
                        pushStartListener.onPushStart();
                    } else {

                        String requestToken = pushCommand.getStringExtra("request_token");
                        // request_token holds the asking package's name. For example, a request
                        // from p.q is answered to p.q with encrypt("p.q:" + current millis).
                        if (!TextUtils.isEmpty(requestToken)) {
                            Logger.i(TAG, "package " + context.getPackageName() + " receive request token " + requestToken);
                            //合并Token和时间
                            String response_token = SystemUtils.encrypt(requestToken + ":" + System.currentTimeMillis());
                            Logger.i(TAG, "sender response to package " + requestToken);
                            //响应请求
                            Intent response = new Intent();
                            response.setAction("com.meizu.flyme.push.response.token");
                            response.putExtra("response_token", response_token);
                            response.setClassName(requestToken, "com.meizu.cloud.pushsdk.pushservice.MzPushService");
                            context.startService(response);
                        }

                        // decrypt returns null for a missing or undecodable extra, which the
                        // isEmpty check below covers. This runs even after a response was just
                        // sent, so one intent can both answer and continue.
                        String responseToken = SystemUtils.decrypt(pushCommand.getStringExtra("response_token"));
                        // The substring test matches a decrypted "name:millis" that contains this
                        // package's name, meaning an answer to this package's own request.
                        // Cancelling the counter stops further candidates from being asked.
                        if ("com.meizu.flyme.push.response.token".equals(pushCommand.getAction()) && !TextUtils.isEmpty(responseToken) && responseToken.contains(context.getPackageName())) {
                            if (askCurrentPackageNameCounter != null) {
                                askCurrentPackageNameCounter.cancel();
                            }
                            Logger.i(TAG, "stop current package " + context.getPackageName() + " pushService " + " cancel alarm");
                            pushStartListener.onPushStop();
                        } else if (pushCommand.hasExtra("request_start_itself") && pushCommand.getBooleanExtra("request_start_itself", false)) {
                            Logger.i(TAG, "no response start so start " + context.getPackageName() + " itself");
                            pushStartListener.onPushStart();
                        } else {
                            // Re-reads the setting. Since it was empty above, the start or forward
                            // branches here apply only if it changed in between.
                            String packageName = SystemUtils.getCurrentSettingPackageName(context);
                            Logger.i(TAG, "find current pushservice packageName " + packageName);
                            if (!TextUtils.isEmpty(packageName)) {
                                if (context.getPackageName().equals(packageName)) {
                                    Logger.i(TAG, "current package service can start push channel");
                                    pushStartListener.onPushStart();
                                } else {
                                    Logger.i(TAG, "current package service can not start push start package " + packageName);
                                    pushCommand.setClassName(packageName, "com.meizu.cloud.pushsdk.pushservice.MzPushService");
                                    context.startService(pushCommand);
                                    pushStartListener.onPushStop();
                                }
                            } else {
                                // The list has com.meizu.cloud first, then the others in sorted
                                // order. Its head is asked, and the rest become the counter's wait
                                // list. Example: from p.b with [com.meizu.cloud, p.a, p.b],
                                // com.meizu.cloud is asked and the wait list is [p.a, p.b].
                                List<String> askList = SystemUtils.configPriorityByPackageName(context);
                                String currentPriorityPackageName = askList.remove(0);
                                Logger.i(TAG, "current higher priority package " + currentPriorityPackageName
                                        + " can startRegister itself " + context.getPackageName().equals(currentPriorityPackageName));
                                if (context.getPackageName().equals(currentPriorityPackageName)) {
                                    pushStartListener.onPushStart();
                                } else {
                                    Logger.i(TAG, "current response packageName=" + currentPriorityPackageName);
                                    // The asker names itself so that the target knows where to
                                    // send its response.
                                    pushCommand.putExtra("request_token", context.getPackageName());
                                    pushCommand.setClassName(currentPriorityPackageName, "com.meizu.cloud.pushsdk.pushservice.MzPushService");
                                    context.startService(pushCommand);
                                    // Intent and list are stored before start so that onFinish
                                    // finds them on expiry.
                                    askCurrentPackageNameCounter.setAskIntent(pushCommand);
                                    askCurrentPackageNameCounter.setWaitPackageNameList(askList);
                                    askCurrentPackageNameCounter.start();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * On each expiry without an answer, asks the next package in the wait list. It shares the
     * mutable ask intent and list set by processCommand.
     */
    public class AskCurrentPackageNameCounter extends CountDownTimer {
        private Context context;
        private Intent intent;
        private List<String> waitPackageNameList;
        public AskCurrentPackageNameCounter(long millisInFuture, long countDownInterval, Context context) {
            super(millisInFuture, countDownInterval);
            this.context = context;
        }

        /**
         * Leaves context null, so onFinish on an instance built this way only logs.
         */
        public AskCurrentPackageNameCounter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void setWaitPackageNameList(List<String> waitPackageNameList) {
            this.waitPackageNameList = waitPackageNameList;
        }

        public void setAskIntent(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks only log the remaining whole seconds.
            Logger.i(ServiceChooserManager.TAG, "onTick time " + millisUntilFinished / 1000);
        }

        @Override
        public void onFinish() {
            // All three fields must be set; otherwise the expiry is only logged.
            if (context != null && waitPackageNameList != null && intent != null) {
                // Each expiry consumes one candidate. Example: in p.b with [p.a, p.b], the first
                // expiry asks p.a and restarts, and the second reaches p.b itself.
                String packageName = waitPackageNameList.remove(0);
                if (!TextUtils.isEmpty(packageName)) {
                    Logger.i(ServiceChooserManager.TAG, "onFinish ticker send response packageName " + packageName);
                    if (packageName.equals(context.getPackageName())) {
                        // The list reached this package, so no candidate answered. Dropping
                        // request_token keeps the intent from being handled as a request, and
                        // request_start_itself makes processCommand start the channel.
                        intent.removeExtra("request_token");
                        intent.putExtra("request_start_itself", true);
                        intent.setClassName(packageName, "com.meizu.cloud.pushsdk.pushservice.MzPushService");
                        context.startService(intent);
                        Logger.i(ServiceChooserManager.TAG, "no other service response restart itself " + packageName + " cancel alarm");
                        cancel();
                    } else  {
                        // Asks the next candidate and restarts the full wait.
                        intent.putExtra("request_token", context.getPackageName());
                        intent.setClassName(packageName, "com.meizu.cloud.pushsdk.pushservice.MzPushService");
                        context.startService(intent);
                        start();
                    }
                } else {
                    // An empty name ends the search.
                    Logger.i(ServiceChooserManager.TAG, "no other pushService package");
                    cancel();
                }
            } else {
                Logger.i(ServiceChooserManager.TAG, "counterDown dont init params");
            }
        }
    }

    public interface PushStatusListener {
        void onPushStart();
        void onPushStop();
    }
}
