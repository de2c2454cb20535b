/*
 * The start, with Robolectric as the Android host: LSPosed's part (Host.loadModule) loads the module
 * into each app in scope and the members it hooked are printed; then Chrome calls the router. Run
 * it with `mvn -B -Pexample test`.
 */
package io.github.miralor.downloadrouter;

import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Member;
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
        ArrayList<Bundle> roots = Host.call("listRoots", null).getParcelableArrayList("roots");
        Bundle device = roots.get(0);
        System.out.println("listRoots: " + device.getString("name") + " at " + device.getString("file"));
        Bundle create = new Bundle();
        create.putBundle("parent", device);
        create.putString("name", "Routed");
        Bundle folder = Host.call("createFolder", create).getBundle("node");
        System.out.println("createFolder: " + folder.getString("file"));
        Bundle choose = new Bundle();
        choose.putBundle("node", folder);
        System.out.println("validateDestination: " + Host.call("validateDestination", choose));
        Bundle register = new Bundle();
        register.putString("desiredName", "report.pdf");
        register.putString("tree", Uri.fromFile(new File(storage, "Routed")).toString());
        System.out.println("registerDownload: " + Host.call("registerDownload", register));
        Bundle state = Host.call("getState", null);
        System.out.println("getState: destination " + state.getString("label") + ", enabled "
                + state.getBoolean("enabled") + ", access " + state.getBoolean("hasStorageAccess"));
    }
}
