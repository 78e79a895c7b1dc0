/*
 * Shows the current user's sport records, newest first, in a list. initActivity binds the ListView
 * to an adapter over sportList, loads local rows through SportMapDao and then starts a server
 * download. Each local load sorts its result and replaces the list contents on the UI thread.
 * mSyncing keeps the progress dialog open while the download runs. A finished download triggers
 * another local load, and a failed one only closes the dialog. Tapping a row's digit area opens
 * SportDetailActivity for that record.
 */
package com.meizu.health.main.sport;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meizu.health.R;
import com.meizu.health.main.ui.adapter.BaseAdapter;
import com.meizu.health.main.ui.adapter.ViewHolder;
import com.meizu.health.main.ui.base.BaseActivity;
import com.meizu.health.widget.alert.HProgress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the current user's sport records. Local data is shown at once and reloaded after the
 * server sync finishes.
 */
public class SportHistoryActivity extends BaseActivity {

    private ListView common_list;
    private List<SportPath> sportList = new ArrayList<>();
    private ListAdapter mListAdapoter;
    /**
     * Set while the server download is pending and read inside UI runnables. It is volatile
     * because the download callbacks write it outside runOnUi. A local load only closes the
     * progress dialog when this is false.
     */
    private volatile boolean mSyncing;

    @Override
    public int getContentViewId() {
        return R.layout.activity_sporthistory;
    }

    @Override
    public void initActivity() {
        setTitle("历史数据");
        initViews();
        // initData starts the local load before syncDataFromServer sets mSyncing. The load's
        // result is handled in a runnable posted from the database thread, so it is checked
        // against mSyncing only after that runnable runs.
        initData();

        syncDataFromServer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void initViews(){
        common_list = (ListView) getView(R.id.common_list);
    }

    private void initData(){
        // The adapter holds a reference to sportList, so the list is changed in place and never
        // replaced.
        if(mListAdapoter == null){
            mListAdapoter = new ListAdapter(getContext(),sportList,R.layout.layout_listitem_sporthistory);
        }
        common_list.setAdapter(mListAdapoter);
        mListAdapoter.notifyDataSetChanged();
        common_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        displayDataFromDb();
    }

    private void displayDataFromDb(){
        // The DAO calls back on a worker thread, so all list and adapter changes go through
        // runOnUi.
        SportMapDao.getRecentSportPath(new SportMapDao.SportPathListener() {
            @Override
            public void onResponse(final List<SportPath> dataList) {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // While a download is pending the dialog is left open. Either
                        // downloadFailed closes it, or downloadComplete clears mSyncing and the
                        // next load closes it here.
                        if(!mSyncing){
                            HProgress.cancelProgress();
                        }
                        // A null or empty result keeps what is already shown, so an empty reload
                        // does not blank the list.
                        if(dataList !=null && !dataList.isEmpty()){
                            // Sorting happens before the shared list is touched, so the adapter
                            // never sees an unsorted order.
                            Collections.sort(dataList, new HistoryComparator());
                            sportList.clear();
                            sportList.addAll(dataList);
                            mListAdapoter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    private void syncDataFromServer(){
        // Set before the dialog is shown, so a local load that finishes now leaves the dialog up
        // until the download ends.
        mSyncing = true;
        HProgress.showProgress(getContext(), "正在同步数据...", new HProgress.HProgressListener() {
            @Override
            public void onCancel() {

            }
        });
        DownloadSportPath sportPath = new DownloadSportPath(getContext());
        sportPath.execute(new DownloadSportPath.DownloadPathListener() {
            // A failed download leaves the locally loaded data on screen.
            @Override
            public void downloadFailed(int code, String msg) {
                mSyncing = false;
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        HProgress.cancelProgress();
                    }
                });
            }

            @Override
            public void downloadComplete() {
                // The flag is cleared before reloading so that this reload's runnable closes the
                // progress dialog. The downloaded rows are read back from the database rather than
                // taken from the download.
                mSyncing = false;
                displayDataFromDb();
            }
        });
    }

    private class ListAdapter extends BaseAdapter<SportPath>{
        public ListAdapter(Context context, List<SportPath> datas, int layoutId) {
            super(context, datas, layoutId);
        }

        @Override
        public void convert(ViewHolder holder, final SportPath t) {
            TextView tv_history_date = (TextView) holder.getView(R.id.tv_history_date);
            TextView view = (TextView) holder.getView(R.id.tv_history_detail);
            TextView tv_history_distance = (TextView) holder.getView(R.id.tv_history_distance);
            TextView tv_history_time = (TextView) holder.getView(R.id.tv_history_time);
            TextView tv_history_step = (TextView) holder.getView(R.id.tv_history_step);
            TextView tv_history_hot = (TextView) holder.getView(R.id.tv_history_hot);
            TextView tv_history_avg = (TextView) holder.getView(R.id.tv_history_avg);
            TextView tv_history_hight = (TextView) holder.getView(R.id.tv_history_hight);
            final View layout_bg_digit = holder.getView(R.id.layout_bg_digit);

            // A null item leaves the row's text views unchanged, but the click listener below is
            // still set.
            if(t !=null){
                tv_history_date.setText(""+ SportDataUtils.formatTime2Month(t.startTime));
                tv_history_distance.setText(""+SportDataUtils.formatDistance(t.distance,false));
                tv_history_time.setText("耗时 " + SportDataUtils.formatTime(t.sportTime));
                tv_history_step.setText(""+t.steps);
                tv_history_hot.setText(""+t.heat);
                tv_history_avg.setText(""+SportDataUtils.formatSpeed(t.getAvgSpeed(),false));
                tv_history_hight.setText(""+t.getAvgAlt());
            }

            // The listener is set again on every bind and captures this call's t, so a click opens
            // the record bound most recently to the view.
            layout_bg_digit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The whole SportPath goes to SportDetailActivity under the extra key "data".
                    intent.putExtra("data",t);
                    startActivity(SportDetailActivity.class, intent);
                }
            });
        }
    }




    /**
     * 排序
     */
    public class HistoryComparator implements Comparator {
        @Override
        public int compare(Object arg0, Object arg1) {
            SportPath path0 = (SportPath) arg0;
            SportPath path1 = (SportPath) arg1;
            // The arguments are swapped to sort by descending startTime. Example: for startTimes
            // 100 and 200, compare(100 path, 200 path) returns Long.compare(200, 100) = 1, so the
            // record starting at 200 comes first. Equal startTimes return 0, and Collections.sort
            // keeps their existing order.
            return Long.compare(path1.startTime, path0.startTime);
        }
    }

}
