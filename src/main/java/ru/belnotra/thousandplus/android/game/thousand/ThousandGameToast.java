/*
 * Defines two toast payloads as GameDialog subclasses, told apart by getId returning DISMISS or
 * THINK; only ToastThink carries data, a smartId.
 */
package ru.belnotra.thousandplus.android.game.thousand;

import ru.belnotra.cardsdk.game.GameDialog;

public class ThousandGameToast {

    public static final int DISMISS = 2;
    public static final int THINK = 3;

    /**
     * Has no fields, so its id is the whole message.
     */
    public final static class ToastDismiss extends GameDialog {
        private static final long serialVersionUID = -8087460572726594324L;

        @Override
        public int getId() {
            return DISMISS;
        }
    }

    public final static class ToastThink extends GameDialog {
        private static final long serialVersionUID = 7953966073976262182L;

        public int smartId;

        @Override
        public int getId() {
            return THINK;
        }
    }
}
