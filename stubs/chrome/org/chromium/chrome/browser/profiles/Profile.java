/* Stand-in for Chrome's Profile (Chrome cannot be had here): a browsing profile and its prefs. */
package org.chromium.chrome.browser.profiles;

import org.chromium.components.prefs.PrefService;

public class Profile {
    public final PrefService prefs = new PrefService();
}
