// Stand-in for AMoAd's offer wall activity (not to be had as a jar): shows the wall of the app key it was started with.
package com.amoad.amoadsdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AMoAdSdkWallActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView wall = new TextView(this);
		wall.setText("AMoAd wall " + getIntent().getStringExtra("appKey"));
		setContentView(wall);
	}
}
