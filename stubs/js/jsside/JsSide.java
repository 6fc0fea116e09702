// The JS side, played by a short start (no JS engine runs here). Under Robolectric, Android starts
// the app as it does on a device: MainApplication from the manifest, then the launcher MainActivity,
// whose React Native stand-in builds the registry of native modules and view managers. This class
// then reads calls from the file named by -Dcalls, one a line:
//   Module.method ARG, ARG...     a native module's method, with JSON arguments
//   view NAME {PROPS}             a registered view by its name, with its props
//   click NAME                    a click on the last view made of that name
//   press TEXT                    a click on the dialog's or the top screen's button with that text
//   wait MILLIS                   time for the app's background work
//   screen                        prints the top screen's texts
//   bundle                        prints the JS bundle that the app's host would load now
// and prints each promise, callback and event. Between calls it runs the main looper and starts what
// the app asked Android to start, printing a started screen's texts and any dialog's texts.
package jsside;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.norrelor.living.MainActivity;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Mp3MetadataShadow.class)
public class JsSide {
    private final PrintStream out = System.out;
    private final Map<String, View> views = new HashMap<>();
    private final List<Dialog> printedDialogs = new ArrayList<>();
    private ReactActivity main;
    private Activity top;
    private ShadowActivity.PermissionsRequest answeredRequest;
    private String printedScreen;

    @Test
    public void run() throws Exception {
        prepareDevice(RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        top = main;
        // Events print as JSON with their view tag instead of reaching JS handlers.
        main.getReactContext().getNativeModule(UIManagerModule.class).getEventDispatcher().setJSEventEmitter(
                (tag, name, event) -> out.println("  event " + name + " on view " + tag + ": " + JSON.toJSONString(event)));
        out.println("started " + main.getClass().getSimpleName() + ", bundle " + main.getJSBundleFile());
        settle(300);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            String[] parts = line.split(" ", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            try {
                switch (parts[0]) {
                    case "wait":
                        settle(Long.parseLong(rest));
                        continue;
                    case "view":
                        makeView(rest);
                        break;
                    case "click":
                        views.get(rest).performClick();
                        break;
                    case "press":
                        press(rest);
                        break;
                    case "screen":
                        out.println("  screen " + screen());
                        break;
                    case "bundle":
                        out.println("  bundle " + ((ReactApplication) main.getApplication()).getReactNativeHost().getJSBundleFile());
                        break;
                    default:
                        call(parts[0], JSON.parseArray("[" + rest + "]"));
                }
            } catch (Exception e) {
                out.println("  error " + e);
            }
            settle(300);
        }
    }

    /** The device: storage mounted, an Android id. */
    public static void prepareDevice(Application app) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    /** Calls Module.method with the JSON arguments, then a promise or callback for the JS side. */
    private void call(String target, JSONArray args) throws Exception {
        String[] names = target.split("\\.");
        NativeModule module = main.getReactContext().getNativeModule(names[0]);
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(names[1]) || method.getAnnotation(ReactMethod.class) == null) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Promise.class) {
                    values[i] = new Promise() {
                        @Override
                        public void resolve(Object value) {
                            out.println("  resolve " + JSON.toJSONString(value));
                        }

                        @Override
                        public void reject(Throwable throwable) {
                            out.println("  reject " + throwable.getMessage());
                        }
                    };
                } else if (types[i] == Callback.class) {
                    // Promises and callbacks print what the module hands them rather than reaching
                    // JS code; a rejection shows only its message.
                    values[i] = (Callback) results -> out.println("  callback " + JSON.toJSONString(results));
                } else {
                    values[i] = toNative(args.get(i));
                }
            }
            method.invoke(module, values);
            return;
        }
        throw new NoSuchMethodException(target);
    }

    /** JSON objects and arrays become the bridge's maps and arrays. */
    private static Object toNative(Object value) {
        if (value instanceof JSONObject) {
            ReadableNativeMap map = new ReadableNativeMap();
            for (Map.Entry<String, Object> entry : ((JSONObject) value).entrySet()) {
                map.put(entry.getKey(), toNative(entry.getValue()));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            ReadableNativeArray array = new ReadableNativeArray();
            for (Object item : (JSONArray) value) {
                array.add(toNative(item));
            }
            return array;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private void makeView(String spec) throws Exception {
        String[] parts = spec.split(" ", 2);
        ViewManager manager = main.getViewManager(parts[0]);
        View view = manager.createView(new ThemedReactContext(main.getReactContext(), main));
        // Tags count up from 1 in the order views are made, where React Native would assign its
        // own tags, and each view is laid over the main activity's content rather than placed in a
        // React root view.
        view.setId(views.size() + 1);
        manager.updateProperties(view, parts.length > 1 ? JSON.parseObject(parts[1]) : new HashMap<>());
        main.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        views.put(parts[0], view);
        out.println("  view " + parts[0] + " made, tag " + view.getId());
    }

    private void press(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                TextView button = ((AlertDialog) dialog).getButton(which);
                if (button != null && text.contentEquals(button.getText())) {
                    button.performClick();
                    return;
                }
            }
        }
        View button = find(top.getWindow().getDecorView(),
                v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        if (button == null) {
            throw new IllegalArgumentException("no button " + text);
        }
        button.performClick();
    }

    /** The first view in the tree that matches, depth first. */
    public static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the main looper for at least the given time and until it has been quiet for a while,
     * starting what the app asked Android to start, answering permission requests as granted, and
     * printing new screens and dialogs.
     */
    private void settle(long millis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + millis;
        long quietSince = System.currentTimeMillis();
        // Time here is the wall clock, polled every 20 ms: the loop lasts at least millis, then
        // ends only after 300 ms with no queued looper work, started service or activity, or new
        // permission request.
        while (System.currentTimeMillis() < end || System.currentTimeMillis() - quietSince < 300) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                busy = true;
                Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                // Each started service is built fresh and given start id 1, where Android would
                // reuse a running service and count its start ids up.
                Robolectric.buildService(type, service).create().startCommand(0, 1);
            }
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                busy = true;
                startActivity(intent);
            }
            ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
            if (request != null && request != answeredRequest) {
                busy = true;
                answeredRequest = request;
                // Every permission request is answered at once as granted, with no dialog and no
                // user choice, unlike Android.
                out.println("  permission " + String.join(", ", request.requestedPermissions) + " granted");
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && !printedDialogs.contains(dialog)) {
                printedDialogs.add(dialog);
                out.println("  dialog: " + texts(dialog.getWindow().getDecorView()));
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
        String screen = screen();
        if (top != main && !top.isFinishing() && !screen.equals(printedScreen)) {
            out.println("  screen " + screen);
            printedScreen = screen;
        }
    }

    private void startActivity(Intent intent) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return; // answered as Android's permission dialog, above
        }
        if (intent.getComponent() == null) {
            // An implicit intent is only printed; nothing resolves it to an app as Android would.
            out.println("  intent " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            top = Robolectric.buildActivity(type, intent).setup().get();
            out.println("  started " + type.getSimpleName());
        } catch (ClassNotFoundException e) {
            // A component class absent from this program counts as an app that is not installed.
            out.println("  intent for " + intent.getComponent().getPackageName() + ", not installed here");
        }
    }

    private String screen() {
        return top.getClass().getSimpleName() + ": " + texts(top.getWindow().getDecorView());
    }

    /** The texts a person sees, lists included. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Every adapter item is built and read, even rows a device's screen would not
                // show.
                texts.addAll(texts(adapter.getView(i, null, (ViewGroup) view)));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
