/* Stand-in for Chrome's PropertyModel (Chrome cannot be had here): the model of a dialog. */
package org.chromium.ui.modelutil;

public class PropertyModel {
}
