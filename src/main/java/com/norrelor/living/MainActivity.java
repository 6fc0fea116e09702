package com.norrelor.living;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.norrelor.app.modules.admob.AdBannerHelper;
import com.norrelor.app.modules.ansj.AnsjModels;
import com.norrelor.lmkz.modules.splash.SplashScreen;
import com.norrelor.lmkz.modules.xfyun.TtsSpeaker;
import com.norrelor.lmkz.service.WebService;
import com.norrelor.crashreport.util.DeviceUtils;

import org.ansj.splitWord.analysis.NlpAnalysis;

public class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  public String getMainComponentName() {
      return "Living";
  }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Deal with Home button
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            return;
        }

        // SplashScreen
        SplashScreen.show(this);

        MainApplication application = MainApplication.getInstance();

        // Check network enviroment
        if (!DeviceUtils.isNetworkAvailable(this)) {
            application.setAuthState(MainApplication.AppState.SERVERFAIL);
        }
        else {
            // Get channel from apk
            application.channel = DeviceUtils.getChannel(this);

            // Start web service
            Intent intent = new Intent(this, WebService.class);
            intent.putExtra("web_cmd", 100);
            startService(intent);
        }

        // Reload segment forest
        AnsjModels.model = new org.ansj.a.a.a_2(application.segmentForest, application.ambiguityForest);

        // Reload segment analysis
        AnsjModels.analysis = new NlpAnalysis(application.segmentForest);
        AnsjModels.analysis.setAmbiguityForest(application.ambiguityForest);

        // TextToSpeech
        TtsSpeaker.init(this);
    }

    @Override
    public void onPause() {
        // pause ad banner
        AdBannerHelper.pause(this);

        super.onPause();
    }

    @Override
    public void onResume() {
        // resume ad banner
        AdBannerHelper.resume(this);

        // set status bar color to black
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.BLACK);
        }

        super.onResume();
    }

    @Override
    public void onDestroy() {
        // destroy ad banner
        AdBannerHelper.destroy(this);

        // stop speaking
        TtsSpeaker.stop();

        super.onDestroy();
    }
}
