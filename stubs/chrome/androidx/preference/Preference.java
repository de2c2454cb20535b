/*
 * Stand-in for androidx.preference's Preference as Chrome bundles it (Chrome cannot be had here,
 * and no registry serves this copy): a settings row with a key, title and summary that a tap
 * toggles, reports to its listeners, or hands to its settings screen.
 */
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

public class Preference {
    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    public interface SummaryProvider {
        CharSequence provideSummary(Preference preference);
    }

    private final Context mContext;
    private String mKey;
    private CharSequence mTitle;
    private CharSequence mSummary;
    private OnPreferenceChangeListener mOnChangeListener;
    private OnPreferenceClickListener mOnClickListener;
    private SummaryProvider mSummaryProvider;
    PreferenceFragmentCompat mFragment;

    public Preference(Context context, AttributeSet attrs) {
        mContext = context;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
    }

    public void setSummary(CharSequence summary) {
        mSummary = summary;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public CharSequence getSummary() {
        return mSummaryProvider != null ? mSummaryProvider.provideSummary(this) : mSummary;
    }

    String key() {
        return mKey;
    }

    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        mOnChangeListener = listener;
    }

    public boolean callChangeListener(Object newValue) {
        return mOnChangeListener == null || mOnChangeListener.onPreferenceChange(this, newValue);
    }

    /** Called once the preference is on a screen. */
    public void onAttached() { }

    protected void onClick() { }

    /** A tap on the row. */
    public void performClick() {
        onClick();
        if (mOnClickListener != null && mOnClickListener.onPreferenceClick(this)) return;
        if (mFragment != null) mFragment.onPreferenceTreeClick(this);
    }
}
