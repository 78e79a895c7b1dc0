/*
 * Exposes the BLE SDK to the app as a singleton and relays events from BleFactory to registered
 * listeners. init stores the context and registers this object as the IBluetoothAppBridge, so
 * BleFactory calls notifyMessage with each action. notifyBleConnectListener then sets a
 * BleResponseCode on the same response object before calling every listener. Most other methods
 * delegate straight to BleFactory.getInstance(). The static isConnected flag and the static
 * listener list are shared across instances; within this class isConnected changes only during
 * dispatch and in Logout.
 */
package com.fenvatia.blesdk.external;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fenvatia.blesdk.bluetooh.bean.DissConnectType;
import com.fenvatia.blesdk.common.BlePreference;
import com.fenvatia.blesdk.external.BleResponse.BleResponseCode;
import com.fenvatia.blesdk.framewrok.core.BleFactory;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 外部控制蓝牙外设管理类
 */
public class ClientBleFactory implements IBluetoothAppBridge
{
	private static final String TAG = "ClientBleFactory";
	
	private static ClientBleFactory instance;

	/**
	 * Static, yet reset by every constructor call, so creating a second instance drops the
	 * listeners registered on the first.
	 */
	private static CopyOnWriteArrayList<BleBussinessDataCallback> businessListeners = null;

	/**
	 * Persists the user's JSON through BleFactory.saveBindUser as well as keeping it here; a null
	 * user is stored and then throws NullPointerException before anything is saved.
	 */
	public void setCurrentuser(BleUserBase currentuser) {
		this.currentuser = currentuser;
		BleFactory.getInstance().saveBindUser(currentuser.getBleUserBaseJSON());
	}

	private BleUserBase currentuser;

	private Context mContext;

	/**
	 * The first call loads SingletonFactory, whose static initializer builds the one instance and
	 * so also creates the listener list.
	 */
	public static ClientBleFactory getInstance() 
	{
		if(instance == null)
			instance = getBleFactoryInstance();

		return instance;
	}

	public String getDevicesName(){
		return BleFactory.getDeviceName();
	}
	public String getDevicesAddress(){
		return BleFactory.getDeviceAddress();
	}

	public void startConnAssignBle(String mac){
		BleFactory.getInstance().connectAssignedDevice(mac);
	}

	/**
	 *
	 *
	 *	单例持有类
	 */
	private static class SingletonFactory
	{
		private static ClientBleFactory instance = new ClientBleFactory();
	}

	private static ClientBleFactory getBleFactoryInstance()
	{
		return SingletonFactory.instance;
	}

	public ClientBleFactory()
	{
		businessListeners = new CopyOnWriteArrayList<>();
	}

	/**
	 * 初始化蓝牙SDK
	 * 
	 * @param context上下文对象
	 */
	public boolean init(Context context) 
	{
		// mContext is read later by Logout, so init must run before Logout.
		mContext = context;

		return BleFactory.getInstance().init2(context, this).initBleSdk();
	}

	/**
	 * 获取主线程handler,主要用于更新UI;
	 * 
	 * @return Handler
	 */
	public Handler getHandler() 
	{
		return BleFactory.getInstance().getMainHandler();
	}


	/**
	 * 开始蓝牙超时倒计时
	 */
	public void startConnTimer(Context context)
	{
		// The screen-on broadcast is sent only when requestBluetoothEnable returns false.
		if (!askOpenBlue(context)){
			BleFactory.getInstance().sendScreenOnBroadcast(0);
		}
	}

	public void startdissConnTimer(int timeSec)
	{
		BleFactory.getInstance().turnOffScreen(timeSec);
	}
	
	/**
	 * 开始注销超时倒计时
	 */
	public void startLogoutTimer()
	{
		BleFactory.getInstance().sendScreenOffBroadcast(0);
	}

	public void Logout(){
		// Order: prepare, disconnect with the logout type, then delete the stored bound user; a
		// failed delete is only logged, and isConnected is cleared either way.
		BleFactory.getInstance().prepareLogout();
		BleFactory.getInstance().disconnect(DissConnectType.DISSTYPE_LOGOUT);
		if (!BlePreference.getInstance(mContext).delBindBleUser()){
			Log.d("", "logout del bleuser fail!");
		}
		isConnected = false;
	}
	
	
	/**
	 * 添加蓝牙业务监听
	 * 
	 * @param bleBusinessListener
	 *            监听
	 */
	public void addBleBusinessListener(BleBussinessDataCallback bleBusinessListener) 
	{
		// contains uses equals, so registering the same listener twice keeps one entry.
		if (businessListeners != null && !businessListeners.contains(bleBusinessListener)) 
		{
			businessListeners.add(bleBusinessListener);
		}
	}

	/**
	 * 移除蓝牙业务监听
	 * 
	 */
	public void removeBleBusinessListener(BleBussinessDataCallback bleBusinessListener)
	{
		if (businessListeners != null && businessListeners.contains(bleBusinessListener)) 
		{
			businessListeners.remove(bleBusinessListener);
		}
	}

	/**
	 * 清空所有的回调
	 * 
	 */
	public void clearBleBusinessListener() 
	{
		if (businessListeners != null && businessListeners.size()>0)
		{
			businessListeners.clear();
		}
	}
	
	public static boolean isConnected = false;
	
	/**
	 *  蓝牙连接状态监听
	 *  
	 *  @param action
	 */
	public final void notifyBleConnectListener(int action,BleResponse previousResponse)
	{
		// With no listeners nothing happens, including the isConnected update, since that runs
		// inside the loop.
		if (businessListeners != null && businessListeners.size() > 0) 
		{
			// CopyOnWriteArrayList iterates over a snapshot, so a listener added during dispatch
			// is first called on the next event.
			synchronized (businessListeners) 
			{
				for (BleBussinessDataCallback bleBusinessListener : businessListeners) 
				{
					// Each listener gets the same response object with its code overwritten to the
					// same value. BLE_DISCOVERED, BLE_ON and BLE_ABNORMAL reach no listener, and
					// actions without a case, such as BLE_WRITE or BLE_REQUEST_FAIL, are ignored.
					// The forwarding cases need a non-null previousResponse.
					switch (action) {
					   case BleConnectListenerAction.BLE_CONNECT: 
						    
						    previousResponse.setCode(BleResponseCode.CONNECTED);
						    bleBusinessListener.onResponse(previousResponse);
						    // isConnected is set true on connect, discover and read, and false on
						    // disconnect, Bluetooth off, no support and abnormal.
						    isConnected = true;
						    
						    break; 
					   case BleConnectListenerAction.BLE_DISCONNECTED: 
						    
						    previousResponse.setCode(BleResponseCode.DISCONNECT);
						    bleBusinessListener.onResponse(previousResponse);
						    isConnected = false;
						    
						    break; 
					   case BleConnectListenerAction.BLE_DISCOVERED: 
						    

						    Log.d(TAG, "ble discover!");   	
						    isConnected = true;
						    break; 
					   case BleConnectListenerAction.BLE_READ: 
						    
						    previousResponse.setCode(BleResponseCode.SUCCESS);
						    bleBusinessListener.onResponse(previousResponse);
						     
						    isConnected = true;
						    break; 
					   case BleConnectListenerAction.BLE_OFF: 
						    
						    previousResponse.setCode(BleResponseCode.BLEOFF);
						    bleBusinessListener.onResponse(previousResponse);
						    isConnected = false;
						    
						    break; 
					   case BleConnectListenerAction.BLE_SCANDEVICE:  
					
						    previousResponse.setCode(BleResponseCode.FOUNDDEVICES);
						    bleBusinessListener.onResponse(previousResponse);
						    break; 
					   case BleConnectListenerAction.BLE_GATTCHARACTERISTICFAIL: 
						    
						    previousResponse.setCode(BleResponseCode.FAIL); 
						    bleBusinessListener.onResponse(previousResponse);
						    
						    break;
					   case BleConnectListenerAction.BLE_STARTCONN:

						   previousResponse.setCode(BleResponseCode.STARTCONN);
						   bleBusinessListener.onResponse(previousResponse);
						    break;
					   case BleConnectListenerAction.BLE_STARTSCANNER:

						   previousResponse.setCode(BleResponseCode.STARTSCANNER);
						    bleBusinessListener.onResponse(previousResponse);
						    break;
					   case BleConnectListenerAction.BLE_NOT_SUPPORTED:

						   previousResponse.setCode(BleResponseCode.NOSUPPORT);
						   bleBusinessListener.onResponse(previousResponse);
						   isConnected = false;
						   break;
					   case BleConnectListenerAction.BLE_ON: 
						    	
						    break; 
					   case BleConnectListenerAction.BLE_ABNORMAL: 
						   isConnected = false;

							break; 
					   case BleConnectListenerAction.BLE_GATTCHARACTERISTIC_SUCCESS:

						   previousResponse.setCode(BleResponseCode.BLEGATTSUCCESS);
						   bleBusinessListener.onResponse(previousResponse);
						   break;
					 }
					
				}
			}
		}
	}

	/**
	 * 判断蓝牙是否开启
	 */
	public boolean isBleOpen()
	{
		return BleFactory.getInstance().isBluetoothEnabled();
	}

	/**
	 *  接收库中传递回来的数据
	 *  
	 *  */
	@Override
	public void notifyMessage(int action, BleResponse previousResponse) {
		
		// Entry point BleFactory reaches through the bridge passed in init; action is matched
		// against the BleConnectListenerAction constants.
		notifyBleConnectListener(action, previousResponse);
	}
	

	/**
	 * 获取当前用户信息
	 * 
	 * @return
	 */

	@Override
	public BleUserBase getCurrentUser() {
		
		// Without a set user a new default BleUserBase is built on every call, so edits to the
		// returned object are not kept.
		if (null == currentuser)
		{
			return new BleUserBase();
		}
		
		return currentuser;
	}
	
	/**
	 * 同步全局设置到体重秤上
	 */
	public void syncGlobalSettingToWeight(){
		
		BleFactory.getInstance().syncDataAsync();
	}

	
	/**
	 * 判断APP是否在后台运行 
	 */
	public boolean isBackground() 
	{
		return BleFactory.getInstance().isAppActiveScreenOff();
	}
	
	/**
	 * 判断APP是否在前台运行 
	 */
	public boolean isRunning()
	{
		return BleFactory.getInstance().shouldWakeScreen();
	}
	
	 public String getDeviceDetailByName (String devicename) 
	 {
		 return BleFactory.getInstance().findScanValue(devicename);
	 }
	
	/**
	 * 类库获取appkey
	 * 
	 * @return
	 */
	public String getFenvatia_appkey() 
	{
		return BleFactory.getInstance().getAppKey();
	}
	
	/**
	 * 类库获取appsecret
	 * 
	 */
	public String getFenvatia_appScrect() 
	{
		return BleFactory.getInstance().getAppSecret();
	}
	
	public final boolean askOpenBlue(Context context)
	{
		return BleFactory.getInstance().requestBluetoothEnable(context);
	}

	@Deprecated
	public void syncBledataToDevices(String[] syncDevicename,
			BleSyncDataListener bleSyncDataListener) {
		// Both deprecated methods pass their arguments unchanged; syncUserToDevices delegates to
		// stopSync with the given names.
		BleFactory.getInstance().syncData(syncDevicename, bleSyncDataListener);
	}
	@Deprecated
	public void syncUserToDevices(String[] sstopnames){
		BleFactory.getInstance().stopSync(sstopnames);
	}
	/**
	 * 获取体重的标准
	 *
	 * @param wdType
	 * @param user
	 * @param weightKg
	 * @return Map<Integer, Float>
	 */
	public Map<Integer, Float> getTypeList(EnumStandardDateType wdType, BleUserBase user, float weightKg)
	{
		// Both standard lookups pass their arguments unchanged to BleFactory.
		return BleFactory.getInstance().getWeightStandardMap(wdType,user,weightKg);
	}
	/**
	 * 返回标准
	 *
	 * @param wdType
	 * @param user
	 * @param weightKg
	 * @return WeightStandard
	 */
	public WeightStandard getStandard(EnumStandardDateType wdType, BleUserBase user, float weightKg, float muscle)
	{
		return BleFactory.getInstance().getWeightStandard(wdType,user,weightKg,muscle);
	}
	
	/**
	 * 通过蓝牙重新设置用户
	 */
	public void resetUserByBle(BleUserBase user) {
		
		// Sends the user through bindUser; unlike setCurrentuser it neither stores the user here
		// nor saves its JSON.
		BleFactory.getInstance().bindUser(user);
	}
}
