/*
 * Pairs each game dialog id with the GameDialog subclass whose getId returns it.
 */
package ru.belnotra.thousandplus.android.game.durak;

import ru.belnotra.cardsdk.game.GameDialog;

/**
 * Идентификаторы игровых диалогов и классы диалогов с тем же ID.
 * 
 */
public class DurakGameDialog {

	public static final int ROUNDFINISH = 1;

	public static final int DISMISS_DIALOG = 2;

	public static final class DialogRoundFinish extends GameDialog {

		private static final long serialVersionUID = 1363730517153930150L;

		/**
		 * take and smartId are public fields assigned directly, as no constructor sets them.
		 */
		public boolean take;

		public int smartId;

		@Override
		public int getId() {
			return ROUNDFINISH;
		}
	}

	public static final class DialogDismiss extends GameDialog {

		private static final long serialVersionUID = -5708880099165584313L;

		@Override
		public int getId() {
			return DISMISS_DIALOG;
		}
	}
}
