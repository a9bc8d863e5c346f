/*
 * Sends the package's command broadcasts and checks their effects on files, system properties,
 * preferences and reply broadcasts. setUp reads the asset config, which serves as the known config
 * text. It also owns /data and /system, so any file a command writes under them is removed after
 * the test. send clears the recorded broadcasts first, so answer sees only the replies to the
 * latest command.
 */
package com.ralneza.DbgCfgTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogCommandTest {
    @Rule
    public DeviceFiles device = new DeviceFiles();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The live log configuration file that the commands replace or edit.
     */
    private final File config = new File(logger_config.log_config);
    /**
     * The tests append subfolder and file names directly to this path, so it must end with a
     * separator.
     */
    private final String diag = GetStoragePath.getQxdmFolderPath();
    private String asset;

    @Before
    public void setUp() throws Exception {
        asset = DeviceFiles.read(new File(LoggerConfigTest.ASSET));
        device.own("/data");
        device.own("/system");
        device.dir("/data/data/com.ralneza.DbgCfgTool");
    }

    private void send(Intent intent) {
        shadowOf(app).clearBroadcastIntents();
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    private Intent answer(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent i : sent)
            if (action.equals(i.getAction()))
                return i;
        return null;
    }

    private static String pref(String key) {
        return Utils.getPreference(RuntimeEnvironment.getApplication(), key);
    }

    @Test
    public void enableLogInstallsTheConfigAndStartsLoggingAndQxdm() throws Exception {
        // The staged config differs from the asset only in >4096<, so finding that value in the
        // live config shows the file was installed.
        device.file("/data/local/tmp/dbg/config.xml", asset.replace(">2048<", ">4096<"));
        send(new Intent("fih.dbgcfgtool.ENABLE_LOG")
                .putExtra("config_path", "/data/local/tmp/dbg/con<fig>.xml")   // validateFilename strips <>
                .putExtra("get_log_apk", true)
                .putExtra("enable_qxdm_log", true)
                .putExtra("set_qxdm_boot_run", true).putExtra("qxdm_boot_run_value", true));
        assertTrue(DeviceFiles.read(config).contains(">4096<"));
        assertEquals("loggerlauncher", SystemProperties.get("ctl.start"));
        // Enabling starts the logger through ctl.start and sets the enabled flag. It also records
        // the get-log-app state, sets both mdlog properties and writes the boot-run value to
        // QDiagLogging's file.
        assertEquals("true", SystemProperties.get("debug.dbgcfgtool.enabled"));
        assertEquals("true", pref("if_getlogapk_logging"));
        assertEquals("1", SystemProperties.get("persist.sys.fih.mdlog"));
        assertEquals("1", SystemProperties.get("persist.vendor.fih.mdlog"));
        assertEquals("true", DeviceFiles.read(new File(QDiagLogging.diagLogBootRunCfg)));

        // DISABLE_LOG restores the config from this small release file, here the asset itself, so
        // afterwards the live config must equal it.
        device.file("/system/etc/DefaultDbgConfig_small_release.xml", asset);
        send(new Intent("fih.dbgcfgtool.DISABLE_LOG").putExtra("get_log_apk", true)
                .putExtra("set_qxdm_boot_run", true).putExtra("qxdm_boot_run_value", false));
        assertEquals(asset, DeviceFiles.read(config));
        assertEquals("logcatkill", SystemProperties.get("ctl.start"));
        assertEquals("false", SystemProperties.get("debug.dbgcfgtool.enabled"));
        assertEquals("false", pref("if_getlogapk_logging"));
        assertFalse(Utils.isQxdmEnabled(app));
        assertEquals("false", DeviceFiles.read(new File(QDiagLogging.diagLogBootRunCfg)));
    }

    @Test
    public void enableLogWithoutConfigKeepsTheUsersConfig() throws Exception {
        // A user config holding >300< must survive an ENABLE_LOG that names no config path.
        device.file(logger_config.log_config, asset.replace(">2048<", ">300<"));
        send(new Intent("fih.dbgcfgtool.ENABLE_LOG"));
        assertTrue(DeviceFiles.read(config).contains(">300<"));
        assertEquals("false", pref("if_getlogapk_logging"));
        // The default "0" also covers the property never having been set.
        assertEquals("0", SystemProperties.get("persist.sys.fih.mdlog", "0"));
    }

    @Test
    public void updateLogConfigCopiesConfigAndFilterAndAnswers() throws Exception {
        device.file("/data/local/tmp/dbg/config.xml", asset);
        device.file("/data/local/tmp/dbg/filter.cfg", "filter");
        send(new Intent("fih.dbgcfgtool.UPDATE_LOG_CONFIG")
                .putExtra("log_config_path", "/data/local/tmp/dbg/config.xml")
                .putExtra("qxdm_filter_path", "/data/local/tmp/dbg/filter.cfg"));
        assertEquals(asset, DeviceFiles.read(config));
        // The same filter lands as diag.cfg in the main, mdm and qsc diag folders and in the
        // cache's GetLogApk folder.
        for (String folder : new String[] { diag, diag + "mdm/", diag + "qsc/", app.getCacheDir() + "/GetLogApk/" })
            assertEquals(folder, "filter", DeviceFiles.read(new File(folder + "diag.cfg")));
        assertEquals("success", answer("fih.dbgcfgtool.UPDATE_LOG_CONFIG_DONE").getStringExtra("update_result"));
    }

    @Test
    public void stopPowerOffQueryPreferenceAndClearCommands() throws Exception {
        send(new Intent("fih.dbgcfgtool.stop_logging"));
        assertEquals("logcatkill", SystemProperties.get("ctl.start"));

        Utils.setPreference(app, "tcpdump_enabled", "true");
        Utils.updateQxdmEnabledVal(app, true);
        device.file(diag + "diag_mdlog_pid", "1");
        send(new Intent("fih.dbgcfgtool.QUERY_STATUS"));
        // The reply lists only the QXDM state, even though the tcpdump preference is true.
        assertEquals("qxdm log enable;", answer("fih.dbgcfgtool.LOG_STATUS").getStringExtra("log_status"));

        SystemProperties.set("debug.config.stopLogWhileShutdown", "0");
        // ctl.start is blanked first so that any value a command sets shows. With
        // stopLogWhileShutdown at 0, power-off turns tcpdump and QXDM off but leaves logcat
        // running.
        SystemProperties.set("ctl.start", "");
        send(new Intent("ralneza.intent.action.DbgCfgTool.POWEROFF"));
        assertEquals("", SystemProperties.get("ctl.start"));
        assertEquals("false", pref("tcpdump_enabled"));
        assertEquals("0", SystemProperties.get("persist.vendor.fih.mdlog"));
        // With the property at 1, power-off also stops logcat.
        SystemProperties.set("debug.config.stopLogWhileShutdown", "1");
        send(new Intent("ralneza.intent.action.DbgCfgTool.POWEROFF"));
        assertEquals("logcatkill", SystemProperties.get("ctl.start"));

        send(new Intent("fih.dbgcfgtool.change_qxdm_prefernce_setting").putExtra("qxdm_setting", true));
        assertEquals("true", pref("enable_qxdm_logging"));

        device.file("/data/logs/alog.1", "log");
        device.file("/data/logs/sub/alog_radio", "log");
        device.file("/data/logs/sub/diag.cfg", "cfg");
        // clearLogs deletes log files under /data/logs, including subfolders, but keeps diag.cfg
        // filter files.
        send(new Intent("com.fih.dbgcfgtool.clearLogs"));
        assertFalse(new File("/data/logs/alog.1").exists());
        assertFalse(new File("/data/logs/sub/alog_radio").exists());
        assertTrue(new File("/data/logs/sub/diag.cfg").exists());
    }

    @Test
    public void dmcInstallsFilterAndConfigAndForwardsNewValues() throws Exception {
        device.file("/data/local/tmp/dmc/diag.cfg", "dmc");
        // String.replace changes every Enable param from 0 to 1, so loading this config enables
        // logging.
        device.file("/data/local/tmp/dmc/LogConfig", asset.replace("<param name=\"Enable\">0", "<param name=\"Enable\">1"));
        device.file(diag + "old.log", "old");
        send(new Intent("fih.dbgcfgtool.DMC").putExtra("qxdm_config_path", "/data/local/tmp/dmc/diag.cfg")
                .putExtra("log_config_path", "/data/local/tmp/dmc/LogConfig"));
        // Installing a DMC filter first clears old files from the diag folder.
        assertFalse(new File(diag + "old.log").exists());
        for (String folder : new String[] { diag, diag + "mdm/", diag + "qsc/" })
            assertEquals("dmc", DeviceFiles.read(new File(folder + "diag.cfg")));
        assertTrue(logger_config.isLogEnabled(app));
        assertEquals("loggerlauncher", SystemProperties.get("ctl.start"));

        device.file("/system/etc/a_first.cfg", "first");
        send(new Intent("fih.dbgcfgtool.CHANGE_QXDM_LOGGING").putExtra("enable", "true"));
        assertEquals("true", pref("enable_qxdm_logging"));
        send(new Intent("fih.dbgcfgtool.CHANGE_QXDM_LOGGING").putExtra("enable", "false"));
        assertEquals("false", pref("enable_qxdm_logging"));
        Utils.setPreference(app, "enable_qxdm_logging", "true");
        send(new Intent("fih.dbgcfgtool.CHANGE_QXDM_LOGGING"));   // no "enable" extra: off
        assertEquals("false", pref("enable_qxdm_logging"));

        send(new Intent("com.fihtdc.action.DMC.NewValueSet").putExtra("enable_qxdm", "true").putExtra("enable_ssr", "true"));
        // NewValueSet sets the vendor mdlog property from enable_qxdm and the SSR ramdump value
        // from enable_ssr.
        assertEquals("1", SystemProperties.get("persist.vendor.fih.mdlog"));
        assertEquals(1, Utils.getRamdumpSsr());
        send(new Intent("com.fihtdc.action.DMC.NewValueSet").putExtra("enable_ssr", "false"));
        assertEquals(0, Utils.getRamdumpSsr());
        // answer sees only the last NewValueSet, which sends no ENABLE_LOG broadcast of its own.
        assertNull(answer("fih.dbgcfgtool.ENABLE_LOG"));
    }

    @Test
    public void bootAppliesTheDefaultSettingsOnce() throws Exception {
        File moved = app.getFileStreamPath("LogConfig");
        moved.getParentFile().mkdirs();
        // A LogConfig left in the app's files folder is moved to the live config path on boot.
        java.nio.file.Files.write(moved.toPath(), asset.getBytes());
        device.dir("/data/logs");
        // Default settings as a Java properties XML file that turns on host ramdump, SSR ramdump
        // and QXDM.
        device.file("/system/etc/DbgCfgTool_DefaultSetting.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n"
                + "<entry key=\"HostRamdumpDefaultEnabled\">1</entry>\n<entry key=\"SsrRamdumpDefaultEnabled\">1</entry>\n"
                + "<entry key=\"QxdmDefaultEnabled\">1</entry>\n</properties>\n");
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(moved.exists());
        assertEquals(asset, DeviceFiles.read(config));
        assertEquals(1, Utils.getRamdumpHost());
        assertEquals(1, Utils.getRamdumpSsr());
        assertEquals("1", SystemProperties.get("persist.vendor.fih.mdlog"));
        // Boot marks host ramdump as applied, so later boots do not apply it again.
        assertEquals("1", pref(BootBroadcastReceiver.PREF_KEY_BOOT_UPDATE_HOST_RAMDUMP));

        // After a manual change to 0, the next boot sends no ramdump broadcast and the value stays
        // 0.
        Utils.setRamdumpHost(0);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(answer("fih.dbgcfgtool.ramdump"));
        assertEquals(0, Utils.getRamdumpHost());
        // Once the user has set QXDM, boot sends no ENABLE_LOG.
        Utils.setPreference(app, BootBroadcastReceiver.PREF_KEY_USER_UPDATE_QXDM_ENABLE, "1");
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(answer("fih.dbgcfgtool.ENABLE_LOG"));
    }
}
