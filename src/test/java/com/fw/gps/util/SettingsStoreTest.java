/*
 * Checks that a device list written by one SettingsStore is read back by a fresh one on the same
 * application. The list must therefore come from stored data, with each field that was set still
 * intact.
 */
package com.fw.gps.util;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import device.DeviceInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    @Test
    public void deviceListComesBackThroughGson() {
        DeviceInfo first = new DeviceInfo();
        first.setId("7");
        first.setSn("860001");
        first.setName("Car");
        DeviceInfo second = new DeviceInfo();
        second.setId("8");
        second.setModel("488");
        SettingsStore store = new SettingsStore(RuntimeEnvironment.getApplication());
        store.setDeviceList(Arrays.asList(first, second));

        // A new instance rather than getInstance, so nothing the writer holds in memory can supply
        // the answer.
        List<?> list = new SettingsStore(RuntimeEnvironment.getApplication()).getDeviceList();
        assertEquals(2, list.size());
        DeviceInfo back = (DeviceInfo) list.get(0);
        assertEquals("860001", back.getSn());
        assertEquals("Car", back.getName());
        assertEquals("488", ((DeviceInfo) list.get(1)).getModel());
    }
}
