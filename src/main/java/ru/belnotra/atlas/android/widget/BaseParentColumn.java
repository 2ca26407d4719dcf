/*
 * Reports a maximum child width that splits the wrapped view group's measured width evenly among
 * its children.
 */
package ru.belnotra.atlas.android.widget;

import android.view.ViewGroup;

import ru.belnotra.cardsdk.android.widget.BaseParent;

public class BaseParentColumn implements BaseParent {
	ViewGroup viewGroup;

	public BaseParentColumn(ViewGroup viewGroup) {
		this.viewGroup = viewGroup;
	}

	@Override
	public int getMaxWidth() {
		int count = viewGroup.getChildCount();
		// No children gives 0 instead of dividing by zero. For example, 600 px with 4 children
		// gives 150.
		return count == 0 ? 0 : viewGroup.getMeasuredWidth() / count;
	}
}
