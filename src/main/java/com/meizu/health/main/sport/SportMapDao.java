/*
 * Persists SportPath records and their SportPoint rows through HDBDao. Write methods insert, save,
 * update or fully replace a path. Read methods look up paths by uuid or by the current user id, or
 * load a path's points, and hand the results to listener interfaces instead of returning them.
 * getUploadSportPath marks each pending completed path as sync-started before handing it out.
 * getFirstSportPath chains a point lookup onto a path lookup.
 */
package com.meizu.health.main.sport;

import android.text.TextUtils;

import com.meizu.health.application.HApplication;
import com.meizu.health.orm.HDBDao;
import com.meizu.health.ucenter.UCenterMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Database access for sport paths and their points. Every method does its work on one database
 * thread, in the order called (so an upload query sees the save before it), and calls listeners on
 * that thread, so callers must switch to the UI thread before touching views. createDb is called
 * before each access.
 */
public class SportMapDao extends HDBDao{
    /**
     * Static single-thread executor shared by every method; tasks run one at a time in submission
     * order for the life of the process.
     */
    private static final ExecutorService DB_THREAD = Executors.newSingleThreadExecutor();

    public interface SportPathListener{
        public void onResponse(List<SportPath> dataList);
    }

    public interface SportPointListener{
        public void onResponse(List<SportPoint> dataList);
    }


    /**
     * The points are copied into a new list at call time, so the rows inserted are the points
     * present now. The path object itself is captured by reference, so changes to its fields
     * before the task runs are what get written. The class lock covers only the copy and the
     * enqueue.
     */
    public static synchronized void insertSportPath(SportPath path){
        final List<SportPoint> points = new CopyOnWriteArrayList<>();
        points.addAll(path.getSportPoints());
        DB_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                createDb(HApplication.getAppContext());
                insert(path);
                insertAll(points);
            }
        });
    }

    public static synchronized void saveSportPath(SportPath path){
        final List<SportPoint> pointList = new CopyOnWriteArrayList<>();
        pointList.addAll(path.getSportPoints());
        DB_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                createDb(HApplication.getAppContext());
                // Writes only the path row; the point rows are left as they are.
                save(path);
            }
        });
    }

    public static synchronized void saveSportPoint(final SportPoint point){
        DB_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                createDb(HApplication.getAppContext());
                save(point);
            }
        });
    }

    /**
     * Updates the existing path row, then inserts every point the path holds when the task runs.
     */
    public static void updateSportPath(final SportPath path){
        DB_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                createDb(HApplication.getAppContext());
                update(path);
                insertAll(path.getSportPoints());
            }
        });
    }


    public static void syncSportPath(final SportPath path){
        DB_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                createDb(HApplication.getAppContext());
                // Deletes every path and point row that carries this path's uuid, then inserts the
                // given copy, so the stored data is fully replaced.
                HDBDao.deleteWhere(SportPath.class, "uuid", new String[]{path.getUuid().toString()});
                HDBDao.deleteWhere(SportPoint.class,"uuid",new String[]{path.getUuid().toString()});
                insert(path);
                insertAll(path.getSportPoints());
            }
        });
    }

    public static void getSportPath(final String uuid, final SportPathListener listener){
        // A null or empty uuid skips the database: the listener gets null at once, on the caller's
        // thread.
        if(TextUtils.isEmpty(uuid)){
            if(listener !=null){
                listener.onResponse(null);
            }
            return;
        }
        DB_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                createDb(HApplication.getAppContext());
                List<SportPath> pathList = HDBDao.getQueryByWhere(SportPath.class,"uuid",new String[]{uuid});
                if(listener!=null){
                    listener.onResponse(pathList);
                }
            }
        });
    }

    public static void getRecentSportPath(final SportPathListener listener){
        DB_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                createDb(HApplication.getAppContext());
                int uid = UCenterMgr.get().getUserId();
                // The user id is turned into text for the where argument; for example, 42 becomes
                // "42". All of that user's paths are returned unfiltered.
                List<SportPath> pathList = HDBDao.getQueryByWhere(SportPath.class,"uid",new String[]{""+uid});

                if(listener!=null){
                    listener.onResponse(pathList);
                }
            }
        });
    }

    public static void getUploadSportPath(final SportPathListener listener){
        DB_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                createDb(HApplication.getAppContext());
                int uid = UCenterMgr.get().getUserId();
                List<SportPath> pathList = HDBDao.getQueryByWhere(SportPath.class,"uid",new String[]{""+uid});

                List<SportPath> uploadList = new ArrayList<>();
                if(pathList !=null && !pathList.isEmpty()){
                    for(SportPath path : pathList){
                        // Only paths that are complete and still need syncing qualify; each one
                        // gets SYNC_START before it is handed out.
                        if(path.isComplete() && path.isNeedSynced()){
                            path.setSyncStatus(SportPath.SYNC_START);
                            // This update is queued behind the current task, so it runs only after
                            // the listener has received the list.
                            updateSportPath(path);
                            uploadList.add(path);
                        }
                    }
                }
                // When nothing qualifies, even if the query returned null, the listener gets an
                // empty list rather than null.
                if(listener!=null){
                    listener.onResponse(uploadList);
                }
            }
        });
    }


    public static void getFirstSportPath(final SportPathListener listener){
        DB_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                createDb(HApplication.getAppContext());
                int uid = UCenterMgr.get().getUserId();
                List<SportPath> pathList = HDBDao.getQueryByWhere(SportPath.class,"uid",new String[]{""+uid});
                SportPath tempPath = null;
                if(pathList !=null && !pathList.isEmpty()){
                    // Takes the last entry in the order the query returned.
                    tempPath = pathList.get(pathList.size()-1);
                }

                final SportPath resultPath = tempPath;

                // If the user has no paths, the listener is never called.
                if(resultPath !=null){
                    // The points load in a second queued task; the listener is called from there
                    // with a one-element list holding the path and its points.
                    getSportPoint(resultPath, new SportPointListener() {
                        @Override
                        public void onResponse(List<SportPoint> pointList) {
                            resultPath.setSportPoints(pointList);
                            List<SportPath> resultList = new ArrayList<>();
                            resultList.add(resultPath);
                            if(listener!=null){
                                listener.onResponse(resultList);
                            }
                        }
                    });
                }

            }
        });
    }

    public static void getSportPoint(final SportPath path,final SportPointListener listener){
        DB_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                createDb(HApplication.getAppContext());
                // Points are matched on their uuid column using the path's clientId; a null result
                // is passed on as is.
                List<SportPoint> pointList = HDBDao.getQueryByWhere(SportPoint.class,"uuid",new String[]{path.clientId});

                if(listener!=null){
                    listener.onResponse(pointList);
                }
            }
        });
    }

}
