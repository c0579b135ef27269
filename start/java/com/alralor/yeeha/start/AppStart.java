package com.alralor.yeeha.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.FocusFinder;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alralor.yeeha.MainActivity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.tencent.component.utils.Logger;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import backend.CloudBackend;
import backend.M1Routes;
import backend.TcrRoutes;
import captcha.CaptchaClient;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

/**
 * The README's start: runs the app in its host, Robolectric (the Application from the manifest,
 * MainActivity launched as the partner app com.example.partner opens it, so that
 * receiver_oauth_token answers that app), starts the backend stand-in (with backend.M1Routes and
 * backend.TcrRoutes) and plays the Dart side of the Flutter channel
 * "channel:ft_method_channel" from a calls file, given as the only argument.
 * <p>
 * The calls file holds one JSON object a line; blank lines and lines starting with # are skipped,
 * and the text ${backend} is replaced by the backend's base URL (http://127.0.0.1:port):
 * <ul>
 * <li>{"method": "back_to_home", "arguments": {...}}: Dart calls the method (arguments are
 * optional; whole numbers arrive as Integer, or Long when too big, as Flutter sends them). Its reply
 * is printed when it comes ("no reply yet" if it has not come when the line is done).</li>
 * <li>{"wait": 500}: the main looper runs for 500 ms of the app's clock, in small steps of real
 * time, so background threads and the backend move on meanwhile.</li>
 * <li>{"reply": "method", "result": ...} or {"reply": "method", "error": "code", "message": "..."}:
 * how Dart answers native-to-Dart calls of that method from then on. A call without a reply set is
 * answered "not implemented".</li>
 * <li>{"captcha": {"passed": true, "message": "..."}} or {"captcha": {"error": "..."}}: the outcome
 * of the next captcha verification (the captcha client stand-in): the user passes or fails the
 * check, or the check cannot run.</li>
 * <li>{"press": "back"}, {"press": "home"} or {"press": "return"}: the user presses back on the top
 * activity, leaves the app for the launcher (the top activity stops), or comes back to it.</li>
 * <li>{"click": "img_confirm"}: the user taps the view of that id in the dialog showing, else in the top
 * activity; what that window then shows is printed.</li>
 * <li>{"touch": [[x, y], ...]}: a finger on the top activity's window (x, y in its pixels): down at the first
 * step, moved to each next one, lifted at the last; [[x, y]] is a tap. A step [x, y, x2, y2] has a second finger
 * (down after the first, lifted before it).</li>
 * <li>{"key": "KEYCODE_A"}: a key pressed and released on the top activity's window, from a gamepad for a
 * gamepad button (KEYCODE_BUTTON_...), else from the hardware keyboard.</li>
 * <li>{"mouse": "BUTTON_PRIMARY", "at": [x, y]}: that mouse button pressed and released with the pointer at x, y.</li>
 * <li>{"network": false} or {"network": true}: the device loses its network, or gets it back over Wi-Fi.</li>
 * <li>{"look": true}: prints the visible views of the dialog showing, else of the top activity: class, id name,
 * text, bounds in the window.</li>
 * </ul>
 * As the device would, the host mounts external storage before the app starts, has a hardware keyboard, and
 * gives each SurfaceView on screen its surface once laid out (Robolectric makes none).
 * After each line it prints what the app did: activities started (this app's own are launched),
 * activities finished, broadcasts sent, dialogs and toasts shown, the new log lines of the app
 * and the SDK, and the new entries of the native engine stand-in's log ([engine]). The backend prints each
 * request it answers, and the TCR cloud end each data-channel message it gets ([cloud]). At the end it prints
 * the app's log files (the m1 day log under log/, the TCR SDK's under tcrlogs/) with their line counts.
 */
public final class AppStart {
    static final String CHANNEL = "channel:ft_method_channel";

    public static void main(String[] args) {
        System.setProperty("yeeha.calls", args.length > 0 ? args[0] : "start/calls.jsonl");
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println("start failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The device has a hardware keyboard; its Application is made when first asked for, after the host's setup. */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "qwerty")
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public static class Run {
        private final Gson gson = new Gson();
        private final Map<String, JsonObject> dartReplies = new HashMap<>();
        private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
        private final Map<Activity, Integer> orientations = new HashMap<>();
        private int logsShown;
        private int broadcastsShown;
        private int dialogsShown;
        private int toastsShown;
        private int engineLinesShown;
        private boolean touchMode;
        private final Set<View> surfaces = new HashSet<>();

        @Test
        public void play() throws Exception {
            ShadowLog.stream = null;
            // the device's external storage is mounted before the app starts (the SDKs' log files are there)
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("[app] " + app.getClass().getName() + " created");
            CloudBackend backend = CloudBackend.start();
            M1Routes.install(backend);
            TcrRoutes.install(backend);
            System.out.println("[start] backend at " + backend.baseUrl());
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, MainActivity.class.getName())
                    .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.example.partner"));
            launch(MainActivity.class, launcher);
            MainActivity main = (MainActivity) activities.get(0).get();
            DartExecutor dart = main.getFlutterEngine().getDartExecutor();
            dart.setDartHandler(CHANNEL, (call, result) -> {
                System.out.println("[dart] native calls " + call.method + " " + gson.toJson(call.arguments));
                JsonObject reply = dartReplies.get(call.method);
                if (reply == null) {
                    result.notImplemented();
                } else if (reply.has("error")) {
                    result.error(reply.get("error").getAsString(), text(reply.get("message")), null);
                } else {
                    result.success(toJava(reply.get("result")));
                }
            });
            runFor(300);
            report();

            String callsFile = System.getProperty("yeeha.calls");
            for (String line : Files.readAllLines(Paths.get(callsFile), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                line = line.replace("${backend}", backend.baseUrl());
                System.out.println("> " + line);
                play(dart, JsonParser.parseString(line).getAsJsonObject());
                shadowOf(Looper.getMainLooper()).idle();
                report();
            }
            backend.stop();
            Logger.flush();
            runFor(200);
            // the log files of the m1 SDK (a day's file) and of the TCR SDK, in a folder Robolectric deletes at exit
            System.out.println("[start] the app's external files dir: " + app.getExternalFilesDir(""));
            for (String dir : new String[]{"log", "tcrlogs"}) {
                File[] files = new File(app.getExternalFilesDir(""), dir).listFiles();
                for (File file : files == null ? new File[0] : files) {
                    List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
                    System.out.println("[start] " + dir + "/" + file.getName() + ": " + lines.size() + " lines, the last: "
                            + (lines.isEmpty() ? "" : lines.get(lines.size() - 1)));
                }
            }
            System.out.println("[start] done");
        }

        private void play(DartExecutor dart, JsonObject line) throws Exception {
            if (line.has("wait")) {
                runFor(line.get("wait").getAsLong());
            } else if (line.has("reply")) {
                dartReplies.put(line.get("reply").getAsString(), line);
            } else if (line.has("captcha")) {
                JsonObject outcome = line.getAsJsonObject("captcha");
                if (outcome.has("error")) {
                    CaptchaClient.fail(text(outcome.get("error")));
                } else {
                    CaptchaClient.answer(outcome.get("passed").getAsBoolean(), text(outcome.get("message")));
                }
            } else if (line.has("press")) {
                press(line.get("press").getAsString());
            } else if (line.has("click")) {
                click(line.get("click").getAsString());
            } else if (line.has("touch")) {
                touch(line.getAsJsonArray("touch"));
            } else if (line.has("key")) {
                key(line.get("key").getAsString());
            } else if (line.has("mouse")) {
                mouse(line.get("mouse").getAsString(), gson.fromJson(line.get("at"), float[].class));
            } else if (line.has("look")) {
                look(window(), "");
            } else if (line.has("network")) {
                network(line.get("network").getAsBoolean());
            } else {
                String method = line.get("method").getAsString();
                boolean[] replied = {false};
                dart.callFromDart(CHANNEL, method, toJava(line.get("arguments")), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        replied[0] = true;
                        System.out.println("[dart] reply to " + method + ": success " + gson.toJson(result));
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        replied[0] = true;
                        System.out.println("[dart] reply to " + method + ": error code=" + code + " message="
                                + message + " details=" + gson.toJson(details));
                    }

                    @Override
                    public void notImplemented() {
                        replied[0] = true;
                        System.out.println("[dart] reply to " + method + ": not implemented");
                    }
                });
                shadowOf(Looper.getMainLooper()).idle();
                if (!replied[0]) {
                    System.out.println("[dart] " + method + ": no reply yet");
                }
            }
        }

        private void press(String key) {
            ActivityController<? extends Activity> top = activities.get(activities.size() - 1);
            String name = top.get().getClass().getSimpleName();
            if (key.equals("back")) {
                top.get().onBackPressed();
            } else if (key.equals("home")) {
                top.pause().stop();
                System.out.println("[app] activity " + name + " stopped");
            } else {
                top.restart().resume();
                System.out.println("[app] activity " + name + " started again");
            }
        }

        /** The device loses its network, or gets it back over Wi-Fi, and says so as Android does. */
        private void network(boolean up) {
            Application app = RuntimeEnvironment.getApplication();
            ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(manager).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            System.out.println("[start] network " + (up ? "back (Wi-Fi)" : "lost"));
        }

        private void click(String idName) {
            Application app = RuntimeEnvironment.getApplication();
            int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
            View window = window();
            View view = id == 0 ? null : window.findViewById(id);
            if (view == null) {
                System.out.println("[app] no view " + idName + " to click");
                return;
            }
            view.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            List<String> texts = new ArrayList<>();
            texts(window, texts);
            System.out.println("[app] clicked " + idName + ", the window shows " + texts);
        }

        /** The dialog showing, else the top activity: its window's root view. */
        private View window() {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        }

        private Activity top() {
            return activities.get(activities.size() - 1).get();
        }

        /**
         * A finger gesture on the top activity's window: the first step puts the fingers down, each next one
         * moves them, and they lift at the last. A step is [x, y], or [x, y, x2, y2] with a second finger.
         */
        private void touch(JsonArray steps) throws InterruptedException {
            touchMode = true;
            View window = top().getWindow().getDecorView();
            long down = SystemClock.uptimeMillis();
            float[] xy = null;
            for (int i = 0; i < steps.size(); i++) {
                xy = gson.fromJson(steps.get(i), float[].class);
                if (i == 0) {
                    window.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN, 0, xy[0], xy[1]));
                    if (xy.length > 2) {
                        window.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                                InputDevice.SOURCE_TOUCHSCREEN, 0, xy));
                    }
                } else {
                    window.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, InputDevice.SOURCE_TOUCHSCREEN, 0, xy));
                }
                runFor(20);
            }
            if (xy.length > 2) {
                window.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                        InputDevice.SOURCE_TOUCHSCREEN, 0, xy));
            }
            window.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, InputDevice.SOURCE_TOUCHSCREEN, 0, xy[0], xy[1]));
            runFor(20);
        }

        /**
         * A key pressed and released: a gamepad's for a gamepad button, else the hardware keyboard's. It goes to
         * the focused view; after a touch (touch mode, where only views focusable in touch mode keep focus) the key
         * leaves touch mode and the window focuses its first focusable view down from its top, as ViewRootImpl does.
         */
        private void key(String name) throws InterruptedException {
            int code = KeyEvent.keyCodeFromString(name);
            int source = KeyEvent.isGamepadButton(code) ? InputDevice.SOURCE_GAMEPAD : InputDevice.SOURCE_KEYBOARD;
            ViewGroup window = (ViewGroup) top().getWindow().getDecorView();
            View focused = window.findFocus();
            if (touchMode && (focused == null || !focused.isFocusableInTouchMode())) {
                View next = FocusFinder.getInstance().findNextFocus(window, null, View.FOCUS_DOWN);
                if (next != null && next != focused && next.requestFocus(View.FOCUS_DOWN)) {
                    System.out.println("[start] focus on " + next.getClass().getSimpleName());
                }
            }
            touchMode = false;
            long now = SystemClock.uptimeMillis();
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                window.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0, 0, 0, 0, 0, source));
                runFor(20);
            }
        }

        /** A mouse button (a MotionEvent BUTTON_ name) pressed and released with the pointer at x, y. */
        private void mouse(String button, float[] at) throws Exception {
            int buttons = MotionEvent.class.getField(button).getInt(null);
            InputDevice mouse = new InputDevice.Builder().setId(7).setSources(InputDevice.SOURCE_MOUSE).build();
            long now = SystemClock.uptimeMillis();
            for (MotionEvent e : new MotionEvent[]{event(now, MotionEvent.ACTION_BUTTON_PRESS, InputDevice.SOURCE_MOUSE, buttons, at),
                    event(now, MotionEvent.ACTION_BUTTON_RELEASE, InputDevice.SOURCE_MOUSE, 0, at)}) {
                e.setActionButton(buttons);
                // Robolectric gives an event the device set on it only (a copy made on the way has none)
                shadowOf(e).setDevice(mouse);
                top().getWindow().getDecorView().dispatchGenericMotionEvent(e);
                runFor(20);
            }
        }

        /** An event now of the pointers 0, 1, .. at the x, y pairs given. */
        private static MotionEvent event(long down, int action, int source, int buttons, float... xy) {
            int n = xy.length / 2;
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
            for (int i = 0; i < n; i++) {
                props[i] = new MotionEvent.PointerProperties();
                props[i].id = i;
                props[i].toolType = source == InputDevice.SOURCE_MOUSE ? MotionEvent.TOOL_TYPE_MOUSE : MotionEvent.TOOL_TYPE_FINGER;
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = xy[2 * i];
                coords[i].y = xy[2 * i + 1];
                coords[i].pressure = 1;
            }
            return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, buttons, 1, 1,
                    source == InputDevice.SOURCE_MOUSE ? 7 : 0, 0, source, 0);
        }

        /** Prints the visible views: class, id name, text, bounds in the window; children indented. */
        private static void look(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            int[] at = new int[2];
            view.getLocationInWindow(at);
            StringBuilder line = new StringBuilder("[look] ").append(indent).append(view.getClass().getSimpleName());
            if (view.getId() > 0) {
                try {
                    line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
                } catch (RuntimeException e) {
                    line.append(" #").append(view.getId());
                }
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                line.append(" \"").append(((TextView) view).getText()).append('"');
            }
            if (view.getScaleX() != 1) {
                line.append(" zoomed x").append(view.getScaleX());
            }
            System.out.println(line.append(" ").append(at[0]).append(',').append(at[1]).append('-')
                    .append(at[0] + view.getWidth()).append(',').append(at[1] + view.getHeight()));
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    look(((ViewGroup) view).getChildAt(i), indent + " ");
                }
            }
        }

        /** Runs the main looper for ms of the app's clock, sleeping as long so other threads go on. */
        private void runFor(long ms) throws InterruptedException {
            for (long step = Math.min(10, ms), done = 0; done < ms; done += step) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
                createSurfaces();
                Thread.sleep(step);
            }
        }

        private void createSurfaces() {
            for (ActivityController<? extends Activity> controller : activities) {
                createSurfaces(controller.get().getWindow().getDecorView());
            }
        }

        /** As the display does (Robolectric makes none): each SurfaceView laid out on screen gets its surface, once. */
        private void createSurfaces(View view) {
            if (view instanceof SurfaceView && view.isShown() && view.getWidth() > 0 && surfaces.add(view)) {
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                    callback.surfaceCreated(((SurfaceView) view).getHolder());
                }
                holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                System.out.println("[start] surface of " + view.getClass().getSimpleName() + " created, "
                        + view.getWidth() + "x" + view.getHeight());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    createSurfaces(((ViewGroup) view).getChildAt(i));
                }
            }
        }

        private void launch(Class<? extends Activity> type, Intent intent) throws Exception {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            // the orientation the manifest asks for, as the system applies it (Robolectric does not)
            Application app = RuntimeEnvironment.getApplication();
            int orientation = app.getPackageManager().getActivityInfo(new ComponentName(app, type), 0).screenOrientation;
            controller.get().setRequestedOrientation(orientation);
            orientations.put(controller.get(), orientation);
            controller.setup();
            activities.add(controller);
            System.out.println("[app] activity " + type.getSimpleName() + " launched");
        }

        @SuppressWarnings("unchecked")
        private void report() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            createSurfaces();
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("[app] activity started: " + describe(started));
                if (started.getComponent() != null && app.getPackageName().equals(started.getComponent().getPackageName())) {
                    try {
                        launch((Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started);
                    } catch (ClassNotFoundException e) {
                        System.out.println("[app] no such activity " + started.getComponent());
                    }
                }
            }
            for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
                int orientation = controller.get().getRequestedOrientation();
                if (orientations.put(controller.get(), orientation) != orientation) {
                    System.out.println("[app] activity " + controller.get().getClass().getSimpleName() + " turns to "
                            + (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "landscape" : "orientation " + orientation));
                }
                if (controller.get().isFinishing()) {
                    System.out.println("[app] activity " + controller.get().getClass().getSimpleName() + " finished");
                    controller.pause().stop().destroy();
                    activities.remove(controller);
                }
            }
            List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
            for (; broadcastsShown < broadcasts.size(); broadcastsShown++) {
                System.out.println("[app] broadcast sent: " + describe(broadcasts.get(broadcastsShown)));
            }
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (; dialogsShown < dialogs.size(); dialogsShown++) {
                Dialog dialog = dialogs.get(dialogsShown);
                List<String> texts = new ArrayList<>();
                texts(dialog.getWindow().getDecorView(), texts);
                System.out.println("[app] dialog shown: " + dialog.getClass().getSimpleName() + " " + texts);
            }
            List<Toast> toasts = shadowOf(app).getShownToasts();
            if (toastsShown < toasts.size()) {
                toastsShown = toasts.size();
                System.out.println("[app] toast shown: " + ShadowToast.getTextOfLatestToast());
            }
            // what reached the native engine stand-in: its log's new entries (an entry's further lines are left out)
            File engineLog = new File(app.getExternalFilesDir(""), "nativelogs/playerlib.log");
            List<String> engine = engineLog.exists() ? Files.readAllLines(engineLog.toPath(), StandardCharsets.UTF_8)
                    : new ArrayList<>();
            for (; engineLinesShown < engine.size(); engineLinesShown++) {
                if (engine.get(engineLinesShown).contains(" [playerlib] ")) {
                    System.out.println("[engine] " + engine.get(engineLinesShown));
                }
            }
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (; logsShown < logs.size(); logsShown++) {
                ShadowLog.LogItem item = logs.get(logsShown);
                System.out.println("[log] " + "??VDIWEA".charAt(item.type) + "/" + item.tag + ": " + item.msg
                        + (item.throwable != null ? " " + item.throwable : ""));
            }
        }

        private static void texts(View view, List<String> out) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.add(((TextView) view).getText().toString());
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts(((ViewGroup) view).getChildAt(i), out);
                }
            }
        }

        private static String describe(Intent intent) {
            StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
            if (intent.getComponent() != null) {
                text.append(" ").append(intent.getComponent().getShortClassName());
            }
            if (intent.getPackage() != null) {
                text.append(" to ").append(intent.getPackage());
            }
            if (intent.getCategories() != null) {
                text.append(" ").append(intent.getCategories());
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String key : extras.keySet()) {
                    values.put(key, extras.get(key));
                }
                text.append(" ").append(values);
            }
            return text.toString();
        }

        private static String text(JsonElement element) {
            return element == null || element.isJsonNull() ? null : element.getAsString();
        }

        /** JSON as Flutter's codec hands it to native code: Map, List, String, Boolean, Integer/Long, Double. */
        static Object toJava(JsonElement element) {
            if (element == null || element.isJsonNull()) {
                return null;
            }
            if (element.isJsonObject()) {
                Map<String, Object> map = new LinkedHashMap<>();
                element.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), toJava(e.getValue())));
                return map;
            }
            if (element.isJsonArray()) {
                List<Object> list = new ArrayList<>();
                element.getAsJsonArray().forEach(e -> list.add(toJava(e)));
                return list;
            }
            JsonPrimitive value = element.getAsJsonPrimitive();
            if (value.isBoolean()) {
                return value.getAsBoolean();
            }
            if (value.isString()) {
                return value.getAsString();
            }
            double number = value.getAsDouble();
            if (number != Math.rint(number) || value.getAsString().contains(".")) {
                return number;
            }
            long whole = value.getAsLong();
            return whole == (int) whole ? (Object) (int) whole : (Object) whole;
        }
    }
}
