/*
 * Shows the latest release notes fetched from the server and offers a button that moves on to
 * UpdateActivity. onCreate builds the whole layout in code, with a title and underline at the top,
 * a list, and a button bar at the bottom, all hidden behind a centered spinner. It then schedules
 * one LastReleaseTask on a single-thread executor. The task sends the handler a Message: what 1
 * carries the JSON response, what 2 a non-ok status, and what 0 an exception. The handler runs on
 * the main thread, fills the list and reveals the button. onDestroy cancels the task and stops the
 * executor.
 */
package com.norrelor.living;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.norrelor.lmkz.util.DensityUtils;
import com.norrelor.lmkz.util.HttpHelper;
import com.norrelor.lmkz.util.NoticeListAdapter;
import com.norrelor.lmkz.util.ServerUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseActivity extends Activity {

	/**
	 * One worker thread is enough because only the single fetch task is ever scheduled; the pool
	 * is shut down in onDestroy.
	 */
	private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
	/**
	 * Kept so onDestroy can cancel a request that is still running.
	 */
	private ScheduledFuture<?> fetchTask;

	/**
	 * The empty defaults are overwritten in onCreate by intent extras; a missing extra makes the
	 * field null, and the URL then carries the text "null".
	 */
	private String releaseCode = "";
	private String channel = "";

	private float density;
	private RelativeLayout rootLayout;
	private RelativeLayout titleLayout;
	private LinearLayout buttonLayout;
	private ProgressBar progressBar;
	private ListView listView;
	private TextView contentText;
	private Button updateButton;
	private NoticeListAdapter adapter;
	private ArrayList<HashMap<String, Object>> dataList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.releaseCode = getIntent().getStringExtra("code");
		this.channel = getIntent().getStringExtra("channel");
		
		// Window features must be requested before setContentView, which is called further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		density = DensityUtils.getDensity(this);
		
		rootLayout = new RelativeLayout(this);
		titleLayout = new RelativeLayout(this);
		buttonLayout = new LinearLayout(this);

		// Example with a 1080 px wide screen: lineWidth = 1036 and padding = 4320 / 200 = 21 after
		// integer division.
		int width = getResources().getDisplayMetrics().widthPixels;
		int lineWidth = width * 96 / 100;
		int padding = width * 4 / 200;

		contentText = new TextView(this);
		contentText.setText(getResources().getString(R.string.release_update_content));
		// Ids 1, 2 and 3 are referenced by the RelativeLayout rules below, so changing one means
		// changing the matching BELOW or ABOVE rule.
		contentText.setId(2);
		contentText.setPadding(padding, (int) (6.0F * density), padding, (int) (6.0F * density));
		contentText.setTextColor(Color.rgb(89, 146, 33));
		// The size is given in raw pixels scaled by density, so 16 × 2.0 gives 32 px.
		contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (16.0F * density));
		
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT); 
		titleLayout.addView(contentText, layoutParams);
		
		View lineView = new View(this);
		lineView.setBackgroundColor(Color.rgb(89, 146, 33));
		// The underline is 2 px tall and 96% of the screen width, centered under the text with id
		// 2.
		layoutParams = new LayoutParams(lineWidth, 2);
		layoutParams.addRule(RelativeLayout.BELOW, 2); 
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL); 
		titleLayout.addView(lineView, layoutParams);
		titleLayout.setId(1);

		listView = new ListView(this);

		width = getResources().getDisplayMetrics().widthPixels;
		padding = width * 4 / 200;
		
		updateButton = new Button(this);
		// setHeight takes pixels, so 48 is not scaled by density, unlike the text size.
		updateButton.setWidth(width * 90 / 100);
		updateButton.setHeight(48);
		updateButton.setText(getResources().getString(R.string.release_update));
		updateButton.setTextColor(Color.WHITE);
		updateButton.setBackgroundColor(Color.rgb(69, 192, 26));
		updateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (16.0F * density));
		updateButton.setOnClickListener(clickListener);
		// Stays invisible until a successful response arrives (what 1).
		updateButton.setVisibility(View.INVISIBLE);

		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayoutParams.gravity = Gravity.CENTER;
		linearLayoutParams.setMargins(padding, padding, padding, padding);
		buttonLayout.addView(updateButton, linearLayoutParams);
		buttonLayout.setId(3);

		layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rootLayout.addView(titleLayout, layoutParams);
		layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Places the list between the title (id 1) and the button bar (id 3), so it fills the
		// space left between them.
		layoutParams.addRule(RelativeLayout.BELOW, 1); 
		layoutParams.addRule(RelativeLayout.ABOVE, 3); 
		rootLayout.addView(listView, layoutParams);
		layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rootLayout.addView(buttonLayout, layoutParams);
		listView.setVisibility(View.INVISIBLE);

		rootLayout.setBackgroundColor(Color.WHITE);
		setContentView(rootLayout);

		// Added after setContentView so it draws on top of the other views; each handler result
		// hides it.
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
		RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		rootLayout.addView(progressBar, progressLayoutParams);
		
		MainApplication mainApplication = (MainApplication) getApplication();
		// Host and port come from MainApplication, and the query sends the package name, release
		// code and channel.
		String url = "http://" + mainApplication.serverHost + ":" + mainApplication.serverPort + "/update/last-release?"
				+ "name=" + this.getPackageName() + "&code=" + this.releaseCode + "&channel=" + this.channel;
		try {
			// A delay of 0 runs the task at once on the executor thread; if scheduling throws, the
			// exception is ignored and the spinner stays visible.
			this.fetchTask = this.executor.schedule(new LastReleaseTask(url), 0, TimeUnit.SECONDS);
		} catch (Exception e) {}
	}

	@Override
	protected void onDestroy() {
		if (this.fetchTask != null) {
			// Passing true interrupts a request that is already running.
			this.fetchTask.cancel(true);
			this.fetchTask = null;
		}
		this.executor.shutdownNow();
		this.executor.shutdown();
		this.executor = null;
		if (rootLayout != null) {
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		if (dataList != null) {
			dataList.clear();
			dataList = null;
		}
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * Hands the same code and channel to UpdateActivity and finishes, so Back does not return to
	 * this screen.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(ReleaseActivity.this, UpdateActivity.class);
			intent.putExtra("code", releaseCode);
			intent.putExtra("channel", channel);
			startActivity(intent);
			finish();
		}
		
	};
	
	/**
	 * Created together with the activity, so it delivers to the main thread, where touching views
	 * is allowed.
	 */
	private Handler handler = new Handler() {

		public final void handleMessage(Message message) {
			switch (message.what) {
			// Expects an object whose "value" array holds strings. For ["v2.0", "Fix A", "Fix B"]
			// the first row is centered and the other two are aligned left.
			case 1:
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
					progressBar = null;
				}
				try {
					JSONObject jsonObject = new JSONObject((String) message.obj);
					JSONArray valueArray = jsonObject.getJSONArray("value");
					dataList = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < valueArray.length(); i++) {
						HashMap<String, Object> itemMap = new HashMap<String, Object>();
						itemMap.put("content", valueArray.getString(i));
						if (i == 0) {
							itemMap.put("position", "center");
						} else {
							itemMap.put("position", "left");
						}
						dataList.add(itemMap);
					}
				} catch (Exception e) {}
				// If parsing fails before the list is created, dataList keeps its previous value
				// (null on the first response), and the adapter is built with it anyway.
				adapter = new NoticeListAdapter(ReleaseActivity.this, dataList);
				listView.setAdapter(adapter);
				listView.setDividerHeight(0);
				listView.setVisibility(View.VISIBLE);

				updateButton.setVisibility(View.VISIBLE);
				break;

			// Cases 0 and 2 only differ in the message text; the button stays hidden, so the user
			// cannot proceed.
			case 0:
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
					progressBar = null;
				}
				HttpHelper.getInstance().showMessage(ReleaseActivity.this, (String) message.obj);
				break;
				
			case 2:
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
					progressBar = null;
				}
				HttpHelper.getInstance().showMessage(ReleaseActivity.this, (String) message.obj);
				break;
				
			default:
				break;
			}
		}

	};
	
	/**
	 * Runs on the executor thread and never touches views; every outcome is sent to the handler.
	 */
	private final class LastReleaseTask implements Runnable {

		private String url;

		public LastReleaseTask(String url) {
			this.url = url;
		}

		public final void run() {
			try {
				URL sso = new URL(this.url);
				HttpURLConnection conn = (HttpURLConnection) sso.openConnection();
				MainApplication app = (MainApplication) ReleaseActivity.this.getApplication();
				// Sends the session id held by MainApplication as a cookie.
				conn.setRequestProperty("Cookie", "PHPSESSID=" + app.sessionId);
				// A connect or read taking longer than 10 s throws, which ends in the what 0
				// branch.
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				InputStream inputStream = conn.getInputStream();
				String response = HttpHelper.getInstance().readStream(inputStream);
				inputStream.close();
				
				Message message = new Message();
				// A null body, or a status other than "ok" (compared ignoring case), is reported
				// as what 2 with the connect_ng text.
				if (response == null || !(ServerUtils.getInstance().getStatus(response)).equalsIgnoreCase("ok")) {
					message.what = 2;
					message.obj = ReleaseActivity.this.getResources().getString(R.string.connect_ng);
					ReleaseActivity.this.handler.sendMessage(message);
				} else {
					message.what = 1;
					message.obj = response;
					ReleaseActivity.this.handler.sendMessage(message);
				}
			} catch (Exception e) {
				Message message = new Message();
				message.what = 0;
				message.obj = ReleaseActivity.this.getResources().getString(R.string.server_failed);
				ReleaseActivity.this.handler.sendMessage(message);
			}
		}

	}

}
