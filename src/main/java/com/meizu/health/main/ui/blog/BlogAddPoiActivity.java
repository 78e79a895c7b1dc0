/*
 * Lets the user create a location from a typed city, street and name, with city and street
 * prefilled from an HLocation passed in the starting intent under "location_pois". Confirm builds
 * a new HLocation from the three fields and returns it under "data". The back arrow and the back
 * key return null instead, so the caller tells a created location from a cancel by checking for
 * null.
 */
package com.meizu.health.main.ui.blog;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.meizu.health.R;
import com.meizu.health.log.HLog;
import com.meizu.health.main.map.HLocation;
import com.meizu.health.main.ui.base.BaseActivity;

import java.io.Serializable;

public class BlogAddPoiActivity extends BaseActivity {
	private EditText edit_city;
	private EditText edit_street;
	private EditText edit_name;
	/**
	 * Used as the result code in setResult, so the caller gets 200 both when a location is
	 * confirmed and when the screen is cancelled.
	 */
	public static final int CODE_REQUEST_ADDPOI = 200;
	@Override
	public int getContentViewId() {
		return R.layout.activity_blog_addpoi;
	}

	@Override
	public void initActivity() {
		setTitle("创建位置");
		initViews();
		initData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}
	@Override
	public void onBackPressed() {
		// Sets a null result first, so cancelling with the back key still delivers code 200 with
		// an empty "data" extra.
		handleAddResult(null);
		super.onBackPressed();
	}
	private void initViews(){
		edit_city = getEditText(R.id.edit_city);
		edit_street = getEditText(R.id.edit_street);
		edit_name = getEditText(R.id.edit_name);
		// confirmBtn and goBackImg come from BaseActivity and may be absent, hence the null
		// checks.
		if (confirmBtn != null) {
			confirmBtn.setVisibility(View.VISIBLE);
			confirmBtn.setText("完成");
			confirmBtn.setOnClickListener(clickListener);
		}
		if (goBackImg != null) {
			goBackImg.setOnClickListener(clickListener);
		}
	}
	private void initData(){
		Intent intent = this.getIntent();
		HLocation curLoc = null;
		if (intent != null) {
			Serializable seria = intent.getSerializableExtra("location_pois");
			// If the extra is missing or of another type, curLoc stays null and the fields start
			// empty.
			if (seria != null && seria instanceof HLocation) {
				curLoc = (HLocation) seria;
			}
		}
		if (curLoc != null) {
			HLog.d("cityname:"+curLoc.getCityname()+",address:"+curLoc.getAddress());
			edit_city.setText(curLoc.getCityname());
			edit_street.setText(curLoc.getAddress());
		}
	}
	private void handleAddResult(HLocation location){
		Intent intent = new Intent();
		intent.putExtra("data", location);
		setResult(CODE_REQUEST_ADDPOI, intent);
		finish();
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (confirmBtn == v) {
				String name = edit_name.getText().toString();
				String region = edit_city.getText().toString();
				String street = edit_street.getText().toString();
				HLocation location = new HLocation().setName(name).setAddress(street).setCityname(region);
				if (TextUtils.isEmpty(name)) {
					
				}
				handleAddResult(location);
			}else if(goBackImg == v) {
				handleAddResult(null);
			}
		}
	};
}
