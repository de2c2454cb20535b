/*
 * Stand-in for Chrome's download settings screen (Chrome cannot be had here): the ask switch, kept
 * in the profile's download.prompt_for_download_android pref (1 asks, 2 does not), and the
 * location row. Its methods run through the Xposed stand-in, as LSPosed's patched code would.
 */
package org.chromium.chrome.browser.download.settings;

import android.app.Activity;
import android.os.Bundle;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import org.chromium.chrome.browser.profiles.Profile;
import org.chromium.components.browser_ui.settings.ChromeSwitchPreference;

import de.robv.android.xposed.XposedBridge;

public class DownloadSettings extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener {
    static final String PROMPT = "download.prompt_for_download_android";
    private final Profile profile;

    public DownloadSettings(Activity activity, Profile profile) {
        super(activity);
        this.profile = profile;
    }

    /** Builds the screen once; a fragment that is shown again keeps it. */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        XposedBridge.runUnchecked(DownloadSettings.class, "onCreatePreferences",
                new Class<?>[]{Bundle.class, String.class}, this, new Object[]{savedInstanceState, rootKey},
                args -> {
                    if (getPreferenceScreen() != null) return null;
                    setPreferenceScreen(new PreferenceScreen(this));
                    ChromeSwitchPreference ask = new ChromeSwitchPreference(getActivity());
                    ask.setKey("location_prompt_enabled");
                    ask.setTitle("Ask where to save files");
                    ask.setChecked(profile.prefs.getInteger(PROMPT) != 2);
                    ask.setOnPreferenceChangeListener(this);
                    getPreferenceScreen().addPreference(ask);
                    DownloadLocationPreference location = new DownloadLocationPreference(getActivity());
                    location.setKey("location_change");
                    location.setTitle("Download location");
                    getPreferenceScreen().addPreference(location);
                    return null;
                });
    }

    public void onResume() {
        XposedBridge.runUnchecked(DownloadSettings.class, "onResume", new Class<?>[]{}, this,
                new Object[0], args -> null);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return (Boolean) XposedBridge.runUnchecked(DownloadSettings.class, "onPreferenceChange",
                new Class<?>[]{Preference.class, Object.class}, this, new Object[]{preference, newValue}, args -> {
                    if (args[0] == findPreference("location_prompt_enabled"))
                        profile.prefs.setInteger(PROMPT, (Boolean) args[1] ? 1 : 2);
                    return true;
                });
    }

    /** Chrome's own location dialog is not part of the stand-in; the router's replaces it. */
    @Override
    public void onDisplayPreferenceDialog(DialogPreference preference) {
        XposedBridge.runUnchecked(DownloadSettings.class, "onDisplayPreferenceDialog",
                new Class<?>[]{DialogPreference.class}, this, new Object[]{preference}, args -> null);
    }
}
