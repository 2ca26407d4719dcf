/*
 * Reports a maximum child width of one seventh of the wrapped group's measured width, whatever the
 * child count: 700 px gives 100.
 */
package ru.belnotra.atlas.android.widget;

import android.view.ViewGroup;

import ru.belnotra.cardsdk.android.widget.BaseParent;

public class BaseParentRow implements BaseParent {
	ViewGroup viewGroup;

	public BaseParentRow(ViewGroup viewGroup) {
		this.viewGroup = viewGroup;
	}

	@Override
	public int getMaxWidth() {
		return viewGroup.getMeasuredWidth() / 7;
	}
}
