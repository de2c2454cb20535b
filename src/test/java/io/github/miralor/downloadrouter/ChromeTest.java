package io.github.miralor.downloadrouter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import org.chromium.chrome.browser.download.DownloadController;
import org.chromium.chrome.browser.download.DownloadDialogBridge;
import org.chromium.chrome.browser.download.settings.DownloadSettings;
import org.chromium.chrome.browser.profiles.Profile;

import androidx.preference.Preference;

import de.robv.android.xposed.XposedHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The router's hooks in the Chrome stand-in: the save dialog and the completion nudge. */
@RunWith(RobolectricTestRunner.class)
public class ChromeTest {
    /**
     * A fresh volume root for each test, because Host.mountStorage numbers every mount, giving
     * emulated0, emulated1 and so on.
     */
    File storage;
    Activity activity;

    /**
     * Storage, all-files access, the media provider and the router's provider, called as Chrome,
     * are set up before the module is loaded and before the activity that Chrome's calls use is
     * built.
     */
    @Before public void chrome() throws Throwable {
        storage = Host.mountStorage();
        Host.grantAllFilesAccess();
        Host.registerMedia();
        Host.bridge("com.android.chrome");
        Host.loadModule("com.android.chrome");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Chrome asks where a download goes, and the router's dialog shows. */
    DownloadDialogBridge ask(String name, byte[] content) throws Exception {
        // Remembering the latest dialog lets the wait tell the new dialog apart from one an
        // earlier ask left behind, since one test asks three times.
        Dialog before = ShadowDialog.getLatestDialog();
        DownloadDialogBridge bridge = DownloadController.download(activity, new Profile(), name, content);
        assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing()));
        return bridge;
    }

    /** The user has chosen a fixed destination, so the router has work to do. */
    File routed() {
        // mkdir returns false if the folder already exists, so each test may call routed() at most
        // once.
        File routed = new File(storage, "Routed");
        assertTrue(routed.mkdir());
        // Host.local builds the on-device node, and validateDestination must answer ok for the
        // router to take it.
        assertTrue(Host.call("validateDestination", Host.with("node", Host.local(routed))).getBoolean("ok"));
        return routed;
    }

    @Test
    public void downloadInTheRoutersDialogRoutesTheFileUnderItsNewName() throws Exception {
        File routed = routed();
        // The service runs before the ask, so a routing pass can move the file once Download is
        // pressed.
        Robolectric.buildService(RouterService.class).create().startCommand(0, 1);

        ask("report.pdf", new byte[]{1, 2, 3});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("report.pdf", Host.name(dialog).getText().toString());
        assertNotNull(Host.text(dialog, "Downloads"));
        assertEquals(2, Host.views(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<>())
                .stream().filter(v -> "Routed".equals(v.getText().toString())).count());
        assertEquals("Don\u2019t ask again (use as fixed destination)",
                Host.views(dialog.getWindow().getDecorView(), CheckBox.class, new ArrayList<>()).get(0).getText().toString());
        Host.name(dialog).setText("mine.pdf");
        Host.text(dialog, "Download").performClick();
        File moved = new File(routed, "mine.pdf");
        // Waiting for both conditions proves that the new name was used and that the dialog closed
        // after the press.
        assertTrue(Host.await(() -> moved.exists() && !dialog.isShowing()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(moved.toPath()));
        // With keep copy off, its state before the settings test turns it on, the original must be
        // gone from Download.
        assertFalse(new File(FolderAccess.defaultDownloadDir(), "report.pdf").exists());
    }

    @Test
    public void anEmptyOrSlashedNameIsRefusedAndCancelBackAndDestroyEachCancelOnce() throws Exception {
        DownloadDialogBridge cancelled = ask("a.pdf", new byte[]{1});
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty name and a name containing a slash are each refused: the field shows the error
        // and the dialog stays open.
        for (String refused : new String[]{"", "a/b.pdf"}) {
            Host.name(dialog).setText(refused);
            Host.text(dialog, "Download").performClick();
            // Idling runs anything the click posted, so the error is read after the click has been
            // handled.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Enter a valid file name", Host.name(dialog).getError().toString());
            assertTrue(dialog.isShowing());
        }
        Host.text(dialog, "Cancel").performClick();
        // Dismissing after Cancel must not cancel a second time, which the count of exactly 1
        // checks.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cancelled.cancelled);

        DownloadDialogBridge backed = ask("b.pdf", new byte[]{1});
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, backed.cancelled);

        DownloadDialogBridge destroyed = ask("c.pdf", new byte[]{1});
        // Chrome's side ends the request here. The wait allows for a dismissal that is posted
        // rather than immediate.
        destroyed.destroy();
        assertTrue(Host.await(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(1, destroyed.cancelled);
    }

    @Test
    public void aFinishedDownloadNudgesTheRouter() throws Exception {
        routed();
        // getNextStartedService removes each queued intent, so this empty loop drains the intents
        // that setup started and leaves peek to see only the nudge.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }
        // Only the path is passed, so a.pdf need not exist on disk.
        DownloadController.onDownloadCompleted(new File(FolderAccess.defaultDownloadDir(), "a.pdf").getPath());
        assertTrue(Host.await(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
            return started != null && "nudge".equals(started.getAction())
                    && RouterService.class.getName().equals(started.getComponent().getClassName());
        }));
    }

    /** Presses › on a folder's row in the explorer. */
    static void open(Dialog explorer, String name) {
        // A folder row is a parent with three children whose third text ends in ›. Clicking that
        // arrow opens the folder, while clicking the name only selects it.
        for (TextView view : Host.views(explorer.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            ViewGroup row = (ViewGroup) view.getParent();
            if (name.equals(view.getText().toString()) && row.getChildCount() == 3
                    && ((TextView) row.getChildAt(2)).getText().toString().endsWith("›")) {
                row.getChildAt(2).performClick();
                return;
            }
        }
        // An AssertionError is thrown when no row matches, so a missing folder fails the test at
        // this point.
        throw new AssertionError("No row for " + name);
    }

    @Test
    public void theExplorerRestoresOpensFiltersRefreshesCreatesAndHandsBackAFolder() throws Exception {
        assertTrue(new File(storage, "Work/Deep").mkdirs() && new File(storage, "Music").mkdir());
        ask("a.pdf", new byte[]{1});
        Dialog save = ShadowDialog.getLatestDialog();
        Host.text(save, "Change").performClick();
        // The explorer opens on Download, which its Use button names.
        assertTrue(Host.await(() -> Host.text(ShadowDialog.getLatestDialog(), "Use “Download”") != null));
        Dialog explorer = ShadowDialog.getLatestDialog();
        assertNotNull(Host.text(explorer, "Internal storage  ▾"));

        assertTrue(Host.await(() -> Host.text(explorer, "Work") != null));
        open(explorer, "Work");
        // Opening Work, going up and opening it again checks that navigation survives a round
        // trip. Inside Work, Deep shows and Music, which sits at the root, does not.
        Host.text(explorer, "↑ Up").performClick();
        open(explorer, "Work");
        assertTrue(Host.await(() -> Host.text(explorer, "Deep") != null && Host.text(explorer, "Music") == null));
        Host.text(explorer, "↑ Up").performClick();
        assertTrue(Host.await(() -> Host.text(explorer, "Music") != null));
        EditText filter = Host.views(explorer.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
        // The filter is checked with no wait, so it applies at once, and "mus" matching Music
        // shows that case is ignored.
        filter.setText("mus");
        assertTrue(Host.text(explorer, "Work") == null && Host.text(explorer, "Music") != null);
        filter.setText("");
        // A folder made outside the explorer shows only after Refresh reloads the list.
        assertTrue(new File(storage, "Fresh").mkdir());
        Host.text(explorer, "↻ Refresh").performClick();
        assertTrue(Host.await(() -> Host.text(explorer, "Fresh") != null));

        // Clicking the name selects Work, so the new folder is created inside it, as Work/Made
        // below shows.
        Host.text(explorer, "Work").performClick();
        Host.text(explorer, "＋ Folder").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming with an empty name sets the error and keeps the prompt open.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditText folderName = Host.views(prompt.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
        assertEquals("Enter a name", folderName.getError().toString());
        folderName.setText("Made");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The created folder becomes the selection, so the Use button names Made.
        assertTrue(Host.await(() -> Host.text(explorer, "Use “Made”") != null));
        assertTrue(new File(storage, "Work/Made").isDirectory());

        Host.text(explorer, "Use “Made”").performClick();
        // Handing the folder back closes the explorer and shows Made in the save dialog.
        assertTrue(Host.await(() -> !explorer.isShowing() && Host.text(save, "Made") != null));
    }

    /** Chrome's download settings as the user opens them. */
    DownloadSettings settings(Profile profile) {
        // onCreatePreferences and then onResume follow the order in which the fragment is shown to
        // the user.
        DownloadSettings settings = new DownloadSettings(activity, profile);
        settings.onCreatePreferences(null, null);
        settings.onResume();
        return settings;
    }

    @Test
    public void downloadSettingsGetTheRoutersPreferencesOnceAndEachSwitchReachesTheRouter() throws Exception {
        Profile profile = new Profile();
        DownloadSettings settings = settings(profile);
        // Building the preferences a second time must still leave six, read through reflection
        // from the private mPreferences list, so the router's rows are added only once.
        settings.onCreatePreferences(null, null);
        assertEquals(6, ((List<?>) XposedHelpers.getObjectField(settings.getPreferenceScreen(), "mPreferences")).size());
        for (String key : new String[]{"dr_keep_copy", "dr_quiet_drive", "dr_x_images", "dr_status"})
            assertNotNull(key, settings.findPreference(key));
        Preference keepCopy = settings.findPreference("dr_keep_copy");
        assertEquals("Keep copy in Downloads", String.valueOf(keepCopy.getTitle()));
        assertEquals("Keep original file in Downloads after moving", String.valueOf(keepCopy.getSummary()));
        Preference location = settings.findPreference("location_change");
        // Before any folder is chosen, the summary reads Downloads and On device, separated by two
        // spaces.
        assertTrue(Host.await(() -> "Downloads  On device".equals(String.valueOf(location.getSummary()))));

        // Each click flips one switch. location_prompt_enabled is Chrome's own switch and turns
        // the router's ask mode on.
        for (String key : new String[]{"dr_keep_copy", "dr_quiet_drive", "dr_x_images", "location_prompt_enabled"})
            settings.findPreference(key).performClick();
        assertTrue(Host.await(() -> {
            Bundle state = Host.call("getState", null);
            return !state.getBoolean("move") && !state.getBoolean("quietDrive")
                    && state.getBoolean("xEnabled") && state.getBoolean("askMode");
        }));
        // Turning prompting on also writes 1 to Chrome's prompt_for_download_android preference.
        assertEquals(1, profile.prefs.getInteger("download.prompt_for_download_android"));
    }

    @Test
    public void theLocationPreferenceOpensTheExplorerAndShowsTheChosenFolder() throws Exception {
        assertTrue(new File(storage, "Routed").mkdir());
        Preference location = settings(new Profile()).findPreference("location_change");
        location.performClick();
        assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() != null
                && Host.text(ShadowDialog.getLatestDialog(), "Routed") != null));
        Dialog explorer = ShadowDialog.getLatestDialog();
        Host.text(explorer, "Routed").performClick();
        Host.text(explorer, "Use “Routed”").performClick();
        // The summary ends with the volume name, a › and the folder name, while the router's label
        // holds only the folder name.
        assertTrue(Host.await(() -> !explorer.isShowing()
                && String.valueOf(location.getSummary()).endsWith("Internal storage › Routed")));
        assertEquals("Routed", Host.call("getState", null).getString("label"));
    }

    @Test
    public void theStatusRowRetriesOrWithoutAccessOpensTheAllFilesAccessScreen() throws Exception {
        Preference status = settings(new Profile()).findPreference("dr_status");
        // With access granted, the status row asks the service to retry.
        status.performClick();
        assertTrue(Host.await(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
            return started != null && "retry".equals(started.getAction());
        }));
        Application app = RuntimeEnvironment.getApplication();
        // Setting the app op to MODE_ERRORED withdraws all-files access, so the same click must
        // now open the system screen for granting it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(Host.call("getState", null).getBoolean("hasStorageAccess"));
        status.performClick();
        assertTrue(Host.await(() -> {
            Intent started = shadowOf(activity).peekNextStartedActivity();
            return started != null && Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(started.getAction());
        }));
    }
}
