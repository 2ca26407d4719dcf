/*
 * Holds one dialog payload, DialogRoundWon, whose getId returns ROUNDWON and whose public fields
 * carry a smartId and a game-over flag.
 */
package ru.belnotra.thousandplus.android.game.nine;

import ru.belnotra.cardsdk.game.GameDialog;

public class NineGameDialog {
    public static final int ROUNDWON = 0;

    public static class DialogRoundWon extends GameDialog {
        private static final long serialVersionUID = 5431183040274744863L;

        public int smartId;
        public boolean isGameOver;

        @Override
        public int getId() {
            return ROUNDWON;
        }
    }
}
