package ru.belnotra.atlas.android.game.thousand.search;

import android.util.Pair;

import java.util.Comparator;

/**
 * Orders (pack, mark) pairs by ascending mark. It never returns 0, so cards with equal marks are
 * all kept; among them the one added first comes first.
 */
class Comparator123 implements Comparator<Pair<Integer, Integer>> {

    @Override
    public int compare(Pair<Integer, Integer> lhs, Pair<Integer, Integer> rhs) {
        return lhs.second < rhs.second ? -1 : 1;
    }
}
