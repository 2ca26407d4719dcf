package ru.belnotra.atlas.android.widget;

import android.widget.ImageView;

/**
 * Durak player bar: adds the arrow that shows whether the player attacks or defends.
 */
public class DurakPlayerBar extends PlayerBarView {
	public ImageView directionView;
}
