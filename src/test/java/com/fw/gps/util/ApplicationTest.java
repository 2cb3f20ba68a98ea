package com.fw.gps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApplicationTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Test
    public void deviceListStoredByOneSetterIsWhatEveryGetterReturns() throws Exception {
        String reply = "{\"state\":0,\"arr\":[{\"id\":7,\"name\":\"Car\",\"model\":488}]}";
        JSONArray devices = new JSONObject(reply).getJSONArray("arr");
        app.cacheDevices(devices, reply);
        assertSame(devices, Application.getDeviceList());
        assertSame(devices, Application.getDeviceData());
        app.setDeviceData(new JSONArray(), reply);
        assertEquals(0, Application.getDeviceArray().length());
        assertEquals(0, Application.getDeviceList().length());
    }

    @Test
    public void crashHandlerInstalledOnConsentWritesTheLog() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        app.onPrivacyAccepted();
        // the handler ends the process after its log: refuse System.exit for this call
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            fail("the handler did not end the process");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        File[] logs = app.getExternalFilesDir("crash").listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log, log.contains("IllegalStateException: boom"));
    }
}
