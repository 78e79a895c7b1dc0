/*
 * Acts as the single entry point of the BLE SDK. init2 stores the application context, the host
 * bridge and the manifest keys, and builds the broadcast receivers. initBleSdk then picks a client
 * for the device's BLE stack and wires the request manager, scanner, data-sync manager and
 * receivers to it. Lower layers report events through notifyBleConnectResult, which updates the
 * client's connection state, toggles the reconnect flag and forwards codes through notifyCallbacks
 * to the listeners and the bridge. The context, the last device's name and address, and the
 * callback list are static, so every instance shares them; destroy undoes initBleConnect's
 * registrations.
 */
package com.fenvatia.blesdk.framewrok.core;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.fenvatia.blesdk.bluetooh.BleBussinessDataSyncManager;
import com.fenvatia.blesdk.bluetooh.BleUtils;
import com.fenvatia.blesdk.bluetooh.bean.BleScanResult;
import com.fenvatia.blesdk.bluetooh.bean.DeviceProfile;
import com.fenvatia.blesdk.bluetooh.bean.DissConnectType;
import com.fenvatia.blesdk.boardcast.ScreenInfoReceiver;
import com.fenvatia.blesdk.common.BlePreference;
import com.fenvatia.blesdk.common.BodyCompositionCalculator;
import com.fenvatia.blesdk.common.CommonConfig;
import com.fenvatia.blesdk.common.NumberRounder;
import com.fenvatia.blesdk.db.WeightStandardRepo;
import com.fenvatia.blesdk.external.BLESDK;
import com.fenvatia.blesdk.external.BleBussinessDataCallback;
import com.fenvatia.blesdk.external.BleConnectListenerAction;
import com.fenvatia.blesdk.external.BleResponse;
import com.fenvatia.blesdk.external.BleResponse.BleResponseCode;
import com.fenvatia.blesdk.external.BleResponse.BleResponseDataCode;
import com.fenvatia.blesdk.external.BleSyncDataListener;
import com.fenvatia.blesdk.external.BleUserBase;
import com.fenvatia.blesdk.external.EnumStandardDateType;
import com.fenvatia.blesdk.external.IBluetoothAppBridge;
import com.fenvatia.blesdk.external.WeightDetail;
import com.fenvatia.blesdk.external.WeightStandard;
import com.fenvatia.blesdk.framewrok.core.AbstractClientBle.ConnState;
import com.fenvatia.blesdk.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class BleFactory
implements BleConnectBroadcastAdapter {

	/**
	 * Bound to the main looper; notifyBleConnectResult posts read events through it so they reach
	 * callbacks on the main thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Name and address of the last device reported connected; connect() blanks both before
	 * starting a scan.
	 */
	private static String deviceName = "";
	private static String deviceAddress = "";
	/**
	 * requestBluetoothEnable launches the system enable dialog only while this is 0. The
	 * adapter-off broadcast resets it, so the prompt can appear once more.
	 */
	private int enableRequestCount;

	private AbstractClientBle bleClient;
	private BleUserBase boundUser;
	/**
	 * Null until init2 creates it, and null again after clearCallbacks empties a non-empty list.
	 * Copy-on-write lets notifyCallbacks iterate while listeners are added or removed.
	 */
	private static CopyOnWriteArrayList<BleBussinessDataCallback> callbacks = null;
	private String appKey ;
	private String appSecret ;
	/**
	 * Searched by exact device name in findScanValue and findScannedDevice.
	 */
	private static ArrayList<DeviceProfile> scannedDevices = new ArrayList<DeviceProfile>();
	public static Context appContext;
	public static Context getAppContext() {
		return appContext;
	}

	private static String mainActivityName ;
	private static BleFactory instance;
	private BleBroadcastReceiver bleBroadcastReceiver;
	private AdapterStateReceiver adapterStateReceiver;
	private BleScanner bleScanner = null;
	private  BLESDK bleSdkType;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Set to true only at the end of a successful initBleSdk.
	 */
	private boolean initialized;
	private IBluetoothAppBridge appBridge;
	private WeightStandardRepo weightDatabase;
	/**
	 * User id decoded from the last scale record by parseDataCode.
	 */
	private int deviceUserId;
	private BleRequestManager bleEventManager;
	private ScreenInfoReceiver screenInfoReceiver;
	/**
	 * Gates the screen-on reconnect step after a disconnect (code 5 in notifyBleConnectResult).
	 * connect and connectAssignedDevice set it; disconnect clears it unless the type is a timeout.
	 */
	private boolean reconnectEnabled = true;
    BleBussinessDataSyncManager dataSyncManager;

	public boolean isInitialized(){
		return initialized;
	}
	public String getAppKey() {
		return appKey;
	}

	public Handler getMainHandler() {
		return mainHandler;
	}

	/**
	 * The holder class creates the object on first access, so instance ends up as the holder's
	 * single object.
	 */
	public static BleFactory getInstance() {
		if(instance == null){
			instance = createInstance();
		}
		return instance;
	}

	public int getCurrentUserId() {
		// Needs appBridge and its current user to be non-null.
		return appBridge.getCurrentUser().getUserId();
	}
	/**
	 * Persists the JSON that getBindUser parses when the bridge has no current user and nothing is
	 * cached.
	 */
	public void saveBindUser(String userJson) {
		BlePreference.getInstance(appContext).setBindBleUser(userJson);

	}

	//读数据
	public void syncData(String[] bleArrStr,BleSyncDataListener listener){
		// Does nothing until initBleSdk has built the data-sync manager.
		if(dataSyncManager!=null){
			dataSyncManager.syncBleDataAsync(bleArrStr, listener);
		}
	}

	//停止读数据
	public void stopSync(String[] bleStr){
		if(dataSyncManager!=null){
			dataSyncManager.startSyncBleData(bleStr);
		}
	}

	/**
	 * 绑定用户
	 * @param user
	 */
	@SuppressWarnings("deprecation")
	public void bindUser(BleUserBase user) {
		// The completion result is discarded, because NoopBusinessCallback's complete is empty.
		BleUtils.sendUserData(
				getAppContext(), new NoopBusinessCallback(this),null, true,
				user);
	}

	private static BleFactory createInstance() {
		return SingletonHolder.instance;
	}

  /**
   * Must run before initBleSdk, since it sets appContext, the bridge and the receivers that
   * initBleSdk and initBleConnect register. Replacing the callback list drops every listener added
   * before this call.
   */
  public BleFactory init2(Context context, IBluetoothAppBridge appGateway) {
    if (bleClient != null && context == appContext) {
      destroy(); // the last session's receivers in this app go first, or each event arrives twice
    }
    BleFactory.appContext = context;
    this.appBridge = appGateway;
    BleFactory.callbacks = new CopyOnWriteArrayList<BleBussinessDataCallback>();
    adapterStateReceiver = new AdapterStateReceiver(context);
    bleBroadcastReceiver = new BleBroadcastReceiver();
    screenInfoReceiver = new ScreenInfoReceiver(context);
    ApplicationInfo appInfo = null;
    try {
      appInfo = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(),
              PackageManager.GET_META_DATA);
    } catch (NameNotFoundException e) {
      e.printStackTrace();
    }
    // FENVATIA_APPKEY is read as an int metadata value and turned into text; for example, 12345
    // becomes "12345".
    appKey = String.valueOf(appInfo.metaData.getInt("FENVATIA_APPKEY"));
    appSecret = appInfo.metaData.getString("FENVATIA_APPSECRET");
    weightDatabase = new WeightStandardRepo(context);
	return instance;
  }

  public AbstractClientBle getBleClient() {
    return bleClient;
  }

	public String getAppSecret() {
		return appSecret!=null ? appSecret : "fenvatia_open";
	}

	/**
	 * Lookup order is the bridge's current user, then the cached boundUser, then the stored JSON,
	 * which is parsed and cached. With no bridge it returns null, even if a user was cached. If
	 * the JSON fails to parse, boundUser stays null.
	 */
	public BleUserBase getBindUser() {
		// 优先用外部传过来的user
    if (appBridge != null) {
      if (appBridge.getCurrentUser() != null) {
        return appBridge.getCurrentUser();
      }

      if (boundUser != null) {
        return boundUser;
      }

      String userJson = BlePreference.getInstance(appContext).getBindBleUser();
      if (userJson != null) {
        try {
          boundUser = new BleUserBase(new JSONObject(userJson));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      return boundUser;
    }

		return null;

	}
	/**
	 * 重置用户
	 * @param macString
	 */
	public void resetSync(String macString){
		if (bleScanner!= null){bleScanner.resetDevice(macString);}
    if (dataSyncManager != null) {
      dataSyncManager.reset(null);
    }
	}

  /**
   * Each call builds a fresh sync manager and scanner and hands the client to the request manager.
   * The broadcast receiver's static adapters are pointed at this factory and the scanner before
   * registering, so the first broadcast already has handlers. A registration error is logged and
   * setup continues.
   */
  protected void initBleConnect(AbstractClientBle ble) {
    if (callbacks != null) {
      callbacks.clear();
    }
    dataSyncManager = new BleBussinessDataSyncManager(appContext);
    dataSyncManager.register();
    bleEventManager = BleRequestManager.getInstance(appContext);
    bleEventManager.setClient(ble);
    bleScanner = new BleScanner();
    bleScanner.setClient(ble);

    try {
      BleBroadcastReceiver.setConnectAdapter(this);// 绑定接收后的处理
      BleBroadcastReceiver.setScannerAdapter(bleScanner);// 绑定scanner
      if (bleBroadcastReceiver != null)
        bleBroadcastReceiver.register(appContext);
      if (adapterStateReceiver != null)
        adapterStateReceiver.register();
    } catch (Exception e) {
      e.printStackTrace();
    }
    com.fenvatia.blesdk.log.Log.debug("BleFactory",
        "initBleConnect sdk: " + bleEventManager + ":" + bleScanner);
  }

	/**
	 * Requires init2 first, because screenInfoReceiver and appContext come from there. The stack
	 * type picks the client: BROADCOM, ANDROID or SAMSUNG each get their own class, while
	 * NOT_SUPPORTED broadcasts BLE_NOT_SUPPORTED and returns false.
	 */
	public boolean initBleSdk() {
		if (appContext == null){
			android.util.Log.e("BleFactory", "applicationcontext is null,please check ClientBleFactory init(Context context) mothod......");
			return false;
		}

		bleSdkType = BleUtils.getBleSdkType(appContext);

		if (bleSdkType == BLESDK.NOT_SUPPORTED) {
			Intent it = new Intent(BleBroadcastConstansAction.BLE_NOT_SUPPORTED);
			appContext.sendBroadcast(it);
			android.util.Log.d("BleFactory", "devices ble sdk not support......");
			return false;
		}
		com.fenvatia.blesdk.log.Log.debug("BleFactory", "bleCreate sdk: " + bleSdkType);

		if (bleSdkType == BLESDK.BROADCOM) {
			bleClient = new BroadcomClientBle(appContext);
		} else if (bleSdkType == BLESDK.ANDROID) {
			bleClient = new AndroidClientBle(appContext);
		} else if (bleSdkType == BLESDK.SAMSUNG) {
			bleClient = new GattBleClient(appContext);
		}

		// The adapter is taken only when a client was created; otherwise isBluetoothEnabled stays
		// false.
		if(bleClient !=null ){
			bluetoothAdapter = bleClient.getBluetoothAdapter();
		}

		screenInfoReceiver.register();
    	initBleConnect(bleClient);
		initialized = true;
		return true;
	}

	/**
	 * Reconnect is turned off first so the disconnect below cannot start a new connection.
	 * stopScan() is called only to stop any running scan; its result is ignored.
	 */
	public void destroy(){
		setReconnectEnabled(false);
		stopScan();
		disconnect(DissConnectType.DISSTYPE_SERVICEDESTORY);
		if(adapterStateReceiver!=null)
		adapterStateReceiver.unregister();
		if(bleBroadcastReceiver!=null){
			bleBroadcastReceiver.unregister(appContext);
		}
		if(bleEventManager!=null){
			bleEventManager.clearRequests();
		}
		
    if (dataSyncManager != null) {
      dataSyncManager.unregister();
    }

		if(bleScanner!=null){
			bleScanner.release();
		}

		screenInfoReceiver.unregister();
		clearCallbacks();

		com.fenvatia.blesdk.log.Log.debug("BleFactory", "bleDestory ......");
	}
	/**
	 * 连接
	 */
	public synchronized void connect() {
		com.fenvatia.blesdk.log.Log.debug("BleFactory", "bleconnect:" + bleEventManager);

		setReconnectEnabled(true);
		
		if(bleClient == null || bleClient.getConnState() == ConnState.CONNED || bleClient.getConnState() == ConnState.CONNING){
			return;
		}

		if((bleEventManager!=null)){
			com.fenvatia.blesdk.log.Log.debug("BleFactory",
					"Constant.isNeedAutoStarScanner && bleScanner.prepareScan():"
							+ bleScanner.prepareScan());
			if (bleScanner.prepareScan()) {
				deviceAddress = "";
				deviceName = "";
				bleScanner.startScan();
			}
		}

	}

	/**
	 * 连接指定设备: stops a running scan, then asks the client to connect to this address.
	 */
	public synchronized void connectAssignedDevice(String mac) {
		if (bleClient == null) {
			return;
		}
		stopScan();
		setReconnectEnabled(true);
		// With a null message, the bridge receives an empty BleResponse for this event.
		notifyCallbacks(BleConnectListenerAction.BLE_STARTCONN, null);
		bleClient.connectDevice(mac, null);
	}

	/**
	 * Before a logout disconnect: no reconnect, no scan, no pending connect timeout, and the
	 * cached bound user is dropped.
	 */
	public void prepareLogout() {
		setReconnectEnabled(false);
		stopScan();
		if (bleClient != null) {
			bleClient.cancelConnectTimeout();
		}
		boundUser = null;
	}

	/**
	 * 断开连接
	 *
	 * @param dissType
	 */
	public void disconnect(DissConnectType dissType) {
		if(dissType != DissConnectType.DISSTYPE_TIMEOUT){//如果不是超时断开，则不要自动重连
			setReconnectEnabled(false);
		}
		if (bleEventManager != null) {
			// The request manager receives the type's numeric value, not the enum.
			bleEventManager.dispatch(dissType.getVal());
			com.fenvatia.blesdk.log.Log.verbose("BleFactory", "dissConnect dissType：" + dissType);
		}
	}

	/**
	 * Holder-class idiom: the JVM initializes it once, on its first use by createInstance.
	 */
	private static class SingletonHolder {
		private static BleFactory instance = new BleFactory();
	}

	/**
	 * add callback
	 * 
	 * @param callback
	 */
	public void addCallback(BleBussinessDataCallback callback) {
		// Duplicates are ignored, and nothing happens while the list is null.
		if(callbacks!=null && !callbacks.contains(callback)){
			callbacks.add(callback);
		}
	}

	/**
	 * remove callback
	 * 
	 * @param callback
	 */
	public void removeCallback(BleBussinessDataCallback callback) {
		if(callbacks!=null && callbacks.contains(callback)){
			callbacks.remove(callback);
		}
	}

	/**
	 * A non-empty list is cleared and dropped, so addCallback is ignored until init2 creates a new
	 * list. An empty list is left in place.
	 */
	public void clearCallbacks(){
		if(callbacks != null && callbacks.size()>0){
			callbacks.clear();
			callbacks = null;
		}
	}
	
	/**
	 * Fans one event code out two ways. Each callback gets a BleResponse whose code the switch
	 * picks: 2 CONNECTED, 1 NOSUPPORT, 3 SUCCESS, 5 and 9 DISCONNECT, 6 FOUNDDEVICES, 10 FAIL, 11
	 * BLEOFF and 15 BLEGATTSUCCESS; 7 is only logged, and other codes skip the callbacks. The
	 * bridge receives every code, including the skipped ones.
	 */
	public void notifyCallbacks(int connectState, BleScanResult message){
	  // Locks on the list itself and checks it again inside, since clearCallbacks can set the
	  // field to null.
	  if (callbacks != null) synchronized (callbacks) {
	    if(callbacks != null && callbacks.size()>0){
          for (BleBussinessDataCallback callback : callbacks) {
            switch (connectState) {
              case 2:
                BleResponse connectedResponse = new BleResponse(message);
                connectedResponse.setCode(BleResponseCode.CONNECTED);
                callback.onResponse(connectedResponse);
                com.fenvatia.blesdk.log.Log.debug("BleFactory", "ble connected!listeren：" + callback);
                break;
              case 1:
                BleResponse notsupportResponse = new BleResponse();
                notsupportResponse.setCode(BleResponseCode.NOSUPPORT);
                callback.onResponse(notsupportResponse);
                break;
              case 7:
                com.fenvatia.blesdk.log.Log.debug("BleFactory", "ble discover!");
                break;
              case 3:
                BleResponse writeResponse = new BleResponse(message);
                writeResponse.setCode(BleResponseCode.SUCCESS);
                callback.onResponse(writeResponse);
                break;
              case 5:
              case 9:
                BleResponse disconnectResponse = new BleResponse(message);
                disconnectResponse.setCode(BleResponseCode.DISCONNECT);
                callback.onResponse(disconnectResponse);
                break;

              case 6:
                BleResponse scannedResponse = new BleResponse(message);
                scannedResponse.setCode(BleResponseCode.FOUNDDEVICES);
                callback.onResponse(scannedResponse);
                break;

              case 10:
                BleResponse unsupportResponse = new BleResponse(message);
                unsupportResponse.setCode(BleResponseCode.FAIL);
                callback.onResponse(unsupportResponse);
                break;
              case 11:
                BleResponse stateOffResponse = new BleResponse(message);
                stateOffResponse.setCode(BleResponseCode.BLEOFF);
                callback.onResponse(stateOffResponse);
                break;
              case 15:
                BleResponse enablenotificationSuccessResponse = new BleResponse(message);
                enablenotificationSuccessResponse.setCode(BleResponseCode.BLEGATTSUCCESS);
                callback.onResponse(enablenotificationSuccessResponse);
                break;

              default:
                break;
            }
          }
        }
      }


		// For a non-null message, the bridge's response also carries the decoded data code and
		// weight detail. Both are null for device types other than 1014.
		if (appBridge != null) {
			if(message==null){
				appBridge.notifyMessage(connectState, new BleResponse());
			} else {
                BleResponse responseData = new BleResponse(message);
                responseData.setDataCode(parseDataCode(message));
                responseData.setWeightDetail(computeWeightDetail(message));
                appBridge.notifyMessage(connectState, responseData);
            }
		}
	}

	/**
	 * For device type 1014, the result is a hex string read by character ranges: [2,4) version,
	 * [10,18) record time, [18,26) user id, [26,30) weight in hundredths, [30,34) resistance. From
	 * version 30 on, [34,38) holds fat in hundredths. The raw values go with the bound user to
	 * BodyCompositionCalculator.computeDetail, and its result is returned.
	 */
	private WeightDetail computeWeightDetail(BleScanResult message) {
		WeightDetail weightdetail = null;
		int version,createtime,userid;
		float weight,fat;
		int resistance;
		// FAT
		if (message.getDeviceType() == 1014) {
			WeightDetail rawDetail = new WeightDetail();
			 String result = message.getResult();
			 version = Integer.parseInt(result.substring(2, 4),16);
			 createtime = Integer.parseInt(result.substring(10, 18),16);
			 userid = Integer.parseInt(result.substring(18, 26),16);
			 // Example: the weight field "1A2B" is 6699, which gives 66.99.
			 weight = NumberRounder.round(Integer.parseInt(result.substring(26, 30),16) * 0.01f, 2);
			 resistance = Integer.parseInt(result.substring(30, 34),16);
			 // Older scales send no fat field, so fat is 0 below version 30.
			 fat = version>= 30?Integer.parseInt(result.substring(34, 38),16) * 0.01f:0f;
			 rawDetail.setResistance(resistance);
			 rawDetail.setFat(fat);
			 rawDetail.setWeight(weight);
			 rawDetail.setScaledevicesVer(version);
			 rawDetail.setUserId(userid);
			 rawDetail.setCreateTime(createtime);

			 weightdetail = BodyCompositionCalculator.computeDetail(getBindUser(),rawDetail);
		}
		return weightdetail;
	}

	/**
	 * 解析最外面的字符串,获取bleresult
	 * 
	 * @param result
	 * @return
	 */
	public BleResponseDataCode parseDataCode(BleScanResult result) {
		try {
			BleResponseDataCode responseData = null;
			if (result.getDeviceType() == 1014) {
				String scanResult = result.getResult();
				if (scanResult != null) {
					int status = Integer.parseInt(scanResult.substring(8, 10));
					deviceUserId = Integer.parseInt(
							scanResult.substring(18, 26), 16);
					if (status == 1) {
						if (getInstance().getCurrentUserId() == deviceUserId) {
							responseData = BleResponseDataCode.USER_HISTORY_DATA;
						} else {
							responseData = BleResponseDataCode.OTHER_HISTORY_DATA;
						}
					} else {
						responseData = BleResponseDataCode.USER_STABLE_DATA;
					}
				}
			} else if (result.getDeviceType() == 1013) {

			}
			return responseData;
		} catch (Exception e) {
			return null;
		}
			
	}

	/**
	 * It returns the scanner's stopScan result, or false when no scanner exists.
	 */
	public boolean stopScan() {
		if(bleScanner!=null){
			return bleScanner.stopScan();
		}
		return false;
		
	}

	/**
	 * Applies a lower-layer result code to the client. On 0 (adapter on), it re-enables reconnect
	 * and asks for screen-on only when CommonConfig.enabled. On 2, it records the device and its
	 * name and address. On 3, it posts the read event to the main thread. On 4 and 7, it marks the
	 * client connected. On 1, 5, 8, 9 and 11, it marks the client CONNFAIL, and 11 also turns
	 * reconnect off.
	 */
	@Override
	public void notifyBleConnectResult(int result, BleScanResult message){
		switch (result) {

		  case 0:
			if (CommonConfig.enabled) {
				setReconnectEnabled(true);
				sendScreenOnBroadcast(2000);
				com.fenvatia.blesdk.log.Log.debug("BleFactory", "ble is on ,reconnect service! ");
				break;
			}
			com.fenvatia.blesdk.log.Log.debug("BleFactory", "ble is on ,is background! ");
			break;
		  case 1:
			com.fenvatia.blesdk.log.Log.debug("BleFactory", "ble connect fail ,not supported!");
			notifyCallbacks(1, message);
			bleClient.setConnState(ConnState.CONNFAIL);
			break;
		  case 2:
			com.fenvatia.blesdk.log.Log.debug(
					"BleFactory",
					"Ble connected >> " + message.getBleName() + "  RSSI "
							+ message.getBleRssi());
			// Set before notifying, so a listener that reads the client's current device gets this
			// one.
			bleClient.setCurrentDevice(message);

			notifyCallbacks(2, message);

			deviceAddress = message.getBleAddr();
			deviceName = message.getBleName();

			setReconnectEnabled(true);
			break;
		  case 3:
			com.fenvatia.blesdk.log.Log.debug("BleFactory", "ble connect work ,read data >> " + (message!=null?message.getResult():" no data"));

			// The read event is delivered later, on the main thread; DataReadRunnable checks the
			// client again when it runs.
			getMainHandler().post(new DataReadRunnable(appContext, message));

			break;
		  case 4:
			com.fenvatia.blesdk.log.Log.debug("BleFactory", "ble connect work ,wirte data! ");
			bleClient.setConnected(true);
			bleClient.setConnState(ConnState.CONNED);
			
			notifyCallbacks(4, message);
			break;
		  case 5:
			notifyCallbacks(5, message);
			bleClient.setConnState(ConnState.CONNFAIL);
			// sendScreenOnBroadcast acts only when shouldWakeScreen also holds.
			if (reconnectEnabled && CommonConfig.enabled) {
				sendScreenOnBroadcast(2000);
				com.fenvatia.blesdk.log.Log.debug(
						"BleFactory",
						"ble disconnect !reconnect reconnect isconnect:"
								+ bleClient.getConnState());
			}
			break;
		  case 7:
			com.fenvatia.blesdk.log.Log.debug("BleFactory", "ble discover service! ");
			bleClient.setConnected(true);
			bleClient.setConnState(ConnState.CONNED);
			notifyCallbacks(7,message);
			break;
		  case 8:
			com.fenvatia.blesdk.log.Log.debug("BleFactory", "ble connect fail ,ymeng data report!");
			bleClient.setConnected(false);
			bleClient.setConnState(ConnState.CONNFAIL);
			break;
		  case 9:
			com.fenvatia.blesdk.log.Log.debug("BleFactory", "ble connect error/abnormal!");
			notifyCallbacks(9,
					message);
			bleClient.setConnected(false);
			bleClient.setConnState(ConnState.CONNFAIL);
			break;
		  case 11:
			notifyCallbacks(11,
					message);
			bleClient.setConnState(ConnState.CONNFAIL);
			reconnectEnabled = false;
			break;
		default:
			break;
		}

	}

	public static String getDeviceName() {
		return deviceName;
	}
	public static String getDeviceAddress() {
		return deviceAddress;
	}
	

	/**
	 * False before initBleSdk, or when no client was created.
	 */
	public boolean isBluetoothEnabled() {
		return bluetoothAdapter != null ? bluetoothAdapter.isEnabled() : false;
	}

	/**
	 * Checks only the top task. When mainActivityName is null, this falls back to the negation of
	 * isAppInBackground().
	 */
	public boolean isMainActivityForeground() {
		String packageName = appContext.getPackageName();
		ActivityManager am = (ActivityManager) appContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		String classnamepath = null;
		List<RunningTaskInfo> runningtasks = am.getRunningTasks(1);
		if (runningtasks != null) {
			RunningTaskInfo topActivity = runningtasks.get(0);
			classnamepath = topActivity.topActivity.getClassName();
		}
		if (BleFactory.mainActivityName != null) {
			if (classnamepath != null
					&& (classnamepath.startsWith(packageName) && classnamepath
							.contains(BleFactory.mainActivityName)
					|| classnamepath.contains("UpdateDialogActivity")
					|| classnamepath.contains("RequestPermissionActivity"))) {
				Log.debug("BleFactory", "ismainActivity....");
				return true;
			} else {
			 	Log.debug("BleFactory", "ismainActivity...." + "mainActivity:"
						+ BleFactory.mainActivityName + " ishome:" + isAppInBackground()
						+ " ison:" + ScreenInfoReceiver.screenOn +" classnamepath:"+classnamepath );
				return false;
			}

		} else {
			boolean ishome = isAppInBackground();
			com.fenvatia.blesdk.log.Log.debug("BleFactory", "ismainActivity...." + "ishome:" + ishome);
			return !ishome;
		}
	}

	/**
	 * Finds the process whose name equals the package name and treats any importance other than
	 * IMPORTANCE_FOREGROUND as background. Returns false when the process list is null or the
	 * package isn't listed.
	 */
	public boolean isAppInBackground() {
		  ActivityManager activityManager = (ActivityManager)getAppContext().getSystemService(Context.ACTIVITY_SERVICE) ;
		  List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		  if (appProcesses == null) {
		   return false;
		  }
		  for (RunningAppProcessInfo appProcess : appProcesses) {
		   if (appProcess.processName.equals(getAppContext().getPackageName())) {
		    return appProcess.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		   }
		  }
		  return false;
	}
	/**
	 * True only when the main activity is on top and ScreenInfoReceiver reports the screen on.
	 */
	public boolean shouldWakeScreen() {
		return isMainActivityForeground() && ScreenInfoReceiver.screenOn;
	}
	public boolean isBackgroundScreenOff() {
		return isAppInBackground() && !ScreenInfoReceiver.screenOn;
	}
	public boolean isAppActiveScreenOff() {
		// Same test as isBackgroundScreenOff.
		return isAppInBackground() && !ScreenInfoReceiver.screenOn;
	}

	/**
	 * Sends the screen-off event only when the app is in the background with the screen off.
	 */
	public void turnOffScreen(int delayTime) {
		if (isBackgroundScreenOff()) {
			sendScreenOffBroadcast(delayTime);
		}
	}

	/**
	 * No system broadcast is sent; the intent goes straight to the receiver's onReceive, carrying
	 * delayTime and a from extra of 1. Nothing happens before init2 creates the receiver.
	 */
	public void sendScreenOffBroadcast(int delayTime){
		if(screenInfoReceiver!=null){
			// 广播息屏
			Intent intent =new Intent();
			intent.setAction("android.intent.action.APP_SCREEN_OFF");
			intent.putExtra("delayTime", delayTime);
			intent.putExtra("from", 1);
			screenInfoReceiver.onReceive(appContext,intent);
		}
	}
	
	/**
	 * Delivered by calling onReceive directly, and only when shouldWakeScreen holds.
	 */
	public void sendScreenOnBroadcast(int sleepTime){
		boolean ismainActivity = shouldWakeScreen();
		if(screenInfoReceiver!=null && ismainActivity ){
			// 广播亮屏
			Intent intent =new Intent();
			intent.setAction("android.intent.action.APP_SCREEN_ON");
			intent.putExtra("sleeptime", sleepTime);
			screenInfoReceiver.onReceive(appContext,intent);
		}
	}
  /**
   * Reacts to adapter state changes using the outer factory's adapter, scanner and
   * enableRequestCount.
   */
  final class AdapterStateReceiver extends BroadcastReceiver {

	private Context context;
	
	public AdapterStateReceiver(Context context) {
		this.context = context;
	}

	@TargetApi(15)
	public void register() {
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	    // ACTION_UUID is added only on API levels above 15.
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        filter.addAction(BluetoothDevice.ACTION_UUID);
	    }
	    this.context.registerReceiver(this,filter);
    }

	public void unregister() {
		try {
			this.context.unregisterReceiver(this);
		} catch (IllegalArgumentException e) {
			e.printStackTrace(); // not registered: destroy ran before
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        // Intents without EXTRA_STATE, such as ACTION_UUID, read 0, which matches neither STATE_ON
        // nor STATE_OFF, so they are ignored.
        int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
        // State changes are ignored until initBleSdk has set the adapter.
        if(bluetoothAdapter!=null){
	        if (state == BluetoothAdapter.STATE_ON) {
				context.sendBroadcast(new Intent(BleBroadcastConstansAction.BLE_ON));
	        	com.fenvatia.blesdk.log.Log.debug("BleFactory", "broadcast bluetoothadapter on");
	        } else if (state == BluetoothAdapter.STATE_OFF) {
	        	com.fenvatia.blesdk.log.Log.debug("BleFactory", "broadcast bluetoothadapter off");
				context.sendBroadcast(new Intent(BleBroadcastConstansAction.BLE_OFF));

				if(bleScanner!=null){
	        		bleScanner.stopScan();
	    		}

                getInstance().sendScreenOffBroadcast(0);

	        	// Resetting the counter lets requestBluetoothEnable show the enable dialog again.
	        	enableRequestCount = 0;
	        }
        }
	}

	 }

	/**
	 * Delivers a stored message as a BLE_READ event to callbacks on the thread it runs on. The
	 * event is dropped if the factory has no client at run time.
	 */
	public class DataReadRunnable implements Runnable {

		private BleScanResult bleMessage;
		public DataReadRunnable(Context context,
								BleScanResult message) {
			this.bleMessage = message;
		}
		@Override
		public void run() {
			if (bleClient != null) {
				BleFactory.getInstance().notifyCallbacks(BleConnectListenerAction.BLE_READ,
						bleMessage);
			}

		}

	}

	/**
	 * False while no client exists.
	 */
	public boolean isAdapterDisabled() {
		return bleClient != null && !bleClient.adapterEnabled();
	}


	/**
	 * Returns true whenever the adapter is off, even when the dialog was already shown once and is
	 * not launched again. The NEW_TASK flag lets a non-activity context start it.
	 */
	public final boolean requestBluetoothEnable(Context context) {
		if (context != null && getInstance().isAdapterDisabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
            if (enableRequestCount == 0) {
                enableRequestCount++;
                enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(enableBtIntent);
			}
			return true;
		}
		return false;
	}
    /**
     * The sync runs on a new thread through SyncDataTask; nothing happens before initBleSdk.
     */
    public void syncDataAsync() {
		if(dataSyncManager!=null){
			new Thread(new SyncDataTask(this))
					.start();
		}
    }
  public void setReconnectEnabled(boolean reconnectEnabled) {
    this.reconnectEnabled = reconnectEnabled;
  }

  /**
   * Returns the first exact name match as JSON, and null for a null or empty name or when no
   * device matches.
   */
  public String findScanValue(String deviceName) {
    if (deviceName != null && deviceName.length() > 0) {
      for (DeviceProfile deviceProfile : scannedDevices) {
        if (deviceProfile.getDeviceName().equals(deviceName)) {
          return deviceProfile.toJson();
        }
      }
    }
    return null;
  }
  
  public DeviceProfile findScannedDevice(final String deviceName) {
    if (deviceName != null && deviceName.length() > 0) {
      for (DeviceProfile deviceProfile : scannedDevices) {
        if (deviceProfile.getDeviceName().equals(deviceName)) {
          return deviceProfile;
        }
      }
    }
    return null;
  }

	/**
	 * Both weight-standard lookups need init2 to have created weightDatabase.
	 */
	public Map<Integer, Float> getWeightStandardMap(EnumStandardDateType dataType, BleUserBase user, float p1) {
		return weightDatabase.getIndexMap(dataType, user, p1);
	}
  public WeightStandard getWeightStandard(EnumStandardDateType dataType, BleUserBase user, float p, float s) {
		return weightDatabase.getStandard(dataType, user, p, s);
  }

}
