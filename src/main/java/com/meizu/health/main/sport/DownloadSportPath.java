/*
 * Downloads the last seven days of sport paths from the server page by page, then, for each path
 * not yet stored locally, downloads its points page by page and saves the filled-in path. execute
 * requests path page 1, each path-page response hands every path to downloadFullSportPath, and
 * that method starts a DownloadPointCallBack chain when SportMapDao has no copy. Progress is kept
 * in two shared counters: needSyncCount rises as a path page, local lookup or point chain starts,
 * and syncCountFlag rises as each one finishes. pathPageNo and totalPathPageCount are shared
 * between the request method and the path callback.
 */
package com.meizu.health.main.sport;

import android.content.Context;

import com.meizu.health.log.HLog;
import com.meizu.health.main.bizzbean.HBaseEntity;
import com.meizu.health.net.HNetBuilder;
import com.meizu.health.net.HNetManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadSportPath {
	private Context mContext;
	private DownloadPathListener mListener;
	private int pathPageNo;
	private int totalPathPageCount;
	/**
	 * Count of units started; raised under this object's lock before each unit's own finishing
	 * call can run.
	 */
	private volatile int needSyncCount;
	/**
	 * Count of units finished; raised only by updateSyncStatus.
	 */
	private volatile int syncCountFlag;
	
	private static final String SYNC_DOWNLOAD_PATH = "http://health-api.example/user/v1/queryUserTraceByPage";
	private static final String SYNC_DOWNLOAD_POINTS = "http://health-api.example/user/v1/queryUserTracesDetailByPage";
	private static final int PATHPAGE_CAPACITY = 10;
	private static final int POINTPAGE_CAPACITY = 20;
	
	/**
	 * downloadFailed is called only when the first path page fails; downloadComplete is called
	 * from updateSyncStatus.
	 */
	interface DownloadPathListener{
		public void downloadFailed(int errcode, String msg);
		public void downloadComplete();
	}
	
	public DownloadSportPath(Context context){
		mContext = context;
	}
	

	
    public void execute(DownloadPathListener listener){
    	mListener = listener;
    	pathPageNo = 1;
    	downloadSportPathTable(pathPageNo);
	}

    private synchronized void downloadSportPathTable(int pathpageNo){
    	HLog.d("###downloadSportPathTable:" + pathpageNo);

    	Map<String, String> params = new HashMap<String, String>();
        long endTime = System.currentTimeMillis();
		// Start of the window is seven days back: 7*24*60*60*1000 = 604,800,000 ms, with the
		// product taken as a long.
		long startTime = endTime - 7*24*60*60*1000l;
    	params.put("startTime", startTime+"");
    	params.put("endTime", endTime+"");
    	params.put("pageNo", String.valueOf(pathpageNo));
    	params.put("pageSize", String.valueOf(PATHPAGE_CAPACITY));
 	
    	// Counted before the request is sent, so the callback's updateSyncStatus can only match a
    	// total that already includes this page.
    	needSyncCount++;
    	new HNetBuilder().setUrl(SYNC_DOWNLOAD_PATH)
    	                 .setParam(params)
    	                 .setRequestType(HNetBuilder.GET)
    	                 .execute(mContext, true, new DownloadPathCallBack());
    }
    
    /**服务器返回的运动数据只包含SportPath，本地没有该轨迹时再分页下载SportPoint
     */
    public synchronized void downloadFullSportPath(SportPath syncPath){
    	if(syncPath != null){
    		String uuid = syncPath.clientId;
    		needSyncCount++;
    		// The lookup counts as one unit, and onResponse finishes it with a single
    		// updateSyncStatus whether or not points are fetched.
    		SportMapDao.getSportPath(uuid, new SportMapDao.SportPathListener(){
				@Override
				public void onResponse(List<SportPath> response) {
					if(response == null || response.isEmpty()){
						final int traceId = syncPath.getId();
						// The server id becomes traceId, which DownloadPointCallBack reads and
						// sends as the key of the point query.
						syncPath.setTraceId(traceId);
						// The constructor raises needSyncCount before updateSyncStatus on the next
						// lines, so completion cannot fire while the point chain is still pending.
						DownloadPointCallBack pointCallBack = new DownloadPointCallBack(syncPath);
						downloadSportPoint(traceId, 1, pointCallBack);
					}
					updateSyncStatus();
				}
    		});
    	}
    }
    
	public synchronized void downloadSportPoint(int traceId, int pointpageNo, DownloadPointCallBack pointCallBack) {
    	HLog.d("####downloadSportPoint:,traceId:" + traceId + ",pointpageNo:" + pointpageNo);
		Map<String, String> params = new HashMap<String, String>();
		params.put("traceId", String.valueOf(traceId));
		params.put("pageNo", String.valueOf(pointpageNo));
    	params.put("pageSize", String.valueOf(POINTPAGE_CAPACITY));
 	
    	new HNetBuilder().setUrl(SYNC_DOWNLOAD_POINTS)
    	                 .setParam(params)
    	                 .setRequestType(HNetBuilder.GET)
    	                 .execute(mContext, true, pointCallBack);
	}
	   
	protected synchronized void updateSyncStatus(){
		syncCountFlag ++;
		HLog.d("updateSyncStatus:,syncCountFlag:" + syncCountFlag);
		// Fires once, when the finished count catches up with the count of path pages, local
		// lookups and point downloads started.
		if(syncCountFlag == needSyncCount && mListener != null){
			mListener.downloadComplete();
		}
	}
	
    public class DownloadPathResult extends HBaseEntity{
    	protected List<SportPath> resultList ;
    	protected int totalCount;
    	protected int pageNo;
    	protected int pageSize;
    }
    
    public class DownloadPointResult extends HBaseEntity{
    	protected List<SportPoint> resultList ;
    	private int totalCount;
    	private int pageNo;
    	private int pageSize;
    }
    

    private class DownloadPathCallBack extends HNetManager.ResultCallback<DownloadPathResult> {

		@Override
		public void onError(int errcode, String msg) {
			HLog.d("DownloadPathCallBack:,errcode:" + errcode + ",msg:" + msg);
			
			// A failed first page reports failure and is never counted as finished, so
			// downloadComplete does not fire for this run.
			if(pathPageNo == 1){
				if( mListener != null){
					mListener.downloadFailed(errcode, msg);
				}
			}
			else if(pathPageNo < totalPathPageCount){
				pathPageNo ++;
				downloadSportPathTable(pathPageNo);
			}
			if(pathPageNo != 1){
				updateSyncStatus();
			}
		}

		@Override
		public void onResponse(DownloadPathResult response) {
			List<SportPath> pathList = null;
			if(response == null){
				pathList = null;
			}else{
				pathList = response.resultList;
			}
			if(pathList != null && !pathList.isEmpty()){
				for(final SportPath path : pathList){
					downloadFullSportPath(path);
				}
			}
			// Page count is only known after the first page, by ceiling division: 25 paths gives
			// 25/10 = 2, with remainder 5, so 3 pages.
			if(pathPageNo == 1){
				int totalCount = (response == null) ? 0 : response.totalCount;
				totalPathPageCount = totalCount/PATHPAGE_CAPACITY;
				if(totalCount%PATHPAGE_CAPACITY != 0){
					totalPathPageCount ++;
				}
				HLog.d("DownloadPathCallBack:,onResponse:,totalCount" + totalCount + ",totalPathPageCount:" + totalPathPageCount);
			}
			// Requests the next page before counting this one finished, so the counters cannot
			// match between pages.
			if(pathPageNo < totalPathPageCount){
				pathPageNo ++;
				downloadSportPathTable(pathPageNo);
			}
			updateSyncStatus();
		}
    }
    
    private class DownloadPointCallBack extends HNetManager.ResultCallback<DownloadPointResult>{
    	private SportPath curDownPath = null;
    	private int traceId;
    	/**
    	 * Gathers points across pages; the same callback is passed to each following page request,
    	 * so this list keeps growing.
    	 */
    	private  List<SportPoint> downloadPoints = new ArrayList<SportPoint>();
    	
    	public DownloadPointCallBack(SportPath path) {
    		curDownPath = path;
    		traceId = path.traceId;
    		synchronized (DownloadSportPath.this) {
    			needSyncCount++;
    		}
		}

		@Override
		public void onError(int errcode, String msg) {
			HLog.d("DownloadPointCallBack:,errcode:" + errcode + ",msg:" + msg);
			updateSyncStatus();
		}

		@Override
		public void onResponse(DownloadPointResult response) {
			if(response == null){
				updateSyncStatus();
			}
			else{
				List<SportPoint> tempList = response.resultList;
				int tempLen = 0;
				if(tempList != null && !tempList.isEmpty()){
					tempLen = tempList.size();
					downloadPoints.addAll(tempList);
					
				}
				int totalCount = response.totalCount;
				int curPageNo = response.pageNo;
				// Ceiling division again: 45 points gives 45/20 = 2, with remainder 5, so 3 pages;
				// curPageNo comes from the server's reply.
				int totalPageCount = totalCount/POINTPAGE_CAPACITY;
				if(totalCount%POINTPAGE_CAPACITY != 0){
					totalPageCount ++;
				}
				HLog.d("DownloadPointCallBack:onResponse:traceId:" + traceId + ",tempLen:" + tempLen + "totalCount:" + totalCount + ",curPageNo:" + curPageNo);
				if(curPageNo < totalPageCount){
					curPageNo ++;
					downloadSportPoint(traceId, curPageNo, this);
				}else if(curPageNo == totalPageCount || totalPageCount == 0){
					// Attaches every collected point, marks the path complete and synced, stores
					// it, and then counts the point chain finished.
					curDownPath.setSportPoints(downloadPoints).setSportStatus(SportPath.COMPLETE).setSyncStatus(SportPath.SYNC_COMPLETE);
				
					SportMapDao.syncSportPath(curDownPath);
					updateSyncStatus();
				}
			}
		}
    	
    }
    
}
