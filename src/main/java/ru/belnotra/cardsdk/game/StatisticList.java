/*
 * Ordered list of Statistic objects, stored through Java serialization. currentStatsId is
 * transient, so it comes back as 0 after deserialization.
 */
package ru.belnotra.cardsdk.game;

import java.io.Serializable;
import java.util.Vector;

public class StatisticList implements Serializable {
    private static final long serialVersionUID = -2050038946567151919L;

    public Vector<Statistic> statistics;

    private transient int currentStatsId = 0;

    public StatisticList() {
        statistics = new Vector<Statistic>(4);
    }

   public void add(Statistic stat) {
        statistics.add(stat);
    }

    public int getCurrentStatsId() {
        return currentStatsId;
    }

    public void setCurrentStatsId(int currentStatsId) {
        this.currentStatsId = currentStatsId;
    }

    /**
     * Index into insertion order; an out-of-range index throws.
     */
    public Statistic getStatisticAt(int i) {
        return statistics.elementAt(i);
    }

    public void resetAll() {
        for (Statistic s : statistics) s.reset();
    }
}
