/*
 * Checks YeehaApplication.onCreate's start-up of the SDK. Reflection clears PlaySdk's initialized
 * flag so onCreate behaves like the process's first start. The test then expects the log level to
 * follow the debuggable flag and a dated log file to record the init. A second PlaySdk.init must
 * fail with 100102 and leave the presenter object as it was.
 */
package com.alralor.yeeha;

import static com.pelnevia.TestWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.pelnevia.baselib.ResultCallback;
import com.pelnevia.baselib.utils.LogUtils;
import com.pelnevia.m1.sdk.PlaySdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class YeehaApplicationTest {

    @Test
    public void startInitsTheSdkOnceWithTheLogLevelOfTheDebuggableFlag() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The SDK lives in statics: make this application the process's first start again.
        Field initialized = field("initialized");
        initialized.setBoolean(PlaySdk.getInstance(), false);
        ShadowLog.clear();
        app.onCreate();

        // With the debuggable flag set, onCreate sets level 2.
        assertEquals(2, LogUtils.getLevel());
        // TcrSdk.init reports success or its failure; InitCallback logs either.
        waitFor(5, () -> !ShadowLog.getLogsForTag("YeehaApplication").isEmpty());
        // The day's log file is log/yyyyMMdd_log.log under the external files directory, for
        // example log/20240131_log.log.
        File dayLog = new File(app.getExternalFilesDir(""),
                "log/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_log.log");
        waitFor(5, () -> dayLog.exists() && read(dayLog).contains("init isInited = false"));

        Object presenter = field("presenter").get(PlaySdk.getInstance());
        // Starts at 0; onSuccess writes -1 so that a success cannot be mistaken for an unset
        // value.
        int[] reported = {0};
        PlaySdk.getInstance().init(app, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void unused) {
                reported[0] = -1;
            }

            @Override
            public void onError(int code, String message) {
                reported[0] = code;
            }
        });
        assertEquals(100102, reported[0]);
        // The same presenter instance shows that the repeated init built nothing new.
        assertSame(presenter, field("presenter").get(PlaySdk.getInstance()));

        // With the debuggable bit cleared, onCreate must set level 4.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        app.onCreate();
        assertEquals(4, LogUtils.getLevel());
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = PlaySdk.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Any read failure gives "", so waitFor keeps polling while the file is not yet written.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            return "";
        }
    }
}
