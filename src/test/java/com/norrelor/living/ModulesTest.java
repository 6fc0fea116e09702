/*
 * Drives the app's React Native modules and one view manager directly from JUnit under
 * Robolectric, with no JS running. Each module comes from the base class's module(name) lookup in
 * the started activity. Methods that resolve or reject get a Result, which holds either the
 * resolved value or the error. The logging tests first start the local app server and sign in,
 * because the logged message is read back from that server's log file. Calls that change the UI
 * need the main looper idled before their effect shows.
 */
package com.norrelor.living;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Paint;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.google.android.gms.ads.AdView;
import com.norrelor.app.modules.admob.AdBannerModule;
import com.norrelor.app.modules.ansj.AnsjServerModule;
import com.norrelor.lmkz.modules.aes.AesServerModule;
import com.norrelor.lmkz.modules.funclog.FuncLogModule;
import com.norrelor.lmkz.modules.link.LinkServerModule;
import com.norrelor.lmkz.modules.splash.SplashScreenModule;
import com.norrelor.lmkz.modules.xfyun.TtsServerModule;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

public class ModulesTest extends AppTest {
    /**
     * Keyword extraction must rank words by weight here: 的 occurs three times, more than any word
     * that is picked, yet it must not be picked.
     */
    private static final String TEXT = "中文分词是自然语言处理的基础工作。分词的质量直接影响关键词提取的效果，关键词提取可以帮助读者快速了解文章内容。";

    @Test
    public void ansjSegmentsAndFindsKeywords() {
        AnsjServerModule ansj = module("AnsjServer");
        Result words = new Result();
        ansj.parseStr("中文分词是自然语言处理的基础工作。", words);
        // Tokens come back joined by single spaces, and the closing full stop is a token of its
        // own.
        assertEquals("中文 分词 是 自然 语言 处理 的 基础 工作 。", words.value);
        Result keywords = new Result();
        ansj.computeArticleTfidStr(TEXT, keywords);
        List<String> list = Arrays.asList(((String) keywords.value).split(" "));
        // The keyword string is space-separated and holds exactly ten words for this text.
        assertEquals(10, list.size());
        assertTrue(list.containsAll(Arrays.asList("关键词", "分词", "提取")));
        assertFalse(list.contains("的"));
    }

    @Test
    public void aesRoundTrips() {
        AesServerModule aes = module("AesServer");
        Result sealed = new Result();
        Result opened = new Result();
        // Each call overwrites the Result's value, so sealed and opened are reused across all
        // three round trips.
        aes.AES_Encrypt("你好, Living", "0123456789abcdef", sealed);
        aes.AES_Decrypt((String) sealed.value, "0123456789abcdef", opened);
        assertEquals("你好, Living", opened.value);

        String key = "0123456789abcdefghijklmnopqrstuv";
        aes.AES_EncryptR("你好, Living", key, sealed);
        // Worked case: text sealed by the R variant with the 32-character key opens with plain
        // AES_Decrypt using key characters 8 to 23, "89abcdefghijklmn". So the R variant encrypts
        // with that middle 16-character slice.
        aes.AES_Decrypt((String) sealed.value, "89abcdefghijklmn", opened);
        assertEquals("你好, Living", opened.value);
        aes.AES_DecryptR((String) sealed.value, key, opened);
        assertEquals("你好, Living", opened.value);
    }

    /**
     * Returns the last line of the server's funclog.log parsed as JSON, which is the message this
     * call's log produced. The file is polled because the send completes off the test thread.
     */
    private JSONObject loggedMessage(String value) throws Exception {
        startServer();
        signIn();
        ((FuncLogModule) module("FuncLog")).sendLog("open", "lesson", "1700000000000", value, "ok");
        File log = new File(data, "funclog.log");
        await(log::exists);
        List<String> lines = Files.readAllLines(log.toPath());
        return JSON.parseObject(lines.get(lines.size() - 1));
    }

    @Test
    public void funcLogMessageReachesTheServer() throws Exception {
        JSONObject message = loggedMessage("{\"id\":1}");
        assertEquals("open", message.getString("code"));
        assertEquals("lesson", message.getString("domain"));
        assertEquals("c2s", message.getString("type"));
        // id carries the device id that sign-in also stores in app.deviceId.
        assertEquals("9774d56d682e549c", message.getString("id"));
        // A value that parses as JSON is sent as a nested object, not as a string.
        assertEquals(1, message.getJSONObject("value").getIntValue("id"));
    }

    @Test
    public void funcLogSendsOtherValuesAsText() throws Exception {
        // Text that is not JSON arrives unchanged as a string field.
        assertEquals("abc", loggedMessage("abc").getString("value"));
    }

    @Test
    public void ttsSpeaksWithAndroidsTextToSpeech() {
        TtsServerModule tts = module("TtsServer");
        // The credentials are accepted, but speech goes to Android's TextToSpeech, whose shadow
        // records the last spoken text.
        tts.setting("appid", "apikey", "apisecret");
        tts.startSpeaking("你好");
        TextToSpeech speaker = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("你好", shadowOf(speaker).getLastSpokenText());
    }

    @Test
    public void splashScreenShowsAndHides() {
        // The splash dialog is already showing from the activity launch, so it is captured before
        // hide.
        Dialog splash = ShadowDialog.getLatestDialog();
        SplashScreenModule module = module("SplashScreen");
        module.hide();
        // hide and show post their work to the main thread; idling the looper runs that work
        // before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(splash.isShowing());
        module.show();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The latest dialog is checked rather than splash, so the check holds whether show reuses
        // the dialog or makes a new one.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void adBannerIsCreatedShownAndHidden() {
        AdBannerModule ads = module("AdBanner");
        ads.create("ca-app-pub-sample", "sample-ad-unit");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // find walks the decor view tree and returns the first AdView, which is the banner that
        // create added.
        AdView first = find(activity.getWindow().getDecorView(), AdView.class);
        // A second create takes the first banner down
        ads.create("ca-app-pub-sample", "sample-ad-unit");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The earlier banner is detached from its parent, so only one banner stays in the tree.
        assertNull(first.getParent());
        AdView banner = find(activity.getWindow().getDecorView(), AdView.class);
        assertEquals(View.VISIBLE, banner.getVisibility());
        ads.hide();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
        ads.show();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // destory, spelled as the module spells it, removes the banner from its parent.
        ads.destory();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(banner.getParent());
    }

    @Test
    public void linkStartsAnInstalledApp() {
        Result result = new Result();
        ((LinkServerModule) module("LinkServer")).startWithPackageName("Living", "com.norrelor.living", result);
        // Success resolves with an empty string. The app's own package is installed under
        // Robolectric, and its launch intent names MainActivity.
        assertEquals("", result.value);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linkRejectsAnAppNotInstalled() {
        Result result = new Result();
        ((LinkServerModule) module("LinkServer")).startWithPackageName("微信", "com.tencent.mm", result);
        // The rejection message puts the given label in 【】 before 还未安装，无法启动 (not installed, cannot
        // start), so the message depends on the label, not on the package name.
        assertEquals("【微信】还未安装，无法启动", result.error.getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void circleTakesPropsAndSendsClicks() throws Exception {
        ViewManager manager = activity.getViewManager("MCircle");
        View circle = manager.createView(new ThemedReactContext(activity.getReactContext(), activity));
        // The view id becomes the event's target tag, which appears as 7 in the recorded key
        // below.
        circle.setId(7);
        Map<String, Object> props = new HashMap<>();
        props.put("radius", 40);
        props.put("color", 0xff0000ff);
        manager.updateProperties(circle, props);
        activity.addContentView(circle, new ViewGroup.LayoutParams(200, 200));
        Field radius = circle.getClass().getDeclaredField("radius");
        Field paint = circle.getClass().getDeclaredField("paint");
        radius.setAccessible(true);
        paint.setAccessible(true);
        // radius is stored in pixels: 40 times the display density.
        assertEquals(40 * activity.getResources().getDisplayMetrics().density, radius.getFloat(circle), 0.01);
        assertEquals(0xff0000ff, ((Paint) paint.get(circle)).getColor());
        // Props removed by JS come back as null: the view returns to its first look
        props.put("radius", null);
        props.put("color", null);
        manager.updateProperties(circle, props);
        // Null props reset radius to 0 and the paint colour to 0xaa000000.
        assertEquals(0, radius.getFloat(circle), 0.01);
        assertEquals(0xaa000000, ((Paint) paint.get(circle)).getColor());

        Map<String, Object> events = new HashMap<>();
        // The emitter is replaced by a lambda that stores each event under "tag name", so a click
        // on view 7 lands at key "7 topCircleClick".
        activity.getReactContext().getNativeModule(UIManagerModule.class).getEventDispatcher().setJSEventEmitter(
                (tag, name, event) -> events.put(tag + " " + name, event));
        circle.performClick();
        // The click event carries the message MyMessage.
        assertEquals("MyMessage", ((WritableMap) events.get("7 topCircleClick")).getString("message"));
        // The native event topCircleClick is exported under the JS prop onCircleClick. Wrapping
        // both sides in JSONObject compares them as maps, whatever map types they use.
        assertEquals(JSON.parseObject("{\"topCircleClick\":{\"registrationName\":\"onCircleClick\"}}"),
                new JSONObject(manager.getExportedCustomDirectEventTypeConstants()));
    }
}
