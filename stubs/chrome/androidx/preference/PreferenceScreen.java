/* Stand-in for androidx.preference's PreferenceScreen as Chrome bundles it: a settings screen's rows. */
package androidx.preference;

public final class PreferenceScreen extends PreferenceGroup {
    public PreferenceScreen(PreferenceFragmentCompat fragment) {
        super(fragment.getActivity());
        mFragment = fragment;
    }
}
