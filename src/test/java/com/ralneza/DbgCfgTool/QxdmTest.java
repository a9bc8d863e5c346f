/*
 * Tests the diag logging preference screen, its settings screen, the start at boot and the Utils
 * check of the logging state. Enabling copies the chosen filter cfg into the diag folders and sets
 * the logging properties. Worker threads then wait mDelayTime for the daemon's pid file and post
 * the result to the main looper, which is why settle idles it repeatedly. A boot broadcast reads
 * the boot-run file, or the getlogapk preferences, and starts logging on its own thread. The pid
 * file acts as the sign that the daemon is running, both for the screen and for
 * Utils.isQxdmEnabled.
 */
package com.ralneza.DbgCfgTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QxdmTest {
    @Rule
    public DeviceFiles device = new DeviceFiles();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Diag folder path; the pid file inside it signals that the logging daemon is running.
     */
    private final String diag = GetStoragePath.getQxdmFolderPath();
    private final String pid = diag + "diag_mdlog_pid";

    @Before
    public void setUp() {
        device.own("/data");
        device.own("/sdcard");
        device.dir("/data/data/com.ralneza.DbgCfgTool");
    }

    /**
     * The private field is set after setup, so any wait the screen starts later lasts 50 ms, well
     * inside the 500 ms that settle allows.
     */
    private static QDiagLogging open() throws Exception {
        QDiagLogging screen = Robolectric.buildActivity(QDiagLogging.class).setup().get();
        Field delay = QDiagLogging.class.getDeclaredField("mDelayTime");
        delay.setAccessible(true);
        delay.setLong(screen, 50);   // the wait for the mdlog daemon, shortened for the test
        return screen;
    }

    /**
     * Clicks the preference as a tap on the screen would, then runs the dialog or work it posts.
     */
    private static void click(QDiagLogging screen, String key) {
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    private static void ok() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lets the screen's worker threads finish their wait, then runs what they posted. */
    private static void settle() throws InterruptedException {
        // Ten rounds of 50 ms give 500 ms in all, with the main looper idled each round so results
        // posted by worker threads are applied.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void listsTheShippedFiltersAndTurnsLoggingOnAndOff() throws Exception {
        device.file("/product/etc/diag_audio.cfg", "audio");
        device.file("/product/etc/diag.cfg", "default");
        // The list holds only files named diag.cfg or with the diag_ prefix: diag.cfg becomes
        // "default", diag_audio.cfg becomes "audio", "user defined" is added, and the file without
        // the prefix is skipped.
        device.file("/product/etc/nounderscore.cfg", "skipped");
        device.file(pid, "123");   // the device's mdlog daemon is running
        QDiagLogging screen = open();
        ListPreference filter = (ListPreference) screen.findPreference("diag_filter_key");
        assertEquals(Arrays.asList("default", "audio", "user defined"), Arrays.asList(filter.getEntries()));
        assertEquals("/product/etc/diag.cfg", filter.getValue());
        filter.setValue("/product/etc/diag_audio.cfg");

        CheckBoxPreference logging = (CheckBoxPreference) screen.findPreference("diag_logcat");
        // Enabling asks for confirmation; after OK and the wait, the chosen filter has been copied
        // into the root, mdm and qsc folders.
        click(screen, "diag_logcat");
        ok();
        settle();
        for (String folder : new String[] { diag, diag + "mdm/", diag + "qsc/" })
            assertEquals("audio", DeviceFiles.read(new File(folder + "diag.cfg")));
        assertEquals("1", SystemProperties.get("persist.vendor.fih.mdlog"));
        assertEquals("1", SystemProperties.get("persist.sys.fih.mdlog"));
        // While logging, the settings value qxdmlog is "true", and the filter and copy preferences
        // are disabled.
        assertEquals("true", Settings.System.getString(app.getContentResolver(), "qxdmlog"));
        assertTrue(logging.isChecked());
        assertFalse(filter.isEnabled());
        assertFalse(screen.findPreference("diag_copy_logs").isEnabled());

        // Disabling writes "0" and marks the preference "1" as a user change.
        click(screen, "diag_logcat");
        ok();
        settle();
        assertEquals("0", SystemProperties.get("persist.vendor.fih.mdlog"));
        assertEquals("1", Utils.getPreference(app, "UserUpdateQxdmEnable"));
        assertTrue(filter.isEnabled());
    }

    @Test
    public void enablingFailsWhenTheDaemonDoesNotRun() throws Exception {
        // Without the pid file the wait ends in the failure dialog, and the box stays unchecked.
        device.file("/product/etc/diag.cfg", "default");
        QDiagLogging screen = open();
        click(screen, "diag_logcat");
        ok();
        settle();
        assertEquals(screen.getString(R.string.str_diag_enable_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(((CheckBoxPreference) screen.findPreference("diag_logcat")).isChecked());
    }

    @Test
    public void userDefinedFilterMustExist() throws Exception {
        device.file("/product/etc/diag.cfg", "default");
        QDiagLogging screen = open();
        ((ListPreference) screen.findPreference("diag_filter_key")).setValue("/sdcard/diag.cfg");
        click(screen, "diag_logcat");
        ok();
        settle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("not exist"));
        assertFalse(((CheckBoxPreference) screen.findPreference("diag_logcat")).isChecked());
        assertFalse(new File(diag + "diag.cfg").exists());

        device.file("/sdcard/diag.cfg", "mine");
        // Toggling boot run writes "true" to the boot-run file and sets qxdmlog_boot; a
        // user-defined filter is checked but not copied into the diag folder.
        click(screen, "diag_logcat_boot_run");
        settle();
        assertEquals("true", DeviceFiles.read(new File(QDiagLogging.diagLogBootRunCfg)));
        assertEquals("true", Settings.System.getString(app.getContentResolver(), "qxdmlog_boot"));
        assertFalse(new File(diag + "diag.cfg").exists());   // the user's own filter is only checked
    }

    @Test
    public void bootRunBoxIsReadBackOnResume() throws Exception {
        device.file("/product/etc/diag.cfg", "default");
        // The controller is kept so that pause and resume can be driven later.
        ActivityController<QDiagLogging> controller = Robolectric.buildActivity(QDiagLogging.class).setup();
        QDiagLogging screen = controller.get();
        click(screen, "diag_logcat_boot_run");
        settle();
        assertEquals("true", DeviceFiles.read(new File(QDiagLogging.diagLogBootRunCfg)));
        click(screen, "diag_logcat_boot_run");
        settle();
        assertEquals("false", DeviceFiles.read(new File(QDiagLogging.diagLogBootRunCfg)));
        device.file(QDiagLogging.diagLogBootRunCfg, "true");
        // The boot-run file is changed behind the screen's back; resuming reads it again and
        // checks the box.
        controller.pause().resume();
        assertTrue(((CheckBoxPreference) screen.findPreference("diag_logcat_boot_run")).isChecked());
    }

    @Test
    public void copiesDiagLogsAndDeletesThemWhenAsked() throws Exception {
        device.file("/product/etc/diag.cfg", "default");
        // One log lies in a log/ subfolder and one at the top level, so the copy counts n=2 and
        // must keep the folder layout.
        device.file(diag + "log/a.qmdl", "a");
        device.file(diag + "b.qmdl", "b");
        device.dir("/sdcard");
        QDiagLogging screen = open();
        click(screen, "diag_copy_logs");
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(", n=2"));
        File[] copies = new File("/sdcard").listFiles();
        // One diag_log_ folder is made in /sdcard, and without delete-after-copy the source files
        // remain.
        assertEquals(1, copies.length);
        assertTrue(copies[0].getName().startsWith("diag_log_"));
        assertEquals("a", DeviceFiles.read(new File(copies[0], "log/a.qmdl")));
        assertTrue(new File(diag + "b.qmdl").exists());

        ((CheckBoxPreference) screen.findPreference("diag_delete_after_copy")).setChecked(true);
        // Without the wait, the second copy would get the same folder name as the first.
        Thread.sleep(1000);   // the copy folder is named to the second
        click(screen, "diag_copy_logs");
        settle();
        // With delete-after-copy set, the whole diag folder is removed, so a third copy finds
        // nothing.
        assertFalse(new File(diag).exists());
        click(screen, "diag_copy_logs");
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Do not have anything to copy"));
    }

    @Test
    public void noFilterClosesAndGetLogApkLoggingClosesOnOk() throws Exception {
        // With no filter file shipped, the screen shows a warning, and OK finishes it.
        QDiagLogging screen = open();
        assertEquals(screen.getString(R.string.str_diag_no_filter_warning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ok();
        assertTrue(screen.isFinishing());

        device.file("/product/etc/diag.cfg", "default");
        // While the getlogapk logging preference is "true", the screen shows that message instead,
        // and OK finishes it.
        Utils.setPreference(app, "if_getlogapk_logging", "true");
        screen = open();
        assertEquals(screen.getString(R.string.str_getlogapk_logging),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ok();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void diagSettingsShowAndSaveTheQxdmProperties() throws Exception {
        device.file("/product/etc/diag.cfg", "default");
        QDiagLogging screen = open();
        click(screen, "diag_settings");
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(qxdm_config.class.getName(), started.getComponent().getClassName());

        SystemProperties.set("persist.sys.fih.qxdm_FileSizeM", "50");
        SystemProperties.set("persist.vendor.fih.qxdm_logcnt", "20");
        SystemProperties.set("persist.sys.fih.qxdm_logcnt", "5");
        // MaxDirNo with no property shows "3". FileSizeM comes from sys while vendor is unset, and
        // logcnt takes the vendor 20 over the sys 5.
        qxdm_config settings = Robolectric.buildActivity(qxdm_config.class, started).setup().get();
        EditText maxDir = (EditText) settings.findViewById(R.id.editMaxDirNo);
        assertEquals("3", maxDir.getText().toString());
        assertEquals("50", ((EditText) settings.findViewById(R.id.editFileSizeM)).getText().toString());
        assertEquals("20", ((EditText) settings.findViewById(R.id.editLogCnt)).getText().toString());
        maxDir.setText("7");
        settings.findViewById(R.id.btnQxdmSave).performClick();
        // Saving writes every field to both property families, including the values that were left
        // unchanged.
        assertEquals("7", SystemProperties.get("persist.sys.fih.qxdm_MaxDirNo"));
        assertEquals("7", SystemProperties.get("persist.vendor.fih.qxdm_MaxDirNo"));
        assertEquals("50", SystemProperties.get("persist.vendor.fih.qxdm_FileSizeM"));
        assertEquals("20", SystemProperties.get("persist.sys.fih.qxdm_logcnt"));
    }

    /**
     * Sends the boot broadcast, runs the receiver, then sleeps 300 ms because the boot-run work
     * happens on its own thread.
     */
    private void boot() throws InterruptedException {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);   // the boot run fills the configs on its own thread
    }

    @Test
    public void bootRunFillsMissingConfigsAndStartsQxdm() throws Exception {
        // The trailing newline still counts as "true", as the second boot below shows. On the
        // first boot no filter cfg exists anywhere, so logging is not started.
        device.file(QDiagLogging.diagLogBootRunCfg, "true\n");
        boot();
        assertEquals("", SystemProperties.get("persist.vendor.fih.mdlog"));   // no config to start with

        device.file("/system/etc/diag.cfg", "system");
        // /system/etc/diag.cfg is the source; an existing mdm cfg is kept, while the missing root
        // and qsc copies are filled in.
        device.file(diag + "mdm/diag.cfg", "kept");
        boot();
        assertEquals("system", DeviceFiles.read(new File(diag + "diag.cfg")));
        assertEquals("kept", DeviceFiles.read(new File(diag + "mdm/diag.cfg")));
        assertEquals("system", DeviceFiles.read(new File(diag + "qsc/diag.cfg")));
        assertEquals("1", SystemProperties.get("persist.vendor.fih.mdlog"));
    }

    @Test
    public void bootWithoutBootRunFollowsGetLogApk() throws Exception {
        // With boot run off, the getlogapk logging preference alone does not start logging; it
        // also takes enable_qxdm_logging set to "true".
        device.file(QDiagLogging.diagLogBootRunCfg, "false");
        Utils.setPreference(app, "if_getlogapk_logging", "true");
        boot();
        assertEquals("", SystemProperties.get("persist.vendor.fih.mdlog"));
        Utils.setPreference(app, "enable_qxdm_logging", "true");
        boot();
        assertEquals("1", SystemProperties.get("persist.vendor.fih.mdlog"));
    }

    @Test
    public void qxdmStateResetsAStaleFlagAndFallsBackToTheSysProperty() throws Exception {
        assertFalse(Utils.isQxdmEnabled(app));
        // A sys value of 2 with no vendor value counts as on.
        SystemProperties.set("persist.sys.fih.mdlog", "2");
        assertTrue(Utils.isQxdmEnabled(app));
        SystemProperties.set("persist.vendor.fih.mdlog", "1");
        // A vendor "1" with no pid file counts as stale: the check returns false and resets both
        // properties to "0".
        assertFalse(Utils.isQxdmEnabled(app));   // no pid file: stale
        assertEquals("0", SystemProperties.get("persist.vendor.fih.mdlog"));
        assertEquals("0", SystemProperties.get("persist.sys.fih.mdlog"));
        device.file(pid, "1");
        SystemProperties.set("persist.vendor.fih.mdlog", "1");
        // With the pid file present, vendor "1" counts as on.
        assertTrue(Utils.isQxdmEnabled(app));
    }
}
