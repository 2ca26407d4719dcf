package ru.belnotra.atlas.android.game.kozel;

import ru.belnotra.cardsdk.game.GameDialog;

/**
 * Dialog ids and payloads of Kozel that travel as Streaming (class ids in AtlasClassIds).
 */
public class KozelGameDialog {

	public static final int REDEALING = 6;

	/**
	 * Redeal notice. Registered under class id 80; no phase shows it, redeals are silent.
	 */
	public static final class DialogRedealing extends GameDialog {
		public static final long serialVersionUID = 0x1L;

		@Override
		public byte getClassId() {
			return 80;
		}

		@Override
		public int getId() {
			return KozelGameDialog.REDEALING;
		}
	}
}
