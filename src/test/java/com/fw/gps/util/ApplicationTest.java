/*
 * Robolectric tests of Application: the device-list cache behind its static getters, and the
 * uncaught-exception handler it installs at start-up, run with System.exit caught by
 * StandInRule.exitStatus.
 */
package com.fw.gps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApplicationTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Test
    public void deviceListStoredByOneSetterIsWhatEveryGetterReturns() throws Exception {
        String reply = "{\"state\":0,\"arr\":[{\"id\":7,\"name\":\"Car\",\"model\":488}]}";
        JSONArray devices = new JSONObject(reply).getJSONArray("arr");
        // assertSame requires the getters to hand back the very array object given to
        // cacheDevices.
        app.cacheDevices(devices, reply);
        assertSame(devices, Application.getDeviceList());
        assertSame(devices, Application.getDeviceData());
        // A later write through setDeviceData must replace what every getter sees, getDeviceArray
        // included.
        app.setDeviceData(new JSONArray(), reply);
        assertEquals(0, Application.getDeviceArray().length());
        assertEquals(0, Application.getDeviceList().length());
    }

    @Test
    public void crashHandlerShowsTheErrorWritesTheLogAndEndsTheAppAfterThreeSeconds() throws Exception {
        // With storage mounted, the handler can write its log under getExternalFilesDir("crash"),
        // which is read back below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long start = System.currentTimeMillis();
        // the Application installed the handler when it started
        Integer status = StandInRule.exitStatus(() -> Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom", new RuntimeException("cause"))));
        assertEquals(Integer.valueOf(1), status);
        // The exit must not come before three seconds have passed, and its status must be 1.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        // The toast shows the message of the thrown exception, not of its cause, while the log
        // must hold both.
        assertEquals("boom", ShadowToast.getTextOfLatestToast());
        File[] logs = app.getExternalFilesDir("crash").listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log, log.contains("IllegalStateException: boom") && log.contains("RuntimeException: cause"));
    }
}
