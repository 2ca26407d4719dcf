/*
 * Hand layout for Kozel that sorts cards by weight for the current contract and trump suit.
 */
package ru.belnotra.atlas.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

import ru.belnotra.atlas.android.game.kozel.KozelCardWeightComparator;
import ru.belnotra.atlas.android.game.kozel.environment.Contract;

public class CardLinearLayoutKozel extends CardLinearLayout {
	/**
	 * contract and suitTrump are read on each getSortedPacks call, so both must be set before the
	 * hand is sorted.
	 */
	public Contract contract;
	public int suitTrump;

	public CardLinearLayoutKozel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CardLinearLayoutKozel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CardLinearLayoutKozel(Context context) {
		super(context);
	}
	
	@Override
    protected Collection<Integer> getSortedPacks() {		
		// A new comparator and set each call; the TreeSet keeps one of any packs ranked equal.
		Comparator<Integer> comparator = new KozelCardWeightComparator(contract, suitTrump);
	    return new TreeSet<Integer>(comparator);
    }
}
