/*
 * Robolectric tests for the copy-to-SD screen, TestOptions, run against real host folders. setUp
 * places a fixed set of logs under /data. Each test then checks which logs land in a timestamped
 * folder under /sdcard or the external storage directory, and which stay out. The room check and
 * the copy finish asynchronously, so the helpers poll by sleeping and idling the main looper until
 * a dialog or the result toast appears. waitForCopy also plays the device's bugreport service.
 * Other apps' bound services exist only in tests that call installServices.
 */
package com.ralneza.DbgCfgTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.CheckBox;

import com.fihtdc.bboxsbox.BBoxsBoxService;
import com.ralneza.PowerMonitor.service.aidl.PowerLogSavingService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class CopyLogsTest {
    @Rule
    public DeviceFiles device = new DeviceFiles();

    private final Application app = RuntimeEnvironment.getApplication();
    /** The external storage directory as the app read it (on a device, the SD card). */
    private final String external = GetStoragePath.env_getExternalStorageDirectory;

    @Before
    public void setUp() throws Exception {
        // /data and /sdcard are owned before anything is made in them, so each whole tree is
        // removed afterwards, even though later calls create subfolders.
        device.own("/data");
        device.own("/sdcard");
        device.dir("/data/data/com.ralneza.DbgCfgTool");
        device.dir(external);
        device.file("/data/anr/traces.txt", "anr");
        device.file("/data/logs/alog_radio.1", "radio");
        // LogConfig sits among the logs but must be neither copied nor deleted.
        device.file("/data/logs/LogConfig", "config");
        device.file("/data/tombstones/tombstone_01", "tomb");
        // dump.bin and asic_2.log are the files the copy must leave out, checked next to
        // tombstone_01 and asic_1.log in the first test.
        device.file("/data/tombstones/dump.bin", "other");
        device.file("/data/system/dropbox/event@1.txt", "drop");
        device.file("/data/vendor/diag_logs/log/modem.qmdl", "qmdl");
        device.file("/data/light/asic_1.log", "asic");
        device.file("/data/light/asic_2.log", "asic2");
    }

    /** The BBS and PowerMonitor apps, as the device would resolve and bind them. */
    private void installServices() {
        ComponentName bbs = new ComponentName("com.fihtdc.bboxsbox", "com.fihtdc.bboxsbox.BBoxsBoxService");
        Intent bbsIntent = new Intent("com.fihtdc.bboxsbox.bboxsboxservice");
        // The BBS service is made resolvable by its action and then bound by its explicit
        // component.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(bbs);
        shadowOf(app.getPackageManager()).addIntentFilterForService(bbs, new IntentFilter(bbsIntent.getAction()));
        // The binder is the real service's onBind result, so the copy calls those service classes
        // in-process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(bbsIntent).setComponent(bbs), bbs,
                Robolectric.setupService(BBoxsBoxService.class).onBind(bbsIntent));
        ComponentName pm = new ComponentName("com.ralneza.PowerMonitor", "com.ralneza.PowerMonitor.service.aidl.PowerLogSavingService");
        Intent pmIntent = new Intent("com.ralneza.PowerMonitor.SaveLog").setComponent(pm);
        // The PowerMonitor intent already names its component, so only the bind mapping is needed.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(pmIntent, pm,
                Robolectric.setupService(PowerLogSavingService.class).onBind(pmIntent));
    }

    /** Runs the main thread until the copy toasts its result; the device's bugreport service answers when started. */
    private void waitForCopy() throws Exception {
        String dest = null;
        // Runs up to 600 rounds of 100 ms, about a minute, and stops as soon as any toast exists.
        for (int i = 0; i < 600 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            // dest is set only once, so the finished broadcast goes out only on the first round
            // that sees ctl.start set to bugreport.
            if (dest == null && "bugreport".equals(SystemProperties.get("ctl.start"))) {
                // debug.bugreport.dest holds a device path; this host's is longer than a property takes
                dest = only(external).getPath() + "/bugreports";
                File report = new File(dest, "bugreport-1.txt");
                // The bugreports folder must already have been made by the app inside the only
                // timestamped folder, or this write throws. The broadcast's extra then points the
                // app at the report.
                java.nio.file.Files.write(report.toPath(), "report".getBytes());
                app.sendBroadcast(new Intent("android.intent.action.BUGREPORT_FINISHED")
                        .putExtra("android.intent.extra.BUGREPORT", report.getPath()));
            }
        }
    }

    private static File only(String folder) {
        File[] dirs = new File(folder).listFiles((d, name) -> name.matches("\\d{12}"));   // yyyyMMddHHmm
        // Exactly one timestamped folder is allowed, so a second copy in the same test fails here.
        assertEquals(1, dirs.length);
        return dirs[0];
    }

    private static void ok() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Presses the positive button of the newest dialog and idles, so its click handler has run
        // by the time this returns.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses "Copy to SD" and returns the title of the dialog the room check then shows. */
    private static String pressCopy(TestOptions screen) throws InterruptedException {
        screen.findViewById(R.id.buttonCopyToSD).performClick();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Waits up to 50 rounds of 50 ms, 2.5 seconds, for a dialog object other than the one
        // shown before the click.
        for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // If no new dialog came, this returns the title of the dialog that was already shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void copyButtonCopiesLogsAndTheOtherAppsLogs() throws Exception {
        installServices();
        device.file("/sdcard/tcpdump/cap.pcap", "pcap");
        TestOptions screen = Robolectric.buildActivity(TestOptions.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Sent as the bugreport service's reply. Only after it is the bugreport box checked for
        // being shown and ticked.
        app.sendBroadcast(new Intent("com.ralneza.intent.action.bugreport.RESP"));
        ShadowLooper.idleMainLooper();
        CheckBox bugreport = (CheckBox) screen.findViewById(R.id.checkCopyBugreport);
        assertTrue(bugreport.isShown());
        assertTrue(bugreport.isChecked());
        ((CheckBox) screen.findViewById(R.id.checkCopyTcpdump)).setChecked(true);
        ok();   // the large-data warning of the first tick
        ((CheckBox) screen.findViewById(R.id.checkDelLogs)).setChecked(true);

        // The room check passes, so the confirm dialog comes up. The copy starts only when ok
        // presses it.
        assertEquals(screen.getString(R.string.okcancel_4_copytosd), pressCopy(screen));
        ok();
        waitForCopy();
        assertEquals("Copy finished!", ShadowToast.getTextOfLatestToast());

        File dir = only("/sdcard");
        assertEquals("anr", DeviceFiles.read(new File(dir, "trace/traces.txt")));
        assertEquals("radio", DeviceFiles.read(new File(dir, "logs/data/alog_radio.1")));
        assertFalse(new File(dir, "logs/data/LogConfig").exists());
        assertEquals("tomb", DeviceFiles.read(new File(dir, "tombstone/tombstone_01")));
        assertFalse(new File(dir, "tombstone/dump.bin").exists());
        assertEquals("drop", DeviceFiles.read(new File(dir, "dropbox/event@1.txt")));
        assertEquals("qmdl", DeviceFiles.read(new File(dir, "diag_logs/modem.qmdl")));
        assertEquals("asic", DeviceFiles.read(new File(dir, "asic_log/asic_1.log")));
        assertFalse(new File(dir, "asic_log/asic_2.log").exists());
        // Delete-logs removes the copied log from /data/logs but keeps LogConfig, which was not
        // copied either.
        assertFalse(new File("/data/logs/alog_radio.1").exists());   // "delete logs" was ticked
        assertTrue(new File("/data/logs/LogConfig").exists());

        // Tcpdump captures, device info, other apps' logs and the bugreport go into a folder of
        // the same name under the external storage directory rather than /sdcard.
        File ext = new File(external, dir.getName());
        assertEquals("pcap", DeviceFiles.read(new File(ext, "tcpdump/cap.pcap")));
        assertTrue(DeviceFiles.read(new File(ext, "DUTInfo.txt")).contains("Model="));
        assertTrue(new File(ext, "BBSData/bbs.txt").exists());
        assertTrue(new File(ext, "powerlog/power.txt").exists());
        assertEquals("report", DeviceFiles.read(new File(ext, "bugreports/bugreport-1.txt")));
        // The media scanner must have been given the path of DUTInfo.txt.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(ext, "DUTInfo.txt").getPath()));
    }

    @Test
    public void copylogBroadcastCopiesAtOnceAndCloses() throws Exception {
        // The copylog broadcast starts TestOptions with purpose copytosd. The test builds that
        // activity from the started intent, and it then copies without asking and finishes itself.
        app.sendBroadcast(new Intent("fih.dbgcfgtool.copylog").setPackage(app.getPackageName())
                .putExtra("dest", "/storage/emulated/0").putExtra("platform", "MTK"));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("copytosd", started.getStringExtra("purpose"));
        TestOptions screen = Robolectric.buildActivity(TestOptions.class, started).setup().get();
        waitForCopy();
        assertEquals("Copy finished!", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        // The platform extra ends up in a static field of TestOptions.
        assertEquals("MTK", TestOptions.target_platform);
        File dir = only("/sdcard");
        assertEquals("radio", DeviceFiles.read(new File(dir, "logs/data/alog_radio.1")));
        // Without the delete option the source log stays in place.
        assertTrue(new File("/data/logs/alog_radio.1").exists());
        assertFalse(new File(external, dir.getName() + "/BBSData").exists());   // no BBS app here
        assertFalse(new File(external, dir.getName() + "/powerlog").exists());
    }

    @Test
    public void copylogToTheCardCopiesTheLogsOntoTheCard() throws Exception {
        String card = GetStoragePath.sysGetenv_exStorage;   // SECONDARY_STORAGE, set for the tests
        device.dir(card);
        // With the card path as dest, the timestamped folder is made on the card and nothing is
        // created under /sdcard.
        app.sendBroadcast(new Intent("fih.dbgcfgtool.copylog").setPackage(app.getPackageName()).putExtra("dest", card));
        ShadowLooper.idleMainLooper();
        Robolectric.buildActivity(TestOptions.class, shadowOf(app).getNextStartedActivity()).setup();
        waitForCopy();
        assertEquals("radio", DeviceFiles.read(new File(only(card), "logs/data/alog_radio.1")));
        assertFalse(new File("/sdcard").exists());
    }

    @Test
    public void tooLittleRoomOrRunningTcpdumpStopTheCopy() throws Exception {
        device.dir("/sdcard");
        TestOptions screen = Robolectric.buildActivity(TestOptions.class).setup().get();
        ((CheckBox) screen.findViewById(R.id.checkCopyTcpdump)).setChecked(true);
        ok();
        // The tcpdump tick, once its warning is accepted, is saved as "1" under copy_tcpdump.
        assertEquals("1", screen.getSharedPreferences("Preference", 0).getString("copy_tcpdump", ""));
        Utils.setPreference(app, "tcpdump_enabled", "true");
        // While the tcpdump preference says it is still running, pressing copy only shows a
        // warning and copies nothing.
        screen.findViewById(R.id.buttonCopyToSD).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.str_tcpdump_still_running_warning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, new File("/sdcard").list().length);

        // A new screen restores the tcpdump tick from the saved preference.
        screen = Robolectric.buildActivity(TestOptions.class).setup().get();
        CheckBox tcpdump = (CheckBox) screen.findViewById(R.id.checkCopyTcpdump);
        assertTrue(tcpdump.isChecked());
        tcpdump.setChecked(false);
        RandomAccessFile huge = new RandomAccessFile("/data/logs/alog_huge", "rw");
        huge.setLength(new File("/sdcard").getFreeSpace() + 1);   // sparse: the log alone is larger than the card's room
        huge.close();
        // A single log one byte larger than the card's free space is enough to bring up the
        // not-enough dialog, and nothing is copied.
        assertEquals(screen.getString(R.string.str_memory_not_enough), pressCopy(screen));
        assertEquals(0, new File("/sdcard").list().length);

        new File("/data/logs/alog_huge").delete();
        // Once the huge file is gone, the same screen passes the check and copies normally.
        assertEquals(screen.getString(R.string.okcancel_4_copytosd), pressCopy(screen));
        ok();
        waitForCopy();
        assertEquals("radio", DeviceFiles.read(new File(only("/sdcard"), "logs/data/alog_radio.1")));
    }

    @Test
    public void wlanLogsShowOnSupportedPlatformsAndForceTheBugreport() {
        TestOptions other = Robolectric.buildActivity(TestOptions.class).setup().get();
        app.sendBroadcast(new Intent("com.ralneza.intent.action.bugreport.RESP"));
        ShadowLooper.idleMainLooper();
        assertTrue(other.findViewById(R.id.llBugreport).isShown());
        // On the default platform the bugreport row shows after the reply, but the wlan row stays
        // hidden.
        assertFalse(other.findViewById(R.id.llWlanlog).isShown());

        // Set before building the second screen, which then shows the wlan row after the reply.
        SystemProperties.set("ro.board.platform", "SDM845");
        TestOptions screen = Robolectric.buildActivity(TestOptions.class).setup().get();
        app.sendBroadcast(new Intent("com.ralneza.intent.action.bugreport.RESP"));
        ShadowLooper.idleMainLooper();
        assertTrue(screen.findViewById(R.id.llWlanlog).isShown());
        CheckBox bugreport = (CheckBox) screen.findViewById(R.id.checkCopyBugreport);
        bugreport.setChecked(false);
        ((CheckBox) screen.findViewById(R.id.checkCopyWlanlog)).setChecked(true);
        assertEquals(screen.getString(R.string.str_copy_wlan_warning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ok();
        // Accepting the wlan warning ticks the bugreport box again and disables it, so a wlan copy
        // always includes the bugreport. The choice is saved as "1" under copy_wlan_log.
        assertTrue(bugreport.isChecked());
        assertFalse(bugreport.isEnabled());
        assertEquals("1", screen.getSharedPreferences("Preference", 0).getString("copy_wlan_log", ""));
    }
}
