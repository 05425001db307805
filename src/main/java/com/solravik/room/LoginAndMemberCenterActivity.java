package com.solravik.room;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class LoginAndMemberCenterActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_and_membercenter);
	}
}
