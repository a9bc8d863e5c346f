/*
 * Tests the logger configuration screen under Robolectric, against device files supplied by the
 * DeviceFiles rule and values held in SystemProperties. Each test builds a logger_config activity
 * and drives its spinners, check boxes and confirm dialogs. It then checks the saved XML config,
 * the control properties the screen sets, and what a newly built screen reads back. setUp gives
 * every test an existing log folder and ample free space on /data, and single tests then narrow
 * that: less space, or a different default file. The static helpers isLoging, isLogEnabled and
 * getDefaultXmlPath are also checked without a screen.
 */
package com.ralneza.DbgCfgTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LoggerConfigTest {
    /**
     * The tests create device folders and files through this rule with dir and file, and read them
     * back with read.
     */
    @Rule
    public DeviceFiles device = new DeviceFiles();

    /**
     * A path relative to the module folder, read on the host as the content a freshly created
     * config is expected to have.
     */
    static final String ASSET = "src/main/assets/DefaultDbgConfig.xml";
    /**
     * The config the screen saves to; the first test shows that opening the screen with no saved
     * config leaves a copy of the asset here.
     */
    private final File config = new File(logger_config.log_config);

    @Before
    public void setUp() {
        device.dir("/data/logs");
        // Saving checks the free space on /data (see tooLittleSpaceKeepsTheOldFileAndSaysSo), so
        // every test starts with room to spare and only that test shrinks it.
        ShadowStatFs.registerStats("/data", 1000000, 1000000, 1000000);   // about 4 GB free
    }

    /**
     * Returns the text of the spinner's current item, so the assertions compare shown values such
     * as "2048" rather than indexes.
     */
    private static String selected(logger_config screen, int id) {
        return ((Spinner) screen.findViewById(id)).getSelectedItem().toString();
    }

    /**
     * Clicks a button that opens a confirm dialog and accepts it with the positive button. It then
     * idles the main looper, so work posted by the dialog has run before the caller checks files,
     * properties or widgets.
     */
    private static void confirm(logger_config screen, int button) {
        screen.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensOnTheAssetDefaultAndStartsAndStopsLogging() throws Exception {
        // setup() runs create, start and resume, so the screen has already loaded the config, or
        // written one from the asset, before the asserts.
        logger_config screen = Robolectric.buildActivity(logger_config.class).setup().get();
        assertEquals(DeviceFiles.read(new File(ASSET)), DeviceFiles.read(config));
        assertEquals("2048", selected(screen, R.id.mainSpinner1));
        assertEquals("5", selected(screen, R.id.radioSpinner2));
        assertEquals("threadtime", selected(screen, R.id.systemSpinner3));
        assertEquals("V", selected(screen, R.id.eventsSpinner5));
        assertEquals("1024", selected(screen, R.id.eventsSpinner1));
        assertTrue(((CheckBox) screen.findViewById(R.id.checkKlogd)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.checkBinaryEvent)).isChecked());

        ((Spinner) screen.findViewById(R.id.mainSpinner1)).setSelection(3);    // 4096
        ((Spinner) screen.findViewById(R.id.radioSpinner5)).setSelection(4);   // E
        ((CheckBox) screen.findViewById(R.id.checkBinaryEvent)).setChecked(true);
        // On a stopped logger the save button starts logging. It sets ctl.start to loggerlauncher
        // and the enabled property to "true", relabels itself "Stop logging" and disables the
        // settings spinners.
        confirm(screen, R.id.buttonSaveConfig);
        assertEquals("loggerlauncher", SystemProperties.get("ctl.start"));
        assertEquals("true", SystemProperties.get("debug.dbgcfgtool.enabled"));
        assertEquals("Stop logging", ((Button) screen.findViewById(R.id.buttonSaveConfig)).getText().toString());
        assertFalse(screen.findViewById(R.id.mainSpinner1).isEnabled());
        assertTrue(logger_config.isLogEnabled(screen));
        String saved = DeviceFiles.read(config);
        // The radio level E is saved as the filter value "*:E" and the main size as 4096, both as
        // value params in the XML.
        assertTrue(saved.contains("<param name=\"value\">*:E</param>"));
        assertTrue(saved.contains("<param name=\"value\">4096</param>"));

        // A second activity reads the saved file, so these asserts show that the choices survive a
        // reload rather than staying only in the first screen's widgets.
        logger_config reopened = Robolectric.buildActivity(logger_config.class).setup().get();
        assertEquals("4096", selected(reopened, R.id.mainSpinner1));
        assertEquals("E", selected(reopened, R.id.radioSpinner5));
        assertTrue(((CheckBox) reopened.findViewById(R.id.checkBinaryEvent)).isChecked());

        // The same button now stops logging: ctl.start becomes logcatkill, the enabled property
        // "false", and the spinners can be changed again.
        confirm(reopened, R.id.buttonSaveConfig);
        assertEquals("logcatkill", SystemProperties.get("ctl.start"));
        assertEquals("false", SystemProperties.get("debug.dbgcfgtool.enabled"));
        assertTrue(reopened.findViewById(R.id.mainSpinner1).isEnabled());
        assertFalse(logger_config.isLogEnabled(reopened));
    }

    @Test
    public void readDefaultRestoresTheSystemDefault() throws Exception {
        // The release default is the asset with its 2048 size changed to 8192, so the value it
        // restores differs both from the asset and from the index-0 choice made below.
        device.file("/system/etc/DefaultDbgConfig_release.xml", DeviceFiles.read(new File(ASSET)).replace(">2048<", ">8192<"));
        // With this property at 2 the screen reads DefaultDbgConfig_release.xml, as the first open
        // showing 8192 confirms.
        SystemProperties.set("ro.config.dbgcfgtool_config", "2");
        logger_config screen = Robolectric.buildActivity(logger_config.class).setup().get();
        assertEquals("8192", selected(screen, R.id.mainSpinner1));
        ((Spinner) screen.findViewById(R.id.mainSpinner1)).setSelection(0);
        // Read default drops the unsaved index-0 choice and loads 8192 from the default file
        // again.
        confirm(screen, R.id.buttonReadDefault);
        assertEquals("8192", selected(screen, R.id.mainSpinner1));
    }

    @Test
    public void tooLittleSpaceKeepsTheOldFileAndSaysSo() throws Exception {
        logger_config screen = Robolectric.buildActivity(logger_config.class).setup().get();
        String before = DeviceFiles.read(config);
        // Worked numbers: 500 available blocks of 4 KB each give 2000 KB, below the 12288 KB that
        // 2048 × 6 comes to, so the save is refused.
        ShadowStatFs.registerStats("/data", 1000, 1000, 2000 / 4);   // 2000 KB free, radio needs 2048 * 6
        confirm(screen, R.id.buttonSaveConfig);
        // The old config is still there unchanged, so a refused save does not truncate the file or
        // write part of it.
        assertEquals(before, DeviceFiles.read(config));
        assertEquals("Save Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Index 1 is the second dialog shown: index 0 is the confirm dialog opened by confirm, and
        // the error dialog carries the radio size message.
        assertEquals(screen.getString(R.string.okcancel_4_RadioRequireSize),
                shadowOf((AlertDialog) org.robolectric.shadows.ShadowDialog.getShownDialogs().get(1)).getMessage().toString());
        // After the refused save, logging stays off and the button still offers to start it.
        assertFalse(logger_config.isLogEnabled(screen));
        assertEquals("Start logging", ((Button) screen.findViewById(R.id.buttonSaveConfig)).getText().toString());
    }

    @Test
    public void aStoredSdCardPathShowsTheOneDestinationAndSavesToData() throws Exception {
        // Saves a config whose radio log path points under SDCARD_PATH before the screen opens.
        device.file(logger_config.log_config, DeviceFiles.read(new File(ASSET))
                .replace("/data/logs/alog_radio", logger_config.SDCARD_PATH + "alog_radio"));
        logger_config screen = Robolectric.buildActivity(logger_config.class).setup().get();
        // Even with an SD card path stored, the destination spinner shows the internal choice, and
        // saving writes the radio path back under /data/logs.
        assertEquals("Internal Memeory", selected(screen, R.id.spinnerFileDestination));
        confirm(screen, R.id.buttonSaveConfig);
        assertTrue(DeviceFiles.read(config).contains(">/data/logs/alog_radio<"));
    }

    @Test
    public void loggingCountsTheRunningLogcatProcesses() throws Exception {
        // With no process named logcat running, isLoging reports false.
        assertFalse(logger_config.isLoging());
        // A copy of /bin/sleep named logcat gives the process list logcat entries without running
        // real logcat; the test needs /bin/sleep on the host.
        File logcat = new File(device.dir("/data/local/tmp/fakebin"), "logcat");
        java.nio.file.Files.copy(new File("/bin/sleep").toPath(), logcat.toPath());
        logcat.setExecutable(true);
        java.util.List<Process> running = new java.util.ArrayList<Process>();
        try {
            for (int i = 0; i < 4; i++)   // one per stream: main, radio, system, events
                running.add(new ProcessBuilder(logcat.getPath(), "60").start());
            // Four such processes are started, one per stream, before isLoging is expected to be
            // true.
            assertTrue(logger_config.isLoging());
        } finally {
            // Destroying them in finally ends the 60-second sleeps even when the assertion fails.
            for (Process p : running)
                p.destroy();
        }
    }

    @Test
    public void defaultPathFollowsConfigAndBboxProperties() {
        // With neither property set, the plain DefaultDbgConfig.xml name is used.
        assertEquals("/system/etc/DefaultDbgConfig.xml", logger_config.getDefaultXmlPath());
        SystemProperties.set("ro.config.dbgcfgtool_config", "0");
        assertEquals("/system/etc/DefaultDbgConfig_debug.xml", logger_config.getDefaultXmlPath());
        // A bbox value of 8 adds the _BBS suffix to the debug name, and it stays set for the cases
        // below.
        SystemProperties.set("ro.boot.bbox", "8");
        assertEquals("/system/etc/DefaultDbgConfig_debug_BBS.xml", logger_config.getDefaultXmlPath());
        SystemProperties.set("ro.config.dbgcfgtool_config", "3");
        // Value 3 selects the small release name, still with _BBS because the bbox property is
        // set.
        assertEquals("/system/etc/DefaultDbgConfig_small_release_BBS.xml", logger_config.getDefaultXmlPath());
        SystemProperties.set("ro.config.dbgcfgtool_config", "7");
        // A config value with no mapping, here 7, falls back to the plain name even though bbox is
        // still set.
        assertEquals("/system/etc/DefaultDbgConfig.xml", logger_config.getDefaultXmlPath());
    }

    @Test
    public void logStateFollowsTheDefaultUntilAFileIsSaved() throws Exception {
        // The asset has Enable 0, so "on" is the same XML with only that param switched to 1.
        String off = DeviceFiles.read(new File(ASSET));
        String on = off.replace("<param name=\"Enable\">0", "<param name=\"Enable\">1");
        // Before a saved config exists, isLogEnabled reads the default file at getDefaultXmlPath.
        device.file(logger_config.getDefaultXmlPath(), off);
        assertFalse(logger_config.isLogEnabled(RuntimeEnvironment.getApplication()));
        device.file(logger_config.getDefaultXmlPath(), on);
        assertTrue(logger_config.isLogEnabled(RuntimeEnvironment.getApplication()));
        // Once any saved config exists, even a truncated one without an Enable param, it takes
        // priority: with the default enabled, the result is now false.
        device.file(logger_config.log_config, "<DbgCfgTool><program name=\"logcat_radio\">");
        assertFalse(logger_config.isLogEnabled(RuntimeEnvironment.getApplication()));
        device.file(logger_config.log_config, on);
        assertTrue(logger_config.isLogEnabled(RuntimeEnvironment.getApplication()));
    }
}
