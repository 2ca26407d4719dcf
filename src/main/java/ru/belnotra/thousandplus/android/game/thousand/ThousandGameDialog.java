/*
 * Declares the Thousand game's dialog payloads. Each is a GameDialog subclass whose getId returns
 * one of the constants 1 to 10, so a receiver can switch on the id and then read the public
 * fields. Apart from getId, the only other override is isShowingLocalOnly in
 * DialogDistributionConfirm.
 */
package ru.belnotra.thousandplus.android.game.thousand;

import ru.belnotra.cardsdk.game.GameDialog;

public class ThousandGameDialog {
    /**
     * The ids are distinct from one another, which is what lets getId alone tell the payload types
     * apart.
     */
    public static final int TENDERWIDOW = 1;
    public static final int ASSIGN = 2;
    public static final int AFTEDOWNCARDS = 3;
    public static final int DOWNCARDSFINISH = 4;
    public static final int TENDERFINISH = 5;
    public static final int REDEALING = 6;
    public static final int ROUNDFINISH = 7;
    public static final int DISMISS_DIALOG = 8;
    public static final int ALLMY_DIALOG = 9;
    public static final int DISTRIBUTION_CONFIRM_DIALOG = 10;

    public static final class DialogRoundFinish extends GameDialog {
        /**
         * Each class pins its serialVersionUID, the value Java serialization uses to match a
         * stored form with the loading class.
         */
        private static final long serialVersionUID = 1363730517153930150L;

        public int smartId;
        public boolean scored;

        @Override
        public int getId() {
            return ROUNDFINISH;
        }
    }

    public static final class DialogRedealing extends GameDialog {
        private static final long serialVersionUID = -1972020681431204520L;

        public int smartId;
        public int redealingId;
        public boolean manual;

        @Override
        public int getId() {
            return REDEALING;
        }
    }

    public static final class DialogTenderFinish extends GameDialog {
        private static final long serialVersionUID = -5300556174924254851L;

        public int smartId;
        public boolean manual;

        @Override
        public int getId() {
            return TENDERFINISH;
        }
    }

    /**
     * Extending DialogTenderWidow gives this payload smartId, maxTenderValue, currentTenderValue
     * and step as well. Because it also passes an instanceof DialogTenderWidow test, dispatch has
     * to go by getId, which returns AFTEDOWNCARDS.
     */
    public static final class DialogAfteDownCards extends DialogTenderWidow {
        private static final long serialVersionUID = -508144451189674990L;

        public boolean isAssign;

        @Override
        public int getId() {
            return AFTEDOWNCARDS;
        }
    }

    public static final class DialogDownCardsFinish extends GameDialog {
        private static final long serialVersionUID = 953759099938935156L;

        public int smartId;
        public boolean isGoldRound;
        public int newStake;

        @Override
        public int getId() {
            return DOWNCARDSFINISH;
        }
    }

    public static final class DialogAssign extends GameDialog {
        private static final long serialVersionUID = -7213402752763297298L;

        public int smartId;
        public int value;

        @Override
        public int getId() {
            return ASSIGN;
        }
    }

    /**
     * Left non-final because DialogAfteDownCards extends it; every other payload class here is
     * final.
     */
    public static class DialogTenderWidow extends GameDialog {
        private static final long serialVersionUID = 3355727846985585358L;

        public int smartId;
        public int maxTenderValue;
        public int currentTenderValue;
        public int step;

        @Override
        public int getId() {
            return TENDERWIDOW;
        }
    }

    /**
     * Carries no fields, so its id is the whole message.
     */
    public static final class DialogDismiss extends GameDialog {
        private static final long serialVersionUID = -7684487517959319135L;

        @Override
        public int getId() {
            return DISMISS_DIALOG;
        }
    }

    public static final class DialogAllMy extends GameDialog {
        private static final long serialVersionUID = -7801882655092229507L;

        public int smartId;
        public boolean smartControl;

        @Override
        public int getId() {
            return ALLMY_DIALOG;
        }
    }

    public static final class DialogDistributionConfirm extends GameDialog {
        private static final long serialVersionUID = 5820034424199174581L;

        public int smartId;
        @Override
        public int getId() {
            return DISTRIBUTION_CONFIRM_DIALOG;
        }

        /**
         * The only payload here that overrides isShowingLocalOnly, and it returns true.
         */
        @Override
        public boolean isShowingLocalOnly() {
            return true;
        }
    }
}
