package com.solravik.overlaymanager;

import android.graphics.drawable.Drawable;

/**
 * Makes the drawable an item is shown with. index is the item's position in its overlay.
 */
public interface MarkerRenderer {
	Drawable render(ManagedOverlayItem item, Drawable defaultMarker, int index);
}
