package io.github.miralor.downloadrouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RouterBridgeProviderTest {
    @Test
    public void callersOutsideTheAllowlistAreRefused() {
        Host.mountStorage();
        Host.grantAllFilesAccess();
        RouterBridgeProvider provider = Robolectric.setupContentProvider(
                RouterBridgeProvider.class, RouterBridgeProvider.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        shadowOf(provider).setCallingPackage("com.example.other");
        assertThrows(SecurityException.class,
                () -> resolver.call(RouterBridgeProvider.URI, "getState", null, null));
        shadowOf(provider).setCallingPackage("com.android.chrome");
        Bundle state = resolver.call(RouterBridgeProvider.URI, "getState", null, null);
        assertEquals(state.toString(), "Downloads", state.getString("label"));
    }
}
