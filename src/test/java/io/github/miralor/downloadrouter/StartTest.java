package io.github.miralor.downloadrouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.ProviderInfo;

import de.robv.android.xposed.XposedBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Member;

/** LSPosed's part: xposed_init's class hooks each kind of app in scope and leaves others alone. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void eachPackageKindGetsItsHooks() throws Throwable {
        Member attach = ContentProvider.class.getDeclaredMethod(
                "attachInfo", Context.class, ProviderInfo.class);
        Host.loadModule("com.google.android.apps.docs");
        assertTrue(XposedBridge.hookedMembers().contains(attach));
        assertEquals(0, Host.loadModule("com.example.other").size());
        assertTrue(Host.loadModule("com.android.chrome").size() > 0);
    }
}
