package ru.belnotra.atlas.android.widget;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Thousand and Kozel player bar: adds the trump image, the toast image and the name shown in the
 * score table.
 */
public class ThousandPlayerBar extends PlayerBarView {
	public TextView nameView2;
	public ImageView trumpView;
	public ImageView toastImageView;
}
