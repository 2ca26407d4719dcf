/*
 * Captures the part of GameSpace that the lead phase changes and puts it back later: move and
 * drawing counters, the seats that set trump, the trump suit, scores and per-player statistics
 * sums. The GameSpace constructor takes the snapshot and copyTo restores it. write and read stream
 * the snapshot in one matching order.
 */
package ru.belnotra.atlas.android.game.thousand.environment;

import android.content.ContentValues;

import java.io.IOException;

import ru.belnotra.atlas.android.App;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.Streaming;
import ru.belnotra.cardsdk.util.Utilites;

public class LeadLogStatus implements Streaming, LogStatus {
	private static final String TAG = "T_LEAD_LOG_STATUS";
	
	private static final boolean DEBUG = App.i().DEBUG;

	public static final byte serialVersionUID = 1;
	
	private int mNumMove;
	private int mNumCardDrawing;
	private int mPlayerMove;
	private int mPlayerBeginDrawing;
	private int mPlayerSetTramp;
	private int mPlayerSetAceTrump;
	private int mSuitTrump;
	private short[] mPlayerScore;
	private byte[] mSumAceMarStats;
	private byte[] mSumClubsTrumpsStats;
	private byte[] mSumDiamondsTrumpsStats;
	private byte[] mSumHeartsTrumpsStats;
	private byte[] mSumSpadesTrumpsStats;
	private short[] mSumTrickStats;
	
	
	@Override
	public byte getClassId() {
		return 87;
	}

	@Override
	public byte getClassVersion() {
		return serialVersionUID;
	}

	public LeadLogStatus() {}
	
	public LeadLogStatus(GameSpace gs) {
		mNumMove = gs.numMove;
		mNumCardDrawing = gs.numCardDrawing;
		mPlayerMove = gs.playerMove;
		mPlayerBeginDrawing = gs.playerBeginDrawing;
		mPlayerSetTramp = gs.playerSetTramp;
		mPlayerSetAceTrump = gs.playerSetAceTrump;
		mSuitTrump = gs.suitTrump;
		// Scores are cloned, so later changes to GameSpace do not alter the snapshot.
		mPlayerScore = gs.playerScore.clone();
		// The sums are read only when statistics exists and is prepared for this player count;
		// otherwise every array stays at zero.
		boolean isPrepareStats = (gs.statistics != null && gs.statistics.isPrepare(gs.playerSize)) ? true : false;
		mSumAceMarStats = new byte[gs.playerSize];
		mSumClubsTrumpsStats = new byte[gs.playerSize];
		mSumDiamondsTrumpsStats = new byte[gs.playerSize];
		mSumHeartsTrumpsStats = new byte[gs.playerSize];
		mSumSpadesTrumpsStats = new byte[gs.playerSize];
		mSumTrickStats = new short[gs.playerSize];
		for (int p = 0; p < gs.playerSize; ++p) {
			if (isPrepareStats) {
				ContentValues v = gs.statistics.get(p);
				// Each per-player sum is read from the statistics ContentValues as a byte, and the
				// trick sum as a short, through Utilites with 0 as the second argument.
				mSumAceMarStats[p] = Utilites.getByteAsNumber(v.getAsByte("sum_ace_marriages"), 0);
				mSumClubsTrumpsStats[p] = Utilites.getByteAsNumber(v.getAsByte("sum_clubs_trumps"), 0);
				mSumDiamondsTrumpsStats[p] = Utilites.getByteAsNumber(v.getAsByte("sum_diamonds_trumps"), 0);
				mSumHeartsTrumpsStats[p] = Utilites.getByteAsNumber(v.getAsByte("sum_hearts_trumps"), 0);
				mSumSpadesTrumpsStats[p] = Utilites.getByteAsNumber(v.getAsByte("sum_spades_trumps"), 0);
				mSumTrickStats[p] = Utilites.getShortAsNumber(v.getAsShort("sum_trick"), 0);
			}
		}
	}

	@Override
	public void copyTo(GameSpace gs) {
		gs.numMove = mNumMove;
		gs.numCardDrawing = mNumCardDrawing;
		gs.playerMove = mPlayerMove;
		gs.playerBeginDrawing = mPlayerBeginDrawing;
		gs.playerSetTramp = mPlayerSetTramp;
		gs.playerSetAceTrump = mPlayerSetAceTrump;
		gs.suitTrump = mSuitTrump;
		// Copies as many scores as the snapshot holds, so gs.playerScore must be at least that
		// long.
		System.arraycopy(mPlayerScore, 0, gs.playerScore, 0, mPlayerScore.length);
		// If statistics is not prepared for the current player count at restore time, the saved
		// sums are not written back.
		boolean isPrepareStats = (gs.statistics != null && gs.statistics.isPrepare(gs.playerSize)) ? true : false;
		for (int p = 0; p < gs.playerSize; ++p) {
			if (isPrepareStats) {
				ContentValues v = gs.statistics.get(p);
				// Values are put back as Integer under the same keys they were read from.
				v.put("sum_ace_marriages", Integer.valueOf(mSumAceMarStats[p]));
				v.put("sum_clubs_trumps", Integer.valueOf(mSumClubsTrumpsStats[p]));
				v.put("sum_diamonds_trumps", Integer.valueOf(mSumDiamondsTrumpsStats[p]));
				v.put("sum_hearts_trumps", Integer.valueOf(mSumHeartsTrumpsStats[p]));
				v.put("sum_spades_trumps", Integer.valueOf(mSumSpadesTrumpsStats[p]));
				v.put("sum_trick", Integer.valueOf(mSumTrickStats[p]));
			}
		}
	}
	
	@Override
	public void write(ArgsOutputStream out) throws IOException {
		// Field order must match read exactly: numMove takes four bytes, and each player index,
		// count or suit takes one byte.
		out.writeInt(mNumMove);
		out.writeByte(mNumCardDrawing);
		out.writeByte(mPlayerMove);
		out.writeByte(mPlayerBeginDrawing);
		out.writeByte(mPlayerSetTramp);
		out.writeByte(mPlayerSetAceTrump);
		out.writeByte(mSuitTrump);
		out.writeShortArray(mPlayerScore);
		out.writeByteArray(mSumAceMarStats);
		out.writeByteArray(mSumClubsTrumpsStats);
		out.writeByteArray(mSumDiamondsTrumpsStats);
		out.writeByteArray(mSumHeartsTrumpsStats);
		out.writeByteArray(mSumSpadesTrumpsStats);
		out.writeShortArray(mSumTrickStats);
	}

	@Override
	public void read(ArgsInputStream in) throws IOException {
		mNumMove = in.readInt();
		mNumCardDrawing = in.readByte();
		mPlayerMove = in.readByte();
		mPlayerBeginDrawing = in.readByte();
		mPlayerSetTramp = in.readByte();
		mPlayerSetAceTrump = in.readByte();
		mSuitTrump = in.readByte();
		mPlayerScore = in.readShortArray();
		mSumAceMarStats = in.readByteArray();
		mSumClubsTrumpsStats = in.readByteArray();
		mSumDiamondsTrumpsStats = in.readByteArray();
		mSumHeartsTrumpsStats = in.readByteArray();
		mSumSpadesTrumpsStats = in.readByteArray();
		mSumTrickStats = in.readShortArray();
	}
}
