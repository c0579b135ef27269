package com.alralor.yeeha.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alralor.yeeha.MainActivity;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.CloudBackend;
import captcha.CaptchaClient;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

/**
 * The README's start: runs the app in its host, Robolectric (the Application from the manifest,
 * MainActivity launched as the launcher does), starts the backend stand-in (with backend.M1Routes
 * and backend.TcrRoutes when they are there) and plays the Dart side of the Flutter channel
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
 * </ul>
 * After each line it prints what the app did: activities started (this app's own are launched),
 * activities finished, broadcasts sent, dialogs and toasts shown, and the new log lines of the app
 * and the SDK. The backend prints each request it answers.
 */
public final class AppStart {
    static final String CHANNEL = "channel:ft_method_channel";

    public static void main(String[] args) {
        System.setProperty("yeeha.calls", args.length > 0 ? args[0] : "start/calls.jsonl");
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println("start failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        private final Gson gson = new Gson();
        private final Map<String, JsonObject> dartReplies = new HashMap<>();
        private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
        private final Map<Activity, Integer> orientations = new HashMap<>();
        private int logsShown;
        private int broadcastsShown;
        private int dialogsShown;
        private int toastsShown;

        @Test
        public void play() throws Exception {
            ShadowLog.stream = null;
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("[app] " + app.getClass().getName() + " created");
            CloudBackend backend = CloudBackend.start();
            for (String routes : new String[]{"backend.M1Routes", "backend.TcrRoutes"}) {
                try {
                    Class.forName(routes).getMethod("install", CloudBackend.class).invoke(null, backend);
                } catch (ClassNotFoundException e) {
                    System.out.println("[start] " + routes + " not there");
                }
            }
            System.out.println("[start] backend at " + backend.baseUrl());
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, MainActivity.class.getName());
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

        private void click(String idName) {
            Application app = RuntimeEnvironment.getApplication();
            int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
            Dialog dialog = ShadowDialog.getLatestDialog();
            View window = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                    : activities.get(activities.size() - 1).get().getWindow().getDecorView();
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

        /** Runs the main looper for ms of the app's clock, sleeping as long so other threads go on. */
        private void runFor(long ms) throws InterruptedException {
            for (long step = Math.min(10, ms), done = 0; done < ms; done += step) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
                Thread.sleep(step);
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
