/*
 * A single queue that runs BLE requests one at a time on a worker thread. addRequest appends under
 * a lock and wakes the worker, or starts it on first use. processQueue blocks on the condition
 * while the list is empty, takes the head and hands it to the client through executeRequest. After
 * a write, if more requests are queued, the worker waits for another signal and then arms a 1500
 * ms delayed signal on the Handler. setClient must be called before addRequest, because it creates
 * the request list.
 */
package com.fenvatia.blesdk.framewrok.core;

import android.content.Context;
import android.os.Handler;

import com.fenvatia.blesdk.bluetooh.ByteUtils;
import com.fenvatia.blesdk.log.Log;

import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * ble 通信 请求队列
 */
public class BleRequestManager {
	
	private static final String TAG = BleRequestManager.class.getSimpleName();
	private static BleRequestManager instance;
	/** 线程延迟 */
	private Handler handler;
	//最新的请求
	private BleRequest currentRequest = null;
	/***请求集合 ***/
	private ArrayList<BleRequest> requests;
	/** 线程同步锁 */
	private Lock lock = new ReentrantLock();
	/** 线程同步锁 */
	private final Condition condition = lock.newCondition();
	/** 设备通信客户端 **/
	private AbstractClientBle client;
	/** 请求队列线程 */
	private Thread thread;
	/*** 状态 ***/
	private boolean running = false;
	/** 延迟唤醒任务 */
	private SignalTask signalTask;

	/**
	 * Instantiates a new request manager.
	 * 
	 * @param context
	 *            the context
	 */
	public BleRequestManager(Context context) {
		// new Handler() binds to the constructing thread's Looper, so the first getInstance call
		// must come from a thread that has one; SignalTask runs on that thread.
		handler = new Handler();
	}

	/**
	 * Gets the single instance of BleRequestManager.
	 * 
	 * @param mContext
	 *            the m context
	 * @return single instance of BleRequestManager
	 */
	public synchronized static BleRequestManager getInstance(Context mContext) {
		if (instance == null) {
			instance = new BleRequestManager(mContext);
		}
		return instance;
	}

	/**
	 * *
	 * 设置客户端
	 * 
	 * @param _client  通信客户端
	 */
	public void setClient(AbstractClientBle _client) {
		this.client = _client;
		// The list exists only after this call, and calling it again discards anything still
		// queued.
		this.requests = new ArrayList<BleRequest>();
		Log.debug(TAG, "queryBleRequests:" + requests.size());
	}

	/**
	 * *
	 * 清除请求 （包括任务）
	 */
	public void clearRequests() {
		lock.lock();
		try {
			if (requests != null)
				requests.clear();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * *
	 * 增加请求任务
	 * 
	 * @param request
	 *            the request
	 */
	public void addRequest(BleRequest request) {

		lock.lock();
		requests.add(request);

		// 正在处理中
		if (running) {
			// Covers the case where running was set without a live thread; signal wakes a worker
			// waiting on an empty queue.
			if (thread == null) {
				thread = new Thread(new RequestLoop());
				thread.start();
			}
			condition.signal();
		} else {
			// 未处理
			startConnectThread();
		}
		lock.unlock();
	}

	/**
	 * Start connect thread.
	 */
	private void startConnectThread() {
		// Sets running before the thread starts, so the loop condition in processQueue holds from
		// the outset.
		if (!running) {
			running = true;
			thread = new Thread(new RequestLoop(), "BleConnectThread");
			thread.start();
		}
	}

	/**
	 * Process queue.
	 */
	private void processQueue() {
		BleRequest request = null;
		while (running) {
			lock.lock();
			try {
				if (requests.size() <= 0) {
					// One wake-up is enough; the size is re-checked, so a signal with nothing
					// queued yields a null request, which executeRequest ignores.
					condition.await();
					Log.debug("processrequest", "processrequest todo await......");
				}

				if (requests.size() > 0) {
					request = requests.remove(0);
				} else {
					request = null;
				}
				lock.unlock();
				String devName = BleFactory.getDeviceName();
				// Devices whose name contains "FENVATIA-SIGNAL-" get a 200 ms pause before every
				// request.
				if (devName != null && devName.contains("FENVATIA-SIGNAL-")) {
					// The pause is applied before every request, including a null one.
					Thread.sleep(200);
				}
				executeRequest(request);

				// 针对写的情况下，同步处理
				if (request != null && request.type == RequestType.WRITE_CHARACTERISTIC) {
					// Writes are serialized: with more requests pending, the worker blocks until
					// signalled, then arms the delayed SignalTask so it cannot stay blocked for
					// good.
					if (requests.size() > 0) {
						lock.lock();
						condition.await();
						lock.unlock();
						scheduleSignal();
					}
				}

			} catch (InterruptedException e) {
				lock.unlock();
				Log.debug(TAG, e.getStackTrace().toString());
			}
		}
	}

	/**
	 * *
	 * 执行请求
	 * 
	 * @param _request
	 *            the _request
	 */
	private void executeRequest(BleRequest _request) {
		this.currentRequest = _request;
		if (this.currentRequest != null) {
			// The client receives the request before dispatch, so characteristicNotification and
			// the descriptor callback can read its type.
			client.setBleRequest(currentRequest);

			boolean result = false;
			switch (currentRequest.type) {
			case CONNECT_GATT:
				result = client.connect(currentRequest.address);
				break;
			case DISCOVER_SERVICE:
				result = client.discoverServices(currentRequest.address);
				break;
			case CHARACTERISTIC_NOTIFICATION:
			case CHARACTERISTIC_INDICATION:
			case CHARACTERISTIC_STOP_NOTIFICATION:
				result = client.characteristicNotification(this.currentRequest.address, this.currentRequest.characteristic);
				break;
			case READ_CHARACTERISTIC:
				result = client.readCharacteristic(this.currentRequest.address, this.currentRequest.characteristic);
				Log.debug(TAG, "result:" + result);
				break;
			case WRITE_CHARACTERISTIC:
				result = client.writeCharacteristic(this.currentRequest.address, this.currentRequest.characteristic);
				Log.debug(TAG, "write result:" + result);
				if (currentRequest != null) {
					GattCharacteristicWrapper aChar = currentRequest.characteristic;
					Log.debug("processrequest", "-------processrequest request add: " + currentRequest.type + " message:" + ((aChar != null) ? ByteUtils.toHexString(aChar.getValue2()) : "null"));
				}
				break;
			// READ_DESCRIPTOR, READ_RSSI and WRITE_DESCRIPTOR end here with result false, so they
			// are reported as START_FAILED.
			default:
				break;
			}
			if (result == false) {
				// 启动失败
				client.sendRequestFailedBroadcast(currentRequest.address, currentRequest.type, BleRequest.FailReason.START_FAILED);
				// Only requests that failed to start are cleared; started ones stay current until
				// their callback.
				currentRequest = null;
			}
		}
	}

	/**
	 * *
	 * 分发消息
	 * 
	 * @param disconnectType
	 *            来自上层的命令
	 */
	public void dispatch(int disconnectType) {
		if (client != null) {
			client.handleConnectionError(disconnectType);
		}
	}

	/**
	 * Schedule signal.
	 */
	public void scheduleSignal() {
		if (signalTask != null) {
			// Cancels any pending timer, so only the latest 1500 ms timer remains.
			handler.removeCallbacks(signalTask);
		}
		signalTask = new SignalTask();
		handler.postDelayed(signalTask, 1500);
	}

	/**
	 * The Class SignalTask.
	 */
	class SignalTask implements Runnable {
		@Override
		public void run() {
			try {
				// The short sleep precedes taking the lock; the signal is sent only while the
				// queue is marked running.
				Thread.sleep(10);
				lock.lock();
				if (running) {
					condition.signal();
					Log.debug("processrequest", "-------processrequest SignalRunnable");
				}
				lock.unlock();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The Class RequestLoop.
	 */
	protected class RequestLoop implements Runnable {
		@Override
		public void run() {
			processQueue();
		}
	}
}
