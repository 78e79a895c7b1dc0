/*
 * Shows a fixed list of four entries (reminders, feedback, update check, about) and an
 * exit-account button that is visible only while logged in. Item clicks dispatch on MoreItem type:
 * three entries open other screens, and the update entry runs a check in place, writing progress
 * and results into that row's version text. Logging out calls exitUserCenter whether the request
 * succeeds or fails, so local settings are always reset and the exit broadcast is always sent.
 * UpdateManager is started in onStart and stopped in onStop, so the two calls stay paired with the
 * visible lifecycle.
 */
package com.meizu.health.main.ui.more;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.meizu.health.R;
import com.meizu.health.log.HLog;
import com.meizu.health.main.bizzbean.HBaseEntity;
import com.meizu.health.main.ui.adapter.BaseAdapter;
import com.meizu.health.main.ui.adapter.ViewHolder;
import com.meizu.health.main.ui.base.BaseActivity;
import com.meizu.health.main.utils.HMainUtils;
import com.meizu.health.main.utils.UIApi;
import com.meizu.health.ucenter.UCenterMgr;
import com.meizu.health.update.UpdateManager;
import com.meizu.health.utils.HDialog;
import com.meizu.update.UpdateInfo;
import com.meizu.update.component.CheckListener;
import com.meizu.update.component.MzUpdatePlatform;

import java.util.ArrayList;
import java.util.List;

public class MoreActivity extends BaseActivity{
	private static final String TAG = MoreActivity.class.getSimpleName();
	private ListView common_list;
	private MoreListAdapter moreListAdapter;
	/**
	 * Row data in display order; the click listener indexes it by the clicked position, so it must
	 * match the adapter's rows one to one.
	 */
	private List<MoreItem> items = new ArrayList<MoreActivity.MoreItem>();
	private Button btn_exitaccount;
	@Override
	public int getContentViewId() {
		return R.layout.activity_more;
	}

	@Override
	public void initActivity() {
		initViews();
		initData();
	}

	@Override
	public void onStart() {
		super.onStart();
		UpdateManager.get().startUpdate(this);
	}
	
	@Override
	public void onStop() {
		UpdateManager.get().stopUpdate(this);
		super.onStop();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	private void initViews(){
		setTitle("\u66f4\u591a");
		common_list = getListView(R.id.common_list);
		btn_exitaccount = getButton(R.id.btn_exitaccount);
	}
	
	/**
	 * Rows are appended in this order: reminders, feedback, update check, about. Both the divider
	 * choice in MoreListAdapter and the click dispatch read the stored type, not the position.
	 */
	private void initData(){
		MoreItem remind = new MoreItem("\u6d88\u606f\u63d0\u9192",MoreItem.REMIND);
		items.add(remind);
		MoreItem feedback = new MoreItem("\u610f\u89c1\u53cd\u9988", MoreItem.FEEDBACK);
		items.add(feedback);
		MoreItem checkUpdate = new MoreItem("\u68c0\u67e5\u66f4\u65b0", MoreItem.CHECK_UPDATE);
		items.add(checkUpdate);
		MoreItem about = new MoreItem("\u5173\u4e8e\u6211\u4eec", MoreItem.ABOUT);
		items.add(about);
		if(moreListAdapter == null){
			moreListAdapter = new MoreListAdapter(this, items, R.layout.layout_listitem_more);
		}
		common_list.setAdapter(moreListAdapter);
		moreListAdapter.notifyDataSetChanged();
		common_list.setOnItemClickListener(onItemClickListener);
		// The exit button's visibility is fixed here from the login state at startup and is
		// changed again only by exitUserCenter.
		boolean isLogin = UCenterMgr.get().hasLogined();
		UIApi.setWidgetVisible(isLogin, btn_exitaccount);
		btn_exitaccount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				HDialog.createPromptDialog(MoreActivity.this, "", "\u786e\u5b9a\u9000\u51fa\u5f53\u524d\u8d26\u53f7?", 
						"\u786e\u5b9a", "\u53d6\u6d88", new HDialog.PromptDialogListener(){
							
							@Override
							public void onCancel() {}
							
							@Override
							public void onSure() {
								HLog.d("exitUserAccount");
								UCenterMgr.get().requestLoginOut(MoreActivity.this, new UCenterMgr.UcenterAuthListener(){

									@Override
									public void onError(int errcode,
											String errorMsg) {
										// A failed logout request still clears local state, so the
										// user always ends up logged out on this device.
										exitUserCenter();
									}

									@Override
									public void onSuccess(String result,
											int userId) {
										exitUserCenter();
									}
									
								});
							}
				});
				
			}
		});
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			// Reads the clicked row's type from items using the click position.
			MoreItem item = items.get(i);
			switch (item.getType()) {
			case MoreItem.ABOUT:
				startActivity(AboutActivity.class);
				break;
			case MoreItem.CHECK_UPDATE:
				
				// The version TextView is taken from the clicked row, so status messages appear in
				// place of that row's version text.
				final TextView tv_version = (TextView)view.findViewById(R.id.tv_version);
				String[] version = HMainUtils
						.getVersionInfo(getContext());
				// The version text is built with an empty suffix when getVersionInfo returns null.
				final String curVersionText = "\u5f53\u524d\u7248\u672cV" + (version == null ? "" : version[0]);
				tv_version.setText("\u6b63\u5728\u68c0\u67e5...");
				
				MzUpdatePlatform.checkUpdate(getContext(), new CheckListener() {
					@Override
					public void onCheckEnd(int code, final UpdateInfo updateInfo) {
						switch (code) {
							case 0:
							// With code 0 and an update available, the update dialog is shown on
							// the UI thread. Otherwise execution falls through to the same two
							// timed messages as code 2.
							if(updateInfo.mExistsUpdate){
								runOnUi(new Runnable() {
									
									@Override
									public void run() {
										MzUpdatePlatform.displayUpdateInfo(MoreActivity.this, updateInfo);	
									}
								});
								break;
							}
							// The two delayed posts show the first message after one second, then
							// restore the version text after three seconds; both are scheduled
							// from the same moment.
							editVersionCheckResult(tv_version, "\u5f53\u524d\u5df2\u7ecf\u662f\u6700\u65b0\u7248\u672c", 1000);
							editVersionCheckResult(tv_version, curVersionText, 3000);
							break;
							case 1:
								// Code 1 restores the version text at once, replacing the
								// in-progress text.
								editVersionCheckResult(tv_version, curVersionText, 0);
								break;
							case 2:
								editVersionCheckResult(tv_version, "\u5f53\u524d\u5df2\u7ecf\u662f\u6700\u65b0\u7248\u672c", 1000);
								editVersionCheckResult(tv_version, curVersionText, 3000);
								break;
							default:
								break;
				  		}
					}
				}, 1);
			
				break;
			case MoreItem.FEEDBACK:
				startActivity(FeedBackActivity.class);
				break;
			case MoreItem.REMIND:
				startActivity(RemindActivity.class);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Resets the stored user settings, hides the exit button on the UI thread and sends the app's
	 * exit broadcast.
	 */
	private void exitUserCenter(){
		UserSettingMgr.get().resetUserSetting();
		runOnUi(new Runnable() {
			
			@Override
			public void run() {
				UIApi.setWidgetVisible(false, btn_exitaccount);
				Intent intent = new Intent();
				intent.setAction("com.meizu.health.exitapp");
				getContext().sendBroadcast(intent);
			}
		});
	}

	/**
	 * Posts the text change with the given delay in milliseconds. A null view or empty message
	 * leaves the row unchanged.
	 */
	private void editVersionCheckResult(final TextView tv_version,final String msg,long delay){
		runOnUi(new Runnable() {
			
			@Override
			public void run() {
				if(tv_version != null&&!TextUtils.isEmpty(msg)){
					tv_version.setText(msg);
				}
			}
		}, delay);
		
		
	}
	/**
	 * A menu row: its display title and a type constant that selects both the click action and the
	 * row styling.
	 */
	private static class MoreItem extends HBaseEntity{
		/**
		 * 消息提醒
		 */
		public static final int REMIND = 1;
		/**
		 * 意见反馈
		 */
		public static final int FEEDBACK = 2;
		/**
		 * 检查更新
		 */
		public static final int CHECK_UPDATE = 3;
		/**
		 * 关于我们
		 */
		public static final int ABOUT = 4;
		
		private String title;
		private int type;
		public String getTitle() {
			return title;
		}
		public int getType() {
			return type;
		}
		public MoreItem(String title,int type){
			this.title = title;
			this.type = type;
		}
	}

	private class MoreListAdapter extends BaseAdapter<MoreItem>{
		
		public MoreListAdapter(Context context, List<MoreItem> datas, int layoutId) {
			super(context, datas, layoutId);
		}

		@Override
		public void convert(ViewHolder holder, MoreItem t) {
			holder.setText(R.id.tv_name, t.getTitle());
			boolean showVersion = t.getType() == MoreItem.CHECK_UPDATE;
			// Version info is fetched for every row, though only the update row shows it.
			String[] version = HMainUtils.getVersionInfo(MoreActivity.this.getContext());
			String versionName = version==null?"":version[0];
			holder.setText(R.id.tv_version, showVersion?"\u5f53\u524d\u7248\u672cV"+versionName:"");
			if(t.getType() == MoreItem.REMIND||t.getType() ==MoreItem.ABOUT){
				holder.setVisible(R.id.v_line, true);
				holder.setVisible(R.id.v_divide, false);
			}else{
				holder.setVisible(R.id.v_line, false);
				holder.setVisible(R.id.v_divide, true);
			}
			if(t.getType() != MoreItem.CHECK_UPDATE){
				holder.setVisible(R.id.tv_version, false);
			}
			if(t.getType() == MoreItem.CHECK_UPDATE){
				holder.setVisible(R.id.tv_arrow, false);
			}
			holder.setVisible(R.id.cbox_reming, false);
		}
	}
}
