/*
 * Drives the tool screens under Robolectric and checks what they leave behind: files, preferences,
 * system properties, toasts, dialogs and broadcasts. The DeviceFiles rule's file, dir and own
 * calls set up the paths each test touches, and DeviceFiles.read reads results back. Tests that
 * dump heaps opt into the nested shadow through @Config, so dumpHeap calls are recorded rather
 * than carried out. The shadow's dump list and DalvikHeapDump.iHeapFileRotateCount are static, so
 * a test that dumps must consume or set them itself.
 */
package com.ralneza.DbgCfgTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManagerNative;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    @Rule
    public DeviceFiles device = new DeviceFiles();

    /**
     * The tests read preferences and inspect sent broadcasts through this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The activity manager's service, recording the heap dumps asked of it. */
    @Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
    public static class ShadowHeapDumpingActivityManager {
        /**
         * Each entry is the whole argument array of one dumpHeap call; assertDumped removes
         * entries as it checks them, so the next check starts from an empty list.
         */
        static final List<Object[]> dumps = new ArrayList<Object[]>();

        @Implementation
        protected static IActivityManager getDefault() {
            // Every getDefault call returns a new proxy. Any method other than dumpHeap throws
            // UnsupportedOperationException, so a screen that uses another activity-manager call
            // fails the test. dumpHeap is recorded and reports true.
            return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                    new Class[] { IActivityManager.class }, (proxy, method, args) -> {
                        if (!method.getName().equals("dumpHeap"))
                            throw new UnsupportedOperationException(method.getName());
                        dumps.add(args);
                        return true;
                    });
        }
    }

    /** Asserts that the one dump asked for is the given process's, as user 0, into path. */
    private static void assertDumped(String pid, String path) {
        // Exactly one dump must be pending. Argument 0 is checked as the pid string, argument 1 as
        // user 0 (a boxed Integer), and argument 6 as the output path.
        assertEquals(1, ShadowHeapDumpingActivityManager.dumps.size());
        Object[] args = ShadowHeapDumpingActivityManager.dumps.remove(0);
        assertEquals(pid, args[0]);
        assertEquals(0, args[1]);
        assertEquals(path, args[6]);
    }

    /**
     * Confirms the latest dialog, then idles the main looper so work the click posts has run
     * before the caller asserts.
     */
    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tcpdumpStartsStopsAndKeepsTheBootRunBox() {
        device.own("/sdcard");
        TcpdumpTool screen = Robolectric.buildActivity(TcpdumpTool.class).setup().get();
        // Stopping before any start only toasts a refusal.
        screen.findViewById(R.id.buttonStopTcpdump).performClick();
        assertEquals("There is no running tcpdump!", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.buttonStartTcpdump).performClick();
        // Starting records tcpdump_enabled as the string "true" and creates /sdcard/tcpdump; a
        // second start is refused while that flag stays set.
        assertEquals("true", Utils.getPreference(app, "tcpdump_enabled"));
        assertTrue(new File("/sdcard/tcpdump").isDirectory());
        assertEquals("tcpdump Started!", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.buttonStartTcpdump).performClick();
        assertEquals("tcpdump is running, Please stop first!", ShadowToast.getTextOfLatestToast());

        // Cleared so that index 0 below is the broadcast sent by this stop.
        shadowOf(app).clearBroadcastIntents();
        screen.findViewById(R.id.buttonStopTcpdump).performClick();
        assertEquals("false", Utils.getPreference(app, "tcpdump_enabled"));
        Intent rescan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_MOUNTED, rescan.getAction());
        // Stop asks for a media rescan of the capture folder as a file URI with a trailing slash.
        assertEquals("file://" + GetStoragePath.env_getExternalStorageDirectory + "/tcpdump/", rescan.getDataString());

        ((CheckBox) screen.findViewById(R.id.checkStartLogAfterBoot)).setChecked(true);
        // The box is stored as the string "1" or "0" in the "Preference" file, not as a boolean.
        assertEquals("1", screen.getSharedPreferences("Preference", 0).getString(TcpdumpTool.BOOT_RUN_PREFERENCE_KEY, ""));
        // With the box stored as "1", boot completion starts capture again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals("true", Utils.getPreference(app, "tcpdump_enabled"));
        // A fresh screen reads the stored value back into the box.
        screen = Robolectric.buildActivity(TcpdumpTool.class).setup().get();
        assertTrue(((CheckBox) screen.findViewById(R.id.checkStartLogAfterBoot)).isChecked());
        // Stopped before unchecking so the boot check below starts from "false" and can show that
        // nothing restarts it.
        screen.findViewById(R.id.buttonStopTcpdump).performClick();
        ((CheckBox) screen.findViewById(R.id.checkStartLogAfterBoot)).setChecked(false);
        assertEquals("0", screen.getSharedPreferences("Preference", 0).getString(TcpdumpTool.BOOT_RUN_PREFERENCE_KEY, ""));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals("false", Utils.getPreference(app, "tcpdump_enabled"));
    }

    @Test
    @Config(shadows = ShadowHeapDumpingActivityManager.class)
    public void heapDumpScreenListsProcessesAndDumps() throws Exception {
        // Set before setup so the screen reads it into the box; unchecking writes "0" back.
        SystemProperties.set("persist.sys.dbg_auto_dumpheap", "1");
        ActivityController<DalvikHeapDump> controller = Robolectric.buildActivity(DalvikHeapDump.class).setup();
        DalvikHeapDump screen = controller.get();
        CheckBox auto = (CheckBox) screen.findViewById(R.id.checkAutoDumpHeap);
        assertTrue(auto.isChecked());
        auto.setChecked(false);
        assertEquals("0", SystemProperties.get("persist.sys.dbg_auto_dumpheap"));

        Spinner processes = (Spinner) screen.findViewById(R.id.mProcessSpinner);
        // The part of the runtime name before '@' is taken as this JVM's pid.
        String self = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        // cmdline holds the arguments separated by NUL bytes; the first is the program.
        String program = new String(java.nio.file.Files.readAllBytes(new File("/proc/" + self + "/cmdline").toPath())).split("\0")[0];
        int position = -1;
        for (int i = 0; i < processes.getCount(); i++) {
            String name = processes.getItemAtPosition(i).toString();   // at most 40 characters, one argument a line
            assertFalse(name.isEmpty());
            // Only the entry's first line is compared, as a prefix of the program, so an entry cut
            // short still matches.
            if (program.startsWith(name.split("\n")[0]))
                position = i;
        }
        assertTrue("this test's own process is listed", position >= 0);

        ((EditText) screen.findViewById(R.id.editFileRotation)).setText("20");
        // The count is checked only after pause; an entry of 20 is expected to leave it at 8.
        controller.pause();
        assertEquals(8, DalvikHeapDump.iHeapFileRotateCount);
        controller.resume();
        ((EditText) screen.findViewById(R.id.editFileRotation)).setText("");   // cleared: the count stays
        controller.pause();
        assertEquals(8, DalvikHeapDump.iHeapFileRotateCount);
        controller.resume();

        // Dumps the test's own process, so the recorded pid must equal self.
        processes.setSelection(position);
        screen.findViewById(R.id.btnDumpHeap).performClick();
        assertEquals("Heap had been successfully dumped~", ShadowToast.getTextOfLatestToast());
        assertEquals("0", SystemProperties.get("persist.sys.dbg_auto_dumpheap"));
        // Robolectric points external storage at a fresh folder per test, so exactly one .hprof is
        // expected: the name ends in an underscore and six digits.
        String[] dumps = Environment.getExternalStorageDirectory().list((d, n) -> n.endsWith(".hprof"));
        assertEquals(1, dumps.length);
        assertTrue(dumps[0].matches(".*_\\d{6}\\.hprof"));
        assertDumped(self, new File(Environment.getExternalStorageDirectory(), dumps[0]).getPath());
    }

    @Test
    public void dumpRotatesOutTheOldestAndReportsAnUnwritablePath() throws Exception {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++)
            device.file("/sdcard/dumps/app_" + i + ".hprof", "h").setLastModified(now - 1000 * (i == 1 ? 9 : i + 1));
        DalvikHeapDump.iHeapFileRotateCount = 3;
        // Three files exist and the limit is 3, so writing app_9 removes only the oldest, app_1,
        // leaving app_0, app_2 and app_9.
        assertEquals("Heap had been successfully dumped~", DalvikHeapDump.dumpHeap("1", "0", "/sdcard/dumps/app_9.hprof"));
        assertFalse(new File("/sdcard/dumps/app_1.hprof").exists());
        assertTrue(new File("/sdcard/dumps/app_0.hprof").exists());
        assertTrue(new File("/sdcard/dumps/app_2.hprof").exists());
        assertTrue(new File("/sdcard/dumps/app_9.hprof").exists());
        DalvikHeapDump.iHeapFileRotateCount = 5;
        // With a limit of 5 the three files stay, and app_10 makes four.
        DalvikHeapDump.dumpHeap("1", "0", "/sdcard/dumps/app_10.hprof");
        assertEquals(4, new File("/sdcard/dumps").list().length);

        // A missing parent folder comes back as this message string rather than as an exception.
        assertEquals("File can't access! Please check if SD card is inserted!",
                DalvikHeapDump.dumpHeap("1", "0", "/sdcard/missing/app.hprof"));
    }

    @Test
    @Config(shadows = ShadowHeapDumpingActivityManager.class)
    public void dumpHeapBroadcastDumpsTheGivenProcess() {
        device.dir("/sdcard");
        SystemProperties.set("persist.sys.dbg_auto_dumpheap", "0");
        // Without a pid extra nothing is dumped and /sdcard stays empty.
        app.sendBroadcast(new Intent("fih.dbgcfgtool.DUMP_HEAP").setPackage(app.getPackageName())
                .putExtra("process_name", "com.example").putExtra("userId", "0"));
        ShadowLooper.idleMainLooper();
        assertEquals(0, new File("/sdcard").list().length);
        // The '$' in the process name is dropped from the file name, which is expected to be
        // com.example followed by an underscore and six digits.
        app.sendBroadcast(new Intent("fih.dbgcfgtool.DUMP_HEAP").setPackage(app.getPackageName())
                .putExtra("pid", "1").putExtra("process_name", "com.exa$mple").putExtra("userId", "0"));
        ShadowLooper.idleMainLooper();
        String[] dumps = new File("/sdcard").list();
        assertEquals(1, dumps.length);
        assertTrue(dumps[0], dumps[0].matches("com\\.example_\\d{6}\\.hprof"));
        assertDumped("1", "/sdcard/" + dumps[0]);
        // The broadcast path leaves the auto-dump property as it was.
        assertEquals("0", SystemProperties.get("persist.sys.dbg_auto_dumpheap"));
    }

    @Test
    public void smdRpcRouterMaskIsShownAndSaved() throws Exception {
        // The asset's debug_mask of 0 is replaced by 5, binary 101.
        device.file(logger_config.log_config, DeviceFiles.read(new File(LoggerConfigTest.ASSET))
                .replace("<parameters name=\"debug_mask\">0<", "<parameters name=\"debug_mask\">5<"));
        SmdRpcRouterConfig screen = Robolectric.buildActivity(SmdRpcRouterConfig.class).setup().get();
        int[] boxes = { R.id.cbSmdRpcrouterSmemlog, R.id.cbSmdRpcrouterRtrdbg, R.id.cbSmdRpcrouterR2rmsg,
                R.id.cbSmdRpcrouterR2rraw, R.id.cbSmdRpcrouterRpcmsg, R.id.cbSmdRpcrouterNtfymsg };
        // Box i shows bit i: 5 sets bits 0 and 2, so only the first and third boxes are checked.
        boolean[] shown = { true, false, true, false, false, false };
        for (int i = 0; i < boxes.length; i++)
            assertEquals(shown[i], ((CheckBox) screen.findViewById(boxes[i])).isChecked());
        ((CheckBox) screen.findViewById(R.id.cbSmdRpcrouterSmemlog)).setChecked(false);
        ((CheckBox) screen.findViewById(R.id.cbSmdRpcrouterNtfymsg)).setChecked(true);
        // Clearing bit 0 from 5 gives 4, and setting bit 5 gives 4 + 32 = 36, which is the value
        // expected in the file.
        screen.findViewById(R.id.btnSmdRpcrouterSave).performClick();
        assertTrue(DeviceFiles.read(new File(logger_config.log_config)).contains("<parameters name=\"debug_mask\">36</parameters>"));
        // After saving, the latest dialog carries the smemlog string as its title.
        assertEquals(screen.getString(R.string.str_button_smemlog),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void smdRpcRouterReadsAHexMaskOnItsOwnLine() throws Exception {
        // The mask is written as hex, between newlines and spaces.
        device.file(logger_config.log_config, DeviceFiles.read(new File(LoggerConfigTest.ASSET))
                .replace("<parameters name=\"debug_mask\">0<", "<parameters name=\"debug_mask\">\n  0x21\n<"));
        SmdRpcRouterConfig screen = Robolectric.buildActivity(SmdRpcRouterConfig.class).setup().get();
        // 0x21 is 33, bits 0 and 5: the first box and the last (ntfymsg) are checked, and rtrdbg,
        // bit 1, is not.
        assertTrue(((CheckBox) screen.findViewById(R.id.cbSmdRpcrouterSmemlog)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.cbSmdRpcrouterRtrdbg)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.cbSmdRpcrouterNtfymsg)).isChecked());
    }

    @Test
    public void smdRpcRouterWithoutConfigKeepsDefaultsAndStillSaves() {
        // With no config file every box stays at its layout default, unchecked.
        SmdRpcRouterConfig screen = Robolectric.buildActivity(SmdRpcRouterConfig.class).setup().get();
        assertFalse(((CheckBox) screen.findViewById(R.id.cbSmdRpcrouterSmemlog)).isChecked());
        // Saving still shows the same dialog but creates no config file.
        screen.findViewById(R.id.btnSmdRpcrouterSave).performClick();
        assertEquals(screen.getString(R.string.str_button_smemlog),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(new File(logger_config.log_config).exists());
    }

    /**
     * Each call builds a new screen, so the dialog it leaves is the latest one for ok() or the
     * negative click to act on.
     */
    private DeleLogConfig chooseAndDelete(int radio) {
        DeleLogConfig screen = Robolectric.buildActivity(DeleLogConfig.class).setup().get();
        ((RadioButton) screen.findViewById(radio)).setChecked(true);
        screen.findViewById(R.id.button2).performClick();
        return screen;
    }

    @Test
    public void deleteLogsDeletesWhatTheChoiceNames() throws Exception {
        String sd = logger_config.SDCARD_PATH;
        device.file("/data/logs/alog", "a");
        device.file(sd + "alog", "b");

        DeleLogConfig screen = Robolectric.buildActivity(DeleLogConfig.class).setup().get();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // With no radio chosen, the latest dialog must be the very same object as before the
        // click.
        screen.findViewById(R.id.button2).performClick();   // no choice: no dialog
        assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());

        chooseAndDelete(R.id.radio1);
        // Cancelling deletes nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(new File("/data/logs/alog").exists());
        chooseAndDelete(R.id.radio1);
        // radio1 removes only the copy under /data/logs, radio2 only the copy on the SD card, and
        // radio0 (further down) both.
        ok();
        assertFalse(new File("/data/logs/alog").exists());
        assertTrue(new File(sd + "alog").exists());

        chooseAndDelete(R.id.radio2);
        ok();
        assertFalse(new File(sd + "alog").exists());

        device.file("/data/logs/alog", "a");
        device.file(sd + "alog", "b");
        chooseAndDelete(R.id.radio0);
        ok();
        assertFalse(new File("/data/logs/alog").exists());
        assertFalse(new File(sd + "alog").exists());
    }

    @Test
    public void copyAndDeleteFolderCountFilesInSubfolders() throws Exception {
        device.file("/data/local/tmp/tree/a", "a");
        device.file("/data/local/tmp/tree/sub/b", "b");
        device.dir("/data/local/tmp/tree/empty");
        // The count is of files copied, including those in subfolders: a and sub/b make 2, and the
        // empty folder is not recreated.
        assertEquals(2, Utils.copyFolder("/data/local/tmp/tree", "/data/local/tmp/copy"));
        assertEquals("b", DeviceFiles.read(device.own("/data/local/tmp/copy/sub/b")));
        assertFalse(new File("/data/local/tmp/copy/empty").exists());
        // A missing source and an empty one both copy 0 files.
        assertEquals(0, Utils.copyFolder("/data/local/tmp/none", "/data/local/tmp/copy2"));
        assertEquals(0, Utils.copyFolder("/data/local/tmp/tree/empty", "/data/local/tmp/copy2"));
        // deleteFolder also counts files, not folders, removes the whole tree, and gives 0 once
        // the tree is gone.
        assertEquals(2, Utils.deleteFolder("/data/local/tmp/tree"));
        assertFalse(new File("/data/local/tmp/tree").exists());
        assertEquals(0, Utils.deleteFolder("/data/local/tmp/tree"));
        // Reading lines from a path that does not exist gives null, not an empty list.
        assertNull(Utils.readLinesFromFile(new File("/data/local/tmp/tree")));
    }
}
