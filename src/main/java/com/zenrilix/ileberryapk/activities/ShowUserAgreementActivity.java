/*
 * Shows the user agreement by rendering an HTML string resource as styled text in a scrolling
 * TextView, and registers the activity with ILBActivityManager.
 */
package com.zenrilix.ileberryapk.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.controller.ILBActivityManager;

public class ShowUserAgreementActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_show_user_agreement);
		
		ILBActivityManager.getInstance().addActivity(this);
		
		TextView tv = findViewById(R.id.userAgreement);
		tv.setText(Html.fromHtml(getResources().getString(R.string.UserAgreementContent)));
		// Lets the TextView scroll its own content when the agreement is longer than the view.
		tv.setMovementMethod(ScrollingMovementMethod.getInstance());
	}
}
