/*
 * Robolectric startup tests. The launcher's list must show exactly eight labels in the given
 * order. Every activity declared in the package manifest must build through its full lifecycle.
 * The DeviceFiles rule records the host folders the screens may touch and removes them after each
 * test.
 */
package com.ralneza.DbgCfgTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public DeviceFiles device = new DeviceFiles();

    @Test
    public void launcherListsTheEightScreens() {
        FunctionList launcher = Robolectric.buildActivity(FunctionList.class).setup().get();
        ListAdapter entries = launcher.getListView().getAdapter();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < entries.getCount(); i++)
            labels.add(((TextView) entries.getView(i, null, launcher.getListView())).getText().toString());
        assertEquals(Arrays.asList("About", "Android log", "Copy logs to SD", "Debug driver", "Delete logs",
                "Linux and Android debug", "Modem configuration", "Tcpdump"), labels);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyDeclaredScreenOpens() throws Exception {
        device.dir("/data/data/com.ralneza.DbgCfgTool");   // TestOptions watches the package folder
        // own only records the folder for removal without creating it, so it is cleaned up if a
        // screen creates it.
        device.own("/data/logs");
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.ralneza.DbgCfgTool", PackageManager.GET_ACTIVITIES).activities;
        // The count is checked before any screen is built, so adding or dropping a manifest
        // activity fails here first.
        assertEquals(16, activities.length);
        for (ActivityInfo info : activities) {
            // Names come from the manifest, so each must be a loadable class on the test
            // classpath. setup runs create, start and resume.
            Class<Activity> screen = (Class<Activity>) Class.forName(info.name);
            assertNotNull(info.name, Robolectric.buildActivity(screen).setup().get().getWindow().getDecorView());
        }
    }
}
