/*
 * Turns BLE events into Android broadcasts limited to this app's package, and tracks one in-flight
 * request and one connection attempt. Subclasses supply the transport through IBle and
 * IBleRequestHandler and call the protected on* methods from their GATT callbacks. Each of those
 * methods builds an intent, sends it, and passes the outcome to onRequestResult, which acts only
 * when the event matches the current request's type. connectDevice enters CONNING and posts a
 * 10-second timeout on the factory's main handler. Connect, disconnect and request-failed events
 * cancel that timeout, and BleBroadcastReceiver consumes the intents.
 */
package com.fenvatia.blesdk.framewrok.core;

import static com.fenvatia.blesdk.framewrok.core.BleBroadcastReceiver.BleBroadcastConstansIntent.EXTRA_ADDR;
import static com.fenvatia.blesdk.framewrok.core.BleBroadcastReceiver.BleBroadcastConstansIntent.EXTRA_DEVICE;
import static com.fenvatia.blesdk.framewrok.core.BleBroadcastReceiver.BleBroadcastConstansIntent.EXTRA_DISSTYPE;
import static com.fenvatia.blesdk.framewrok.core.BleBroadcastReceiver.BleBroadcastConstansIntent.EXTRA_REASON;
import static com.fenvatia.blesdk.framewrok.core.BleBroadcastReceiver.BleBroadcastConstansIntent.EXTRA_REQUEST;
import static com.fenvatia.blesdk.framewrok.core.BleBroadcastReceiver.BleBroadcastConstansIntent.EXTRA_RSSI;
import static com.fenvatia.blesdk.framewrok.core.BleBroadcastReceiver.BleBroadcastConstansIntent.EXTRA_SCAN_RECORD;
import static com.fenvatia.blesdk.framewrok.core.BleBroadcastReceiver.BleBroadcastConstansIntent.EXTRA_SOURCE;
import static com.fenvatia.blesdk.framewrok.core.BleBroadcastReceiver.BleBroadcastConstansIntent.EXTRA_STATUS;
import static com.fenvatia.blesdk.framewrok.core.BleBroadcastReceiver.BleBroadcastConstansIntent.EXTRA_UUID;
import static com.fenvatia.blesdk.framewrok.core.BleBroadcastReceiver.BleBroadcastConstansIntent.EXTRA_VALUE;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.fenvatia.blesdk.bluetooh.bean.BleScanResult;
import com.fenvatia.blesdk.log.Log;

import java.util.UUID;

public abstract class AbstractClientBle implements IBle, IBleRequestHandler {

	public BluetoothDevice device;
	private Context context;
	/**
	 * Set from outside through setBleRequest. onRequestResult compares every result against its
	 * type and never clears it, so an old request keeps matching later events of the same type.
	 */
	private BleRequest currentRequest = null;
	/**
	 * Starts as CONN. connectDevice refuses while CONNING, and within this class only stopScan
	 * moves it back to CONN, so any other exit from CONNING needs setConnState.
	 */
	private ConnState connState = ConnState.CONN; //扫描需要来改变这个State

	private boolean connected = false;
	
	private GattCharacteristicWrapper writeCharacteristic = null;
	private GattCharacteristicWrapper notifyCharacteristic = null;
	
	/**
	 * The standard Bluetooth client characteristic configuration descriptor, which a client writes
	 * to turn notifications or indications on for a characteristic.
	 */
	public static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Created once so that startConnectTimeout and cancelConnectTimeout both remove the same
	 * Runnable instance; a new instance per call would leave earlier posts pending.
	 */
	private Runnable timeoutTask = new DisconnectTimeoutTask(this);

	public AbstractClientBle(Context context) {
		this.context = context;
	}



	/**
	 * Like every send in this class, the broadcast is limited to this app's package by setPackage
	 * and is silently skipped when context is null.
	 */
	protected void notifyBleUnsupported() {
		Intent intent = new Intent(BleBroadcastConstansAction.BLE_NOT_SUPPORTED);

		if (context != null) {
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	}

	public void notifyAdapterUnavailable() {
		Intent intent = new Intent(BleBroadcastConstansAction.BLE_NO_BT_ADAPTER);

		if (context != null) {
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	}

		/**
		 * Last address confirmed by a notification or indication callback; within this class only
		 * the getter reads it.
		 */
		private String currentAddress;

	public enum ConnState{ CONN ,CONNING ,CONNED ,CONNFAIL}

		public String getCurrentAddress() {
		return currentAddress;
	}

		public BleRequest getBleRequest() {
		return currentRequest;
	}

	@Override
	public void setBleRequest(BleRequest request) {
		this.currentRequest = request;
	}

	public ConnState getConnState() {
		return connState;
	}

	public void setConnState(ConnState connState) {
		this.connState = connState;
	}


	@Override
	public boolean startScan() {
		return true;
	}

	@Override
	public void stopScan() {
		// Its only effect is resetting the connection state, which also lets connectDevice run
		// again if it was left in CONNING.
		setConnState(ConnState.CONN);
	}

		/**
		 * source is passed through untouched, while the receiver reads only the device, the RSSI
		 * and the scan record from this intent.
		 */
		protected void onDeviceFound(BluetoothDevice device, int rssi,
                                            byte[] scanRecord, int source) {
		Intent intent = new Intent(BleBroadcastConstansAction.BLE_DEVICE_FOUND);

		intent.putExtra(EXTRA_DEVICE, device);
		intent.putExtra(EXTRA_RSSI, rssi);
		intent.putExtra(EXTRA_SCAN_RECORD, scanRecord);
		intent.putExtra(EXTRA_SOURCE, source);

		if (context != null) {
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	}

	/**
	 * device must be non-null, because its address is read first. The device is stored for
	 * handleConnectionError, connState is not changed here, and the timeout is cancelled only
	 * after the result is processed.
	 */
	protected void onDeviceConnected(BluetoothDevice device) {
		Intent intent = new Intent(BleBroadcastConstansAction.BLE_GATT_CONNECTED);

		intent.putExtra(EXTRA_DEVICE, device);
		intent.putExtra(EXTRA_ADDR, device.getAddress());

		if (context != null) {
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
		this.device = device;
		onRequestResult(device.getAddress(), RequestType.CONNECT_GATT, true);

		cancelConnectTimeout();

	}

		/**
		 * Unlike onDeviceConnected, a null device is allowed and its address goes out as an empty
		 * string. A disconnect always counts as a failed CONNECT_GATT result, which broadcasts
		 * BLE_REQUEST_FAILED when that request is current.
		 */
		protected void onDeviceDisconnected(BluetoothDevice device,int disconnectType) {
		Intent intent = new Intent(BleBroadcastConstansAction.BLE_GATT_DISCONNECTED);

		intent.putExtra(EXTRA_DEVICE, device);
		intent.putExtra(EXTRA_ADDR, device != null ? device.getAddress() : "");
		intent.putExtra(EXTRA_DISSTYPE, disconnectType);

		if (context != null) {
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
		onRequestResult(device != null ? device.getAddress() : "",
				RequestType.CONNECT_GATT, false);

		cancelConnectTimeout();

	}

		/**
		 * Completes a DISCOVER_SERVICE request; device must be non-null because its address is
		 * read.
		 */
		protected void onServicesDiscovered(BluetoothDevice device) {
		Intent intent = new Intent(BleBroadcastConstansAction.BLE_SERVICE_DISCOVERED);

		intent.putExtra(EXTRA_DEVICE, device);

		if (context != null) {
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
		onRequestResult(device.getAddress(), RequestType.DISCOVER_SERVICE,
				true);
	}

		/**
		 * status only reaches the broadcast, and the READ_CHARACTERISTIC result is reported as
		 * success whatever its value; onCharacteristicWrite does the same for writes.
		 */
		protected void onCharacteristicRead(String address,
                                        String characteristicUuid, int status, byte[] value,
                                        BluetoothDevice device) {
		Intent intent = new Intent(BleBroadcastConstansAction.BLE_CHARACTERISTIC_READ);

		intent.putExtra(EXTRA_ADDR, address);
		intent.putExtra(EXTRA_UUID, characteristicUuid);
		intent.putExtra(EXTRA_STATUS, status);
		intent.putExtra(EXTRA_VALUE, value);
		intent.putExtra(EXTRA_DEVICE, device);

		if (context != null) {
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
		onRequestResult(address, RequestType.READ_CHARACTERISTIC, true);
	}

		/**
		 * EXTRA_VALUE carries a boolean here, while read and changed events carry bytes under the
		 * same key. enable picks which request counts as completed: true finishes
		 * CHARACTERISTIC_NOTIFICATION and false finishes CHARACTERISTIC_STOP_NOTIFICATION.
		 */
		protected void onCharacteristicNotification(String address,
                                                String characteristicUuid, boolean enable, int status) {
		Intent intent = new Intent(
				BleBroadcastConstansAction.BLE_CHARACTERISTIC_NOTIFICATION);

		intent.putExtra(EXTRA_ADDR, address);
		intent.putExtra(EXTRA_UUID, characteristicUuid);
		intent.putExtra(EXTRA_VALUE, enable);
		intent.putExtra(EXTRA_STATUS, status);

		if (context != null) {
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
		
		if (enable) {
			onRequestResult(address, RequestType.CHARACTERISTIC_NOTIFICATION,
					true);
		} else {
			onRequestResult(address,
					RequestType.CHARACTERISTIC_STOP_NOTIFICATION, true);
		}
		// Recorded after the result, so currentAddress holds the last device that confirmed a
		// subscription change.
		currentAddress = address;
		
	}

		protected void onCharacteristicIndication(String address,
                                              String characteristicUuid, int status) {
		Intent intent = new Intent(
				BleBroadcastConstansAction.BLE_CHARACTERISTIC_INDICATION);

		intent.putExtra(EXTRA_ADDR, address);
		intent.putExtra(EXTRA_UUID, characteristicUuid);
		intent.putExtra(EXTRA_STATUS, status);

		if (context != null) {
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}

		onRequestResult(address, RequestType.CHARACTERISTIC_INDICATION, true);
		currentAddress = address;
	}

		protected void onCharacteristicWrite(String address,
                                         String characteristicUuid, int status, BluetoothDevice device) {
		Intent intent = new Intent(BleBroadcastConstansAction.BLE_CHARACTERISTIC_WRITE);

		intent.putExtra(EXTRA_ADDR, address);
		intent.putExtra(EXTRA_UUID, characteristicUuid);
		intent.putExtra(EXTRA_STATUS, status);
		intent.putExtra(EXTRA_DEVICE, device);

		if (context != null) {
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}

		onRequestResult(address, RequestType.WRITE_CHARACTERISTIC, true);
	}

		/**
		 * Value pushes are not tied to a request, so onRequestResult is not called and the timeout
		 * is left alone.
		 */
		protected void onCharacteristicChanged(String address,
                                           String characteristicUuid, byte[] value, BluetoothDevice device) {
		Intent intent = new Intent(BleBroadcastConstansAction.BLE_CHARACTERISTIC_CHANGED);

		intent.putExtra(EXTRA_ADDR, address);
		intent.putExtra(EXTRA_UUID, characteristicUuid);
		intent.putExtra(EXTRA_VALUE, value);
		intent.putExtra(EXTRA_DEVICE, device);

		if (context != null) {
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	}

		/**
		 * reason must be non-null because its ordinal is sent. With the enum order START_FAILED,
		 * TIMEOUT, RESULT_FAILED, a timeout goes out as 1.
		 */
		protected void sendRequestFailedBroadcast(String address,
                                              RequestType requestType, BleRequest.FailReason reason) {
		Intent intent = new Intent(BleBroadcastConstansAction.BLE_REQUEST_FAILED);

		intent.putExtra(EXTRA_ADDR, address);
		// The receiver forwards only the value 1, so only CONNECT_GATT failures reach the connect
		// adapter.
		if (RequestType.CONNECT_GATT == requestType) {
			intent.putExtra(EXTRA_REQUEST, 1);
		} else {
			intent.putExtra(EXTRA_REQUEST, 0);
		}
		
		intent.putExtra(EXTRA_REASON, reason.ordinal());

		if (context != null) {
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
		
		// Cancels the connect timeout for a failure of any request type, not only for connects.
		cancelConnectTimeout();

	}


	public abstract boolean initialize();

	/**
	 * Returns false without side effects for a null or empty address, or while a connect is in
	 * progress. Otherwise it disconnects a different remembered device, enters CONNING, runs
	 * sendDelayedRunnable synchronously on the calling thread, arms the timeout, and returns
	 * requestConnect's result. When that result is false, the state stays CONNING and the timeout
	 * stays posted.
	 */
	public boolean connectDevice(String bleAddr, Runnable sendDelayedRunnable) {
		
		boolean isSuccess = false;

		if (bleAddr == null || bleAddr.equals("")) {
			return false;
		}

		if (ConnState.CONNING == this.connState) { // 免止下次请求，导致断掉正在连接中的蓝牙。
			return false;
		}
		// Only a different address triggers the disconnect, so asking again for the remembered
		// device keeps its link. currentDevice changes only through setCurrentDevice.
		if(currentDevice!= null&&!currentDevice.getBleAddr().equals(bleAddr)){
			disconnect(currentDevice.getBleAddr());
			Log.debug("AbstractClientBle","ask Connect ,disconnect  >>  "+bleAddr);
		}


		Log.debug("AbstractClientBle","ask connect >>  "+bleAddr);
		setConnState(ConnState.CONNING);

		if (sendDelayedRunnable != null) {
			sendDelayedRunnable.run();
		}
		
		// Armed before requestConnect, so a connected or failed callback that arrives during the
		// call finds a posted task to cancel.
		startConnectTimeout();
		isSuccess = requestConnect(bleAddr);


		return isSuccess;
	}

		public synchronized void startConnectTimeout() {
		// Removing first keeps at most one timeout queued, so a repeated call restarts the full
		// 10000 ms window.
		BleFactory.getInstance().getMainHandler().removeCallbacks(timeoutTask);
		BleFactory.getInstance().getMainHandler().postDelayed(timeoutTask, 10000L);
	}
	
	public synchronized void cancelConnectTimeout() {
		BleFactory.getInstance().getMainHandler().removeCallbacks(timeoutTask);
	}

	private BleScanResult currentDevice;

	public void setCurrentDevice(BleScanResult currentDevice) {
		this.currentDevice = currentDevice;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	/**
	 * Hands the request to the BleRequestManager singleton for this context; it does not set
	 * currentRequest.
	 */
	public void queueRequest(BleRequest request) {
        BleRequestManager.getInstance(context).addRequest(request);
	}

	/**
	 * Acts only when currentRequest is set and has the same type; the address argument is only
	 * logged. A failure broadcasts BLE_REQUEST_FAILED with the current request's own address and
	 * type and the reason RESULT_FAILED. A success is only logged and leaves currentRequest in
	 * place. For example, a disconnect while a WRITE_CHARACTERISTIC request is current does
	 * nothing here.
	 */
	public void onRequestResult(String address, RequestType requestType,
			boolean success) {

		if (currentRequest == null || currentRequest.type != requestType) {
			return;
		}
		Log.debug("AbstractClientBle",
                        "-processrequest " + "type " + requestType + " address "
                                + address + " " + "[success: " + success + "]");

		if (!success) {
			sendRequestFailedBroadcast(currentRequest.address,
					currentRequest.type, BleRequest.FailReason.RESULT_FAILED);

		}else {
			Log.debug("processrequest","processrequest wakeupThread requestType:"+ requestType);
		}

	}

	/**
	 * Without a current request nothing happens. Otherwise the request's address is disconnected,
	 * and the disconnect is reported for the last device stored by onDeviceConnected; if that is
	 * null, the report carries an empty address.
	 */
	public void handleConnectionError(int disconnectType) {
		if (currentRequest != null) {
			disconnect(currentRequest.address);
            onDeviceDisconnected(device,disconnectType);
		}
	}

	public GattCharacteristicWrapper getWriteCharacteristic() {
		return writeCharacteristic;
	}

	public void setWriteCharacteristic(GattCharacteristicWrapper writeCharacteristic) {
		this.writeCharacteristic = writeCharacteristic;
	}

	public GattCharacteristicWrapper getNotifyCharacteristic() {
		return notifyCharacteristic;
	}

	public void setNotifyCharacteristic(
			GattCharacteristicWrapper notifyCharacteristic) {
		this.notifyCharacteristic = notifyCharacteristic;
	}
}
