package ru.belnotra.cardsdk.android.widget;

import android.view.View;

/**
 * Shows a card view as selected while it has the focus.
 */
public class CardFocusListener implements View.OnFocusChangeListener
{
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		v.setSelected(hasFocus);
	}
}
