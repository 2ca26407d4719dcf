/*
 * Holds one id's game statistics. The counters are plain values set by callers, the best-score
 * record is kept through addRecord, and reset zeroes the state. The class is stored through Java
 * serialization, as is the StatisticList that holds it.
 */
package ru.belnotra.cardsdk.game;

import java.io.Serializable;
import java.util.Vector;

public class Statistic implements Serializable {

    private static final long serialVersionUID = 2686799436476533488L;


    public static class Record implements Serializable {

        private static final long serialVersionUID = 6040773214624290686L;

        private int score;

        /**
         * Wall-clock time in milliseconds when the record was made; addRecord supplies it.
         */
        private long data;

        public Record() {
        }

        public Record(final int score, final long data) {
            this.score = score;
            this.data = data;
        }

        public int getScore() { return this.score; }

        public long getData() { return this.data; }
    }

    private int id;


    private Vector<Record> records;


    private int totalGame = 0;

    private int winning = 0;

    private int profit = 0;

    private int loss = 0;

    private int currentScore = 0;

    private int currentTime = 0;

    private int bonus = 0;

    private int totalScore = 0;

    private boolean lastResult;


    public Statistic(int id) {
        this.id = id;
        // addRecord only adds when the vector is empty, so through that method it never holds more
        // than one record.
        records = new Vector<Record>(5);
    }

    public int getId() { return id; }

    public int getRecordSize() {
        return records.size();
    }

    public Record getRecordAt(int i) {
        return records.elementAt(i);
    }

    // Keeps only the best score in the first slot
    public void addRecord(int score) {
        // Zero and negative scores are ignored. With 120 stored, a score of 150 replaces it, while
        // 120 or lower leaves it in place.
        if (score <= 0) return;

        Record record = new Record(score, System.currentTimeMillis());
        if (records.size() == 0) {
            records.add(record);
        }
        else {
            Record r = records.firstElement();
            if (r.getScore() < score) records.set(0, record);
        }
    }

    public int getTotalGame() { return totalGame; }

    public void setTotalGame(int totalGame) { this.totalGame = totalGame; }

    public int getWinning() { return winning; }

    public void setWinning(int winning) { this.winning = winning; }

    /**
     * Integer division rounds down, so 7 wins in 9 games gives 77; with no games it returns 0
     * instead of dividing by zero.
     */
    public int getWinningPercentage() {
        return totalGame > 0 ? winning * 100 / totalGame : 0;
    }

    public int getProfit() { return profit; }

    public void setProfit(int profit) { this.profit = profit; }

    public int getLoss() { return loss; }

    public void setLoss(int loss) { this.loss = loss; }

    public int getCurrentScore() { return currentScore; }

    public void setCurrentScore(int currentScore) {
        this.currentScore = currentScore;
    }

    public int getCurrentTime() { return currentTime; }

    public void setCurrentTime(int currentTime) {
        this.currentTime = currentTime;
    }

    public int getBonus() { return bonus; }

    public void setBonus(int bonus) { this.bonus = bonus; }

    public int getTotalScore() { return totalScore; }

    public void setTotalScore(int totalScore) { this.totalScore = totalScore; }

    public boolean isLastResult() { return lastResult; }

    public void setLastResult(boolean lastResult) {
        this.lastResult = lastResult;
    }

    /**
     * Clears every counter and the record, but leaves id and currentTime as they were.
     */
    public void reset() {
        totalGame = 0;
        winning = 0;
        profit = 0;
        loss = 0;
        bonus = 0;
        totalScore = 0;
        currentScore = 0;
        lastResult = false;
        records.removeAllElements();
    }
}
