/*
 * Stand-in for Chrome's PrefService (Chrome cannot be had here): a profile's preferences in memory.
 * Its accessors run through the Xposed stand-in, as LSPosed's patched code would.
 */
package org.chromium.components.prefs;

import de.robv.android.xposed.XposedBridge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PrefService {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public String getString(String path) {
        return (String) XposedBridge.runUnchecked(PrefService.class, "getString", new Class<?>[]{String.class},
                this, new Object[]{path}, args -> values.get((String) args[0]));
    }

    public int getInteger(String path) {
        return (Integer) XposedBridge.runUnchecked(PrefService.class, "getInteger",
                new Class<?>[]{String.class}, this, new Object[]{path},
                args -> values.getOrDefault((String) args[0], 0));
    }

    public void setInteger(String path, int value) {
        XposedBridge.runUnchecked(PrefService.class, "setInteger", new Class<?>[]{String.class, int.class},
                this, new Object[]{path, value}, args -> values.put((String) args[0], args[1]));
    }
}
