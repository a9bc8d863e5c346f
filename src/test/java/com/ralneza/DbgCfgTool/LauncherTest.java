/*
 * Robolectric tests for FunctionList and the screens reached from it. They cover item clicks, the
 * intent category chosen from the installed companion packages, the version-gated copying of
 * assets, the version toast and About text, and each preference menu's entries. install adds a
 * package to the shadow package manager while a launcher may already be running. The category
 * changes without rebuilding, so getTargetIntent looks at the installed packages each time it is
 * called.
 */
package com.ralneza.DbgCfgTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule
    public DeviceFiles device = new DeviceFiles();

    /**
     * Version marker in the package's files folder. The assets are copied again only when it does
     * not hold the current version, 1.0 here.
     */
    private static final String VER = "/data/data/com.ralneza.DbgCfgTool/files/ver";

    private void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static String category(FunctionList launcher) {
        // Reads only the first category of the target intent.
        return launcher.getTargetIntent().getCategories().iterator().next();
    }

    @Test
    public void clickOnAnEntryStartsThatScreen() {
        FunctionList launcher = Robolectric.buildActivity(FunctionList.class).setup().get();
        // Position 2 is the third entry, "Copy logs to SD", which opens TestOptions.
        assertTrue(shadowOf(launcher.getListView()).performItemClick(2));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(TestOptions.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void categoryFollowsTheInstalledCompanionApps() {
        FunctionList launcher = Robolectric.buildActivity(FunctionList.class).setup().get();
        assertEquals(FunctionList.CATEGORY_DBGCFGTOOL, category(launcher));
        // The engineering mode package counts only from version 6001001 up, so 6001000 leaves the
        // default category.
        install("com.fihtdc.engineeringmode", 6001000);   // too old: counts as absent
        assertEquals(FunctionList.CATEGORY_DBGCFGTOOL, category(launcher));
        install("com.fihtdc.engineeringmode", 6001001);
        assertEquals("android.intent.category.MODEMCONFIG_DBGCFGTOOL", category(launcher));
        // Both companions together give the combined PM_MC category, and the list keeps its eight
        // entries.
        install("com.ralneza.PowerMonitor", 1);
        assertEquals("android.intent.category.PM_MC_DBGCFGTOOL", category(launcher));
        assertEquals(8, launcher.getListView().getAdapter().getCount());
    }

    @Test
    public void powerMonitorAloneListsTheSameScreens() {
        // Installed before the launcher is built, so the first category it computes already
        // reflects it.
        install("com.ralneza.PowerMonitor", 1);
        FunctionList launcher = Robolectric.buildActivity(FunctionList.class).setup().get();
        assertEquals("android.intent.category.PM_DBGCFGTOOL", category(launcher));
        assertEquals(8, launcher.getListView().getAdapter().getCount());
    }

    @Test
    public void assetsAreCopiedOnFirstRunAndOnANewVersionOnly() throws Exception {
        // Holds the ver marker; the folder and the marker are removed after the test.
        device.dir("/data/data/com.ralneza.DbgCfgTool/files");
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        List<String> assets = Arrays.asList("DCTTable_QC.xml", "DCTTable_MTK.xml",
                "dynamic_log_ctrl_default.xml", "DefaultDbgConfig.xml");

        Robolectric.buildActivity(FunctionList.class).setup();
        for (String asset : assets)
            assertTrue(asset, new File(files, asset).exists());
        assertEquals("1.0", DeviceFiles.read(new File(VER)));

        // With the marker at the current version, a deleted asset is not restored on the next
        // start.
        new File(files, "DefaultDbgConfig.xml").delete();
        Robolectric.buildActivity(FunctionList.class).setup();
        assertFalse(new File(files, "DefaultDbgConfig.xml").exists());

        // An older marker triggers a full copy again, and the marker is rewritten to 1.0.
        device.file(VER, "0.9");
        Robolectric.buildActivity(FunctionList.class).setup();
        assertTrue(new File(files, "DefaultDbgConfig.xml").exists());
        assertEquals("1.0", DeviceFiles.read(new File(VER)));
    }

    @Test
    public void menuToastsTheVersion() {
        FunctionList launcher = Robolectric.buildActivity(FunctionList.class).setup().get();
        // Fires the options-menu item directly, without opening the menu.
        assertTrue(launcher.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_settings, 0));
        assertEquals("Version:1.0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheVersionInRed() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView text = (TextView) about.findViewById(R.id.text_about);
        assertEquals("Version:1.0", text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());
    }

    /**
     * Checks that the menu has exactly as many entries as screens given. For each entry in order,
     * the preference's intent must resolve to the expected activity, start it, and produce a
     * screen that builds.
     */
    private static void assertMenuOpens(Class<? extends PreferenceActivity> menu, Class<?>... screens) {
        PreferenceActivity activity = Robolectric.buildActivity(menu).setup().get();
        PreferenceScreen root = activity.getPreferenceScreen();
        assertEquals(screens.length, root.getPreferenceCount());
        for (int i = 0; i < screens.length; i++) {
            Intent intent = root.getPreference(i).getIntent();
            assertEquals(screens[i].getName(), intent.resolveActivity(activity.getPackageManager()).getClassName());
            activity.startActivity(intent);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Built from the started intent, so extras set by the preference reach the screen.
            Robolectric.buildActivity((Class<? extends Activity>) screens[i], started).setup();
        }
    }

    @Test
    public void menusOpenTheirScreens() throws Exception {
        // Recorded so that any log folder a screen creates is removed afterwards.
        device.own("/data/logs");
        assertMenuOpens(ModemConf.class, QDiagLogging.class, ModemRamdumpConfig.class,
                ModemSSRRamdumpConfig.class, SsrOptionActivity.class);
        assertMenuOpens(LinuxAndroidDebug.class, DalvikHeapDump.class, TcpdumpTool.class);
        assertMenuOpens(DebugDriver.class, SmdRpcRouterConfig.class);
    }
}
