/*
 * Stand-in for the Xposed framework API that LSPosed provides at run time (it is served by no
 * registry here): the entry interface that LSPosed calls for each app in the module's scope.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
