/*
 * Intercepts Chrome's download location prompt inside the browser process through Xposed, shows a
 * custom save dialog in its place, and adds router switches and a status row to Chrome's download
 * settings screen. install finds the ClassLoader that holds Chrome's download classes, either at
 * once or by waiting for the "chrome" split to load. tryAttachToChromeLoader then installs every
 * hook once per loader. Chrome classes, methods and fields are matched by signature shape and
 * cached in static volatile fields that later hooks read. Calls to RouterBridgeProvider run on the
 * single IO thread, and their results are posted back to the main-thread UI handler.
 */
package io.github.miralor.downloadrouter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import io.github.miralor.downloadrouter.EmbeddedFolderExplorer.Selection;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds only static state and hooks. The reflection caches are filled as a side effect of hook
 * installation and the probe methods, so most helpers quietly do nothing until those caches are
 * populated.
 */
final class ChromeDownloadHook {
    /**
     * Takes a primitive boolean, so the switch listeners built by createSwitchPref can hand the
     * new checked state to each setting's callback.
     */
    private interface BoolConsumer { void accept(boolean value); }

    private static final String TAG = "DownloadRouterChrome";
    /**
     * Chrome pref key read and written through the captured PrefService to turn the download
     * location prompt on or off.
     */
    private static final String PREF_PROMPT_ANDROID = "download.prompt_for_download_android";
    private static final String PREF_DEFAULT_DIR = "download.default_directory";
    /**
     * The two values this code writes under PREF_PROMPT_ANDROID. refreshRouterPreferences also
     * handles a read of 0 as its own case and seeds it from the router's askMode.
     */
    private static final int PROMPT_SHOW_PREFERENCE = 1;
    private static final int PROMPT_DONT_SHOW = 2;

    /**
     * A single worker thread, so ContentResolver calls to the router bridge stay off the main
     * thread and run in the order they were queued. For example, a setConfig queued before a
     * getState finishes first.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler. All dialog, preference and Toast work is posted here from hooks and
     * from IO tasks.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Maps each DownloadDialogBridge instance to its open save dialog. Weak keys let a dropped
     * bridge be collected, and the destroy hook uses this map to dismiss a dialog whose bridge
     * goes away.
     */
    private static final Map<Object, Dialog> activeDialogs =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Weakly held set of loaders that already have hooks. When the same Chrome loader is reached
     * by more than one route, it is hooked only once.
     */
    private static final Set<ClassLoader> hookedLoaders =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<ClassLoader, Boolean>()));
    /**
     * Most recent PrefService receiver seen reading or writing a key that starts with "download.".
     * Until it is captured, getChromePromptStatus returns -1 and setChromePromptStatus does
     * nothing.
     */
    private static volatile Object profilePrefService;
    /**
     * PrefService methods picked by shape in hookPrefService: (String) -> int, the int setter in
     * either argument order, and (String) -> String.
     */
    private static volatile Method prefGetInt;
    private static volatile Method prefSetInt;
    private static volatile Method prefGetString;

    /**
     * The androidx Preference class and Chrome's switch preference class, filled by
     * resolvePreferenceReflection and shared by every settings helper.
     */
    private static volatile Class<?> prefClass;
    private static volatile Class<?> switchPrefClass;

    /**
     * Becomes true only at the end of a resolve in which prefClass was found. A lookup that misses
     * Preference is therefore tried again on the next call.
     */
    private static volatile boolean prefApiResolved;

    /**
     * Static (Profile) -> String method of DownloadDialogBridge. The showDialog hook calls it only
     * to route a PrefService access through the capture hook.
     */
    private static volatile Method bridgeGetDefaultDir;

    /**
     * prefGetSummary shares its shape with the title getter, and the summary and title setters share
     * the (CharSequence) -> void shape, so probeSummaryAndTitleMethods tells them apart at runtime.
     */
    private static volatile Method prefGetSummary;
    private static volatile Method prefSetSummary;
    private static volatile Method prefSetTitle;
    private static volatile Method prefSetKey;
    private static volatile Method prefSetChecked;

    /**
     * prefKeyField is found by the probe. The two listener fields and the summary provider field
     * are found as fields whose interface type declares exactly one method of the matching shape.
     */
    private static volatile Field prefKeyField;
    private static volatile Field prefSummaryProviderField;
    private static volatile Field prefChangeListenerField;
    private static volatile Field prefClickListenerField;

    /**
     * Cached once addPrefToScreen has confirmed that a method really appends the preference to the
     * group's list. Later calls then invoke it directly.
     */
    private static volatile Method prefGroupAdd;

    /**
     * True for a (String, int) setter and false for an (int, String) setter. setChromePromptStatus
     * uses it to order the arguments.
     */
    private static volatile boolean prefSetIntKeyFirst;

    /**
     * Entry point with three routes tried in turn. Each route returns once it is set up, so only
     * one waiting strategy is ever installed.
     */
    static void install(XC_LoadPackage.LoadPackageParam lpparam) {
        ClassLoader initialLoader = lpparam.classLoader;
        // Succeeds at once when DownloadDialogBridge is already visible to the app's base loader.
        if (tryAttachToChromeLoader(initialLoader)) {
            Log.i(TAG, "Chrome embedded download hooks attached directly for " + lpparam.packageName);
            return;
        }

        // When Chrome's code lives in a split, every static BundleUtils method shaped (String) ->
        // ClassLoader or (String) -> Context is hooked. This catches the loader the moment the
        // "chrome" split is created.
        Class<?> bundleUtils = XposedHelpers.findClassIfExists(
                "org.chromium.base.BundleUtils", initialLoader);
        if (bundleUtils != null) {
            Method[] methods = bundleUtils.getDeclaredMethods();
            int hooked = 0;
            for (Method method : methods) {
                Class<?>[] parameters = method.getParameterTypes();
                Class<?> returnType = method.getReturnType();
                if (!Modifier.isStatic(method.getModifiers()) ||
                        parameters.length != 1 ||
                        parameters[0] != String.class ||
                        (returnType != ClassLoader.class && returnType != Context.class)) {
                    continue;
                }
                XposedBridge.hookMethod(method, new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        Object splitName = param.args[0];
                        // Only the split named "chrome" is expected to carry the download classes,
                        // so results for other splits are ignored.
                        if (!"chrome".equals(splitName)) return;
                        Object result = param.getResult();
                        // Handles both return shapes: a ClassLoader is used directly and a Context
                        // supplies its loader. Anything else becomes null, which
                        // tryAttachToChromeLoader rejects.
                        ClassLoader loader = result instanceof ClassLoader
                                ? (ClassLoader) result
                                : result instanceof Context ? ((Context) result).getClassLoader() : null;
                        tryAttachToChromeLoader(loader);
                    }
                });
                hooked++;
            }
            // This return runs whatever the hook count is, so ContextImpl is hooked only when
            // BundleUtils itself is absent.
            Log.i(TAG, "Waiting for Chrome split ClassLoader via BundleUtils (" + hooked + " hooks)");
            return;
        }

        // Last route is the platform's createContextForSplit. If hooking it throws, the error is
        // only logged and no download hooks are installed.
        try {
            XposedHelpers.findAndHookMethod("android.app.ContextImpl", initialLoader,
                    "createContextForSplit", String.class, new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) {
                            Object splitName = param.args[0];
                            if (!"chrome".equals(splitName)) return;
                            Object result = param.getResult();
                            if (result instanceof Context) {
                                tryAttachToChromeLoader(((Context) result).getClassLoader());
                            }
                        }
                    });
            Log.i(TAG, "Waiting for Chrome split ClassLoader via ContextImpl");
        } catch (Throwable throwable) {
            Log.w(TAG, "Could not hook ContextImpl.createContextForSplit: " + throwable.getMessage());
        }
    }

    /**
     * Returns false for a null loader or one without DownloadDialogBridge. For a loader already in
     * hookedLoaders it returns true without hooking again. Otherwise it installs all five hook
     * groups and returns true.
     */
    private static boolean tryAttachToChromeLoader(ClassLoader classLoader) {
        if (classLoader == null) return false;
        Class<?> bridge = XposedHelpers.findClassIfExists(
                "org.chromium.chrome.browser.download.DownloadDialogBridge", classLoader);
        if (bridge == null) return false;

        synchronized (hookedLoaders) {
            // add returns false for a loader already seen. Only the caller whose add succeeds goes
            // on to install hooks.
            if (!hookedLoaders.add(classLoader)) return true;
        }

        // hookPrefService runs first so the PrefService method cache is filled before any dialog
        // or settings hook can use it. hookDownloadSettings resolves the Preference reflection
        // before its shape checks read prefClass.
        hookPrefService(classLoader);
        hookDownloadDialogBridge(classLoader);
        hookDownloadSettings(classLoader);
        hookDownloadLocationPreference(classLoader);
        hookDownloadController(classLoader);
        Log.i(TAG, "Chrome embedded download hooks attached on ClassLoader: "
                + classLoader.getClass().getSimpleName());
        return true;
    }

    private static void hookPrefService(ClassLoader loader) {
        Class<?> prefService = XposedHelpers.findClassIfExists(
                "org.chromium.components.prefs.PrefService", loader);
        if (prefService == null) {
            Log.w(TAG, "PrefService class not found");
            return;
        }

        // Scans instance methods by shape only. If several methods share a shape, the last one in
        // declaration order is kept.
        for (Method method : prefService.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers())) continue;
            Class<?>[] p = method.getParameterTypes();
            if (p.length == 1 && p[0] == String.class && method.getReturnType() == String.class) {
                prefGetString = method;
                prefGetString.setAccessible(true);
            } else if (p.length == 1 && p[0] == String.class && method.getReturnType() == int.class) {
                prefGetInt = method;
                prefGetInt.setAccessible(true);
            } else if (p.length == 2 && p[0] == int.class && p[1] == String.class
                    && method.getReturnType() == void.class) {
                prefSetInt = method;
                prefSetInt.setAccessible(true);
                // An (int, String) setter means the value comes first, so prefSetIntKeyFirst is
                // false. The branch below handles the (String, int) order.
                prefSetIntKeyFirst = false;
            } else if (p.length == 2 && p[0] == String.class && p[1] == int.class
                    && method.getReturnType() == void.class) {
                prefSetInt = method;
                prefSetInt.setAccessible(true);
                prefSetIntKeyFirst = true;
            }
        }

        // Runs before every matched getter or setter. The receiver is recorded whenever any
        // argument is a String starting with "download.", so the profile's PrefService is at hand
        // without needing to know how Chrome obtains it.
        XC_MethodHook capture = new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                if (param.thisObject == null || param.args == null) return;
                for (Object arg : param.args) {
                    if (arg instanceof String && ((String) arg).startsWith("download.")) {
                        profilePrefService = param.thisObject;
                        return;
                    }
                }
            }
        };

        // Each found accessor gets the same capture hook. Missing ones are skipped, which leaves
        // the matching status calls inert.
        if (prefGetString != null) XposedBridge.hookMethod(prefGetString, capture);
        if (prefGetInt != null) XposedBridge.hookMethod(prefGetInt, capture);
        if (prefSetInt != null) XposedBridge.hookMethod(prefSetInt, capture);
    }

    /**
     * Reads the int stored under PREF_PROMPT_ANDROID. It returns -1 when no PrefService was
     * captured, no getter was found, or the call throws. -1 matches none of the sync branches in
     * refreshRouterPreferences.
     */
    private static int getChromePromptStatus() {
        Object ps = profilePrefService;
        if (ps == null || prefGetInt == null) return -1;
        try {
            return (Integer) prefGetInt.invoke(ps, PREF_PROMPT_ANDROID);
        } catch (Throwable throwable) {
            Log.w(TAG, "getChromePromptStatus failed: " + throwable.getMessage());
            return -1;
        }
    }

    /**
     * Writes the prompt status through the captured PrefService. It does nothing before capture,
     * and any reflection failure is only logged.
     */
    private static void setChromePromptStatus(int status) {
        Object ps = profilePrefService;
        if (ps == null || prefSetInt == null) return;
        try {
            if (prefSetIntKeyFirst) {
                prefSetInt.invoke(ps, PREF_PROMPT_ANDROID, status);
            } else {
                prefSetInt.invoke(ps, status, PREF_PROMPT_ANDROID);
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "setChromePromptStatus failed: " + throwable.getMessage());
        }
    }

    /**
     * Replaces Chrome's location dialog: showDialog is short-circuited and the custom dialog later
     * finishes the bridge through its (String, boolean) method or cancels it.
     */
    private static void hookDownloadDialogBridge(ClassLoader loader) {
        Class<?> bridgeClass = XposedHelpers.findClassIfExists(
                "org.chromium.chrome.browser.download.DownloadDialogBridge", loader);
        if (bridgeClass == null) {
            Log.w(TAG, "DownloadDialogBridge not found");
            return;
        }

        Method showMethod = null;
        Method completeMethod = null;
        // Picks methods by shape: showDialog with six parameters, the instance (String, boolean)
        // method used as the completion call, and the static (Profile) -> String method.
        for (Method m : bridgeClass.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if ("showDialog".equals(m.getName()) && p.length == 6) {
                showMethod = m;
            } else if (!Modifier.isStatic(m.getModifiers()) && p.length == 2
                    && p[0] == String.class && p[1] == boolean.class) {
                completeMethod = m;
            } else if (Modifier.isStatic(m.getModifiers()) && p.length == 1
                    && "org.chromium.chrome.browser.profiles.Profile".equals(p[0].getName())
                    && m.getReturnType() == String.class) {
                bridgeGetDefaultDir = m;
                bridgeGetDefaultDir.setAccessible(true);
            }
        }

        // Without both showDialog and the completion method, the prompt could not be suppressed
        // and later finished, so nothing is hooked.
        if (showMethod == null || completeMethod == null) {
            Log.w(TAG, "DownloadDialogBridge methods missing: show="
                    + showMethod + " complete=" + completeMethod);
            return;
        }
        completeMethod.setAccessible(true);
        final Method complete = completeMethod;

        XposedBridge.hookMethod(showMethod, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                Object bridge = param.thisObject;
                // Argument positions used from the six-parameter showDialog: 0 window, 1 total
                // bytes, 4 suggested path, 5 profile. Positions 2 and 3 are not read.
                Object windowAndroid = param.args[0];
                long totalBytes = (Long) param.args[1];
                String suggestedPath = (String) param.args[4];
                Object profile = param.args[5];

                // If the PrefService is still unknown, the bridge's static Profile -> String
                // method is called and its result thrown away. Any PrefService access it makes
                // with a "download." key then passes through the capture hook.
                if (profilePrefService == null && profile != null && bridgeGetDefaultDir != null) {
                    try {
                        bridgeGetDefaultDir.invoke(null, profile);
                    } catch (Throwable ignored) {
                    }
                }

                Activity activity = extractActivity(windowAndroid);
                // Without a live Activity the hook returns before setResult, so Chrome's own
                // showDialog runs unchanged.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

                // Copies the window and profile into the bridge's fields of those types before the
                // original method is skipped. invokeBridgeCancel later reads the WindowAndroid
                // field.
                setFieldByType(bridge, windowAndroid, "org.chromium.ui.base.WindowAndroid");
                setFieldByType(bridge, profile, "org.chromium.chrome.browser.profiles.Profile");
                Log.i(TAG, "Intercepted DownloadDialogBridge.showDialog suggested="
                        + suggestedPath + " bytes=" + totalBytes);

                // Setting a result in a before-hook skips Chrome's showDialog entirely. The bridge
                // is left waiting for complete or cancel from the custom dialog.
                param.setResult(null);

                // Posted rather than run inline, so the hooked call returns before any dialog work
                // starts.
                UI.post(() -> showEmbeddedSaveDialog(activity, bridge, complete, totalBytes, suggestedPath));
            }
        });

        try {
            // When Chrome destroys a bridge, its dialog is taken out of activeDialogs and
            // dismissed on the main thread. Dismissing fires the dialog's dismiss listener, which
            // cancels through the bridge if Download was never pressed.
            XposedHelpers.findAndHookMethod(bridgeClass, "destroy", new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    Dialog dialog = activeDialogs.remove(param.thisObject);
                    if (dialog != null) UI.post(() -> {
                        try {
                            dialog.dismiss();
                        } catch (Throwable ignored) {
                        }
                    });
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Calls each public no-argument method of the window that returns a WeakReference. It returns
     * the first referent that is an Activity, or null if none match, all are cleared, or the calls
     * throw.
     */
    private static Activity extractActivity(Object windowAndroid) {
        if (windowAndroid == null) return null;
        for (Method method : windowAndroid.getClass().getMethods()) {
            if (method.getParameterTypes().length != 0
                    || !WeakReference.class.isAssignableFrom(method.getReturnType())) {
                continue;
            }
            try {
                WeakReference<?> weak = (WeakReference<?>) method.invoke(windowAndroid);
                Object target = weak == null ? null : weak.get();
                if (target instanceof Activity) return (Activity) target;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Writes value into the first declared field whose type name matches exactly. Inherited fields
     * aren't searched, and a null instance or value changes nothing.
     */
    private static void setFieldByType(Object instance, Object value, String typeName) {
        if (instance == null || value == null) return;
        for (Field field : instance.getClass().getDeclaredFields()) {
            if (!field.getType().getName().equals(typeName)) continue;
            try {
                field.setAccessible(true);
                field.set(instance, value);
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Finishes the bridge by calling its (String, boolean) method with the chosen path and true. A
     * failure is only logged.
     */
    private static void invokeBridgeComplete(Object bridge, Method completeMethod, String finalPath) {
        try {
            completeMethod.invoke(bridge, finalPath, true);
        } catch (Throwable throwable) {
            Log.e(TAG, "invokeBridgeComplete failed: " + throwable.getMessage(), throwable);
        }
    }

    /**
     * Cancels without a named cancel method. It takes the last non-null field that is not
     * primitive, String, Profile or WindowAndroid as the candidate object, then calls that
     * object's (PropertyModel, int) methods with null and 2.
     */
    private static void invokeBridgeCancel(Object bridge) {
        try {
            Object model = null;
            Field windowAndroidField = null;
            for (Field field : bridge.getClass().getDeclaredFields()) {
                // Every declared field is made accessible here, because both the WindowAndroid
                // field and the candidate object are read below.
                field.setAccessible(true);
                Class<?> type = field.getType();
                if ("org.chromium.ui.base.WindowAndroid".equals(type.getName())) {
                    windowAndroidField = field;
                } else if (!type.isPrimitive() && type != String.class
                        && !"org.chromium.chrome.browser.profiles.Profile".equals(type.getName())) {
                    Object value = field.get(bridge);
                    if (value != null) model = value;
                }
            }
            // No candidate object means there is nothing to call, so the method returns quietly.
            if (model == null) return;
            for (Method method : model.getClass().getDeclaredMethods()) {
                Class<?>[] params = method.getParameterTypes();
                if (params.length == 2 && params[1] == int.class
                        && "org.chromium.ui.modelutil.PropertyModel".equals(params[0].getName())) {
                    method.setAccessible(true);
                    // Each matching method is invoked before the window check, so at least one
                    // call always happens before the loop can stop early.
                    method.invoke(model, null, 2);
                    // Stop once the bridge has dropped its window reference.
                    if (windowAndroidField != null && windowAndroidField.get(bridge) == null) return;
                }
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "invokeBridgeCancel failed: " + throwable.getMessage());
        }
    }

    /**
     * Turns Chrome's suggested path into a directory and a file name, loads router state on IO,
     * then on the main thread shows the custom dialog or falls back to Chrome's path.
     */
    private static void showEmbeddedSaveDialog(Activity activity,
                                               Object bridge,
                                               Method completeMethod,
                                               long totalBytes,
                                               String chromeSuggestedPath) {
        // A null suggestion becomes a fixed path under shared storage. For example,
        // "/storage/emulated/0/Download/report.pdf" yields parentDir ".../Download" and the name
        // "report.pdf".
        File suggested = new File(chromeSuggestedPath == null
                ? "/storage/emulated/0/Download/download" : chromeSuggestedPath);
        // A bare name with no parent uses FolderAccess's default download directory. An empty name
        // becomes "download".
        String parentDir = suggested.getParent() == null
                ? FolderAccess.defaultDownloadDir().getAbsolutePath() : suggested.getParent();
        String suggestedName = suggested.getName().isEmpty() ? "download" : suggested.getName();

        IO.execute(() -> {
            Bundle state = null;
            try {
                state = activity.getContentResolver().call(RouterBridgeProvider.URI, "getState", null, null);
            } catch (Throwable throwable) {
                Log.w(TAG, "Bridge getState failed: " + throwable.getMessage());
            }
            final Bundle finalState = state;
            UI.post(() -> {
                // The Activity closed while state was loading, so the bridge is cancelled instead
                // of showing UI on a dead window.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    invokeBridgeCancel(bridge);
                    return;
                }
                // If the router is unreachable or reports an error, the bridge is still completed,
                // using Chrome's own suggested path unchanged.
                if (finalState == null || finalState.containsKey("error")) {
                    invokeBridgeComplete(bridge, completeMethod, chromeSuggestedPath);
                    return;
                }
                renderSaveDialog(activity, bridge, completeMethod, totalBytes,
                        parentDir, suggestedName, finalState);
            });
        });
    }

    /**
     * Builds the whole dialog in code: a file name field, a destination row backed by a one-slot
     * Selection array that chips and the folder explorer overwrite, recent-destination chips, a
     * fixed-destination checkbox, and Cancel and Download buttons. The done flag keeps this dialog
     * from both completing and cancelling the same bridge.
     */
    private static void renderSaveDialog(Activity activity,
                                         Object bridge,
                                         Method completeMethod,
                                         long totalBytes,
                                         String parentDir,
                                         String suggestedName,
                                         Bundle state) {
        // Night mode is read from the Activity's configuration. It picks between the two values of
        // each palette color below.
        boolean dark = (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        int surface = Color.parseColor(dark ? "#1E2220" : "#FFFFFF");
        int field = Color.parseColor(dark ? "#282E2B" : "#F1F4F0");
        int text = Color.parseColor(dark ? "#EDF3EE" : "#1B241E");
        int muted = Color.parseColor(dark ? "#9AA8A0" : "#5E6B63");
        int accent = Color.parseColor(dark ? "#A8C7FA" : "#1A73E8");
        int chip = Color.parseColor(dark ? "#233247" : "#E8F0FE");
        // The dp sizes below are multiplied by this value and rounded. For example, 22 dp at
        // density 2.75 gives 60.5, which rounds to 61 px.
        float density = activity.getResources().getDisplayMetrics().density;

        // A one-element array, so lambdas can replace the current destination. Missing state keys
        // fall back to the default tree URI, "Downloads", "On device", an empty path, and
        // isDefault true.
        Selection[] choice = new Selection[]{
                new Selection(state.getString("tree", FolderAccess.defaultDownloadUri().toString()),
                        state.getString("label", "Downloads"),
                        state.getString("provider", "On device"),
                        state.getStringArrayList("path") != null
                                ? state.getStringArrayList("path") : new ArrayList<>(),
                        state.getBoolean("isDefault", true))
        };
        // Set once either Download is accepted or a dismissal has cancelled. It is checked by both
        // paths, so the bridge gets at most one outcome from this dialog.
        boolean[] done = new boolean[]{false};

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Registered before the dialog is shown, so the destroy hook can dismiss it even while it
        // is opening.
        activeDialogs.put(bridge, dialog);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Math.round(22 * density), Math.round(20 * density),
                Math.round(22 * density), Math.round(18 * density));
        GradientDrawable rootBackground = new GradientDrawable();
        rootBackground.setColor(surface);
        rootBackground.setCornerRadius(24 * density);
        root.setBackground(rootBackground);

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = styledText(activity, "Download file", 20, true, text);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The size chip appears only for a positive byte count. A total of 0 or below shows no
        // chip.
        if (totalBytes > 0) {
            TextView sizeChip = styledText(activity, Formatter.formatShortFileSize(activity, totalBytes),
                    12, true, accent);
            sizeChip.setPadding(Math.round(10 * density), Math.round(4 * density),
                    Math.round(10 * density), Math.round(4 * density));
            GradientDrawable chipBg = new GradientDrawable();
            chipBg.setColor(chip);
            chipBg.setCornerRadius(12 * density);
            sizeChip.setBackground(chipBg);
            header.addView(sizeChip);
        }
        root.addView(header);
        addGap(activity, root, Math.round(14 * density));

        TextView nameLabel = styledText(activity, "File name", 12, true, muted);
        root.addView(nameLabel);
        addGap(activity, root, Math.round(6 * density));
        EditText nameInput = new EditText(activity);
        nameInput.setSingleLine(true);
        nameInput.setText(suggestedName);
        nameInput.setTextSize(15);
        nameInput.setTextColor(text);
        nameInput.setPadding(Math.round(14 * density), Math.round(11 * density),
                Math.round(14 * density), Math.round(11 * density));
        GradientDrawable fieldBg = new GradientDrawable();
        fieldBg.setColor(field);
        fieldBg.setCornerRadius(12 * density);
        nameInput.setBackground(fieldBg);
        root.addView(nameInput, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addGap(activity, root, Math.round(16 * density));
        TextView saveToLabel = styledText(activity, "Save to", 12, true, muted);
        root.addView(saveToLabel);
        addGap(activity, root, Math.round(6 * density));

        LinearLayout destinationRow = new LinearLayout(activity);
        destinationRow.setOrientation(LinearLayout.HORIZONTAL);
        destinationRow.setGravity(Gravity.CENTER_VERTICAL);
        destinationRow.setPadding(Math.round(14 * density), Math.round(12 * density),
                Math.round(12 * density), Math.round(12 * density));
        GradientDrawable destinationBg = new GradientDrawable();
        destinationBg.setColor(field);
        destinationBg.setCornerRadius(14 * density);
        // The ripple uses the text color with its alpha byte replaced by 0x20. For example,
        // 0xFF1B241E becomes 0x201B241E, a faint overlay of the same hue.
        destinationRow.setBackground(new RippleDrawable(
                ColorStateList.valueOf(text & 0x00FFFFFF | 0x20000000), destinationBg, destinationBg));

        LinearLayout destinationText = new LinearLayout(activity);
        destinationText.setOrientation(LinearLayout.VERTICAL);
        TextView destinationTitle = styledText(activity, "", 15, true, text);
        TextView destinationPath = styledText(activity, "", 12, false, muted);
        destinationPath.setMaxLines(2);
        // Middle ellipsis keeps both the provider at the start and the last folder at the end of a
        // long breadcrumb visible.
        destinationPath.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        destinationText.addView(destinationTitle);
        addGap(activity, destinationText, Math.round(2 * density));
        destinationText.addView(destinationPath);
        destinationRow.addView(destinationText,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView browse = styledText(activity, "Change", 13, true, accent);
        browse.setPadding(Math.round(12 * density), Math.round(8 * density),
                Math.round(12 * density), Math.round(8 * density));
        GradientDrawable browseBackground = new GradientDrawable();
        browseBackground.setColor(chip);
        browseBackground.setCornerRadius(12 * density);
        browse.setBackground(browseBackground);
        destinationRow.addView(browse);
        root.addView(destinationRow);

        // Redraws the row from choice[0]. Default destinations show fixed text. Others show
        // "provider · segments" joined by " › ", falling back to the label for an empty path. For
        // example, provider "Drive" with path ["Drive · Files", "Work"] shows "Drive · Files ›
        // Work".
        Runnable refreshDestination = () -> {
            Selection c = choice[0];
            destinationTitle.setText(c.isDefault ? "Downloads" : c.label);
            if (c.isDefault) {
                destinationPath.setText("On device \u00b7 Default folder");
            } else {
                String breadcrumb;
                if (c.path == null || c.path.isEmpty()) {
                    breadcrumb = c.label;
                } else {
                    ArrayList<String> parts = new ArrayList<>(c.path);
                    // The provider is shown in front already; drop the Drive
                    // prefix from the first path segment.
                    if (c.provider != null && c.provider.contains("Drive")
                            && parts.get(0).startsWith("Drive \u00b7 ")) {
                        parts.set(0, parts.get(0).substring("Drive \u00b7 ".length()));
                    }
                    breadcrumb = TextUtils.join(" \u203a ", parts);
                }
                destinationPath.setText(c.provider + " \u00b7 " + breadcrumb);
            }
        };
        refreshDestination.run();
        // Both the row and the Change button open EmbeddedFolderExplorer at the current tree with
        // the flag false, unlike the settings hook, which passes true. A pick replaces choice[0]
        // and redraws the row.
        View.OnClickListener chooseDestination = v -> new EmbeddedFolderExplorer(
                activity, choice[0].tree, false, picked -> {
            choice[0] = picked;
            refreshDestination.run();
        }).open();
        destinationRow.setOnClickListener(chooseDestination);
        browse.setOnClickListener(chooseDestination);

        ArrayList<Bundle> recentEntries = state.getParcelableArrayList("recent");
        HorizontalScrollView quickScroll = new HorizontalScrollView(activity);
        quickScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout quickRow = new LinearLayout(activity);
        quickRow.setOrientation(LinearLayout.HORIZONTAL);
        quickRow.setPadding(0, Math.round(10 * density), 0, Math.round(4 * density));

        // The Downloads chip restores the default selection: the default tree URI, the path
        // Internal storage › Download, and isDefault true.
        Runnable selectDownloads = () -> {
            ArrayList<String> path = new ArrayList<>();
            path.add("Internal storage");
            path.add("Download");
            choice[0] = new Selection(FolderAccess.defaultDownloadUri().toString(),
                    "Downloads", "On device", path, true);
            refreshDestination.run();
        };
        addQuickChip(activity, quickRow, "Downloads", field, text, density, selectDownloads);
        // Each recent entry is read as a Bundle. Missing strings become empty and a missing path
        // becomes an empty list. A Drive provider gets a "Drive · " prefix on the chip, so the
        // label "Work" shows as "Drive · Work".
        if (recentEntries != null) for (Bundle recent : recentEntries) {
            String treeUri = recent.getString("tree", "");
            String label = recent.getString("label", "");
            String provider = recent.getString("provider", "");
            ArrayList<String> path = recent.getStringArrayList("path");
            String chipLabel = provider.contains("Drive") ? "Drive \u00b7 " + label : label;
            addQuickChip(activity, quickRow, chipLabel, field, text, density, () -> {
                choice[0] = new Selection(treeUri, label, provider,
                        path == null ? new ArrayList<>() : path, false);
                refreshDestination.run();
            });
        }
        quickScroll.addView(quickRow);
        root.addView(quickScroll);

        addGap(activity, root, Math.round(10 * density));
        // Its state is sent to the router as both saveAsFixed and dontAskAgain, and it also picks
        // the prompt value written back to Chrome.
        CheckBox keepDestination = new CheckBox(activity);
        keepDestination.setText("Don\u2019t ask again (use as fixed destination)");
        keepDestination.setTextSize(13);
        keepDestination.setTextColor(muted);
        keepDestination.setButtonTintList(ColorStateList.valueOf(accent));
        root.addView(keepDestination);

        addGap(activity, root, Math.round(14 * density));
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.END);

        TextView cancel = styledText(activity, "Cancel", 14, true, accent);
        cancel.setPadding(Math.round(18 * density), Math.round(11 * density),
                Math.round(18 * density), Math.round(11 * density));
        GradientDrawable cancelBg = new GradientDrawable();
        cancelBg.setColor(Color.TRANSPARENT);
        cancelBg.setCornerRadius(18 * density);
        cancel.setBackground(new RippleDrawable(ColorStateList.valueOf(
                accent & 0x00FFFFFF | 0x22000000), cancelBg, cancelBg));

        TextView download = styledText(activity, "Download", 14, true,
                dark ? Color.parseColor("#0B1628") : Color.WHITE);
        download.setPadding(Math.round(22 * density), Math.round(11 * density),
                Math.round(22 * density), Math.round(11 * density));
        GradientDrawable downloadBg = new GradientDrawable();
        downloadBg.setColor(accent);
        downloadBg.setCornerRadius(18 * density);
        download.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),
                downloadBg, downloadBg));

        LinearLayout.LayoutParams downloadParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        downloadParams.leftMargin = Math.round(10 * density);
        actions.addView(cancel);
        actions.addView(download, downloadParams);
        root.addView(actions);

        // Cancel only dismisses the dialog. The actual cancellation happens in the dismiss
        // listener, which is the single path for every non-download close.
        cancel.setOnClickListener(v -> dialog.dismiss());
        download.setOnClickListener(v -> {
            // Guards against a second tap while the IO registration is still running.
            if (done[0]) return;
            String name = nameInput.getText().toString().trim();
            // Rejects empty names and any containing a slash or backslash, so the result stays a
            // single path component inside parentDir.
            if (name.isEmpty() || name.contains("/") || name.contains("\\")) {
                nameInput.setError("Enter a valid file name");
                return;
            }
            // Marked done before the async work starts, so a dismissal during the bridge call
            // won't also cancel the download.
            done[0] = true;
            download.setEnabled(false);
            download.setAlpha(0.6F);
            Selection committed = choice[0];
            boolean dontAsk = keepDestination.isChecked();
            // On IO, registers the download with the router, passing the chosen destination. A
            // localName in the reply replaces the typed name. A failed call is only logged and the
            // typed name is kept.
            IO.execute(() -> {
                String finalName = name;
                try {
                    Bundle request = new Bundle();
                    request.putString("desiredName", finalName);
                    request.putString("tree", committed.tree);
                    request.putString("label", committed.label);
                    request.putString("provider", committed.provider);
                    request.putStringArrayList("path", committed.path);
                    request.putBoolean("saveAsFixed", dontAsk);
                    request.putBoolean("dontAskAgain", dontAsk);
                    Bundle reply = activity.getContentResolver().call(RouterBridgeProvider.URI,
                            "registerDownload", null, request);
                    if (reply != null && reply.getString("localName") != null)
                        finalName = reply.getString("localName");
                } catch (Throwable throwable) {
                    Log.w(TAG, "registerDownload failed: " + throwable.getMessage());
                }
                // The final path always sits in Chrome's suggested directory. The chosen
                // destination reaches the router only through the registerDownload request.
                String finalPath = new File(parentDir, finalName).getAbsolutePath();
                UI.post(() -> {
                    // Syncs Chrome's prompt pref with the checkbox: checked writes
                    // PROMPT_DONT_SHOW and unchecked writes PROMPT_SHOW_PREFERENCE.
                    setChromePromptStatus(dontAsk ? PROMPT_DONT_SHOW : PROMPT_SHOW_PREFERENCE);
                    // Removed before dismissing, so a later destroy hook finds nothing to dismiss
                    // for this bridge.
                    activeDialogs.remove(bridge);
                    try {
                        dialog.dismiss();
                    } catch (Throwable ignored) {
                    }
                    Log.i(TAG, "Completing Chrome download -> " + finalPath
                            + " (dest=" + committed.provider + "/" + committed.label
                            + ", dontAsk=" + dontAsk + ")");
                    invokeBridgeComplete(bridge, completeMethod, finalPath);
                });
            });
        });

        // Any dismissal not preceded by an accepted Download cancels the bridge once. This covers
        // Cancel, back, and the destroy hook.
        dialog.setOnDismissListener(d -> {
            activeDialogs.remove(bridge);
            if (!done[0]) {
                done[0] = true;
                invokeBridgeCancel(bridge);
            }
        });
        dialog.setContentView(root);
        dialog.show();

        // Sized after show. The transparent window background lets the rounded root show through.
        // Width is the screen minus 20 dp per side, capped at 440 dp. For example, 1080 px at
        // density 3 gives min(960, 1320) = 960 px.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int margin = Math.round(20 * density);
            int maxWidth = Math.round(440 * density);
            window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels
                    - margin * 2, maxWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Makes one single-line chip capped at 160 dp wide with its end ellipsized, and appends it to
     * the row with an 8 dp right gap. Tapping it runs click.
     */
    private static void addQuickChip(Activity activity, LinearLayout row, String text, int background,
                                     int color, float density, Runnable click) {
        TextView chip = styledText(activity, text, 12, true, color);
        chip.setSingleLine(true);
        chip.setMaxWidth(Math.round(160 * density));
        chip.setEllipsize(TextUtils.TruncateAt.END);
        chip.setPadding(Math.round(12 * density), Math.round(7 * density),
                Math.round(12 * density), Math.round(7 * density));
        GradientDrawable back = new GradientDrawable();
        back.setColor(background);
        back.setCornerRadius(16 * density);
        chip.setBackground(new RippleDrawable(ColorStateList.valueOf(
                color & 0x00FFFFFF | 0x22000000), back, back));
        LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chipParams.rightMargin = Math.round(8 * density);
        chip.setOnClickListener(v -> click.run());
        row.addView(chip, chipParams);
    }

    /**
     * bold selects the sans-serif-medium family rather than a bold style, and font padding is
     * turned off so the dp paddings set by callers set the spacing.
     */
    private static TextView styledText(Context context, String text, int sp, boolean bold, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif",
                Typeface.NORMAL));
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Inserts a 1 px wide view of the given height as vertical spacing in a vertical LinearLayout.
     */
    private static void addGap(Context context, LinearLayout parent, int px) {
        View gap = new View(context);
        parent.addView(gap, new LinearLayout.LayoutParams(1, px));
    }

    /**
     * Hooks DownloadSettings methods chosen purely by shape. It returns early without hooks if
     * either settings class is missing, and a missing Profile class disables only the first rule.
     */
    private static void hookDownloadSettings(ClassLoader loader) {
        Class<?> settingsClass = XposedHelpers.findClassIfExists(
                "org.chromium.chrome.browser.download.settings.DownloadSettings", loader);
        Class<?> locationPrefCls = XposedHelpers.findClassIfExists(
                "org.chromium.chrome.browser.download.settings.DownloadLocationPreference", loader);
        Class<?> profileClass = XposedHelpers.findClassIfExists(
                "org.chromium.chrome.browser.profiles.Profile", loader);
        if (settingsClass == null || locationPrefCls == null) {
            Log.w(TAG, "DownloadSettings classes not found");
            return;
        }

        resolvePreferenceReflection(loader);

        for (Method method : settingsClass.getDeclaredMethods()) {
            final Class<?>[] p = method.getParameterTypes();

            // Every static (Profile) -> boolean method is forced to return false before it runs.
            if (Modifier.isStatic(method.getModifiers()) && p.length == 1
                    && profileClass != null && p[0] == profileClass && method.getReturnType() == boolean.class) {
                XposedBridge.hookMethod(method, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        param.setResult(false);
                    }
                });
            }

            // After an instance method taking a String and a Bundle, in either order, runs, the
            // router preferences are attached to the fragment's screen.
            if (!Modifier.isStatic(method.getModifiers()) && p.length == 2
                    && ((p[0] == String.class && p[1] == Bundle.class)
                    || (p[0] == Bundle.class && p[1] == String.class))) {
                XposedBridge.hookMethod(method, new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        attachRouterPreferences(param.thisObject, locationPrefCls);
                    }
                });
            }

            // Matches methods whose single parameter type is a supertype of
            // DownloadLocationPreference, excluding Object and Preference itself. When called with
            // a DownloadLocationPreference and a reachable Activity, Chrome's handling is skipped
            // and EmbeddedFolderExplorer opens instead.
            if (!Modifier.isStatic(method.getModifiers()) && p.length == 1
                    && p[0].isAssignableFrom(locationPrefCls) && p[0] != Object.class
                    && (prefClass == null || p[0] != prefClass)) {
                XposedBridge.hookMethod(method, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        Object locationPref = param.args[0];
                        if (!locationPrefCls.isInstance(locationPref)) return;
                        Activity activity = findFragmentActivity(param.thisObject);
                        if (activity == null) return;
                        param.setResult(null);
                        IO.execute(() -> {
                            Bundle state = safeBridgeCall(activity, "getState", null);
                            // A missing state or tree leaves an empty string, which is passed on
                            // as the explorer's starting tree.
                            String currentTree = state == null ? "" : state.getString("tree", "");
                            UI.post(() -> {
                                if (activity.isFinishing() || activity.isDestroyed()) return;
                                // On pick, the location summary is updated at once, then the
                                // router preferences are reloaded from bridge state.
                                new EmbeddedFolderExplorer(activity, currentTree, true, picked -> {
                                    applyLocationSummary(locationPref, picked.provider, picked.label,
                                            picked.path, picked.isDefault);
                                    refreshRouterPreferences(param.thisObject);
                                }).open();
                            });
                        });
                    }
                });
            }

            // After a (Preference, Object) -> boolean method runs for the key
            // location_prompt_enabled with a Boolean value, both Chrome's prompt pref and the
            // router's askMode are set from that value.
            if (!Modifier.isStatic(method.getModifiers()) && p.length == 2
                    && prefClass != null && p[0] == prefClass && p[1] == Object.class
                    && method.getReturnType() == boolean.class) {
                XposedBridge.hookMethod(method, new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        String key = getPrefKey(param.args[0]);
                        if (!"location_prompt_enabled".equals(key)) return;
                        if (param.args[1] instanceof Boolean) {
                            boolean enabled = (Boolean) param.args[1];
                            setChromePromptStatus(enabled ? PROMPT_SHOW_PREFERENCE : PROMPT_DONT_SHOW);

                            // Mirror the ask switch into the router config.
                            Activity activity = findFragmentActivity(param.thisObject);
                            if (activity != null) {
                                Bundle config = new Bundle();
                                config.putBoolean("askMode", enabled);
                                IO.execute(() -> safeBridgeCall(activity, "setConfig", config));
                            }
                        }
                    }
                });
            }

            // Every other no-argument void instance method, except those named o and c, triggers a
            // refresh after it runs.
            if (!Modifier.isStatic(method.getModifiers()) && p.length == 0
                    && method.getReturnType() == void.class
                    && !("o".equals(method.getName()) || "c".equals(method.getName()))) {
                XposedBridge.hookMethod(method, new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        refreshRouterPreferences(param.thisObject);
                    }
                });
            }
        }
    }

    /**
     * After every no-argument void instance method of DownloadLocationPreference, router state is
     * fetched on IO and the preference's summary is overwritten with the router's destination.
     * Nothing happens on error or without a Context.
     */
    private static void hookDownloadLocationPreference(ClassLoader loader) {
        Class<?> locationPrefCls = XposedHelpers.findClassIfExists(
                "org.chromium.chrome.browser.download.settings.DownloadLocationPreference", loader);
        if (locationPrefCls == null) return;

        resolvePreferenceReflection(loader);

        for (Method method : locationPrefCls.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                    || method.getReturnType() != void.class) continue;
            XposedBridge.hookMethod(method, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    Object locationPref = param.thisObject;
                    Context context = getPrefContext(locationPref);
                    if (context == null) return;
                    IO.execute(() -> {
                        Bundle state = safeBridgeCall(context, "getState", null);
                        if (state == null || state.containsKey("error")) return;
                        UI.post(() -> applyLocationSummary(locationPref,
                                state.getString("provider", "On device"),
                                state.getString("label", "Downloads"),
                                state.getStringArrayList("path"),
                                state.getBoolean("isDefault", true)));
                    });
                }
            });
        }
    }

    /**
     * After each overload of onDownloadCompleted runs, the router receives notifyCompleted with no
     * arguments. Errors from hooking are ignored, so a missing method just means no notification.
     */
    private static void hookDownloadController(ClassLoader loader) {
        Class<?> controller = XposedHelpers.findClassIfExists(
                "org.chromium.chrome.browser.download.DownloadController", loader);
        if (controller == null) return;
        try {
            XposedBridge.hookAllMethods(controller, "onDownloadCompleted", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    Context app = getApplicationContextSafe();
                    if (app != null) IO.execute(() -> safeBridgeCall(app, "notifyCompleted", null));
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Obtains the current Application through ActivityThread.currentApplication by reflection. It
     * returns null on any failure.
     */
    private static Context getApplicationContextSafe() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * Synchronized, and skipped after one full success, so the scan runs once per process. Classes
     * from the first loader to succeed stay cached.
     */
    private static synchronized void resolvePreferenceReflection(ClassLoader loader) {
        if (prefApiResolved) return;

        prefClass = XposedHelpers.findClassIfExists("androidx.preference.Preference", loader);
        switchPrefClass = XposedHelpers.findClassIfExists(
                "org.chromium.components.browser_ui.settings.ChromeSwitchPreference", loader);

        if (prefClass == null) {
            return;
        }

        // A no-argument CharSequence method becomes the summary getter and a (String) -> void
        // method becomes the key setter. If several share a shape, the last in declaration order
        // is kept; the probe then picks the summary getter out from the title getter.
        for (Method m : prefClass.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (Modifier.isStatic(m.getModifiers())) continue;
            if (p.length == 0 && m.getReturnType() == CharSequence.class) {
                prefGetSummary = m;
                prefGetSummary.setAccessible(true);
            } else if (p.length == 1 && p[0] == String.class && m.getReturnType() == void.class) {
                prefSetKey = m;
                prefSetKey.setAccessible(true);
            }
        }

        // Listener fields are those whose interface type declares exactly one method. A
        // (Preference, Object) -> boolean method marks the change listener and (Preference) ->
        // boolean marks the click listener, and (Preference) -> CharSequence the summary provider.
        for (Field field : prefClass.getDeclaredFields()) {
            field.setAccessible(true);
            Class<?> t = field.getType();
            if (!t.isInterface() || t.getDeclaredMethods().length != 1) continue;
            Method sam = t.getDeclaredMethods()[0];
            Class<?>[] sp = sam.getParameterTypes();
            if (sp.length == 2 && sp[0] == prefClass && sp[1] == Object.class
                    && sam.getReturnType() == boolean.class) {
                prefChangeListenerField = field;
            } else if (sp.length == 1 && sp[0] == prefClass && sam.getReturnType() == boolean.class) {
                prefClickListenerField = field;
            } else if (sp.length == 1 && sp[0] == prefClass && sam.getReturnType() == CharSequence.class) {
                prefSummaryProviderField = field;
            }
        }

        // The checked setter is looked up on the switch class's direct superclass, taking the
        // first (boolean) -> void instance method found.
        if (switchPrefClass != null) {
            Class<?> superCls = switchPrefClass.getSuperclass();
            if (superCls != null) {
                for (Method m : superCls.getDeclaredMethods()) {
                    if (Modifier.isStatic(m.getModifiers())) continue;
                    Class<?>[] p = m.getParameterTypes();
                    if (p.length == 1 && p[0] == boolean.class && m.getReturnType() == void.class) {
                        prefSetChecked = m;
                        prefSetChecked.setAccessible(true);
                        break;
                    }
                }
            }
        }

        prefApiResolved = true;
    }

    /**
     * Builds a throwaway Preference with a Context and null attributes, then finds the summary and
     * title setters and the key field by writing values and reading them back. It returns at once
     * if both setters are known, and failures are only logged.
     */
    private static void probeSummaryAndTitleMethods(Context context) {
        if (prefSetSummary != null && prefSetTitle != null) return;
        if (prefClass == null || prefGetSummary == null) return;
        try {
            Constructor<?> ctor = prefClass.getDeclaredConstructor(Context.class, AttributeSet.class);
            ctor.setAccessible(true);
            Object probe = ctor.newInstance(context, null);

            List<Method> charSequenceSetters = new ArrayList<>();
            for (Method m : prefClass.getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers())) continue;
                Class<?>[] p = m.getParameterTypes();
                if (p.length != 1 || p[0] != CharSequence.class || m.getReturnType() != void.class) continue;
                m.setAccessible(true);
                charSequenceSetters.add(m);
            }

            // Only the summary getter asks a summary provider, so one set on the probe tells it from
            // the title getter. It is removed again before the setters are tried.
            if (prefSummaryProviderField != null) {
                prefSummaryProviderField.set(probe, Proxy.newProxyInstance(
                        prefSummaryProviderField.getType().getClassLoader(),
                        new Class[]{prefSummaryProviderField.getType()}, (proxy, method, args) -> "__dr_summary__"));
                for (Method m : prefClass.getDeclaredMethods()) {
                    if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                            || m.getReturnType() != CharSequence.class) continue;
                    m.setAccessible(true);
                    if ("__dr_summary__".equals(String.valueOf(m.invoke(probe)))) prefGetSummary = m;
                }
                prefSummaryProviderField.set(probe, null);
            }

            // Tell the summary setter from the title setter by writing a marker
            // and reading the summary back.
            String marker = "__dr_probe_";
            // Each candidate gets its own token, for example "__dr_probe_0__" then
            // "__dr_probe_1__", so a summary left by an earlier setter can't match. Any setter
            // that doesn't change the summary becomes the title setter, so with more than two
            // candidates the last such one wins.
            int index = 0;
            for (Method m : charSequenceSetters) {
                String token = marker + index + "__";
                m.invoke(probe, token);
                Object current = prefGetSummary.invoke(probe);
                boolean isSummary = token.equals(String.valueOf(current));
                if (isSummary) {
                    prefSetSummary = m;
                } else {
                    prefSetTitle = m;
                }
                index++;
            }

            // Sets a known key through prefSetKey and takes the first declared String field
            // holding it as the key field.
            if (prefSetKey != null && prefKeyField == null) {
                prefSetKey.invoke(probe, "__dr_key__");
                for (Field f : prefClass.getDeclaredFields()) {
                    if (f.getType() == String.class) {
                        f.setAccessible(true);
                        if ("__dr_key__".equals(f.get(probe))) {
                            prefKeyField = f;
                            break;
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "probeSummaryAndTitleMethods failed: " + throwable.getMessage());
        }
    }

    /**
     * Returns the value of the first declared Context field of Preference read from the instance.
     * It returns null when prefClass is unresolved or no such field can be read.
     */
    private static Context getPrefContext(Object prefInstance) {
        if (prefInstance == null || prefClass == null) return null;
        for (Field field : prefClass.getDeclaredFields()) {
            if (field.getType() != Context.class) continue;
            try {
                field.setAccessible(true);
                return (Context) field.get(prefInstance);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Runs the probe lazily the first time a key is needed. It returns null if the key field still
     * can't be found.
     */
    private static String getPrefKey(Object prefInstance) {
        if (prefInstance == null) return null;
        if (prefKeyField == null) {
            Context ctx = getPrefContext(prefInstance);
            if (ctx != null) probeSummaryAndTitleMethods(ctx);
        }
        if (prefKeyField == null) return null;
        try {
            return (String) prefKeyField.get(prefInstance);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Writes a two-part summary with the first part bold. A default destination gives "Downloads
     * On device". Provider "Drive" with path ["Drive · Files", "Work"] gives "Drive  Files ›
     * Work". Nothing is written when the summary setter is unknown.
     */
    private static void applyLocationSummary(Object locationPref, String provider, String label,
                                             ArrayList<String> path, boolean isDefault) {
        if (locationPref == null) return;
        Context context = getPrefContext(locationPref);
        if (context != null) probeSummaryAndTitleMethods(context);
        if (prefSetSummary == null) return;
        try {
            SpannableStringBuilder summary = new SpannableStringBuilder();
            String providerLabel = isDefault ? "Downloads" : provider;
            String locationLabel;
            if (isDefault) {
                locationLabel = "On device";
            } else if (path == null || path.isEmpty()) {
                locationLabel = label;
            } else {
                ArrayList<String> parts = new ArrayList<>(path);
                if (provider != null && provider.contains("Drive")
                        && parts.get(0).startsWith("Drive \u00b7 ")) {
                    parts.set(0, parts.get(0).substring("Drive \u00b7 ".length()));
                }
                locationLabel = TextUtils.join(" \u203a ", parts);
            }
            summary.append(providerLabel).append("  ").append(locationLabel);
            summary.setSpan(new StyleSpan(Typeface.BOLD), 0,
                    providerLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            prefSetSummary.invoke(locationPref, summary);
        } catch (Throwable throwable) {
            Log.w(TAG, "applyLocationSummary failed: " + throwable.getMessage());
        }
    }

    /**
     * Walks the class chain up to Object, calling no-argument methods whose return type is an
     * Activity type. It returns the first non-null Activity, and calls that throw are skipped.
     */
    private static Activity findFragmentActivity(Object fragment) {
        if (fragment == null) return null;

        for (Class<?> cls = fragment.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Method m : cls.getDeclaredMethods()) {
                if (m.getParameterTypes().length != 0) continue;
                if (!Activity.class.isAssignableFrom(m.getReturnType())) continue;
                try {
                    m.setAccessible(true);
                    Object activity = m.invoke(fragment);
                    if (activity instanceof Activity) return (Activity) activity;
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Returns the result of the first no-argument method returning PreferenceScreen that can be
     * invoked, even when that result is null.
     */
    private static Object findPreferenceScreen(Object fragment) {
        if (fragment == null) return null;
        for (Class<?> cls = fragment.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Method m : cls.getDeclaredMethods()) {
                if (m.getParameterTypes().length != 0) continue;
                if (!"androidx.preference.PreferenceScreen".equals(m.getReturnType().getName())) continue;
                try {
                    m.setAccessible(true);
                    return m.invoke(fragment);
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Looks the key up through the first (CharSequence) -> Preference method found on the
     * fragment's class chain. It returns that call's result, which may be null.
     */
    private static Object findPreferenceByKey(Object fragment, String key) {
        if (fragment == null || prefClass == null) return null;
        for (Class<?> cls = fragment.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Method m : cls.getDeclaredMethods()) {
                if (m.getParameterTypes().length != 1) continue;
                if (m.getParameterTypes()[0] != CharSequence.class) continue;
                if (m.getReturnType() != prefClass) continue;
                try {
                    m.setAccessible(true);
                    return m.invoke(fragment, key);
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Once the add method is cached it is called directly. Otherwise each (Preference) instance
     * method of the screen's superclass is called with pref until one leaves pref in the group's
     * first ArrayList field, and that method is then cached.
     */
    private static void addPrefToScreen(Object screen, Object pref) {
        if (screen == null || pref == null) return;
        try {
            if (prefGroupAdd != null) {
                prefGroupAdd.invoke(screen, pref);
                return;
            }
            Class<?> groupCls = screen.getClass().getSuperclass();
            Field listField = null;
            for (Field f : groupCls.getDeclaredFields()) {
                if (f.getType() != ArrayList.class) continue;
                f.setAccessible(true);
                listField = f;
                break;
            }
            for (Method m : groupCls.getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers())) continue;
                if (m.getParameterTypes().length != 1 || m.getParameterTypes()[0] != prefClass) continue;
                m.setAccessible(true);
                m.invoke(screen, pref);
                if (listField != null) {
                    ArrayList<?> list = (ArrayList<?>) listField.get(screen);
                    if (list != null && list.contains(pref)) {
                        prefGroupAdd = m;
                        return;
                    }
                }
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "addPrefToScreen failed: " + throwable.getMessage());
        }
    }

    /**
     * Adds four router preferences to Chrome's download settings screen. If dr_keep_copy is
     * already present, it only refreshes, so recreating the screen never duplicates them.
     */
    private static void attachRouterPreferences(Object fragment, Class<?> locationPrefCls) {
        try {
            Activity activity = findFragmentActivity(fragment);
            Object screen = findPreferenceScreen(fragment);
            if (activity == null || screen == null) return;

            if (switchPrefClass == null || prefClass == null) return;
            probeSummaryAndTitleMethods(activity);
            // All three setters are needed to build labelled, keyed preferences. If any is
            // missing, nothing is added.
            if (prefSetTitle == null || prefSetSummary == null || prefSetKey == null) return;

            if (findPreferenceByKey(fragment, "dr_keep_copy") != null) {
                refreshRouterPreferences(fragment);
                return;
            }

            // The switch is inverted against the config: checked sends move false, so the original
            // file is kept.
            Object keepCopy = createSwitchPref(activity, "dr_keep_copy",
                    "Keep copy in Downloads",
                    "Keep original file in Downloads after moving", checked -> {
                        Bundle config = new Bundle();
                        config.putBoolean("move", !checked);
                        IO.execute(() -> safeBridgeCall(activity, "setConfig", config));
                    });

            Object quietDrive = createSwitchPref(activity, "dr_quiet_drive",
                    "Quiet Drive uploads",
                    "Hide Drive upload progress notifications", checked -> {
                        Bundle config = new Bundle();
                        config.putBoolean("quietDrive", checked);
                        IO.execute(() -> safeBridgeCall(activity, "setConfig", config));
                    });
            // After xEnabled is saved, the preferences are refreshed so the summary shows the new
            // watching or paused text.
            Object xImages = createSwitchPref(activity, "dr_x_images",
                    "X images \u2192 Pictures",
                    "Move completed images from Download/X", checked -> {
                        Bundle config = new Bundle();
                        config.putBoolean("xEnabled", checked);
                        IO.execute(() -> {
                            safeBridgeCall(activity, "setConfig", config);
                            UI.post(() -> refreshRouterPreferences(fragment));
                        });
                    });
            // Tapping the status row checks state first. Without storage access it opens the
            // system all-files access screen for this module's package. Otherwise it asks the
            // router to retry, shows a Toast, and refreshes.
            Object status = createClickPref(activity, "dr_status",
                    "Routing status", "Loading\u2026",
                    () -> IO.execute(() -> {
                        Bundle state = safeBridgeCall(activity, "getState", null);
                        // A missing hasStorageAccess key defaults to true, so a reply without it
                        // goes straight to retry.
                        if (state != null && !state.getBoolean("hasStorageAccess", true)) {
                            // Without file access, open the system screen to grant it.
                            UI.post(() -> {
                                try {
                                    activity.startActivity(new Intent(
                                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                            Uri.parse("package:"
                                                    + ChromeDownloadHook.class.getPackage().getName())));
                                } catch (Throwable ignored) {
                                }
                            });
                            return;
                        }
                        safeBridgeCall(activity, "retry", null);
                        UI.post(() -> {
                            Toast.makeText(activity, "Checking pending transfers\u2026",
                                    Toast.LENGTH_SHORT).show();
                            refreshRouterPreferences(fragment);
                        });
                    }));

            addPrefToScreen(screen, keepCopy);
            addPrefToScreen(screen, quietDrive);
            addPrefToScreen(screen, xImages);
            addPrefToScreen(screen, status);

            refreshRouterPreferences(fragment);
        } catch (Throwable throwable) {
            Log.w(TAG, "attachRouterPreferences failed: " + throwable.getMessage(), throwable);
        }
    }

    /**
     * Builds a Chrome switch preference from a Context. A dynamic proxy stands in as the change
     * listener: it forwards a Boolean new value to the consumer and returns TRUE so the change is
     * accepted.
     */
    private static Object createSwitchPref(Context context, String key, String title,
                                           String summary, BoolConsumer consumer) throws Exception {
        Constructor<?> ctor = switchPrefClass.getDeclaredConstructor(Context.class);
        ctor.setAccessible(true);
        Object pref = ctor.newInstance(context);
        prefSetKey.invoke(pref, key);
        prefSetTitle.invoke(pref, title);
        prefSetSummary.invoke(pref, summary);
        if (prefChangeListenerField != null) {
            Object listener = Proxy.newProxyInstance(
                    prefChangeListenerField.getType().getClassLoader(),
                    new Class[]{prefChangeListenerField.getType()},
                    (proxy, method, args) -> {
                        if (args != null && args.length == 2 && args[1] instanceof Boolean) {
                            consumer.accept((Boolean) args[1]);
                        }
                        return Boolean.TRUE;
                    });
            prefChangeListenerField.set(pref, listener);
        }
        return pref;
    }

    /**
     * Builds a plain Preference whose click listener proxy runs action and returns TRUE. If no
     * click listener field was found, the preference is created without one.
     */
    private static Object createClickPref(Context context, String key, String title,
                                          String summary, Runnable action) throws Exception {
        Constructor<?> ctor = prefClass.getDeclaredConstructor(Context.class, AttributeSet.class);
        ctor.setAccessible(true);
        Object pref = ctor.newInstance(context, null);
        prefSetKey.invoke(pref, key);
        prefSetTitle.invoke(pref, title);
        prefSetSummary.invoke(pref, summary);
        if (prefClickListenerField != null) {
            Object listener = Proxy.newProxyInstance(
                    prefClickListenerField.getType().getClassLoader(),
                    new Class[]{prefClickListenerField.getType()},
                    (proxy, method, args) -> {
                        action.run();
                        return Boolean.TRUE;
                    });
            prefClickListenerField.set(pref, listener);
        }
        return pref;
    }

    /**
     * Reads router state on IO, then on the main thread reconciles the ask setting. A Chrome value
     * of 1 or 2 wins and is pushed to the router. A value of 0 is overwritten from askMode. -1 or
     * any other value leaves both as they are. For example, Chrome 2 with askMode true sends
     * askMode false and shows the switch off.
     */
    private static void refreshRouterPreferences(Object fragment) {
        final Activity activity = findFragmentActivity(fragment);
        if (activity == null) return;

        IO.execute(() -> {
            Bundle s = safeBridgeCall(activity, "getState", null);
            if (s == null || s.containsKey("error")) return;
            final boolean moduleAskMode = s.getBoolean("askMode", false);

            UI.post(() -> {
                try {
                    boolean askMode = moduleAskMode;
                    int chromeStatus = getChromePromptStatus();
                    if (chromeStatus == 0) {
                        setChromePromptStatus(askMode ? PROMPT_SHOW_PREFERENCE : PROMPT_DONT_SHOW);
                    } else if (chromeStatus == PROMPT_SHOW_PREFERENCE) {
                        if (!askMode) {
                            Bundle config = new Bundle();
                            config.putBoolean("askMode", true);
                            IO.execute(() -> safeBridgeCall(activity, "setConfig", config));
                        }
                        askMode = true;
                    } else if (chromeStatus == PROMPT_DONT_SHOW) {
                        if (askMode) {
                            Bundle config = new Bundle();
                            config.putBoolean("askMode", false);
                            IO.execute(() -> safeBridgeCall(activity, "setConfig", config));
                        }
                        askMode = false;
                    }

                    // The ask switch is shown with the reconciled value rather than the raw router
                    // value.
                    Object askPref = findPreferenceByKey(fragment, "location_prompt_enabled");
                    if (askPref != null && prefSetChecked != null) {
                        prefSetChecked.invoke(askPref, askMode);
                    }

                    Object locPref = findPreferenceByKey(fragment, "location_change");
                    if (locPref != null) {
                        applyLocationSummary(locPref,
                                s.getString("provider", "On device"),
                                s.getString("label", "Downloads"),
                                s.getStringArrayList("path"),
                                s.getBoolean("isDefault", true));
                    }

                    Object keepCopy = findPreferenceByKey(fragment, "dr_keep_copy");
                    if (keepCopy != null && prefSetChecked != null) {
                        // Inverted like the keep-copy listener: the switch is on when the router
                        // config has move false, and a missing key counts as move true.
                        prefSetChecked.invoke(keepCopy, !s.getBoolean("move", true));
                    }
                    Object quietDrive = findPreferenceByKey(fragment, "dr_quiet_drive");
                    if (quietDrive != null && prefSetChecked != null) {
                        prefSetChecked.invoke(quietDrive, s.getBoolean("quietDrive", true));
                    }
                    Object xImages = findPreferenceByKey(fragment, "dr_x_images");
                    if (xImages != null && prefSetChecked != null) {
                        boolean enabled = s.getBoolean("xEnabled", false);
                        long moved = s.getLong("xCount", 0);
                        prefSetChecked.invoke(xImages, enabled);
                        // Shows the moved count only when it is positive. For example, enabled
                        // with xCount 5 gives "5 moved · Watching Download/X", and disabled gives
                        // the paused text.
                        prefSetSummary.invoke(xImages, enabled
                                ? (moved > 0 ? moved + " moved \u00b7 Watching Download/X"
                                : "Watching Download/X")
                                : "Paused \u00b7 Download/X \u2192 Pictures");
                    }

                    Object statusPref = findPreferenceByKey(fragment, "dr_status");
                    if (statusPref != null && prefSetSummary != null) {
                        boolean needsAccess = !s.getBoolean("hasStorageAccess", true);
                        String transferStatus = s.getString("status", "");
                        long lastTransfer = s.getLong("lastTransfer", 0);
                        long pendingTransfers = s.getLong("activeTransfers", 0);
                        // Picks the first matching state: missing file access, a status mentioning
                        // waiting, active transfers, the time of the last transfer, then ready.
                        // For example, lastTransfer set with no pending work shows "Last saved
                        // 14:05 to Downloads · Tap to retry".
                        String glance;
                        if (needsAccess) {
                            glance = "File access required \u00b7 Tap to grant";
                        } else if (transferStatus.contains("waiting")
                                || transferStatus.contains("Waiting")) {
                            glance = transferStatus + " \u00b7 Tap to retry";
                        } else if (pendingTransfers > 0) {
                            glance = pendingTransfers
                                    + " transfer(s) in progress \u00b7 Tap to retry";
                        } else if (lastTransfer > 0) {
                            glance = "Last saved "
                                    + DateFormat.format("HH:mm", lastTransfer)
                                    + " to " + s.getString("label", "Downloads")
                                    + " \u00b7 Tap to retry";
                        } else {
                            glance = "Ready \u00b7 Tap to check pending transfers";
                        }
                        prefSetSummary.invoke(statusPref, glance);
                    }
                } catch (Throwable throwable) {
                    Log.w(TAG, "refreshRouterPreferences UI update failed: " + throwable.getMessage());
                }
            });
        });
    }

    /**
     * A ContentResolver call to RouterBridgeProvider that returns null on any failure and logs the
     * method name. Every caller treats null as no state.
     */
    private static Bundle safeBridgeCall(Context context, String method, Bundle args) {
        try {
            return context.getContentResolver().call(RouterBridgeProvider.URI, method, null, args);
        } catch (Throwable throwable) {
            Log.w(TAG, "Bridge call " + method + " failed: " + throwable.getMessage());
            return null;
        }
    }
}
