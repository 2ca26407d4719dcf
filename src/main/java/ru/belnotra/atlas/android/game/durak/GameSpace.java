/*
 * Streamable durak game state layered on MPGameFields: who started the round, who moves, attacks
 * and defends, the trump suit, the round number, scores, move limits and the pending lead result.
 * prepare resets all of this for a new deal and reallocates the per-player arrays only when the
 * player count or an array's size no longer fits. write and read stream the fields in one fixed
 * order after the superclass data, so the two must change together. MoveLogStatus takes a snapshot
 * of part of this state and can copy it back.
 */
package ru.belnotra.atlas.android.game.durak;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.MPGameFields;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.Streaming;

public class GameSpace
	extends MPGameFields {
	/**
	 * Also serves as the class version returned by getClassVersion.
	 */
	public static final byte serialVersionUID = 7;
	
	private static final String TAG = "GameSpace";
	
	public static final int GF_QUICK_GAME = 20;
	public static final int GF_MANUAL_PLAYER_OUT = 21;

	public Billet billetAfterMove;
	public Billet billetUiAction;
	
	public int screenMenuButtonCode; 
	
	public int playerBeginRound; // кто ходил первым в раунде
	
	public int playerMove; // кому ходить
	
	/**
	 * Set to -1 by prepare until an attacker is chosen.
	 */
	public int playerAttack;
	
	/**
	 * Set to -1 by prepare until a defender is chosen.
	 */
	public int playerDefense;
	
	public int playerLastDurak; // игрок (numPlayer), который был первым дураком в прошлой игре
	
	/**
	 * Set to -1 by prepare while no trump is set; DurakCardComparator2 also treats a negative
	 * trump as no trump.
	 */
	public int suitTrump;
	
	public int numRound; // номер раунда
	
	public short[] playerScore;
	
	/**
	 * After prepare this always has exactly two elements.
	 */
	public int[] moveBlanks;
	
	public int maxTranslatedCards;
	
	/**
	 * Reset to 6 by prepare.
	 */
	public int maxDefenseHomeCards;
	
	public byte[] leadResultAction; // игрок. Действие: 0 - ничего не делает, 1 - пас, 2 - кладет карты
	
	/**
	 * Initialised here so that clearLeadResult can run on a new instance; prepare replaces it if a
	 * stream left it null.
	 */
	public ArrayList<FlyAction> leadResultMoveActions = new ArrayList<FlyAction>();
	
	public int undoCount;
	
	public byte getClassId() {
		return 106;
	}
	
	@Override protected int[] createPacks() {
		return new int[232]; 
	}
	
	public byte getClassVersion() {
		return serialVersionUID;
	}
	
	@Override public void prepare(boolean withClone, int playerSize) {
		// Captured before super.prepare because the check below compares against the old player
		// count.
		int prevPlayerSize = this.playerSize;
		super.prepare(withClone, playerSize);
		
		// Also catches state read from a stream whose arrays are null or sized for a different
		// player count.
		if (playerSize != prevPlayerSize || playerScore == null || moveBlanks == null || leadResultAction == null ||
			leadResultMoveActions == null || playerScore.length != playerSize || moveBlanks.length != 2 
			|| leadResultAction.length != playerSize) {
			playerScore = new short[playerSize];
			moveBlanks = new int[2];
			leadResultAction = new byte[playerSize];
			leadResultMoveActions = new ArrayList<FlyAction>();
		}
		// Assumes super.prepare sized playerFlags for at least playerSize players.
		playerFlags[0].set(0);
		for (int i = 0; i < playerSize; i++)
			if (i != 0) playerFlags[i].set(2);
		
		Arrays.fill(playerScore, (short) 0);
		// Must come after the allocation above, because it fills leadResultAction.
		clearLeadResult();
		
		// -1 marks that there is no previous durak and no round starter yet.
		playerLastDurak = playerBeginRound = -1;
		playerMove = 0;
		playerAttack = -1;
		playerDefense = -1;
		suitTrump = -1;
		maxTranslatedCards = 0;
		maxDefenseHomeCards = 6;
		screenMenuButtonCode = 0;
		billetUiAction = null;
		billetAfterMove = null;
		undoCount = 0;
		numRound = 0;
	}
	
	/**
	 * Player indices, the trump suit and both limits are written as single bytes, so each must fit
	 * in a byte; screenMenuButtonCode, undoCount and numRound are written as shorts.
	 */
	public void write(ArgsOutputStream os) throws IOException {
		super.write(os);
		os.writeStreaming(billetAfterMove);
		os.writeStreaming(billetUiAction);
		os.writeShort(screenMenuButtonCode);
		os.writeByte(playerBeginRound);
		os.writeByte(playerMove);
		os.writeByte(playerAttack);
		os.writeByte(playerDefense);
		os.writeByte(suitTrump);
		os.writeByte(maxTranslatedCards);
		os.writeByte(maxDefenseHomeCards);
		os.writeShortArray(playerScore);
		os.writeIntArray(moveBlanks);
		os.writeByteArray(leadResultAction);
		os.writeStreamingList(leadResultMoveActions);
		os.writeShort(undoCount);
		os.writeShort(numRound);
		os.writeByte(playerLastDurak);
	}
	
	/**
	 * Must read in exactly the order that write emits; any mismatch shifts every later field.
	 */
	public void read(ArgsInputStream is) throws IOException {
		super.read(is);
		// Unchecked casts, so a wrong type in the stream fails here with ClassCastException.
		billetAfterMove = (Billet) is.readStreaming();
		billetUiAction = (Billet) is.readStreaming();
		screenMenuButtonCode = is.readShort();
		playerBeginRound = is.readByte();
		playerMove = is.readByte();
		playerAttack = is.readByte();
		playerDefense = is.readByte();
		suitTrump = is.readByte();
		maxTranslatedCards = is.readByte();
		maxDefenseHomeCards = is.readByte();
		// Array lengths come from the stream and can differ from playerSize until the next prepare
		// checks them.
		playerScore = is.readShortArray();
		moveBlanks = is.readIntArray();
		leadResultAction = is.readByteArray();
		leadResultMoveActions = (ArrayList<FlyAction>) is.readStreamingList();
		undoCount = is.readShort();
		numRound = is.readShort();
		playerLastDurak = is.readByte();
	}
	
	/**
	 * Requires leadResultAction to be non-null; prepare calls this only after allocating it.
	 */
	public void clearLeadResult() {
		Arrays.fill(leadResultAction, (byte) 0);
		leadResultMoveActions.clear();
	}

	/**
	 * Snapshot of move state for the move log; playerIdBeginDrawing holds playerAttack.
	 */
	public static class MoveLogStatus
		implements Streaming {
		public static final byte serialVersionUID = 1;
		
		public int screenMenuButtonCode;
		public int playerIdBeginRound;
		public int playerIdMove;
		public int playerIdBeginDrawing;
		public int playerIdDefense;
		public int maxTranslatedCards;
		public GameDialog gameToast;
		public byte[] leadResultAction;
		
		public byte getClassId() {
			return 103;
		}
		
		public byte getClassVersion() {
			return serialVersionUID;
		}

		public MoveLogStatus() {
			
		}
		
		/**
		 * leadResultAction is copied so that later changes to the game space leave the snapshot
		 * intact, while gameToast is shared by reference.
		 */
		public MoveLogStatus(GameSpace gs) {
			screenMenuButtonCode = gs.screenMenuButtonCode;
			playerIdBeginRound = gs.playerBeginRound;
			playerIdMove = gs.playerMove;
			playerIdBeginDrawing = gs.playerAttack;
			playerIdDefense = gs.playerDefense;
			maxTranslatedCards = gs.maxTranslatedCards;
			gameToast = gs.gameToast;
			leadResultAction = Arrays.copyOf(gs.leadResultAction, gs.leadResultAction.length);
		}
		
		/**
		 * Copies into the existing array, so the target's leadResultAction must be at least as
		 * long as the snapshot's, which holds for the same player count.
		 */
		public void copyTo(GameSpace gs) {
			gs.screenMenuButtonCode = screenMenuButtonCode;
			gs.playerBeginRound = playerIdBeginRound;
			gs.playerMove = playerIdMove;
			gs.playerAttack = playerIdBeginDrawing;
			gs.playerDefense = playerIdDefense;
			gs.maxTranslatedCards = maxTranslatedCards;
			gs.gameToast = gameToast;
			System.arraycopy(leadResultAction, 0, gs.leadResultAction, 0, leadResultAction.length);
		}
		
		/**
		 * Every field here, screenMenuButtonCode included, is written as a byte, whereas
		 * GameSpace.write uses a short for screenMenuButtonCode.
		 */
		public void write(ArgsOutputStream os) throws IOException {
			os.writeByte(screenMenuButtonCode);
			os.writeByte(playerIdBeginRound);
			os.writeByte(playerIdMove);
			os.writeByte(playerIdBeginDrawing);
			os.writeByte(playerIdDefense);
			os.writeByte(maxTranslatedCards);
			os.writeStreaming(gameToast);
			os.writeByteArray(leadResultAction);
		}
		
		public void read(ArgsInputStream is) throws IOException {
			screenMenuButtonCode = is.readByte();
			playerIdBeginRound = is.readByte();
			playerIdMove = is.readByte();
			playerIdBeginDrawing = is.readByte();
			playerIdDefense = is.readByte();
			maxTranslatedCards = is.readByte();
			gameToast = (GameDialog) is.readStreaming();
			leadResultAction = is.readByteArray();
		}
	}
}
