/*
 * Shows the release notes for an app update and leads the user to download it. onCreate builds the
 * whole layout in code: a header with the title and a split line, a hidden notes list, a hidden
 * update button and a spinner. It then schedules UpdateCheckTask on a single-thread executor. The
 * task posts the encrypted package name and version code to the server's /apk endpoint, decrypts
 * the reply and reports to the handler with message codes 0, 1 or 2. Code 1 fills the notes list
 * and shows the button, which opens UpdateActivity with the APK url, size and md5 and closes this
 * screen. onDestroy cancels the task and tears the views down.
 */
package com.norrelor.lmkz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrelor.living.MainApplication;
import com.norrelor.living.R;
import com.norrelor.lmkz.modules.funclog.FuncLogSender;
import com.norrelor.crashreport.util.AesUtils;
import com.norrelor.crashreport.util.CommonUtils;
import com.norrelor.crashreport.util.ContentAdapter;
import com.norrelor.crashreport.util.DeviceUtils;
import com.norrelor.crashreport.util.ServerUtils;

import java.io.InputStream;
import java.io.OutputStream;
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
     * Filled in onCreate from the launching intent's "code" extra and sent to the server as
     * "vercode".
     */
    private String versionCode = "";
    private String channel = "";
    /**
     * Set from the server reply in handler case 1 and passed unchanged to UpdateActivity. The
     * button stays invisible until they are set.
     */
    private String apkUrl = "";
    private String apkSize = "";
    private String apkMd5 = "";

    /**
     * A single worker thread keeps the network check off the UI thread. onDestroy shuts it down
     * and sets the field to null.
     */
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    /**
     * Kept so onDestroy can cancel a check that is still running.
     */
    private ScheduledFuture<?> pendingTask;

    /**
     * Spinner shown while the check runs. Each handler case hides it and sets the field to null,
     * so later messages skip that step.
     */
    private ProgressBar progressBar;

    private RelativeLayout rootLayout;
    private RelativeLayout headerLayout;
    private LinearLayout footerLayout;

    // Title
    private TextView titleText;

    // Notes(json format)
    private ArrayList<HashMap<String, Object>> notes;
    /**
     * Placed between the header (id 1) and the footer (id 3), and hidden until the notes arrive.
     */
    private ListView notesList;
    private ContentAdapter notesAdapter;

    // Button
    private Button updateButton;

    /**
     * Screen density from DeviceUtils, used to scale sizes into pixels. For example, 16 * 3.0
     * gives a 48 px text size on a density-3 screen.
     */
    private float density;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The request threw, for example on a timeout or with no connection. The user is
                // asked to reopen the app on a stable network.
                case 0:
                    if (progressBar != null) {
                        progressBar.setVisibility(ProgressBar.GONE);
                        progressBar = null;
                    }
                    CommonUtils.getInstance().showDialog(ReleaseActivity.this,"        抱歉发生错误，请在稳定网络环境下打开应用。");
                    break;
                case 1:
                    if (progressBar != null) {
                        progressBar.setVisibility(ProgressBar.GONE);
                        progressBar = null;
                    }
                    try {
                        String data = (String) msg.obj;
                        // The reply must contain a "notes" array and the "url", "size" and "md5"
                        // strings. Any missing key throws and is handled as case 2.
                        JSONObject json = new JSONObject(data);

                        // Get notes
                        JSONArray array = json.getJSONArray("notes");

                        // Get apk info
                        apkUrl = json.getString("url");
                        apkSize = json.getString("size");
                        apkMd5 = json.getString("md5");

                        // Each note becomes a row map for ContentAdapter, and only the first row
                        // is centered. For notes ["v2", "Fix"] the rows are {content v2, position
                        // center} and {content Fix, position left}.
                        notes = new ArrayList<HashMap<String, Object>>();
                        for (int index = 0; index < array.length(); ++index) {
                            // Item of list view
                            HashMap<String, Object> item = new HashMap<String, Object>();
                            item.put("content", array.getString(index));
                            item.put("position", index == 0 ? "center" : "left");

                            // Add item
                            notes.add(item);
                        }
                    }
                    catch (Exception ex) {
                        // A reply without notes or apk info is shown as a connection error
                        sendEmptyMessage(2);
                        // Leaves the switch, so the list and the update button stay hidden.
                        break;
                    }
                    // Reached only when parsing succeeded. The adapter wraps the full notes list,
                    // and row dividers are hidden.
                    notesAdapter = new ContentAdapter(ReleaseActivity.this, notes);
                    notesList.setAdapter(notesAdapter);
                    notesList.setDividerHeight(0);
                    notesList.setVisibility(ListView.VISIBLE);

                    // The button becomes visible only here, so apkUrl, apkSize and apkMd5 are set
                    // whenever it can be clicked.
                    updateButton.setVisibility(Button.VISIBLE);
                    break;
                // An empty, undecryptable or unusable reply makes the user confirm and go back.
                case 2:
                    if (progressBar != null) {
                        progressBar.setVisibility(ProgressBar.GONE);
                        progressBar = null;
                    }
                    CommonUtils.getInstance().showDialog(ReleaseActivity.this,"        抱歉连接发生错误，请按确认返回。");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get version code and channel
        Intent intent = getIntent();
        // Either extra is null if the intent lacks it. A null versionCode leaves "vercode" out of
        // the request, because JSONObject.put removes a key when given null.
        versionCode = intent.getStringExtra("code");
        channel = intent.getStringExtra("channel");

        // No title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set only port mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // Keep the soft keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        density = DeviceUtils.getDensity(ReleaseActivity.this);

        // Create back ground views
        rootLayout = new RelativeLayout(this);
        headerLayout = new RelativeLayout(this);
        footerLayout = new LinearLayout(this);

        // Get screen size
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The split line spans 96% of the screen width, 1036 px on a 1080 px screen, since integer
        // division drops the .8. The padding is 2%, which gives 21 px.
        int width = displayMetrics.widthPixels * 96 / 100;

        // Left and right padding for 2% screen width
        int padding = displayMetrics.widthPixels * 4 / 200;

        // Id 2:Title
        titleText = new TextView(this);// 用指定的 Context 创建一个 TextView 对象。
        titleText.setText(getResources().getString(R.string.release_update_content));
        // Id 2 lets the split line be placed below the title with RelativeLayout.BELOW.
        titleText.setId(2);
        // Horizontal padding is the 2% screen margin. Vertical padding is 6 * density px, for
        // example 18 px at density 3.
        titleText.setPadding(padding /*left*/, (int) (6 * density) /*top*/, padding /*right*/, (int) (6 * density) /*bottom*/);
        titleText.setTextColor(Color.rgb(89, 146, 33));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (16 * density));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        headerLayout.addView(titleText, params);

        // View, split line
        View splitor = new View(this);
        splitor.setBackgroundColor(Color.rgb(89, 146, 33));
        // Two pixels tall and centered horizontally under the title.
        RelativeLayout.LayoutParams splitorParams = new RelativeLayout.LayoutParams(width, 2);
        splitorParams.addRule(RelativeLayout.BELOW , titleText.getId());
        splitorParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        headerLayout.addView(splitor, splitorParams);

        // Id 1:Header layout
        headerLayout.setId(1);

        // List for notes
        notesList = new ListView(this);

        // Get screen size
        displayMetrics = getResources().getDisplayMetrics();
        // Recomputed from the same display metrics, so it equals the earlier padding.
        padding = displayMetrics.widthPixels * 4 / 200;

        // Create button
        updateButton = new Button(this);
        // The button width is 90% of the screen, 972 px on a 1080 px screen. setHeight(48) is in
        // pixels and is not scaled by density.
        width = displayMetrics.widthPixels * 90 / 100;
        updateButton.setWidth(width);
        updateButton.setHeight(48);
        updateButton.setText(getResources().getString(R.string.release_update));
        updateButton.setTextColor(Color.WHITE);
        updateButton.setBackgroundColor(Color.rgb(69, 192, 26));
        updateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(16 * density));
        updateButton.setOnClickListener(updateClickListener);
        // INVISIBLE rather than GONE keeps the footer's height, so the notes list above it does
        // not move when the button appears.
        updateButton.setVisibility(Button.INVISIBLE);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.CENTER;
        buttonParams.setMargins(padding, padding, padding, padding);
        footerLayout.addView(updateButton, buttonParams);

        // Id 3:Footer layout
        footerLayout.setId(3);

        // Header layout at top
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rootLayout.addView(headerLayout, layoutParams);

        // Notes list above footer
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Ids 1 and 3 must match the setId calls on headerLayout and footerLayout, or the list is
        // not placed between them.
        layoutParams.addRule(RelativeLayout.BELOW, 1 /*headerLayout*/);
        layoutParams.addRule(RelativeLayout.ABOVE, 3 /*footerLayout*/);
        rootLayout.addView(notesList, layoutParams);

        // Button at bottom
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.addView(footerLayout, layoutParams);

        // Kept hidden until handler case 1 attaches the adapter and makes it visible.
        notesList.setVisibility(ListView.INVISIBLE);

        // Set view
        rootLayout.setBackgroundColor(Color.WHITE);
        setContentView(rootLayout);

        // After all views added, show a progress bar
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Added after setContentView as the last child, so the spinner is drawn above the other
        // views and centered in the root.
        rootLayout.addView(progressBar, layoutParams);

        // Start scheduled executor
        MainApplication application = (MainApplication)getApplication();
        String url = "http://" + application.serverHost + ":" + application.serverPort + "/apk";
        try {
            // Zero delay, so the check starts at once on the executor's thread. If scheduling
            // throws, pendingTask stays null and only the spinner shows.
            pendingTask = executor.schedule(new UpdateCheckTask(url), 0, TimeUnit.SECONDS);
        }
        catch (Exception ex) {
            // Do nothing
        }
    }
    // onCreate

    final class UpdateCheckTask implements Runnable {
        private String url;
        public UpdateCheckTask(String url) {
            this.url = url;
        }
        @Override
        public final void run() {
            MainApplication application = (MainApplication)getApplication();
            // requestVal stays empty until the plain request JSON exists. requestId is the start
            // time in milliseconds. Every FuncLogSender call gets both, so a log from an early
            // failure carries an empty request.
            String requestVal = "";
            String requestId = Long.toString(System.currentTimeMillis());
            try {
                HttpURLConnection connection = (HttpURLConnection)(new URL(url)).openConnection();

                // Set http header
                connection.setRequestProperty("Content-Type",  "application/json; utf-8");
                connection.setRequestProperty("Accept",  "application/json; utf-8");
                // The header value is a space followed by the application token.
                connection.setRequestProperty("Authorization", " " + application.token);

                // Ten-second limits apply to connecting and to each read. A timeout throws and
                // reaches the catch, which sends code 0.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);

                // Write data to server
                JSONObject jsonObject = new JSONObject();
                // The plain request is {"package": the package name, "vercode": versionCode}. It
                // is encrypted with application.aesKey and sent wrapped as {"data": ciphertext}.
                jsonObject.put("package", getPackageName());
                jsonObject.put("vercode", versionCode);

                // save json object into request value
                requestVal = jsonObject.toString();

                // Encrypt send data
                String encryptedInfo = AesUtils.encryptWithDerivedKey(application.aesKey, jsonObject.toString());
                JSONObject requestInfo = new JSONObject();
                requestInfo.put("data", encryptedInfo);

                // Submit request info
                OutputStream outputStream = connection.getOutputStream();
                // The string is converted to bytes with the platform default charset.
                outputStream.write(requestInfo.toString().getBytes());
                outputStream.flush();
                outputStream.close();

                // Get json string
                InputStream inputStream = connection.getInputStream();
                String content = CommonUtils.getInstance().readStream(inputStream);
                inputStream.close();
                if (content != null && content.length() != 0) {
                    // Decrypt server data
                    String data = ServerUtils.getInstance().parseData(content);
                    String decryptedData = AesUtils.decryptWithDerivedKey(application.aesKey, data);
                    if (decryptedData == null || decryptedData.length() == 0) {
                        handler.sendEmptyMessage(2);

                        // Log function using history
                        FuncLogSender.sendLog(ReleaseActivity.this, requestVal, application.serverHost, requestId, "apk", "ng");
                    }
                    else {
                        // The decrypted JSON string goes to the UI thread in msg.obj, where case 1
                        // parses it.
                        Message message = new Message();
                        message.what = 1;
                        message.obj = decryptedData;
                        handler.sendMessage(message);

                        // Log function using history
                        FuncLogSender.sendLog(ReleaseActivity.this, requestVal, application.serverHost, requestId, "apk", "ok");
                    }
                }
                else {
                    // An empty or null body is handled like an undecryptable one: code 2, logged
                    // "ng".
                    handler.sendEmptyMessage(2);
                    // Log function using history
                    FuncLogSender.sendLog(ReleaseActivity.this, requestVal, application.serverHost, requestId, "apk","ng");
                }
            }
            catch (Exception ex) {
                // Any exception, whether from the URL, the connection, encryption or the streams,
                // becomes code 0.
                handler.sendEmptyMessage(0);

                // Log function using history
                FuncLogSender.sendLog(ReleaseActivity.this, requestVal, application.serverHost, requestId, "apk","ng");
            }
        }
    }
    // UpdateCheckTask

    private View.OnClickListener updateClickListener = new View.OnClickListener () {
        @Override
        public void onClick(View v) {
            // Goto update page
            Intent intent = new Intent();
            // The stored APK url, size and md5 are handed to UpdateActivity, and this screen
            // finishes, so Back does not return to it.
            intent.setClass(ReleaseActivity.this, UpdateActivity.class);
            intent.putExtra("url", apkUrl);
            intent.putExtra("size", apkSize);
            intent.putExtra("md5", apkMd5);
            startActivity(intent);

            // Finish current activity
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            // cancel(true) interrupts a check that is still in progress.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        // Stops the pool's thread. The field is then set to null, so nothing can be scheduled
        // afterwards.
        executor.shutdownNow();
        executor.shutdown();
        executor = null;

        if (rootLayout != null) {
            // Releases the dynamically built views and the note rows before the activity goes
            // away.
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        if (notes != null) {
            notes.clear();
            notes = null;
        }
        System.gc();
        super.onDestroy();
    }
}
