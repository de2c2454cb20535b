package io.github.miralor.downloadrouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.ProviderInfo;

import org.robolectric.RuntimeEnvironment;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Member;
import java.util.HashSet;
import java.util.Set;

/** LSPosed's part: xposed_init's class hooks each kind of app in scope and leaves others alone. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static IXposedHookLoadPackage entry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("xposed_init")))) {
            return (IXposedHookLoadPackage) Class.forName(reader.readLine().trim())
                    .getDeclaredConstructor().newInstance();
        }
    }

    static Set<Member> load(String packageName) throws Throwable {
        Set<Member> before = new HashSet<>(XposedBridge.hookedMembers());
        entry().handleLoadPackage(new XC_LoadPackage.LoadPackageParam(
                packageName, StartTest.class.getClassLoader()));
        Set<Member> added = new HashSet<>(XposedBridge.hookedMembers());
        added.removeAll(before);
        return added;
    }

    @Test
    public void eachPackageKindGetsItsHooks() throws Throwable {
        Member attach = ContentProvider.class.getDeclaredMethod(
                "attachInfo", Context.class, ProviderInfo.class);
        load("com.google.android.apps.docs");
        assertTrue(XposedBridge.hookedMembers().contains(attach));
        assertEquals(0, load("com.example.other").size());
        assertTrue(load("com.android.chrome").size() > 0);
    }
}
