/*
 * Tests MainActivity's channel handler by calling it through its Flutter engine's DartExecutor, as
 * Dart does. Each reply is captured as a string, and the side effects are checked on the
 * application's shadow: started activities, broadcasts, shown dialogs, logs, and whether the
 * activity is finishing.
 */
package com.alralor.yeeha.flutter_interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.alralor.yeeha.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import captcha.CaptchaClient;
import io.flutter.plugin.common.MethodChannel;

/** Dart's calls on the app's channel, sent through the Flutter stand-in as the start does. */
@RunWith(RobolectricTestRunner.class)
public class FlutterMethodHandlerTest {
    private MainActivity activity;

    @Before
    public void launch() {
        // A fresh activity for each test, so started intents and broadcasts come only from that
        // test's call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The reply Dart gets: "success:value", "error:code/message", "notImplemented", or null for none. */
    private String call(String method, Map<String, Object> arguments) {
        // A one-slot array, so the anonymous Result can write the reply the method returns.
        String[] reply = {null};
        activity.getFlutterEngine().getDartExecutor().callFromDart("channel:ft_method_channel", method, arguments,
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply[0] = "success:" + result;
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        reply[0] = "error:" + code + "/" + message;
                    }

                    @Override
                    public void notImplemented() {
                        reply[0] = "notImplemented";
                    }
                });
        // Replies posted to the main looper arrive only after this idle; a handler that never
        // answers leaves null.
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    @Test
    public void backToHomeStartsHome() {
        call("back_to_home", null);
        Intent home = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void receiverOauthTokenBroadcastsTheTokenToTheAppThatOpenedTheScreenAndFinishes() {
        // The referrer's android-app URI supplies the package the broadcast is addressed to.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.example.partner"))).setup().get();
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("unionID", "union-1");
        // Sent as an Integer and read back with getIntExtra, so the handler must put the value as
        // an int extra.
        arguments.put("code", 7);
        arguments.put("receiverAction", "com.example.partner.OAUTH");
        call("receiver_oauth_token", arguments);

        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.example.partner.OAUTH", sent.get(0).getAction());
        assertEquals("com.example.partner", sent.get(0).getPackage());
        assertEquals("union-1", sent.get(0).getStringExtra("unionID"));
        assertEquals(7, sent.get(0).getIntExtra("code", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startCaptchaRepliesWithTheOutcome() {
        // CaptchaClient.answer and fail preset the next outcome. A false status and a failure both
        // reply as an error whose code is the message and whose message is "status is false".
        CaptchaClient.answer(true, "passed");
        assertEquals("success:passed", call("start_captcha", null));
        CaptchaClient.answer(false, "wrong slider");
        assertEquals("error:wrong slider/status is false", call("start_captcha", null));
        CaptchaClient.fail("network unreachable");
        assertEquals("error:network unreachable/status is false", call("start_captcha", null));
    }

    @Test
    public void callNativePrintLogsTheContentOnlyWhenGiven() {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("content", "hello");
        call("call_native_print", arguments);
        // A call without content must log nothing, so exactly one line is expected.
        call("call_native_print", new HashMap<>());

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FTNativeMethodHandler");
        assertEquals(1, logs.size());
        assertEquals("hello", logs.get(0).msg);
    }

    @Test
    public void unknownMethodChangesNothing() {
        // Null means the handler neither replied nor called notImplemented, and no other side
        // effect may follow.
        assertNull(call("no_such_method", new HashMap<>()));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertFalse(activity.isFinishing());
    }
}
