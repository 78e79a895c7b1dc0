/*
 * Drives a debug-only "engineering mode" menu: createDebugMode shows a list dialog of numbered
 * test entries and maps the tapped position to one action, such as opening a screen, flipping a
 * stored switch, faking a push message, uploading a photo or scheduling an alarm. Several switch
 * entries store a new value in HPerfSet or H5OfflineUtil and then kill the app process. Fake
 * pushes go through pushTestMsg, which posts HPushMsgReceiver.handlePushMsg on a Handler so it
 * runs after the dialog callback returns. The static count field is written only by the alarm
 * entry.
 */
package com.meizu.health.unittest;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.webkit.WebView;

import com.meizu.health.application.HAppCtx;
import com.meizu.health.log.HLog;
import com.meizu.health.main.sport.SportActivity;
import com.meizu.health.main.sport.SportHistoryActivity;
import com.meizu.health.main.sport.TempoChartActivity;
import com.meizu.health.main.ui.base.BaseActivity;
import com.meizu.health.main.ui.blog.BlogMainActivity;
import com.meizu.health.main.ui.city.CityBean;
import com.meizu.health.main.ui.city.CitySettingActivity;
import com.meizu.health.main.ui.city.CityWeather;
import com.meizu.health.main.ui.imageload.HImageUpload;
import com.meizu.health.main.ui.imagescan.ImageScanActivity;
import com.meizu.health.main.ui.more.MoreActivity;
import com.meizu.health.main.ui.pay.HPayManager;
import com.meizu.health.main.ui.web.WebActivity;
import com.meizu.health.main.utils.HFileUtil;
import com.meizu.health.main.video.VideoHelperUtil;
import com.meizu.health.net.HNetManager;
import com.meizu.health.offline.H5OfflineUtil;
import com.meizu.health.plugin.PluginLoadManager;
import com.meizu.health.receiver.HBlutoothReceiver;
import com.meizu.health.receiver.HPushMsgReceiver;
import com.meizu.health.stepcount.StepService;
import com.meizu.health.ucenter.UCenterMgr;
import com.meizu.health.utils.HDialog;
import com.meizu.health.utils.HLauncheId;
import com.meizu.health.utils.HLibDeviceUtils;
import com.meizu.health.utils.HPerfSet;
import com.meizu.health.widget.alert.HEditDialog;
import com.meizu.health.widget.alert.HMenuDialog;
import com.meizu.health.widget.alert.HToast;
import com.meizu.platform.base.AlarmWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Holds static helpers for manual testing; it has no instance state, and createDebugMode is the
 * only public entry point.
 */
public class HTestUtils {


    /**
     * Builds and shows the menu for the given activity; every action reuses that activity as its
     * context, so the activity must still be alive when an item is tapped.
     */
    public static void createDebugMode(final BaseActivity activity) {
        // Does nothing unless HAppCtx reports debug support, and returns quietly for a null
        // activity rather than failing later inside a dialog.
        if (!HAppCtx.isSupportDebug() || activity == null) {
            return;
        }
        // Each label's number is its dialog position plus one, because positions start at 0: the
        // label numbered 8 sits at position 7 and is handled by case 7. The label numbered 19
        // appends HAppCtx.debugMode() as it stands when the menu is built.
        String[] strs =
                new String[]{"1.token过期",
                        "2.离线调试开关", "3.重新登录", "4.退出账户", "5.个人中心",
                        "6.系统网络设置", "7.GPS运动", "8.修改天气数据", "9.推送消息",
                        "10.选择图片", "11.发帖", "12.图表", "13.更多", "14.调试启动页用户参数",
                        "15.消息列表", "16.上传头像", "17.手机IMEI", "18.选择城市",
                        "19.debug登录" + HAppCtx.debugMode(), "20.启动ID", "21Hybird基础测试",
                        "22small测试", "23播放视频", "24.健康首页", "25.城市天气",
                        "26.统计步行", "27.调转手环", "28.WebKit内核信息" , "29.地图轨迹",
                        "30.ListORM数据库", "31.插件下载","32.蓝牙检查","33.免登录支付",
                        "34.新主界面","35.运动历史","36.手环OTA固件升级","37.Hybrid离线更新开关","38.验证闹钟"};
        HMenuDialog.createMenuDialog(activity, "工程模式", "", strs,
                new HMenuDialog.MenuListItemClickListener() {
                    @Override
                    public void onDialogItemClick(int position) {
                        // Positions that have no case here, such as 20 and 28, fall through the
                        // switch and do nothing.
                        switch (position) {
                            case 0:
                                // Calls errorLogin with code 13 and no listener, so no result is
                                // reported back here.
                                UCenterMgr.get().errorLogin(activity, 13, null);
                                break;
                            case 1:
                                // The current value is read before the dialog opens, and it is
                                // only shown in the message; both buttons set the switch outright
                                // rather than toggling it.
                                final boolean isOffline = H5OfflineUtil.isOffline();
                                HDialog.createPromptDialog(activity.getContext(),"离线数据开关","当前状态:"+isOffline,
                                        "开启","关闭", new HDialog.PromptDialogListener() {
                                            @Override
                                            public void onCancel() {
                                                // The new switch value is stored first and the
                                                // process is killed right after, so nothing else in
                                                // this run goes on with the old setting.
                                                H5OfflineUtil.enableOffline(false);
                                                android.os.Process.killProcess(android.os.Process.myPid());
                                            }
                                            @Override
                                            public void onSure() {
                                                H5OfflineUtil.enableOffline(true);
                                                android.os.Process.killProcess(android.os.Process.myPid());
                                            }
                                        });
                                break;
                            case 2:
                                // Same errorLogin call as position 0 but with code 14; the
                                // listener ignores both success and error.
                                UCenterMgr.get().errorLogin(activity,
                                        14, new UCenterMgr.UcenterAuthListener() {
                                            @Override
                                            public void onSuccess(String token, int uid) {

                                            }

                                            @Override
                                            public void onError(int errcode, String msg) {

                                            }
                                        });
                                break;
                            case 3:
                                HDialog.createPromptDialog(activity, "退出app",
                                        "", "确定", "", new HDialog.PromptDialogListener() {

                                            @Override
                                            public void onCancel() {
                                            }

                                            @Override
                                            public void onSure() {
                                                // Asks for an app exit by sending a broadcast with
                                                // the action com.meizu.health.exitapp; whatever acts
                                                // on it is registered elsewhere.
                                                Intent intent = new Intent();
                                                intent.setAction("com.meizu.health.exitapp");
                                                activity.sendBroadcast(intent);
                                            }
                                        });
                                break;
                            case 4:
                                // WebActivity receives its page title and URL through the
                                // title_web and url_web extras, the same keys that WebTestActivity
                                // reads.
                                Intent intent0 = new Intent();
                                intent0.putExtra("title_web", "个人中心");
                                String healthurl = "http://h5-iot.example/iot/health";
                                intent0.putExtra("url_web", healthurl);
                                activity.startActivity(WebActivity.class, intent0);
                                break;
                            case 5:
                                HDialog.createPromptDialog(activity,
                                        "无网络连接,请检查网络", "",
                                        "设置网络", "取消", new HDialog.PromptDialogListener() {

                                            @Override
                                            public void onCancel() {
                                            }

                                            @Override
                                            public void onSure() {
                                                // Opens the system Settings screen only when the
                                                // user confirms.
                                                Intent netintent =
                                                        new Intent(
                                                                android.provider.Settings.ACTION_SETTINGS);
                                                activity.startActivity(netintent);
                                            }
                                        });
                                break;
                            case 6:
                                activity.startActivity(SportActivity.class);
                                break;
                            case 7:
                                // The stored city_last_weather string is the dialog's starting
                                // text. Saving overwrites that same key with whatever the user
                                // typed, even an empty string.
                                String weatherdata =
                                        HPerfSet.getString("city_last_weather");
                                HEditDialog.createPromptDialog(activity, "修改天气", weatherdata,
                                        "保存", "取消", new HEditDialog.EditDialogListener() {

                                            @Override
                                            public void onCancel() {
                                            }

                                            @Override
                                            public void onSure(String msg) {
                                                HPerfSet.putString("city_last_weather", msg);
                                            }
                                        });

                                break;
                            case 8:
                                // The push.json asset is read on the tap, before the dialog opens,
                                // so it is the content the "sure" button sends.
                                String json_helper = HFileUtil.getStringFromAssets(activity.getContext(),"push.json");
                                HDialog.createPromptDialog(activity.getContext(),
                                        "推送消息", "选择推送类型", "小助手消息", "管理员消息",
                                        new HDialog.PromptDialogListener() {
                                            @Override
                                            public void onCancel() {
                                                // The cancel button sends a fixed JSON message with
                                                // code 3.
                                                String msgback =  "{\n" +
                                                        "\"code\":3,\n" +
                                                        "\"title\":\"你好3,我是系统消息\",\n" +
                                                        "\"data\":\"公告内容，由管理人员填写的文字\"\n" +
                                                        "}";
                                                pushTestMsg(activity.getContext(), msgback);
                                            }

                                            @Override
                                            public void onSure() {
                                                // The sure button sends two messages: the asset
                                                // content at once, then a code 2 message 6 * 1000 =
                                                // 6000 ms later.
                                                pushTestMsg(activity.getContext(), json_helper);
                                                String msgnormal =  "{\n" +
                                                        "\"code\":2,\n" +
                                                        "\"title\":\"你好2,我是粉丝消息\",\n" +
                                                        "\"data\":\"公告内容，由管理人员填写的文字\"\n" +
                                                        "}";
                                                pushTestMsg(activity.getContext(), msgnormal, 6 * 1000);

                                            }
                                        });
                                break;
                            case 9:
                                // Picture selection only logs how many paths came back, with 0 for
                                // a null list.
                                ImageScanActivity.choosePictureFromDevice(activity, 9, new ImageScanActivity.ChoosePicCallBack() {

                                    @Override
                                    public void onResult(List<String> path) {
                                        HLog.d("choosePictureFromDevice:" + (path == null ? 0 : path.size()));
                                    }
                                });

                                break;
                            case 10:
                                // Starts BlogMainActivity with an empty color_actionbar extra.
                                Intent smintent20 = new Intent();
                                smintent20.setClass(activity.getContext(), BlogMainActivity.class);
                                smintent20.putExtra("color_actionbar", "");
                                activity.startActivity( smintent20);
                                break;
                            case 11:
                                activity.startActivity(TempoChartActivity.class);
                                break;
                            case 12:
                                activity.startActivity(MoreActivity.class);
                                break;
                            case 13:
                                // debug_navi_user is false when it has never been stored. The
                                // buttons write true or false and then kill the process, in the
                                // same way as the offline switch above.
                                final boolean debugUserParam =  HPerfSet.getBoolean("debug_navi_user",false);
                                HDialog.createPromptDialog(activity.getContext(),"用户参数调试开关","当前状态:"+debugUserParam,
                                        "开启调试","正常流程", new HDialog.PromptDialogListener() {
                                            @Override
                                            public void onCancel() {
                                                HPerfSet.putBoolean("debug_navi_user",false);
                                                android.os.Process.killProcess(android.os.Process.myPid());
                                            }
                                            @Override
                                            public void onSure() {
                                                HPerfSet.putBoolean("debug_navi_user",true);
                                                android.os.Process.killProcess(android.os.Process.myPid());
                                            }
                                        });

                                break;
                            case 14:
                                // Opens the message list page in WebActivity with a url_web extra
                                // only and no title_web extra.
                                final Intent in = new Intent();
                                in.putExtra("url_web", "http://h5-iot.example/iot/my-message");
                                activity.startActivity(WebActivity.class, in);

                                break;
                            case 15:
                                ImageScanActivity.choosePictureFromDevice(activity, 9, new ImageScanActivity.ChoosePicCallBack() {

                                    @Override
                                    public void onResult(List<String> filepaths) {
                                        HLog.d("choosePictureFromDevice:" + (filepaths == null ? 0 : filepaths.size()));
                                        // A cancelled or empty pick ends here, before any upload
                                        // object is created.
                                        if (filepaths == null || filepaths.isEmpty()) {
                                            return;
                                        }
                                        // Only the first chosen path is uploaded, however many the
                                        // picker returned.
                                        ArrayList<String> photo = new ArrayList<String>();
                                        photo.add(filepaths.get(0));
                                        // This local variable has the same name as its class. On
                                        // the next line, HImageUpload.submit calls this instance,
                                        // while HImageUpload.PictureMsgListaner inside the new
                                        // expression still names the nested type.
                                        HImageUpload HImageUpload = new HImageUpload(photo);
                                        HImageUpload.submit(activity, "", new HImageUpload.PictureMsgListaner() {
                                            @Override
                                            public void onSuccess() {

                                            }

                                            @Override
                                            public void onError(String msg) {
                                                HLog.d("onError:" + msg);
                                                HToast.show(activity, msg);
                                            }

                                            @Override
                                            public void onUploadPicture(List<String> urls) {
                                                 // Guards against a null URL list; when there are
                                                 // URLs, only the first one is shown in the toast.
                                                 int count = urls == null ? 0 : urls.size();
                                                if (count > 0) {
                                                    String image_url = urls.get(0);
                                                    HToast.show(activity,"提交成功:image_url:"+image_url);
                                                }
                                            }
                                        });
                                    }
                                });
                                break;
                            case 16:
                                // The device ID is only written to the log.
                                String imei = HLibDeviceUtils.getDeviceId(activity);
                                HLog.d("imei:" + imei);
                                break;
                            case 17:
                                // Starts the city picker with a CityBean whose code and name are
                                // both empty, and shows the picked code and name together in a
                                // toast.
                                String code = "";
                                String name = "";
                                CityBean curcity = new CityBean(code, name);
                                CitySettingActivity.createCityLocation(activity, curcity, new CitySettingActivity.CityLocationCallBack() {
                                    @Override
                                    public void onResult(String code, String name) {
                                        HToast.show(activity.getContext(),code+name);
                                    }
                                });
                                break;
                            case 18:
                                // Flips the debug flag. The label numbered 19 keeps the old value
                                // until the menu is built again.
                                HAppCtx.setDebugMode(!HAppCtx.debugMode());//debug切换
                                break;
                            case 19:
                                // Shows the value from HLauncheId.getAppLaunchId() in a toast.
                                long launchId = HLauncheId.getAppLaunchId();
                                HToast.show(activity.getContext(),"launchId:"+launchId);
                                break;

                            case 21:
                                activity.startActivity(SmallTestActivity.class);
                                break;
                            case 22:
                                // Passes a fixed video deep link to VideoHelperUtil using the
                                // activity's base context.
                                String video = "meizuvideo://detail?type=2&id=5683898&cpSource=MEIZU&title=-欧洲杯激战正酣布拉特爆猛料：欧足联抽签作弊";
                                VideoHelperUtil.playMeizuVideo(activity.getBaseContext(),video);
                                break;
                            case 23:
                                // Loads the same health page as position 4, but in
                                // WebTestActivity, under a different title.
                                Intent healthin = new Intent();
                                healthin.putExtra("title_web", "验证首页健康");
                                healthin.putExtra("url_web", "http://h5-iot.example/iot/health");
                                activity.startActivity(WebTestActivity.class,healthin);
                                break;
                            case 24:
                                // Both the weather result and the failure message are only logged.
                                CityWeather.getCityWeather(activity, new CityWeather.CityWeatherListener() {
                                    @Override
                                    public void onComplete(String cityweather) {
                                        HLog.d("getCityWeather:"+cityweather);
                                    }

                                    @Override
                                    public void onFailed(int errcode, String errmsg) {
                                        HLog.d("getCityWeather:"+errmsg);
                                    }
                                });
                                break;
                            case 25:
                                // Each step callback logs the step info and shows it in a toast;
                                // the numeric step count is not used.
                                StepService.startStep(activity, new StepService.StepListener() {
                                    @Override
                                    public void onStep(int stepCont,String stepinfo) {
                                        HLog.d("stepinfo, "+stepinfo);
                                        HToast.show(activity.getContext(),"计步："+stepinfo);
                                    }
                                });

                                break;
                            case 26:
                                Intent bandintent = new Intent();
                                // Starts an activity by action name alone, so whichever component
                                // handles com.meizu.health.plugin.mband is resolved by the system.
                                bandintent.setAction("com.meizu.health.plugin.mband");
                                activity.startActivity(bandintent);
                                break;
                            case 27:
                                // Creates a throwaway WebView only to read its user-agent string.
                                // The string is shown as the title of a dialog that has no
                                // listener.
                                String info = new WebView(activity.getBaseContext()).getSettings().getUserAgentString();
                                HDialog.createPromptDialog(activity,info,"","确定","",null);
                                break;
                            case 29:
                                // Schedules a task with an empty body on a one-thread pool: the
                                // first run is immediate and it repeats every 3000 ms.
                                ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
                                executor.scheduleAtFixedRate(new Runnable() {
                                    public void run() {

                                    }
                                }, 0, 3000, TimeUnit.MILLISECONDS);
                                break;
                            case 30:
                                // The plugin load reports progress, completion with file and ID,
                                // and errors only through the log.
                                PluginLoadManager.loadDevicePlugin(activity.getBaseContext(), 4, new PluginLoadManager.ILoadListener() {
                                    @Override
                                    public void onProgress(int pos) {
                                        HLog.d("onProgress, "+pos);
                                    }

                                    @Override
                                    public void onComplete(String file, String hybirdId) {
                                        HLog.d("onComplete,name:"+file+",pkg:"+hybirdId);
                                    }

                                    @Override
                                    public void onError(String error) {
                                        HLog.d("onError, "+error);
                                    }
                                });
                                break;
                            case 31:
                                // Shows the Bluetooth result as the title of a one-button dialog
                                // that has no listener.
                                HBlutoothReceiver.checkBlutooth(activity, new HBlutoothReceiver.BlutoothOpenListener() {
                                    @Override
                                    public void onResult(boolean enable) {
                                        HDialog.createPromptDialog(activity,"蓝牙状态"+enable,"","确定","",null);
                                    }
                                });
                                break;
                            case 32:
                                // Calls extPayUnLogin with an empty string as its second argument.
                                HPayManager.get().extPayUnLogin(activity.getContext(),"");
                                break;
                            case 34:
                                activity.startActivity(SportHistoryActivity.class);
                                break;
                            case 36:
                                // Same store-then-kill pattern as the offline switch, applied to
                                // H5OfflineUtil's update flag.
                                final boolean isEnableUpdate = H5OfflineUtil.isEnableUpdate();
                                HDialog.createPromptDialog(activity.getContext(),"hybrid更新开关","当前状态:"+isEnableUpdate,
                                        "开启更新","关闭更新", new HDialog.PromptDialogListener() {
                                            @Override
                                            public void onCancel() {
                                                H5OfflineUtil.setEnableUpdate(false);
                                                android.os.Process.killProcess(android.os.Process.myPid());
                                            }
                                            @Override
                                            public void onSure() {
                                                H5OfflineUtil.setEnableUpdate(true);
                                                android.os.Process.killProcess(android.os.Process.myPid());
                                            }
                                        });
                                break;
                            case 37:
                                // Schedules a 10 * 1000 = 10000 ms alarm tagged htest; each run
                                // raises count and logs it, for example alarmWrapper:1 on the
                                // first run.
                                AlarmWrapper alarmWrapper = new AlarmWrapper(activity,"htest");
                                alarmWrapper.schedule(10*1000,new Runnable(){
                                    @Override
                                    public void run() {
                                        count++;
                                        HLog.d("alarmWrapper:"+count);
                                    }
                                },true,true);
                                break;
                        }
                    }

                    @Override
                    public void onBack() {
                    }
                }, true, true);
    }
    /**
     * Counts runs of the position 37 alarm task since the class was loaded; nothing resets it.
     */
    private static int count=0;
    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one, such as the UI thread that dialog callbacks run on. Even with a 0 ms delay, the
     * push is handled on a later pass of that Looper, after the current callback returns.
     */
    private static void pushTestMsg(final Context context, final String msg) {
        Handler handler =new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                HPushMsgReceiver.handlePushMsg(context, msg);
            }
        }, 0 * 1000);
    }

    /**
     * Like the overload above but with a caller-given delay in milliseconds; for example, 6 * 1000
     * runs handlePushMsg about six seconds later.
     */
    private static void pushTestMsg(final Context context, final String msg,long postdelay) {
        Handler handler =new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                HPushMsgReceiver.handlePushMsg(context, msg);
            }
        }, postdelay);
    }

    /**
     * A string result callback for HNetManager that only logs: the file name on success, and a
     * fixed line on error that leaves out the error code and message.
     */
    private static class DownCallBack extends HNetManager.ResultCallback<String> {

        @Override
        public void onError(int errcode, String msg) {
            HLog.d("onError:");
        }

        @Override
        public void onResponse(String filename) {
            HLog.d("downsucess:" + filename);
        }
    }
}
