/*
 * Tests the modem ramdump screens, the subsystem restart level screen, and the receiver that
 * reacts to ramdump and modem event broadcasts. The screens read vendor and sys properties when
 * created. On save they write both property families and a user-updated preference, then show a
 * dialog. Broadcasts go to this app's own package and are handled on the main looper. Dropbox
 * entries show up from a writer thread, so dropbox() polls until the expected count is reached.
 * Once the engineering-mode package is installed, the receiver leaves SSR ramdump broadcasts and
 * modem events alone.
 */
package com.ralneza.DbgCfgTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.DropBoxManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ConcurrentModificationException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModemTest {
    @Rule
    public DeviceFiles device = new DeviceFiles();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Advancing the simulated clock 10 ms before each broadcast gives every entry a later time
     * than the one before. dropbox() walks entries by getNextEntry(tag, previousTime), so two
     * entries with the same time would hide one of them. setPackage limits delivery to this app's
     * receivers, and idling runs onReceive.
     */
    private void send(Intent intent) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));   // dropbox entries are kept by their time
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Title of the most recently shown alert dialog.
     */
    private static String title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /**
     * Accepts the latest dialog and runs any follow-up it posts, such as a second dialog.
     */
    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Registers a package under the engineering-mode name with the shadow package manager; the
     * tests use its presence to show which broadcasts the receiver then skips.
     */
    private void installEngineeringMode() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.fihtdc.engineeringmode";
        info.versionCode = 6001001;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The newest dropbox entry for tag, once the receiver's writer thread has added entry number count. */
    private String dropbox(String tag, int count) throws InterruptedException {
        // Each try reads all entries for the tag in time order and keeps the last text, so the
        // newest entry wins. getText(1000) returns at most 1000 characters.
        DropBoxManager dropbox = (DropBoxManager) app.getSystemService(Context.DROPBOX_SERVICE);
        // Up to 40 tries 25 ms apart, about one second in all. The result is null if fewer than
        // count entries appear in that time.
        for (int i = 0; i < 40; i++) {
            String text = null;
            int n = 0;
            try {
                for (DropBoxManager.Entry e = dropbox.getNextEntry(tag, 0); e != null; e = dropbox.getNextEntry(tag, e.getTimeMillis())) {
                    text = e.getText(1000);
                    n++;
                }
            } catch (ConcurrentModificationException e) {
                n = 0; // the writer thread added an entry during the read: read again
            }
            if (n >= count)
                return text;
            Thread.sleep(25);
        }
        return null;
    }

    @Test
    public void hostRamdumpScreenShowsAndSavesTheSetting() {
        // Only the sys property is set; the screen still shows enable checked, because reading
        // falls back to sys when there is no vendor value.
        SystemProperties.set("persist.sys.fih.ramdump_host", "1");
        ModemRamdumpConfig screen = Robolectric.buildActivity(ModemRamdumpConfig.class).setup().get();
        RadioButton disable = (RadioButton) screen.findViewById(R.id.RadioButton01);
        RadioButton enable = (RadioButton) screen.findViewById(R.id.RadioButton02);
        assertEquals("Disable Ramdump", disable.getText().toString());
        assertTrue(enable.isChecked());
        // The host screen hides its third choice, leaving only disable and enable.
        assertEquals(View.GONE, screen.findViewById(R.id.RadioButton03).getVisibility());

        disable.setChecked(true);
        screen.findViewById(R.id.btnModemRamDumpSave).performClick();
        // Saving writes the choice to both property families and marks the preference "1" as a
        // user change.
        assertEquals("0", SystemProperties.get("persist.sys.fih.ramdump_host"));
        assertEquals("0", SystemProperties.get("persist.vendor.fih.ramdump_host"));
        assertEquals("1", Utils.getPreference(app, "UserUpdateHostRamdumpEnable"));
        assertEquals(screen.getString(R.string.str_button_saved_reset), title());
        // Accepting the saved dialog opens a follow-up dialog: okcancel_4_modem_debug_enable after
        // disabling, okcancel_4_modem_debug_disable after enabling.
        ok();
        assertEquals(screen.getString(R.string.okcancel_4_modem_debug_enable), title());

        enable.setChecked(true);
        screen.findViewById(R.id.btnModemRamDumpSave).performClick();
        assertEquals(1, Utils.getRamdumpHost());
        ok();
        assertEquals(screen.getString(R.string.okcancel_4_modem_debug_disable), title());
    }

    @Test
    public void hostRamdumpScreenReportsAnUnknownValue() {
        // Vendor value 5 is neither choice, so the screen shows the error dialog and leaves both
        // buttons unchecked.
        SystemProperties.set("persist.vendor.fih.ramdump_host", "5");
        ModemRamdumpConfig screen = Robolectric.buildActivity(ModemRamdumpConfig.class).setup().get();
        assertEquals(screen.getString(R.string.str_button_error), title());
        assertFalse(((RadioButton) screen.findViewById(R.id.RadioButton01)).isChecked());
        assertFalse(((RadioButton) screen.findViewById(R.id.RadioButton02)).isChecked());
    }

    @Test
    public void ramdumpPropertiesReadVendorFirstThenSys() {
        // With nothing set, the host value reads as 0.
        assertEquals(0, Utils.getRamdumpHost());
        SystemProperties.set("persist.sys.fih.ramdump_host", "1");
        SystemProperties.set("persist.sys.fih.ramdump_ssr", "1");
        assertEquals(1, Utils.getRamdumpHost());
        SystemProperties.set("persist.vendor.fih.ramdump_host", "0");
        SystemProperties.set("persist.vendor.fih.ramdump_ssr", "2");
        // Once a vendor value exists it wins even when it is 0 and sys says 1; the same holds for
        // ssr, read as 2.
        assertEquals(0, Utils.getRamdumpHost());
        assertEquals(2, Utils.getRamdumpSsr());
        // A non-numeric vendor value is not skipped in favour of sys: parsing it throws
        // NumberFormatException.
        SystemProperties.set("persist.vendor.fih.ramdump_ssr", "on");
        try {
            Utils.getRamdumpSsr();
            throw new AssertionError("a non-numeric vendor value is no ramdump setting");
        } catch (NumberFormatException expected) {
        }
        // The SSR screen still opens with that value and checks neither choice.
        ModemSSRRamdumpConfig screen = Robolectric.buildActivity(ModemSSRRamdumpConfig.class).setup().get();
        assertFalse(((RadioButton) screen.findViewById(R.id.RadioButton01)).isChecked());
        assertFalse(((RadioButton) screen.findViewById(R.id.RadioButton02)).isChecked());
    }

    @Test
    public void ramdumpBroadcastsSetThePropertiesUnlessEngineeringModeHandlesSsr() {
        // The ramdump broadcast with enable true writes "1" to both host properties.
        send(new Intent("fih.dbgcfgtool.ramdump").putExtra("enable", true));
        assertEquals("1", SystemProperties.get("persist.vendor.fih.ramdump_host"));
        assertEquals("1", SystemProperties.get("persist.sys.fih.ramdump_host"));
        send(new Intent("fih.dbgcfgtool.ramdump_ssr").putExtra("enable", true));
        assertEquals(1, Utils.getRamdumpSsr());
        installEngineeringMode();
        // With the engineering-mode package present, an SSR broadcast asking to disable leaves the
        // value at 1.
        send(new Intent("fih.dbgcfgtool.ramdump_ssr").putExtra("enable", false));
        assertEquals(1, Utils.getRamdumpSsr());
    }

    @Test
    public void ssrRamdumpScreenShowsAndSavesTheSetting() {
        // Vendor value 7 opens the SSR screen with disable checked, unlike the host screen, which
        // reports an unknown value as an error.
        SystemProperties.set("persist.vendor.fih.ramdump_ssr", "7");
        ModemSSRRamdumpConfig screen = Robolectric.buildActivity(ModemSSRRamdumpConfig.class).setup().get();
        RadioButton disable = (RadioButton) screen.findViewById(R.id.RadioButton01);
        assertEquals("Disable SSR Ramdump", disable.getText().toString());
        assertTrue(disable.isChecked());
        ((RadioButton) screen.findViewById(R.id.RadioButton02)).setChecked(true);
        screen.findViewById(R.id.btnModemRamDumpSave).performClick();
        assertEquals("1", SystemProperties.get("persist.vendor.fih.ramdump_ssr"));
        assertEquals("1", SystemProperties.get("persist.sys.fih.ramdump_ssr"));
        assertEquals("1", Utils.getPreference(app, "UserUpdateSsrRamdumpEnable"));
        assertEquals(screen.getString(R.string.str_button_saved_reset), title());
    }

    @Test
    public void ssrRestartLevelIsShownAndSaved() {
        // With no restart level property, the first choice is checked.
        SsrOptionActivity screen = Robolectric.buildActivity(SsrOptionActivity.class).setup().get();
        RadioButton related = (RadioButton) screen.findViewById(R.id.RadioButton01);
        RadioButton system = (RadioButton) screen.findViewById(R.id.RadioButton02);
        assertTrue(related.isChecked());
        system.setChecked(true);
        screen.findViewById(R.id.btnSsrOptionSave).performClick();
        // The second choice is saved in upper case as "SYSTEM", and the result dialog title is the
        // literal "Sucess".
        assertEquals("SYSTEM", SystemProperties.get("persist.vendor.fih.mdm_restlevel"));
        assertEquals("Sucess", title());

        // Lower-case "system" still selects the second choice; any other value falls back to the
        // first.
        SystemProperties.set("persist.vendor.fih.mdm_restlevel", "system");
        screen = Robolectric.buildActivity(SsrOptionActivity.class).setup().get();
        assertTrue(((RadioButton) screen.findViewById(R.id.RadioButton02)).isChecked());
        SystemProperties.set("persist.vendor.fih.mdm_restlevel", "other");
        screen = Robolectric.buildActivity(SsrOptionActivity.class).setup().get();
        assertTrue(((RadioButton) screen.findViewById(R.id.RadioButton01)).isChecked());
    }

    @Test
    public void modemEventsGoToDropbox() throws Exception {
        // The reason extra is written followed by a newline.
        send(new Intent("MDLOGGER_FIHSSR").putExtra("reason", "wdog"));
        assertEquals("wdog\n", dropbox("MDLOGGER_FIHSSR", 1));
        // With no extras, the restart entry text is just the action name.
        send(new Intent("MDLOGGER_RESTART"));
        assertEquals("MDLOGGER_RESTART", dropbox("MDLOGGER_RESTART", 1));
        // Folder name and time stamp are each written on their own line; no toast appears while
        // the SSR ramdump setting is off.
        send(new Intent("MDLOGGER_FINISH_MEMORY_DUMP").putExtra("folderName", "/sdcard/ramdump").putExtra("timeStamp", "1200"));
        assertEquals("/sdcard/ramdump\n1200\n", dropbox("MDLOGGER_FINISH_MEMORY_DUMP", 1));
        assertNull(ShadowToast.getTextOfLatestToast());

        // With the SSR ramdump setting on, the finish action also shows a toast.
        Utils.setRamdumpSsr(1);
        send(new Intent("MDLOGGER_FINISH_MEMORY_DUMP"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("modem ram dump finish!!"));

        send(new Intent("MDLOGGER_CRASHED"));
        // A crash with no reason is recorded as "modem crash", and the receiver also adds one
        // TextView to the window manager.
        assertEquals("modem crash\n", dropbox("MDLOGGER_CRASHED", 1));
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> shown = ((ShadowWindowManagerImpl) shadowOf(wm)).getViews();
        assertEquals(1, shown.size());
        assertTrue(((TextView) shown.get(0)).getText().toString().startsWith("modem crashed."));
        // After a 3.3 s wait and a run of posted work, no views remain, so the crash notice is
        // removed within that time.
        Thread.sleep(3300);
        ShadowLooper.idleMainLooper();
        assertTrue(((ShadowWindowManagerImpl) shadowOf(wm)).getViews().isEmpty());
    }

    @Test
    public void crashEntryCarriesTheLocationFromTheFirstProviderThatHasOne() throws Exception {
        // With this property true, the crash entry carries a location line after the reason.
        SystemProperties.set("persist.radio.show_cid_enable", "true");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are enabled, but only network has a last location, so the entry names
        // network with latitude 25.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(25.0);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        send(new Intent("MDLOGGER_CRASHED").putExtra("reason", "fatal"));
        String entry = dropbox("MDLOGGER_CRASHED", 1);
        assertTrue(entry, entry.startsWith("fatal\nGoogleLocation start with network Location= Location[network 25"));

        Location gps = new Location(LocationManager.GPS_PROVIDER);
        // Once gps also has a last location, it is used instead, so gps is tried ahead of network.
        // The count is 2 because the first crash entry is still stored, and dropbox() returns the
        // newest.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        send(new Intent("MDLOGGER_CRASHED"));
        assertTrue(dropbox("MDLOGGER_CRASHED", 2).startsWith("modem crash\nGoogleLocation start with gps"));
    }

    @Test
    public void engineeringModeTakesTheModemEvents() throws Exception {
        installEngineeringMode();
        for (String action : new String[] { "MDLOGGER_FIHSSR", "MDLOGGER_CRASHED", "MDLOGGER_RESTART", "MDLOGGER_FINISH_MEMORY_DUMP" })
            send(new Intent(action));
        // The sleep gives the writer thread time to act. getNextEntry with a null tag looks at
        // every tag, so no entry at all was written.
        Thread.sleep(200);
        assertNull(((DropBoxManager) app.getSystemService(Context.DROPBOX_SERVICE)).getNextEntry(null, 0));
    }
}
