/* Stand-in for Chrome's ChromeSwitchPreference (Chrome cannot be had here): a switch row. */
package org.chromium.components.browser_ui.settings;

import android.content.Context;

import androidx.preference.TwoStatePreference;

public class ChromeSwitchPreference extends TwoStatePreference {
    public ChromeSwitchPreference(Context context) {
        super(context, null);
    }
}
