/*
 * Foreground service that records a workout. Commands from screens arrive as intent actions and
 * move sportStatus between START, PAUSE, RESUME and STOP. A one-second timer on the "service"
 * thread counts time and steps. Location fixes are smoothed, checked for speed and appended to the
 * current SportPath on the "parse" thread. Each accepted fix, each pause and the stop save the
 * path to the database, and listeners in the static list are told of changes. ACTION_ACTIVE
 * reloads an unfinished path whose uuid was kept in preferences, and stop completes the path and
 * uploads it.
 */
package com.meizu.health.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.meizu.health.log.HLog;
import com.meizu.health.main.map.MapLocService;
import com.meizu.health.main.sport.SportDataUtils;
import com.meizu.health.main.sport.SportListener;
import com.meizu.health.main.sport.SportMapDao;
import com.meizu.health.main.sport.SportPath;
import com.meizu.health.main.sport.SportPoint;
import com.meizu.health.main.sport.SportStepMgr;
import com.meizu.health.main.sport.UploadSportPath;
import com.meizu.health.receiver.HSportReceiver;
import com.meizu.health.ucenter.UCenterMgr;
import com.meizu.health.ucenter.UserDetailMgr;
import com.meizu.health.utils.HPerfSet;
import com.meizu.health.utils.HWakeLock;
import com.meizu.health.widget.alert.HNotifaction;
import com.meizu.health.widget.alert.HToast;
import com.meizu.platform.base.AlarmWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SportService extends Service implements BDLocationListener{

	private static String TAG = SportService.class.getSimpleName();
	private static int SERVICE_ID = 1001;
	/**
	 * Scan span in milliseconds for the location client. parseLocationResult divides distances by
	 * 3, so the two values must change together.
	 */
	private static int LOCATION_DELAY = 3000;// 位置监听频率3秒

	public static final String ACTION_START = "com.meizu.health.start_sport_service";
	public static final String ACTION_STOP = "com.meizu.health.stop_sport_service";
	public static final String ACTION_PAUSE = "com.meizu.health.pause_sport_service";
	public static final String ACTION_RESUME = "com.meizu.health.resume_sport_service";
	public static final String ACTION_ACTIVE = "com.meizu.health.active_sport_service";
    public static final  String KEY_UUID_SPORTPATH="key_uuid_sportpath";


    /**
     * Static and shared by every caller. addListener does not check for duplicates, so a listener
     * added twice gets every callback twice. Null entries are skipped. Copy-on-write, because the
     * service threads go through it while a screen adds itself.
     */
    public static List<SportListener> mSportListenrs=new CopyOnWriteArrayList<SportListener>();

	private MapLocService mapLocService;

    /**
     * Two worker threads: "service" runs the one-second timer and "parse" handles location fixes,
     * so neither job runs on the main thread where commands arrive.
     */
    private HandlerThread parsethread;
	private HandlerThread servicethread;
	
	private Handler parsseHandler;
	private Handler serviceHandler;

	private HWakeLock hWakeLock;

	private Runnable timeTask;
	/**
	 * Active seconds. The timer adds one per tick only while the status is START or RESUME, and
	 * startSportService restores it from the path.
	 */
	private int timecount;
	/**
	 * Accumulated steps. Each active tick adds the value reported by SportStepMgr.
	 */
	private int stepcount;
    private double weight;
	/**
	 * Set by handleCommand on the main thread and read on both worker threads. RESUME counts like
	 * START and is saved as START.
	 */
	private SportStatus sportStatus = SportStatus.STOP;
	private SportType sportType = SportType.RUN;
	/**
	 * The path being recorded. Its uuid is also stored under KEY_UUID_SPORTPATH so
	 * activeSportService can find it after a restart.
	 */
	private SportPath mCurSportPath=null;


	@Override
    public void onCreate() {
		HLog.d("onCreate");
        super.onCreate();
        Notification notification=HNotifaction.showServiceNotification(getBaseContext(),SERVICE_ID);
        startForeground(SERVICE_ID, notification);
       
        //初始化wakelock
        hWakeLock = new HWakeLock(getBaseContext(), SportService.class.getName());
        // The wake lock taken here is released only in onDestroy.
        hWakeLock.getLock();
        
        //注册锁屏广播
		HSportReceiver.register(getBaseContext());
        
        initServiceSource();

		initMonitorBroadcast();
    }
    
    @Override
    public void onDestroy() {
    	HLog.d("onDestroy");
        // The receiver is unregistered and the lock released before the threads quit. Quitting a
        // looper drops any task still queued on it.
        stopForeground(true);

        //反注册锁屏广播
		HSportReceiver.unregister(getBaseContext());

        //释放wakelock
        if (hWakeLock!=null) {
        	hWakeLock.releaseLock();
		}
        
        if (servicethread!=null) {
        	servicethread.quit();
		}
        
        if (parsethread!=null) {
        	parsethread.quit();
		}
     
        super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent, startId);
		// A sticky restart delivers a null intent, which handleCommand ignores, so an unfinished
		// path is only reloaded by a later ACTION_ACTIVE command.
		return  Service.START_STICKY;
	}

	@Override
	public void onLowMemory() {
		HLog.d("onLowMemory");
	}
	
	@Override
	public void onTrimMemory(int level) {
		HLog.d("onTrimMemory:"+level);
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public void onReceiveLocation(final BDLocation location) {
		// A null location maps to -1 so the log line works before the null check. The listed
		// location types count as failed fixes and are dropped, as is a null result.
		int errcode = location==null?-1:location.getLocType();
		HLog.d("onReceiveLocation:"+errcode);

		// 定位失败的结果不处理
		if(errcode==67
		|| errcode==68
		|| location == null
		|| location.getLocType() == 167) {
			return ;
		}

		// Parsing moves to the single parse thread, so fixes are processed one at a time in the
		// order they arrive.
		if (parsseHandler!=null) {
			parsseHandler.post(new Runnable() {
				@Override
				public void run() {
					parseLocationResult(location);
				}
			});
		}

	}

	
	/**
	 * 初始化服务相关配置
	 */
	private void initServiceSource() {
		HLog.d("initServiceSource");
		
		// The map SDK is initialized before MapLocService is created.
		Context appContext=getApplicationContext();
		
		//初始化百度地图SDK
		SDKInitializer.initialize(appContext);

		mapLocService = new MapLocService(appContext);
		
		servicethread=new HandlerThread("service");
		servicethread.start();
		serviceHandler=new Handler(servicethread.getLooper());

		parsethread=new HandlerThread("parse");
		parsethread.start();
		parsseHandler=new Handler(parsethread.getLooper());
		
	}


	private void initMonitorBroadcast() {
		HLog.d("startMonitorBroadcast");
		AlarmWrapper alarmWrapper=new AlarmWrapper(getBaseContext(), TAG);
		// Sends the same broadcast as MonitorService, here 3000 ms after creation.
		alarmWrapper.schedule(3000L, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setAction("com.meizu.health.action.start.monitoralarm");
				// to this app's manifest receiver (HSportReceiver): from Android 8 an implicit broadcast reaches none
				intent.setPackage(getBaseContext().getPackageName());
				getBaseContext().sendBroadcast(intent);
			}
		}, true, true);
	}

	/**
	 * 执行来自页面的指令：激活，开始，暂停，恢复，停止
	 * @param intent
	 */
	private void handleCommand(final Intent intent,int startId) {
		String serviceaction=intent==null?"":intent.getAction();
		HLog.d("onStartCommand：,action:" + serviceaction);
		if (TextUtils.isEmpty(serviceaction)) {
			return;
		}
		
		if (serviceaction.equals(ACTION_ACTIVE)) {
			HLog.d("###activeTask");
			activeSportService();
		}else if (serviceaction.equals(ACTION_START)) {
			HLog.d("###startTask");
			sportStatus = SportStatus.START;
			// Type 0 is walk, 1 is run and 2 is ride. A missing extra means 0. Any other value
			// keeps the previous sportType, which starts as RUN.
			int code = intent.getIntExtra("type",0);
			if (code==0) {
				sportType= SportType.WALK;
			}else if(code==1){
				sportType= SportType.RUN;
			}else if(code==2){
				sportType= SportType.RIDE;
			}
			// true forces a new path even if one is already being recorded, so the counters start
			// from the new path's values.
			startSportService(true);
		}else if (serviceaction.equals(ACTION_PAUSE)) {
			HLog.d("###pauseTask");
			sportStatus = SportStatus.PAUSE;
			// Saving with status PAUSE lets a later activation restore the paused state.
			savePath2Db(mCurSportPath);
		}else if (serviceaction.equals(ACTION_RESUME)) {
			HLog.d("###resumeTask");
			sportStatus = SportStatus.RESUME;
			// The mobile step counter is reset here, as in startSportService, before ticks start
			// adding steps again.
			SportStepMgr.resetMobileSportStep();
		}else if (serviceaction.equals(ACTION_STOP)) {
			HLog.d("###cancelTask");
			sportStatus = SportStatus.STOP;
			// Foreground status ends but the service keeps running. The timer keeps posting but
			// adds nothing once the status is STOP.
			stopForeground(true);
			finishSportService();
		}
	}

	/**
	 * 运动停止
	 */
	private void finishSportService() {
		HLog.d("#### finishSportService");
	
		//反注册定位
		if (mapLocService!=null) {
			mapLocService.unregisterListener(this);
			mapLocService.stop();
		}
		
		// With status STOP, this save marks the path COMPLETE and stamps its end time, so
		// activeSportService no longer restores it.
		savePath2Db(mCurSportPath);

		new UploadSportPath(getBaseContext()).execute();

		for(SportListener mSportListenr:mSportListenrs){
			if(mSportListenr!=null){
				mSportListenr.onSportComplete();
			}
		}
	}

	/**
	 * 激活运动服务
	 */
	private synchronized void activeSportService() {
        HLog.d("#### activeSportService");
        // The uuid is the one written by startSportService. The lookup is asynchronous, and the
        // callback does nothing when no path comes back or the first path is complete.
        String curUuid=HPerfSet.getString(KEY_UUID_SPORTPATH);
        SportMapDao.getSportPath(curUuid, new SportMapDao.SportPathListener() {
			
			@Override
			public void onResponse(List<SportPath> sportpaths) {
				SportPath firstPath=null;
				if (sportpaths!=null&&!sportpaths.isEmpty()) {
					firstPath=sportpaths.get(0);
				}
					
				if (firstPath!=null) {
				
					//! 获取上次运动记录，异常退出继续执行
					HLog.d("#### firstPath:,SportStatus"+firstPath.getSportStatus()+",timecount:"+firstPath.getSportTime()+",uid:"+firstPath.getUid()+",points:"+firstPath.getSportPoints().size());
					//如果是正在执行中的数据，赋给Path,及startTask
					if (firstPath!=null&&!firstPath.isComplete()) {
						// The unfinished path is restored with its status: a saved PAUSE stays
						// paused and any other status resumes as START. startSportService(false)
						// then keeps its saved time and step totals.
						mCurSportPath=firstPath;
						
						//获取运动状态
						if (mCurSportPath.getSportStatus()==SportPath.PAUSE) {
							sportStatus=SportStatus.PAUSE;
						}else{
							sportStatus=SportStatus.START;
						}
						
						//重启运动服务
						startSportService(false);
						
						return;
					}

				}
					
			}
		});
         
	}
	
	/**
	 * 开始异步任务
	 */
	private void startSportService(boolean initTask) {
		HLog.d("#### startSportService:initTask"+initTask);
		
		//! 初始化对象
		if(initTask||mCurSportPath==null){
			// A new path gets the current start time and user id. Its uuid is stored so a
			// restarted service can reload it.
			mCurSportPath=new SportPath(sportType.sportCode);
			mCurSportPath.setStartTime(System.currentTimeMillis());
			mCurSportPath.setUid(UCenterMgr.get().getUserId());
			String curUuid=mCurSportPath.getUuidStr();
			HPerfSet.putString(KEY_UUID_SPORTPATH, curUuid);
		}

		//初筛计数
        timecount=mCurSportPath.getSportTime();
		// The counters continue from the path's saved totals, so a restored run keeps its time and
		// steps.
		stepcount=mCurSportPath.getSportStep();

		//获取个人信息
		weight = new UserDetailMgr().getUserWeightConfig();

		SportStepMgr.resetMobileSportStep();
				
		//! 开始时间与步数任务
		startTimeTask();

		//! 开始定位任务
		startLocationTask();
		
		//! 初始化记录
		boolean isPause=mCurSportPath.getSportStatus()==SportPath.PAUSE;
		// The callback order follows the path's stored status, not sportStatus. A paused path gets
		// onPathChange then onSportPause; any other path gets onSportStart then onPathChange.
		for (SportListener mSportListenr : mSportListenrs) {
			if (mSportListenr!=null) {
				if (isPause) {
					//! 执行暂停状态
					mSportListenr.onPathChange(mCurSportPath);
					mSportListenr.onSportPause(mCurSportPath);
				}else{
					//! 执行开始状态
					mSportListenr.onSportStart();
					mSportListenr.onPathChange(mCurSportPath);
				}
			}
			
		}
	}
	
	/**
	 * 开始步数检测任务
	 * 
	 */
	private void startStepTask() {
		// Called once per active timer tick. A response adds its value only while the status is
		// START or RESUME, so a value that arrives after a pause is discarded.
		SportStepMgr.getMobileSportStep(getBaseContext(), new SportStepMgr.SportStepListener() {

				@Override
				public void onResponse(int sportStep) {
					//运动或者运动恢复状态
					if (sportStatus==SportStatus.RESUME
							||sportStatus==SportStatus.START) {
						stepcount+=sportStep;
					}
					
				}
			});
		
	}

	/**
	 * 开始时间刷新任务
	 */
	 public void startTimeTask(){
		 HLog.d("#### executeTimeTask");
			// Only one timer runnable exists. On a second call the pending one is removed before
			// it is posted again, so ticks never double up.
			if(timeTask==null){
				timeTask = new Runnable() {
					public void run() {
						if (sportStatus==SportStatus.RESUME
								||sportStatus==SportStatus.START) {
							timecount ++;
							SportDataUtils.setTimeFlag(timecount);
							startStepTask();
							HLog.d("#### onStepAndTimeChange:，timecount:"+timecount+",stepcount:"+stepcount);
							for(SportListener mSportListenr:mSportListenrs){
								if(mSportListenr!=null){
									mSportListenr.onStepAndTimeChange(stepcount, timecount);
								}
							}
						}
						// Posts itself again every 1000 ms whatever the status, so a pause keeps
						// the loop alive and resuming needs no restart. For example, 90 active
						// ticks give timecount 90, which is 90 seconds.
						serviceHandler.postDelayed(this, 1000);
					}
				};
			}else{
				serviceHandler.removeCallbacks(timeTask);
			}
			serviceHandler.post(timeTask);
	}

	/**
	 * 开始运动定位任务
	 */
	private void startLocationTask(){
		HLog.d("#### executeMoveTask");
		
		// The location service is recreated if missing. The options are applied again on each
		// start, with a 3000 ms scan span and no POI list.
		if (mapLocService==null) {
			mapLocService = new MapLocService(getBaseContext());
		}
		
			LocationClientOption mOption = mapLocService.getDefaultLocationClientOption();
			mOption.setIsNeedLocationPoiList(false);
			mOption.setScanSpan(LOCATION_DELAY);
			mapLocService.setLocationOption(mOption);
			mapLocService.registerListener(this);
			mapLocService.start();
	}
	
	/**
	 * 保存运动轨迹到本地缓存
	 */
	private synchronized void savePath2Db(SportPath mPath) {
		if (mPath==null) return ;
			
		// Calories use the path's stored distance and the weight read in startSportService. Status
		// maps PAUSE to PAUSE, STOP to COMPLETE with an end time, and START or RESUME to START.
		int distance = mPath.getSportDis();
		//！设置运动时长、步数、海拔、卡路里与同步状态
		mPath
			.setSportTime(timecount)
			.setSportStep(stepcount)
			.setAvgAlt()
			.setSportKcal((int) SportDataUtils.getCalorie(distance, weight))
			.setSyncStatus(SportPath.SYNC_NONE);
		
		//! 设置运动状态：10运动中，11暂停，12结束
		if (sportStatus==SportStatus.PAUSE) {
			mPath.setSportStatus(SportPath.PAUSE);
		}else if (sportStatus==SportStatus.STOP) {
			mPath.setSportStatus(SportPath.COMPLETE);
			mPath.setEndTime(System.currentTimeMillis());
		}else{
			mPath.setSportStatus(SportPath.START);
		}

		// Only the newest point is written. Every accepted fix triggers a save, so each point is
		// stored when it is added.
		List<SportPoint> pointList = mCurSportPath.getSportPoints();
		if(pointList!=null&&!pointList.isEmpty()){
			
			//! 存储最后的点
			SportPoint newPoint=pointList.get(pointList.size()-1);
			SportMapDao.saveSportPoint(newPoint);
			
		}
		
      //！保存path到sqlite
		SportMapDao.saveSportPath(mPath);
		
	}
	

	private void parseLocationResult(BDLocation location) {
		HLog.d("#### parseLocationResult:,sportStatus："+sportStatus);
		if (mCurSportPath!=null ) {
			
				UUID uuid = mCurSportPath.getUuid();
				double distance = mCurSportPath.getSportDis();
		
				List<SportPoint> sportPointList = new ArrayList<SportPoint>();
				// The points are copied into a new list, appended to, and set back on the path, so
				// the path's list is replaced and never changed in place.
				sportPointList.addAll(mCurSportPath.getSportPoints());
				SportPoint lastPoint=null;
		
				//取最后一个点
				int tempLen=sportPointList.size();
				if (tempLen>0) {
					lastPoint = sportPointList.get(tempLen-1);
				}
				
				//! 执行断点
				if (sportStatus==SportStatus.PAUSE) {	
					// Marking the last point as a break means the next fix after a pause starts a
					// new segment, with no distance across the gap. It is marked before the save,
					// which writes that newest point.
					if (lastPoint!=null) {
						lastPoint.setIsBreak(true);
					}

					savePath2Db(mCurSportPath);

				}else{
				
					LatLng newLl = new LatLng(location.getLatitude(), location.getLongitude());
					// !1:计算两点间距
					double tempDistance = 0;
			
					// The first fix, and the first fix after a break, is recorded unsmoothed with
					// a distance of 0.
					if (lastPoint!=null&&!lastPoint.getIsBreak()) {
			
						//!获取上一个点,平滑后的数据
						LatLng lastLl = new LatLng(lastPoint.getLa(), lastPoint.getLo());
						// The location object is then overwritten, so the SportPoint built from it
						// stores the smoothed coordinates.
						newLl = SportDataUtils.getSmoothPoint(lastLl, newLl);
						
						//重设置经纬度
						location.setLatitude(newLl.latitude);
						location.setLongitude(newLl.longitude);
						
						tempDistance = DistanceUtil.getDistance(lastLl, newLl);
					}
			
					// Distance over the 3-second scan span gives meters per second, which is
					// checked against the type's limit. For example, 40 m between fixes is about
					// 13.3 m/s: dropped for RUN (12) but kept for RIDE (26).
					double pointSpeed=tempDistance/3;
					if (pointSpeed > sportType.maxSpeed) {
						//超速点不记录
						HToast.show(getBaseContext(), "瞬时速度超速");
					}else{
			
						//！更新最新距离
						distance += tempDistance;
						double curspeed=timecount>0?distance/timecount:0;
			
						//!创建新的sportpoint
						SportPoint data = new SportPoint(location);
						// Distance is truncated to whole meters here and on the path, and the next
						// fix reads it back from the path, so each fraction is lost: 100 plus 2.7
						// stores 102.
						data
							.setPointSpeed((int)pointSpeed)
							.setDistance((int) distance)
							.setUUID(uuid.toString());
						
						HLog.d("####onSportPathChange:"+",pointcount:"+sportPointList.size()+",distance:"+(int) distance+",pointSpeed:"+pointSpeed+",satelliteNumber:"+location.getSatelliteNumber());
						
						//! 添加到数组
						sportPointList.add(data);
						
						//! 更新Path
						mCurSportPath.setSportDis((int) distance);
						mCurSportPath.setSportPoints(sportPointList);
						
						//保存路径
						savePath2Db(mCurSportPath);
			
						for(SportListener mSportListenr:mSportListenrs){
							if(mSportListenr!=null){
								mSportListenr.onPathChange(mCurSportPath);
							}
						}
			
					}
			
			
				}
			
				
		}
		
	}

	
	/**
	 * Sends ACTION_START with the type code that handleCommand reads.
	 */
	public static synchronized void start(Context context, int type) {
		if (context != null) {
			Intent intent = new Intent(context, SportService.class);
			intent.setAction(ACTION_START);
			intent.putExtra("type", type);
			context.getApplicationContext().startService(intent);
		}
	}
	


	/**
	 * Passes any action through unchanged. handleCommand ignores actions other than the five
	 * constants.
	 */
	public static void executeCMD(Context context, String action) {
		if (context != null) {
			Intent intent = new Intent(context, SportService.class);
			intent.setAction(action);
			context.startService(intent);
		}
	}



	public static void addListener(SportListener listener) {
			mSportListenrs.add(listener);
	}


    public enum SportType{
    	
    	/**
    	 * The codes match the "type" extra. maxSpeed is in meters per second and is compared with
    	 * pointSpeed.
    	 */
    	WALK(0,5.0),
    	RUN(1,12.0),
    	RIDE(2,26.0);
    	
    	protected int sportCode;
    	protected double maxSpeed;
		SportType(int code,double max){
			sportCode=code;
			maxSpeed=max;
		}
    }

	public enum SportStatus{
		START,
		PAUSE,
		RESUME,
		STOP;
	}



	
	
}
