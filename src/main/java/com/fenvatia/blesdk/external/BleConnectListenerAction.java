package com.fenvatia.blesdk.external;

/**
 * Action codes passed to ClientBleFactory.notifyBleConnectListener. Each value must stay distinct
 * because they are used as switch labels there. 14 is not assigned.
 */
public interface BleConnectListenerAction 
{
	/**
	 * 蓝牙可用
	 */
	int BLE_ON = 0;
		
	/**
	 * 手机不支持BLE
	 */
	int BLE_NOT_SUPPORTED = 1;
	

	/**
	 * 连接设备
	 */
	int BLE_CONNECT = 2;

	/**
	 * 读取数据
	 */
	int BLE_READ = 3;

	/**
	 * 写入数据
	 */
	int BLE_WRITE = 4;

	/**
	 * 设备断开
	 */
	int BLE_DISCONNECTED = 5;

	/**
	 * 成功扫描到设备
	 */
	int BLE_SCANDEVICE = 6;
	
	/**
	 * 发现服务
	 */
	int BLE_DISCOVERED = 7;
	
	/**
	 * 请求失败,断开重连
	 */
	int BLE_REQUEST_FAIL = 8;
		
	/**
	 * 绑定成功/失败,断开重连
	 */
	int BLE_ABNORMAL = 9;

	/**
	 * 没找到Characteristic正常断开连接
	 */
	int BLE_GATTCHARACTERISTICFAIL = 10;
	
	/**
	 * 蓝牙已关闭
	 */
	int BLE_OFF = 11;
	
	
	/**
	 *开始连接设备
	 */
	int BLE_STARTCONN = 12;
	
	
	/**
	 *开始扫描设备
	 */
	int BLE_STARTSCANNER = 13;

	/** 发现服务成功并且有write Notiify*/
	int BLE_GATTCHARACTERISTIC_SUCCESS = 15;
}
