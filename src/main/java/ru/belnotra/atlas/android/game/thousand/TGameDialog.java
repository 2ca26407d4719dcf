/*
 * Defines the dialog messages for this card game. Each nested class holds a few public fields,
 * writes them to an args stream in a fixed order and reads them back in the same order. Each also
 * reports a class id, a class version and a dialog id taken from the integer constants at the top.
 * DialogAfterDownCards reuses the tender fields: it calls the parent's write and read first, then
 * appends its own flag. The distribution confirmation has no fields of its own; its dialog id and
 * sender player come in through the play-dialog constructor instead.
 */
package ru.belnotra.atlas.android.game.thousand;

import java.io.IOException;

import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.MPPlayDialog;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;

public class TGameDialog {
	/**
	 * Dialog ids, numbered 1 to 12, are returned by getId or passed to a constructor, so each
	 * value must stay distinct.
	 */
	public static final int TENDER_WIDOW = 1;
	public static final int DISTRIBUTE = 2;
	public static final int AFTER_DOWN_CARDS = 3;
	public static final int DOWN_CARDS_FINISH = 4;
	public static final int TENDER_FINISH = 5;
	public static final int RESHUFFLE = 6;
	public static final int ROUND_FINISH = 7;
	public static final int DISMISS = 8;
	public static final int ALL_MY = 9;
	public static final int DISTRIBUTE_CONFIRM_DIALOG = 10;
	public static final int HIDDEN_GAME = 11;
	public static final int AUTO_PASS_TOAST = 12;

	/**
	 * Арг: int(1):player, int(2):currentTenderValue, int(2):maxTenderValue,
	 * int(1):step
	 * 
	 */
	public static class DialogTenderWidow extends GameDialog {
		public static final long serialVersionUID = 0x1L;

		public int player;
		public int currentTenderValue;
		public int maxTenderValue;
		public int step;

		@Override
		public void write(ArgsOutputStream os) throws IOException {
			// Read must consume the fields in exactly this order. A value outside the range of a
			// byte or a short will not survive the round trip.
			os.writeByte(player);
			os.writeShort(currentTenderValue);
			os.writeShort(maxTenderValue);
			os.writeByte(step);
		}

		@Override
		public void read(ArgsInputStream is) throws IOException {
			player = is.readByte();
			currentTenderValue = is.readShort();
			maxTenderValue = is.readShort();
			step = is.readByte();
		}

		@Override
		public byte getClassId() {
			// Class ids differ across the dialogs here (119, 120, 121, 123, 127). The subclass
			// overrides this one, so the two tender variants stay distinguishable.
			return 119;
		}

		@Override
		public byte getClassVersion() {
			return 0x1;
		}

		@Override
		public int getId() {
			return TGameDialog.TENDER_WIDOW;
		}
	}

	/**
	 * Арг: аргументы DialogTenderWidow, boolean:isAssign
	 * 
	 */
	public static final class DialogAfterDownCards extends DialogTenderWidow {
		public static final long serialVersionUID = 0x1L;

		public boolean isAssign;

		@Override
		public void write(ArgsOutputStream os) throws IOException {
			// Parent fields go first, so the stream begins exactly like a DialogTenderWidow. For
			// the same reason, read below calls super.read before it reads the flag.
			super.write(os);
			os.writeBoolean(isAssign);
		}

		@Override
		public void read(ArgsInputStream is) throws IOException {
			super.read(is);
			isAssign = is.readBoolean();
		}

		@Override
		public byte getClassId() {
			return 120;
		}

		@Override
		public byte getClassVersion() {
			return 1;
		}

		@Override
		public int getId() {
			return TGameDialog.AFTER_DOWN_CARDS;
		}
	}

	public static final class DialogDownCardsFinish extends GameDialog {
		public static final long serialVersionUID = 0x2L;

		public int player;
		public int newStake;
		public boolean isGoldRound;
		public boolean isHiddenGame;

		@Override
		public void write(ArgsOutputStream os) throws IOException {
			// Player is written as a byte and the stake as a short, followed by both flags; read
			// mirrors this order field for field.
			os.writeByte(player);
			os.writeShort(newStake);
			os.writeBoolean(isGoldRound);
			os.writeBoolean(isHiddenGame);
		}

		@Override
		public void read(ArgsInputStream is) throws IOException {
			player = is.readByte();
			newStake = is.readShort();
			isGoldRound = is.readBoolean();
			isHiddenGame = is.readBoolean();
		}

		@Override
		public byte getClassId() {
			return 121;
		}

		@Override
		public byte getClassVersion() {
			return 2;
		}

		@Override
		public int getId() {
			return TGameDialog.DOWN_CARDS_FINISH;
		}
	}

	/**
	 * Арг: int(1):player, String:key, boolean:manual, int(2):value
	 * 
	 */
	public static final class DialogReshuffle extends GameDialog {
		public static final long serialVersionUID = 0x2L;

		public int player;
		public String key;
		public boolean manual;
		public int value;

		@Override
		public void write(ArgsOutputStream os) throws IOException {
			os.writeByte(player);
			// The key string sits between player and manual, so its encoded length decides where
			// the following fields start. Read must take it at the same point.
			os.writeUTF(key);
			os.writeBoolean(manual);
			os.writeShort(value);
		}

		@Override
		public void read(ArgsInputStream is) throws IOException {
			player = is.readByte();
			key = is.readUTF();
			manual = is.readBoolean();
			value = is.readShort();
		}

		@Override
		public byte getClassId() {
			return 123;
		}

		@Override
		public byte getClassVersion() {
			return 2;
		}

		@Override
		public int getId() {
			return TGameDialog.RESHUFFLE;
		}
	}

	/**
	 * Арг нет
	 * 
	 */
	public static final class DialogDistributionConfirm extends MPPlayDialog {
		public static final long serialVersionUID = 0x2L;

		/**
		 * Leaves the dialog id and sender player to whatever the parent's no-argument constructor
		 * sets.
		 */
		public DialogDistributionConfirm() {
			super();
		}

		public DialogDistributionConfirm(int asenderPlayer) {
			super(TGameDialog.DISTRIBUTE_CONFIRM_DIALOG, asenderPlayer);
		}

		@Override
		public boolean isShowingLocalOnly() {
			return true;
		}

		@Override
		public byte getClassId() {
			return 127;
		}

		@Override
		public byte getClassVersion() {
			return 2;
		}
	}
}
