/*
 * Shows a centred screen titled with the app name whose body is the intent's "message" string,
 * finishing itself when the close view is tapped.
 */
package com.alnenor.droid.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.util.A;

public class DialogActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pushmsg);
		getWindow().setGravity(Gravity.CENTER);
		
		TextView tv = (TextView) A.fromId(this, R.id.msg);
		TextView title = (TextView) A.fromId(this, R.id.title);
		title.setText(R.string.app_name);
		
		tv.setText(getIntent().getStringExtra("message"));
		A.fromId(this, R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
}
