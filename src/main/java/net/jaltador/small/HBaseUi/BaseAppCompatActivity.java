/*
 * Base activity that finishes itself when it receives the app-wide exit broadcast; it registers
 * the receiver in onCreate and unregisters it in onDestroy.
 */
package net.jaltador.small.HBaseUi;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

@SuppressLint("Registered")
public class BaseAppCompatActivity extends AppCompatActivity {
	private BroadcastReceiver mExitAppReceiver = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initExitAppBroadcast();
	}
	
	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy; the null check in unRegisterBroadcast makes a
		// second call do nothing.
		unRegisterBroadcast();
		super.onDestroy();
	}
	
	private void initExitAppBroadcast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.meizu.health.exitapp");
		mExitAppReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The filter already limits deliveries to this action; this check also rejects a
				// null or empty action.
				if(!TextUtils.isEmpty(action) && "com.meizu.health.exitapp".equals(action))
					BaseAppCompatActivity.this.finish();
			}
		};
		registerReceiver(mExitAppReceiver, filter);
	}
	
	private void unRegisterBroadcast() {
		if(mExitAppReceiver != null) {
			unregisterReceiver(mExitAppReceiver);
			mExitAppReceiver = null;
		}
	}
}
