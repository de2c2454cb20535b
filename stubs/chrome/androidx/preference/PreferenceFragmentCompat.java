/*
 * Stand-in for androidx.preference's PreferenceFragmentCompat as Chrome bundles it: a settings
 * screen shown in an Activity; a tap on a dialog row asks it to show that row's dialog.
 */
package androidx.preference;

import android.app.Activity;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat {
    private final Activity mActivity;
    private PreferenceScreen mScreen;

    protected PreferenceFragmentCompat(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public PreferenceScreen getPreferenceScreen() {
        return mScreen;
    }

    public void setPreferenceScreen(PreferenceScreen screen) {
        mScreen = screen;
    }

    public Preference findPreference(CharSequence key) {
        return mScreen == null ? null : mScreen.find(key);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    public boolean onPreferenceTreeClick(Preference preference) {
        if (!(preference instanceof DialogPreference)) return false;
        onDisplayPreferenceDialog((DialogPreference) preference);
        return true;
    }

    public void onDisplayPreferenceDialog(DialogPreference preference) { }
}
