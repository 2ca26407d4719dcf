/*
 * Holds toast ids with a GameDialog subclass for each; three of the four carry a public smartId
 * assigned directly.
 */
package ru.belnotra.thousandplus.android.game.durak;

import ru.belnotra.cardsdk.game.GameDialog;

public class DurakGameTost {

	/** взять */
	public static final int TAKE = 1;

	public static final int DISMISS = 2;

	/** думает... */
	public static final int THINK = 3;

	/** переведено */
	public static final int TRANSLATED = 4;

	/**
	 * ToastTake's id 1 and ToastDismiss's id 2 equal DurakGameDialog.ROUNDFINISH and
	 * DISMISS_DIALOG, so a handler must tell them apart by class, not by getId alone.
	 */
	public static final class ToastTake extends GameDialog {

		private static final long serialVersionUID = 8046866096897065558L;

		public int smartId;

		@Override
		public int getId() {
			return TAKE;
		}
	}

	public static final class ToastDismiss extends GameDialog {

		private static final long serialVersionUID = -8087460572726594324L;

		@Override
		public int getId() {
			return DISMISS;
		}
	}

	public static final class ToastThink extends GameDialog {

		private static final long serialVersionUID = 7953966073976262182L;

		public int smartId;

		@Override
		public int getId() {
			return THINK;
		}
	}

	public static final class ToastTranslated extends GameDialog {

		private static final long serialVersionUID = 1313757523700305987L;

		public int smartId;

		@Override
		public int getId() {
			return TRANSLATED;
		}
	}
}
