package com.meizu.health.main.sport;

import android.content.Context;

import com.meizu.health.config.AppConfig;
import com.meizu.health.log.HLog;
import com.meizu.health.main.bizzbean.HBaseEntity;
import com.meizu.health.net.HNetBuilder;
import com.meizu.health.net.HNetManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads the user's finished paths that are not synced yet (SportMapDao.getUploadSportPath marks them started),
 * each with its points, as one JSON "trace" (the fields DownloadSportPath reads back). A path the server took is
 * marked synced and keeps the server's trace id; a failed one goes back to unsynced for the next upload.
 */
public class UploadSportPath {
    private Context mContext;

    public UploadSportPath(Context context) {
        mContext = context;
    }

    public void execute() {
        SportMapDao.getUploadSportPath(new SportMapDao.SportPathListener() {
            @Override
            public void onResponse(List<SportPath> dataList) {
                HLog.d("UploadSportPath:" + (dataList == null ? 0 : dataList.size()));
                if (dataList == null) {
                    return;
                }
                for (final SportPath path : dataList) {
                    SportMapDao.getSportPoint(path, new SportMapDao.SportPointListener() {
                        @Override
                        public void onResponse(List<SportPoint> points) {
                            uploadPath(path.setSportPoints(points));
                        }
                    });
                }
            }
        });
    }

    private void uploadPath(final SportPath path) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("trace", path.toJsonString());
        new HNetBuilder().setUrl(AppConfig.SPORT_TRACE_UPLOAD)
                .setParam(params)
                .setRequestType(HNetBuilder.POST)
                .execute(mContext, true, new HNetManager.ResultCallback<UploadResult>() {
                    @Override
                    public void onError(int errcode, String message) {
                        HLog.d("UploadSportPath:onError:" + errcode + "," + message);
                        path.setSyncStatus(SportPath.SYNC_NONE);
                        SportMapDao.updateSportPath(path);
                    }

                    @Override
                    public void onResponse(UploadResult result) {
                        HLog.d("UploadSportPath:onResponse:" + path.getUuidStr());
                        path.setSyncStatus(SportPath.SYNC_COMPLETE);
                        if (result != null) {
                            path.setTraceId(result.id);
                        }
                        SportMapDao.updateSportPath(path);
                    }
                });
    }

    /** The server's answer: its id of the trace. */
    public static class UploadResult extends HBaseEntity {
        protected int id;
    }
}
