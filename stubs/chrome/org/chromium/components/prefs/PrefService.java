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
        try {
            return (String) XposedBridge.runUnchecked(PrefService.class.getMethod("getString",
                    String.class), this, new Object[]{path}, args -> values.get((String) args[0]));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getInteger(String path) {
        try {
            return (Integer) XposedBridge.runUnchecked(PrefService.class.getMethod("getInteger",
                    String.class), this, new Object[]{path},
                    args -> values.getOrDefault((String) args[0], 0));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setInteger(String path, int value) {
        try {
            XposedBridge.runUnchecked(PrefService.class.getMethod("setInteger", String.class,
                    int.class), this, new Object[]{path, value}, args -> values.put((String) args[0], args[1]));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }
}
