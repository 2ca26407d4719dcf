/*
 * Hand layout for Durak that sorts cards with one of several Durak comparators, chosen by the
 * inherited orderSortedCards value, and disables newly added cards while illuminationMoves is on.
 */
package ru.belnotra.atlas.android.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

import ru.belnotra.atlas.android.game.durak.DurakCardComparator;

public class CardLinearLayoutDurak extends CardLinearLayout {
    /**
     * Trump suit for the trump-aware comparators, read on each getSortedPacks call, so it must be
     * set before sorting.
     */
    public int suitTrump;
    /**
     * When true, each card added afterwards is disabled; cards already present keep their state.
     */
    public boolean illuminationMoves;
	
	public CardLinearLayoutDurak(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CardLinearLayoutDurak(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CardLinearLayoutDurak(Context context) {
		super(context);
	}
	
	@Override
    protected Collection<Integer> getSortedPacks() {
	    Comparator<Integer> comparator = createCardComparator();

	    return comparator == null
                    ? null
                    : new TreeSet<Integer>(comparator);
    }

    @Override
    public void addView(@NonNull View child) {
        super.addView(child);

        child.setEnabled(!illuminationMoves);
    }

    private Comparator<Integer> createCardComparator() {
	    Comparator<Integer> comparator;
        // Values 0 to 4 each map to one comparator, and 1, 2 and 4 take the trump suit.
        switch (orderSortedCards) {
            case 0:
                comparator = new DurakCardComparator(); break;
            case 1:
                comparator =  new DurakCardComparator.DurakCardComparator2(suitTrump); break;
            case 2:
                comparator = new DurakCardComparator.DurakCardComparator3(suitTrump); break;
            case 3:
                comparator = new DurakCardComparator.DurakCardComparator4(); break;
            case 4:
                comparator = new DurakCardComparator.DurakCardComparator1(suitTrump); break;
            default:
                comparator = null; break;
        }

        return comparator;
    }
}
