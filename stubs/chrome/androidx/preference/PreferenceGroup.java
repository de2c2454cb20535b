/* Stand-in for androidx.preference's PreferenceGroup as Chrome bundles it: rows in order. */
package androidx.preference;

import android.content.Context;

import java.util.ArrayList;

public class PreferenceGroup extends Preference {
    private final ArrayList<Preference> mPreferences = new ArrayList<>();

    PreferenceGroup(Context context) {
        super(context, null);
    }

    public boolean addPreference(Preference preference) {
        mPreferences.add(preference);
        preference.mFragment = mFragment;
        preference.onAttached();
        return true;
    }

    Preference find(CharSequence key) {
        for (Preference preference : mPreferences)
            if (key.toString().equals(preference.key())) return preference;
        return null;
    }
}
