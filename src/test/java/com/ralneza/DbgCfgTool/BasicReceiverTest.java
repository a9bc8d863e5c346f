/*
 * Drives the package's broadcast receivers under Robolectric and checks their effects. The
 * secret-code dials either open the launcher or set audio debug parameters, and boot starts
 * DbgSystemService. Ordinary broadcasts go through send, which idles the main looper so that
 * registered receivers have run before the asserts. Secret-code intents go through dial, which
 * calls the matching manifest receivers directly on the calling thread. Files placed through the
 * DeviceFiles rule are removed after each test.
 */
package com.ralneza.DbgCfgTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BasicReceiverTest {
    @Rule
    public DeviceFiles device = new DeviceFiles();

    private final Application app = RuntimeEnvironment.getApplication();

    private void send(Intent intent) {
        // sendBroadcast only queues delivery. Idling the main looper makes delivery happen before
        // the next assert.
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Robolectric registers manifest receivers by action alone, so an intent with data does not
     * reach them through sendBroadcast; the system's part is done here: the package manager
     * resolves the intent against the manifest filters and each receiver found gets it.
     */
    private void dial(String code) throws Exception {
        Intent intent = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://" + code));
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0))
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app, intent);
    }

    @Test
    public void secretCodeOpensTheLauncher() throws Exception {
        dial("324");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FunctionList.class.getName(), started.getComponent().getClassName());
        // The flag is needed because the receiver starts an activity from a context that is not an
        // activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void secretCodeFileReplaces324() throws Exception {
        // The file's first line, trimmed of spaces, becomes the code. While the file exists, 324
        // no longer opens the launcher and the later lines are not used.
        device.file("/system/etc/DbgCfgToolScretCode", " 7788 \nignored\n");
        dial("324");
        assertNull(shadowOf(app).getNextStartedActivity());
        dial("7788");
        assertEquals(FunctionList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void audioCodesSetDebugParametersAndOthersDoNothing() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        dial("283463244");
        // The first code sets only audio_dbg_h, and audio_dbg_k stays unset until its own code is
        // dialled.
        assertEquals("true", shadowOf(audio).getParameter("audio_dbg_h"));
        assertNull(shadowOf(audio).getParameter("audio_dbg_k"));
        dial("283463245");
        assertEquals("true", shadowOf(audio).getParameter("audio_dbg_k"));
        // A code the receivers do not know starts no activity.
        dial("1234");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bootStartsTheServiceWhoseReceiverStopsLoggingWhenStorageIsFull() throws Exception {
        // Installs the default config with the Enable value of the logcat_radio block changed from
        // 0 to 1, so the boot path sees logging enabled. The pattern has only one group, so "$11"
        // is read as group 1 followed by the digit 1.
        device.file(logger_config.log_config, DeviceFiles.read(new File("src/main/assets/DefaultDbgConfig.xml"))
                .replaceFirst("(logcat_radio\">\\s*<arg name=\"Exe\">.*\\s*<arg name=\"Enable\"><param name=\"Enable\">)0", "$11"));
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("true", SystemProperties.get("debug.dbgcfgtool.enabled"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DbgSystemService.class.getName(), service.getComponent().getClassName());
        assertEquals("action.registerReceiver", service.getAction());

        // The started intent is replayed into a real service instance, so its onStartCommand
        // registers the storage receiver.
        org.robolectric.Robolectric.buildService(DbgSystemService.class, service).create().startCommand(0, 1);
        // Cleared so the broadcast indexes below count only from this point.
        shadowOf(app).clearBroadcastIntents();
        send(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        // The low-storage broadcast alone does not stop logging, so the enabled flag stays true.
        assertEquals("true", SystemProperties.get("debug.dbgcfgtool.enabled"));
        send(new Intent(Intent.ACTION_DEVICE_STORAGE_FULL));
        assertEquals("logcatkill", SystemProperties.get("ctl.start"));
        assertEquals("false", SystemProperties.get("debug.dbgcfgtool.enabled"));
        // Index 2 is the third broadcast since the clear. The two storage broadcasts sent by the
        // test come first, and the config-change broadcast sent on the full event follows them.
        assertEquals("com.ralneza.DbgCfgTool.ACTION_LOG_CONFIG_CHANGE",
                shadowOf(app).getBroadcastIntents().get(2).getAction());
    }
}
