/*
 * The entry class that assets/xposed_init names. LSPosed creates it in each app of the module's
 * scope and calls handleLoadPackage: Chrome gets the download hooks, Google Drive and MiXplorer the
 * folder bridge, and any other app is left alone.
 */
package io.github.miralor.downloadrouter;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.Arrays;

public final class Module implements IXposedHookLoadPackage {
    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        String name = lpparam.packageName;
        if (Arrays.asList(RouterService.CHROME).contains(name)) ChromeDownloadHook.install(lpparam);
        else if ("com.google.android.apps.docs".equals(name) || name.startsWith("com.mixplorer"))
            ProviderBridge.install();
    }
}
