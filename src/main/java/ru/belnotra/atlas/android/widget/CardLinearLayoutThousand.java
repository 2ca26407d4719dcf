/*
 * Hand layout for Thousand that sorts cards with TCardWeightComparator, keeping the inherited
 * layout unchanged.
 */
package ru.belnotra.atlas.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Collection;
import java.util.TreeSet;

import ru.belnotra.atlas.android.game.thousand.TCardWeightComparator;

public class CardLinearLayoutThousand extends CardLinearLayout {

	public CardLinearLayoutThousand(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CardLinearLayoutThousand(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CardLinearLayoutThousand(Context context) {
		super(context);
	}

	@Override
    protected Collection<Integer> getSortedPacks() {
		// A fresh set per call, ordered by the comparator; packs it ranks equal appear only once.
		return new TreeSet<Integer>(new TCardWeightComparator());
    }
}
