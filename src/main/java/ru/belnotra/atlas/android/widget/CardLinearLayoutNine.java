/*
 * Hand layout for Nine that sorts cards with the default Durak comparator, using no trump setting.
 */
package ru.belnotra.atlas.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Collection;
import java.util.TreeSet;

import ru.belnotra.atlas.android.game.durak.DurakCardComparator;

public class CardLinearLayoutNine extends CardLinearLayout {
	
	public CardLinearLayoutNine(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CardLinearLayoutNine(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CardLinearLayoutNine(Context context) {
		super(context);
	}
	
	@Override
    protected Collection<Integer> getSortedPacks() {		
		// A new TreeSet per call; packs the comparator ranks equal collapse to one.
		return new TreeSet<Integer>(new DurakCardComparator());
    }

}
