/*
 * The start, with Robolectric as the Android host: LSPosed's part (Host.loadModule) loads the module
 * into each app in scope and the members it hooked are printed; then Chrome calls the router. Run
 * it with `mvn -B -Pexample test`. Last, Chrome finishes downloads, an image waits under Download/X,
 * and RouterService runs until no transfer is left; where each file ended up is printed.
 */
package io.github.miralor.downloadrouter;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import org.chromium.chrome.browser.download.DownloadController;
import org.chromium.chrome.browser.download.settings.DownloadSettings;
import org.chromium.chrome.browser.profiles.Profile;

import androidx.preference.Preference;

import java.io.File;
import java.lang.reflect.Member;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    static final String[] PACKAGES = {
            "com.android.chrome", "com.google.android.apps.docs", "com.mixplorer.silver"};

    @Test
    public void start() throws Throwable {
        for (String packageName : PACKAGES) {
            Set<Member> added = Host.loadModule(packageName);
            System.out.println(packageName + ":");
            for (Member member : added) System.out.println("  hooked " + member);
            if (added.isEmpty()) System.out.println("  its members are hooked already (above)");
        }

        // Android's part for the module app: a storage volume, all-files access, the media
        // provider. Chrome then asks the router for folders and a route.
        File storage = Host.mountStorage();
        Host.grantAllFilesAccess();
        Host.registerMedia();
        Host.bridge("com.android.chrome");
        // Google Drive starts with the module loaded into it (above), one account signed in.
        File drive = new File(RuntimeEnvironment.getApplication().getFilesDir(), "drive/me@example.com");
        drive.mkdirs();
        Host.startDrive(drive.getParentFile());
        // So does MiXplorer, with a Google Drive storage.
        File mixDrive = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mixplorer/drive");
        mixDrive.mkdirs();
        Host.startMixplorer(mixDrive.getParentFile());
        ArrayList<Bundle> roots = Host.call("listRoots", null).getParcelableArrayList("roots");
        Bundle device = roots.get(0);
        System.out.println("listRoots: " + device.getString("name") + " at " + device.getString("file")
                + "; " + roots.get(1).getString("name") + " (" + roots.get(1).getString("provider") + ")"
                + "; " + roots.get(2).getString("name") + " (" + roots.get(2).getString("provider") + ")");
        Bundle folder = Host.call("createFolder", Host.withName(device, "Routed")).getBundle("node");
        System.out.println("createFolder: " + folder.getString("file"));
        System.out.println("validateDestination: " + Host.call("validateDestination", Host.with("node", folder)));
        Bundle reports = Host.call("createFolder", Host.withName(device, "Reports")).getBundle("node");
        System.out.println("createFolder: " + reports.getString("file"));
        System.out.println("registerDownload: "
                + register("report.pdf", Uri.fromFile(new File(storage, "Reports")).toString()));
        Bundle inbox = Host.call("createFolder", Host.withName(roots.get(1), "Inbox")).getBundle("node");
        System.out.println("registerDownload in Drive: " + register("slides.pdf", Host.documentUri(inbox)));
        Bundle archive = Host.call("createFolder", Host.withName(roots.get(2), "Archive")).getBundle("node");
        System.out.println("registerDownload in MiXplorer: " + register("data.csv", Host.documentUri(archive)));
        Bundle state = Host.call("getState", null);
        System.out.println("getState: destination " + state.getString("label") + ", enabled "
                + state.getBoolean("enabled") + ", access " + state.getBoolean("hasStorageAccess"));

        // Chrome finishes four downloads: report.pdf, slides.pdf and data.csv, routed above, and notes.txt,
        // which takes the fixed destination. An image from X has waited in Download/X for two minutes.
        Bundle xImages = new Bundle();
        xImages.putBoolean("xEnabled", true);
        Host.call("setConfig", xImages);
        File downloads = FolderAccess.defaultDownloadDir();
        File report = new File(downloads, "report.pdf"), notes = new File(downloads, "notes.txt");
        Files.write(report.toPath(), "%PDF-1.4 report".getBytes());
        Files.write(notes.toPath(), "notes".getBytes());
        File slides = new File(downloads, "slides.pdf"), data = new File(downloads, "data.csv");
        Files.write(slides.toPath(), "%PDF-1.4 slides".getBytes());
        Files.write(data.toPath(), "a,b\n1,2\n".getBytes());
        File picture = new File(XImageRule.source(), "someone/picture.jpg");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff});
        picture.setLastModified(System.currentTimeMillis() - 120_000);
        ServiceController<RouterService> service =
                Robolectric.buildService(RouterService.class).create().startCommand(0, 1);
        Host.addDownload(report, "com.android.chrome");
        Host.addDownload(notes, "com.android.chrome");
        Host.addDownload(slides, "com.android.chrome");
        Host.addDownload(data, "com.android.chrome");
        File driveSlides = new File(drive, "Inbox/slides.pdf"), mixData = new File(mixDrive, "Archive/data.csv");
        File routedReport = new File(storage, "Reports/report.pdf");
        File fixedNotes = new File(storage, "Routed/notes.txt");
        File movedPicture = new File(XImageRule.destination(), "picture.jpg");
        Host.await(() -> routedReport.exists() && fixedNotes.exists() && movedPicture.exists()
                && driveSlides.exists() && !report.exists() && !notes.exists() && !slides.exists()
                && mixData.exists() && !data.exists()
                && Host.call("getState", null).getLong("activeTransfers") == 0);
        for (File file : new File[]{
                report, routedReport, notes, fixedNotes, slides, driveSlides, data, mixData, picture, movedPicture}) {
            System.out.println((file.exists() ? "present " : "absent  ") + file);
        }
        state = Host.call("getState", null);
        System.out.println("getState: " + state.getString("status") + " X images moved: "
                + state.getLong("xCount") + ", transfers left " + state.getLong("activeTransfers"));

        // Chrome asks where a new download goes: the router's dialog shows, and Download is
        // pressed with a name of the example's own.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadController.download(activity, new Profile(), "invoice.pdf", "%PDF-1.4 invoice".getBytes());
        Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("save dialog: name " + Host.name(dialog).getText() + ", Downloads chip "
                + (Host.text(dialog, "Downloads") != null) + ", Don't ask again "
                + (Host.views(dialog.getWindow().getDecorView(), CheckBox.class, new ArrayList<>()).size() == 1));
        Host.name(dialog).setText("invoice-2026.pdf");
        Host.text(dialog, "Download").performClick();
        File invoice = new File(storage, "Routed/invoice-2026.pdf");
        Host.await(() -> invoice.exists());
        System.out.println((invoice.exists() ? "present " : "absent  ") + invoice);

        // Chrome's download settings: the router's switches are there; keep copy is turned on, and
        // the location row opens the explorer, where Reports is picked.
        DownloadSettings settings = new DownloadSettings(activity, new Profile());
        settings.onCreatePreferences(null, null);
        settings.onResume();
        settings.findPreference("dr_keep_copy").performClick();
        Preference location = settings.findPreference("location_change");
        location.performClick();
        Host.await(() -> ShadowDialog.getLatestDialog() != dialog
                && Host.text(ShadowDialog.getLatestDialog(), "Reports") != null);
        Dialog explorer = ShadowDialog.getLatestDialog();
        Host.text(explorer, "Reports").performClick();
        Host.text(explorer, "Use “Reports”").performClick();
        Host.await(() -> !explorer.isShowing() && String.valueOf(location.getSummary()).contains("Reports"));
        System.out.println("location row: " + location.getSummary());
        state = Host.call("getState", null);
        System.out.println("getState: destination " + state.getString("label") + ", keep copy "
                + !state.getBoolean("move") + ", ask " + state.getBoolean("askMode"));
        service.destroy();
    }

    /** Chrome registers a download to be routed into the folder tree. */
    static Bundle register(String desiredName, String tree) {
        Bundle register = new Bundle();
        register.putString("desiredName", desiredName);
        register.putString("tree", tree);
        return Host.call("registerDownload", register);
    }
}
