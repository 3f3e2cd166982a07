/*
 * Shows an error text in a scrolling TextView built in code, without a layout resource. show()
 * puts the text in the "error" extra and adds FLAG_ACTIVITY_NEW_TASK, which Android requires when
 * starting an activity from a context that is not an activity.
 */
package com.fenmevio.flexnet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

public class ErrorActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView errorText = new TextView(this);
		errorText.setText(getIntent().getStringExtra("error"));
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(errorText);
		setContentView(scrollView);
	}
	
	public static void show(Context context, String text)
	{
		Intent i = new Intent(context, ErrorActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("error", text);
		context.startActivity(i);
	}

}
