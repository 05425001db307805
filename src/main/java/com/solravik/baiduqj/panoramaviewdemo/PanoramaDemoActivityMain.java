/*
 * Reads a position from two text extras and adds a panorama view of it into the layout's panorama
 * container.
 */
package com.solravik.baiduqj.panoramaviewdemo;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.baidu.mapapi.PanoramaView;
import com.solravik.room.R;

/**
 * Shows the panorama at the "lat"/"lon" extras (decimal degrees as text).
 */
public class PanoramaDemoActivityMain extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_panorama_main);
		// A missing or non-numeric extra makes parseDouble throw, so the screen fails to open.
		double lat = Double.parseDouble(getIntent().getStringExtra("lat"));
		double lon = Double.parseDouble(getIntent().getStringExtra("lon"));
		PanoramaView panoramaView = new PanoramaView(this);
		// The arguments go longitude first, the reverse of the order the extras are read.
		panoramaView.setPanorama(lon, lat);
		((ViewGroup) findViewById(R.id.panorama)).addView(panoramaView);
	}
}
