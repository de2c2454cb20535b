/* Stand-in for androidx.preference's TwoStatePreference as Chrome bundles it: a row that a tap toggles. */
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

public class TwoStatePreference extends Preference {
    private boolean mChecked;

    public TwoStatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    public boolean isChecked() {
        return mChecked;
    }

    @Override
    protected void onClick() {
        boolean newValue = !mChecked;
        if (callChangeListener(newValue)) setChecked(newValue);
    }
}
