package ru.belnotra.atlas.android.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of one player's bar; the controllers find and fill them. Views missing from a
 * layout stay null.
 */
public class PlayerBarView {
	public ViewGroup barContView;
	public ViewGroup toastContView;
	public TextView toastTextView;
	public TextView nameView1;
	public TextView wordView;
	public TextView scoreView;
	public ImageView avatarView;
	public View progressView;
}
