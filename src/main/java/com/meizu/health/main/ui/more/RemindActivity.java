/*
 * Lists a switch row for each UserSetting value and lets the user toggle push reminders per
 * setting. The screen reuses the activity_more layout, hiding its exit-account area and each row's
 * version text and arrow. Settings are downloaded once at start and the list is redrawn when that
 * completes. Every checkbox tap stores the new state locally through UserSettingMgr and then
 * uploads the settings.
 */
package com.meizu.health.main.ui.more;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.meizu.health.R;
import com.meizu.health.log.HLog;
import com.meizu.health.main.ui.adapter.BaseAdapter;
import com.meizu.health.main.ui.adapter.ViewHolder;
import com.meizu.health.main.ui.base.BaseActivity;
import com.meizu.health.main.utils.UIApi;

import java.util.ArrayList;
import java.util.List;

public class RemindActivity extends BaseActivity {
	private static final String TAG = RemindActivity.class.getSimpleName();
	private ListView common_list;
	private View layout_exitaccount;
	private RemindListAdapter remindListAdapter;
	private List<UserSettingMgr.UserSetting> items = new ArrayList<UserSettingMgr.UserSetting>();
	@Override
	public int getContentViewId() {
		// Same layout as MoreActivity; initData hides the parts this screen does not use.
		return R.layout.activity_more;
	}

	@Override
	public void initActivity() {
		setTitle("\u6d88\u606f\u63d0\u9192");
		initViews();
		initData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	
	private void initViews(){
		common_list = getListView(R.id.common_list);
		layout_exitaccount = getView(R.id.layout_exitaccount);
	}
	
	private void initData(){
		// items is cleared before refilling so a repeated call does not duplicate rows.
		items.clear();
		UserSettingMgr.UserSetting[] items_array = UserSettingMgr.UserSetting.values();
		int len = items_array == null?0:items_array.length;
		for(int i=0;i<len;i++){
			items.add(items_array[i]);
		}
		if(remindListAdapter == null){
			remindListAdapter = new RemindListAdapter(this, items, R.layout.layout_listitem_more);
		}
		common_list.setAdapter(remindListAdapter);
		UIApi.setWidgetVisible(false, layout_exitaccount);
		// Rows first show the locally stored switch states; the download's completion callback
		// refreshes them.
		downloadUserSetting();
	}
	
	private void downloadUserSetting(){
		UserSettingMgr.downloadUserSetting(this, new UserSettingMgr.UserSettingListener() {
			
			@Override
			public void onFail() {
				HLog.d("downloadUserSetting:onFail");
			}
			
			@Override
			public void onComplete() {
				HLog.d("downloadUserSettingonComplete");
				runOnUi(new Runnable() {
					
					@Override
					public void run() {
						if(remindListAdapter!= null){
							remindListAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		});
	}

	/**
	 * Called after every checkbox change; failures are only logged, so the local switch keeps the
	 * new state either way.
	 */
	private void uploadUserSetting(){
		HLog.d("uploadUserSetting");
		UserSettingMgr.uploadUserSetting(this, new UserSettingMgr.UserSettingListener() {
			
			@Override
			public void onFail() {
				HLog.d("uploadUserSetting:onFail");
			}
			
			@Override
			public void onComplete() {
				HLog.d("uploadUserSetting:onComplete");
			}
		});
	}
	private class RemindListAdapter extends BaseAdapter<UserSettingMgr.UserSetting>{
		public RemindListAdapter(Context context, List<UserSettingMgr.UserSetting> datas, int layoutId) {
			super(context, datas, layoutId);
		}

		@Override
		public void convert(ViewHolder holder, final UserSettingMgr.UserSetting t) {
			// The checked state is read from UserSettingMgr each time a row is bound, so
			// notifyDataSetChanged after a download shows the fetched values.
			boolean isCheck = UserSettingMgr.get().getPushSwitch(t);
			HLog.d(TAG,"--key:"+t.getKey()+"--title:"+t.getTitle()+"--check:"+isCheck);
			holder.setText(R.id.tv_name, t.getTitle());
			holder.setVisible(R.id.v_line, false);
			holder.setVisible(R.id.tv_version, false);
			holder.setVisible(R.id.tv_arrow, false);
			CheckBox cBox = (CheckBox) holder.getView(R.id.cbox_reming);
			// A click listener is used rather than a checked-change listener, so the setChecked
			// call during binding never triggers an upload. Only a user tap stores the new state
			// and uploads.
			cBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox)v;
					boolean cbStatus = cb.isChecked();
					HLog.d("onCheckBoxClickChanged--key:"+t.getKey()+"--b:"+cbStatus);
					UserSettingMgr.get().setPushSwitch(t, cbStatus);
					uploadUserSetting();
				}
			});
			cBox.setChecked(isCheck);

		}
	}
}
