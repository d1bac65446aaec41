/*
 * Lets the user pick a city, either from a list or from the device's current position, and returns
 * it to the caller as the "city" extra with RESULT_OK. The city label starts from the last city
 * saved in the "location_city" preferences. The nav bar's right button requests GPS updates. The
 * first fix is reverse-geocoded, saved with its coordinates and shown in the label, and updates
 * are then removed. isLocationing ties these steps together: it blocks a second request while one
 * is running, and tells onDestroy whether updates still need removing.
 */
package cn.telvador.yuepai.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.adapter.LocationAdapter;
import cn.telvador.yuepai.util.Util;
import cn.telvador.yuepai.util.Util.ActivityFinishAnmationType;

import java.io.IOException;
import java.util.List;

public class LocationActivity extends BaseActivity implements LocationListener{
	private TextView cityTextV;
	private ListView locationListV;
	private Button locationBtn;
	private LocationAdapter adapter;
	private LocationManager locationManager;
	/**
	 * True from the start of a GPS request until the first fix arrives.
	 */
	private boolean isLocationing = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_list);
		cityTextV = (TextView) findViewById(R.id.city_textview);
		locationListV = (ListView) findViewById(R.id.location_listview);
		adapter = new LocationAdapter(this);
		locationListV.setAdapter(adapter);
		locationListV.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// The list position indexes the adapter's city list directly, because this list
				// has no header row.
				intent.putExtra("city", adapter.cityList.get(position));
				LocationActivity.this.setResult(RESULT_OK, intent);
				Util.finishActivityWithAnmationType(LocationActivity.this, ActivityFinishAnmationType.ANMATION_BOTTOM_OUT);
			}
			
		});
		locationBtn = (Button) findViewById(R.id.locaton_btn);
		locationBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String city = cityTextV.getText().toString();
				// The label's placeholders for an unknown city and for locating in progress are
				// not accepted; only a real city name is returned.
				if (!city.equals("未知") && !city.equals("定位中...")) {
					Intent intent = new Intent();
					intent.putExtra("city", city);
					LocationActivity.this.setResult(RESULT_OK, intent);
					Util.finishActivityWithAnmationType(LocationActivity.this, ActivityFinishAnmationType.ANMATION_BOTTOM_OUT);
				} else {
					// The hint shown depends on whether a GPS request is still pending.
					Util.showShortToast(LocationActivity.this, isLocationing ? "正在定位..." : "请先定位");
				}
			}
		});
		initNav();
		SharedPreferences preferences = getSharedPreferences("location_city", Context.MODE_APPEND);
		// With no saved city, the label shows the unknown placeholder, which the confirm button
		// rejects until a location is found.
		cityTextV.setText(preferences.getString("city", "未知"));
	}
	
	@Override
	protected void initNav() {
		super.initNav();
		textView.setText("选择所在地区");
		leftBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.personal_icon_close));
		leftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.finishActivityWithAnmationType(LocationActivity.this, ActivityFinishAnmationType.ANMATION_BOTTOM_OUT);
			}
		});
		
		rightBtn.setText("定位");
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initLocationManager();
			}
		});
	}
	
	private void initLocationManager() {
		// A second tap while locating only shows a toast; no extra request is made.
		if (isLocationing) Util.showShortToast(LocationActivity.this, "正在定位...");
		else {
			isLocationing = true;
			cityTextV.setText("定位中...");
			// The manager is fetched once, then reused by later requests and by onDestroy.
			if (locationManager == null) locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Requests GPS fixes at most every 2000 ms with no minimum distance, using this
			// activity as the listener.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this);
		}
	}
	
	private void getCity(Location location) {
		Geocoder geocoder = new Geocoder(this);
		try {
			// Asks the geocoder for at most one address for the fix.
			List<Address> list = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			Util.showXgtLog("locaiton: " + list);
			// No address, or one without a city, leaves the city unknown.
			if (list == null || list.isEmpty() || list.get(0).getLocality() == null) {
				cityTextV.setText("未知");
				Util.showShortToast(this, "定位失败！");
				return;
			}
			// Removes every "市" character from the locality, so a city name ending in it is stored
			// without that suffix.
			String city = list.get(0).getLocality().replace("市", "");
			SharedPreferences preferences = getSharedPreferences("location_city", Context.MODE_APPEND);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("city", city);
			editor.putString("lat", "" + location.getLatitude());
			editor.putString("lng", "" + location.getLongitude());
			// commit writes synchronously. The city, lat and lng are all stored as strings.
			editor.commit();
			cityTextV.setText(city);
		} catch (IOException e) {
			e.printStackTrace();
			// A geocoder I/O failure resets the label to unknown, just as an empty result does.
			cityTextV.setText("未知");
			Util.showShortToast(this, "定位失败！");
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Util.showXgtLog("a: " + location.getAltitude() + "l: " + location.getLongitude());
		getCity(location);
		// Updates are removed after the first fix, so each request yields a single city lookup.
		locationManager.removeUpdates(this);
		isLocationing = false;
	}

	/**
	 * Provider changes are not acted on. The request stays active until a fix arrives or the
	 * activity is destroyed.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	protected void onDestroy() {
		// isLocationing is only true after locationManager has been assigned, so this call never
		// runs on a null manager.
		if (isLocationing)locationManager.removeUpdates(this);
		super.onDestroy();
	}
	

}
