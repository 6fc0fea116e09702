// Stand-in for AdMob's AdView (an ad service, not rebuilt here): a plain view that shows a
// placeholder banner once an ad is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        setBackgroundColor(Color.rgb(255, 193, 7));
        setTextColor(Color.BLACK);
        setText("Ad " + adSize + " " + adUnitId);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        setText(null);
        setBackgroundColor(Color.TRANSPARENT);
    }
}
