package ru.belnotra.atlas.android.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;

import java.util.List;

import ru.belnotra.atlas.android.widget.ImageAdapter;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;

/**
 * Picks one of the items (avatars) from a horizontal gallery under the usual title and summary.
 * The value is the position of the chosen item, stored as an int under the key. Tapping an item
 * stores it and then calls the preference's click listener; a disabled preference ignores taps.
 */
@SuppressWarnings("deprecation")
public class GalleryPreference extends Preference {

	private List<ListMenuItem> mItems;

	public GalleryPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItems(List<ListMenuItem> items) {
		mItems = items;
		notifyChanged();
	}

	public int getValue() {
		return getPersistedInt(0);
	}

	public void setValue(int value) {
		persistInt(value);
		notifyChanged();
	}

	/** Redraws the items, e.g. after one was unlocked. */
	public void invalidate() {
		notifyChanged();
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout view = new LinearLayout(getContext());
		view.setOrientation(LinearLayout.VERTICAL);
		view.addView(super.onCreateView(parent));
		view.addView(new Gallery(getContext()));
		return view;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		Gallery gallery = (Gallery) ((ViewGroup) view).getChildAt(1);
		ImageAdapter adapter = new ImageAdapter(getContext(), mItems);
		adapter.setMaxWH(64, 64);
		gallery.setAdapter(adapter);
		gallery.setSelection(getValue());
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (!isEnabled())
					return;
				setValue(position);
				OnPreferenceClickListener listener = getOnPreferenceClickListener();
				if (listener != null)
					listener.onPreferenceClick(GalleryPreference.this);
			}
		});
	}
}
