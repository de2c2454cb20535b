/* Stand-in for androidx.preference's DialogPreference as Chrome bundles it: a row whose tap opens a dialog. */
package androidx.preference;

import android.content.Context;

public class DialogPreference extends Preference {
    public DialogPreference(Context context) {
        super(context, null);
    }
}
