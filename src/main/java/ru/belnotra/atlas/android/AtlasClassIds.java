/*
 * Resolves fixed integer ids to Class objects through a single static lookup. Ids 0 to 27 are
 * written as literals and map to classes from the cardsdk packages, while ids 78 to 127 are named
 * public constants that map to the app's own game, hint, dialog, score and statistics classes.
 * Because every constant is used as a switch case label, each id maps to exactly one class, and a
 * duplicate value would not compile. Any id without a case, including gaps such as 79 or 85, makes
 * the lookup throw instead of returning null.
 */
package ru.belnotra.atlas.android;

import ru.belnotra.atlas.android.game.GameDialogList;
import ru.belnotra.atlas.android.game.kozel.KozelGameDialog;
import ru.belnotra.atlas.android.game.kozel.environment.GameSpace;
import ru.belnotra.atlas.android.game.kozel.hints.GameHint;
import ru.belnotra.atlas.android.game.kozel.hints.LeadHint;
import ru.belnotra.atlas.android.game.pyramid.RefereePyramid;
import ru.belnotra.atlas.android.game.pyramid.StatusPyramid;
import ru.belnotra.atlas.android.game.solitaire.RefereeSolitaire;
import ru.belnotra.atlas.android.game.solitaire.RefereeVegas;
import ru.belnotra.atlas.android.game.thousand.ScoreSheet;
import ru.belnotra.atlas.android.game.thousand.TGameDialog;
import ru.belnotra.atlas.android.game.thousand.environment.LeadLogStatus;
import ru.belnotra.atlas.android.game.thousand.environment.MoveTrickLogStatus;
import ru.belnotra.atlas.android.game.thousand.hints.DownCard1;
import ru.belnotra.atlas.android.game.thousand.hints.DownCard2;
import ru.belnotra.atlas.android.game.thousand.hints.ReshuffleHint;
import ru.belnotra.atlas.android.game.thousand.hints.TenderWidowHint;
import ru.belnotra.atlas.android.preference.RemotePreferences;
import ru.belnotra.atlas.android.statistics.TStatistics;
import ru.belnotra.cardsdk.aima.environment.MoveAction;
import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.android.widget.animation.RelocateData;
import ru.belnotra.cardsdk.android.widget.animation.RelocateItem;
import ru.belnotra.cardsdk.client.controller.DefaultResponses;
import ru.belnotra.cardsdk.game.AccomplishmentsOutbox;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.GameFields;
import ru.belnotra.cardsdk.game.LastTrick;
import ru.belnotra.cardsdk.game.MPGameFields;
import ru.belnotra.cardsdk.game.MPPlayArgsDialog;
import ru.belnotra.cardsdk.game.MPPlayDialog;
import ru.belnotra.cardsdk.game.Move;
import ru.belnotra.cardsdk.game.MoveLog;
import ru.belnotra.cardsdk.game.PlayDialog;
import ru.belnotra.cardsdk.game.RateManager;
import ru.belnotra.cardsdk.game.Stopwatch;
import ru.belnotra.cardsdk.game.Trick;
import ru.belnotra.cardsdk.game.WatchCount;
import ru.belnotra.cardsdk.game.solitaire.Referee;
import ru.belnotra.cardsdk.game.solitaire.RefereeStandard;
import ru.belnotra.cardsdk.game.solitaire.Status;
import ru.belnotra.cardsdk.util.ClassIds;
import ru.belnotra.cardsdk.util.Response;

public class AtlasClassIds extends ClassIds
{
	/**
	 * Each of these values is a case label in getClassById, so each must stay a compile-time
	 * constant and differ from every other constant and from the literal ids 0 to 27. Changing a
	 * value changes which class that id resolves to.
	 */
	public static final int T_STATISTICS = 78;
	public static final int KOZEL_GAME_DIALOG_REDEALING = 80;
	public static final int KOZEL_GAME_HINT = 83;
	public static final int KOZEL_LEAD_HINT = 84;
	public static final int KOZEL_GAME_SPACE = 86;
	public static final int T_LEAD_LOG_STATUS = 87;
	public static final int T_LEAD_HINT = 88;
	public static final int T_TENDER_WIDOW_HINT = 89;
	public static final int T_DOWN_CARD1 = 90;
	public static final int T_DOWN_CARD2 = 91;
	public static final int GAME_DIALOG_AUTO_MOVE_ALL = 92;
	public static final int NINE_MOVE_LOG_STATUS = 93;
	public static final int T_RESHUFFLE_HINT = 95;
	public static final int PYRAMID_STATUS = 100;
	public static final int PYRAMID_REFEREE = 101;
	public static final int SPIDER_STATUS = 102;
	public static final int DURAK_MOVE_LOG_STATUS = 103;
	public static final int SOLITAIRE_REFEREE = 104;
	public static final int SOLITAIRE_REFEREE_VEGAS = 105;
	public static final int DURAK_GAME_SPACE = 106;
	public static final int NINE_GAME_SPACE = 107;
	public static final int PYRAMID_GAME_SPACE = 108;
	public static final int SPIDER_GAME_SPACE = 109;
	public static final int SOLITAIRE_GAME_SPACE = 110;
	public static final int FREECELL_GAME_SPACE = 111;
	public static final int THOUSAND_GAME_SPACE = 112;
	public static final int REMOTE_PREFERENCES = 113;
	public static final int SCORE_SHEET_CELL = 114;
	public static final int T_GAME_HINT = 115;
	public static final int SCORE_SHEET = 117;
	public static final int T_MOVE_TRICK_LOG_STATUS = 118;
	public static final int T_GAME_DIALOG_TENDER_WIDOW = 119;
	public static final int T_GAME_DIALOG_AFTER_DOWN_CARDS = 120;
	public static final int T_GAME_DIALOG_DOWN_CARDS_FINISH = 121;
	public static final int T_GAME_DIALOG_RESHUFFLE = 123;
	public static final int T_GAME_DIALOG_DISTRIBUTION_CONFIRM = 127;

	/**
	 * A plain switch with no table or cache, so the cost is the same for every id. Example: 88
	 * returns the hint LeadHint from the thousand package, while 84 returns the LeadHint imported
	 * from the kozel package.
	 */
	static Class getClassById(int classId) throws IllegalArgumentException
	{
		switch (classId)
		{
			// These sdk ids are literals, and their case order does not matter because a switch
			// matches by value.
			case 0: return AccomplishmentsOutbox.class;
			case 5: return MoveLog.class;
			case 4: return Move.class;
			case 3: return GameFields.class;
			case 1: return Billet.class;
			case 9: return Stopwatch.class;
			case 7: return RateManager.class;
			case 8: return RateManager.Rate.class;
			case 2: return GameDialog.class;
			case 10: return ru.belnotra.cardsdk.util.Response.class;
			case 27: return WatchCount.class;
			case 24: return MPPlayArgsDialog.class;
			case 25: return PlayDialog.class;
			case 26: return MPPlayDialog.class;
			case 6: return MPGameFields.class;
			case 19: return Trick.class;
			case 18: return LastTrick.class;
			case 11: return ProfileManager.Profile.class;

			// The widget animation, client controller and aima classes share the same literal id
			// range as the game classes above.
			case 12: return RelocateData.class;
			case 16: return DefaultResponses.InitClient.class;
			case 13: return RelocateItem.class;
			case 15: return MoveAction.class;
			case 14: return FlyAction.class;

			// Status here is the solitaire Status imported from cardsdk; the spider Status at id
			// 102 is written with its full name so that the two simple names do not clash.
			case 23: return Status.class;
			case 21: return Referee.class;
			case 22: return RefereeStandard.class;

/** Thousand **/
			case T_DOWN_CARD1: return DownCard1.class;
			case T_DOWN_CARD2: return DownCard2.class;
			// The name is fully qualified because the simple name LeadHint is already imported
			// from the kozel hints package for id 84.
			case T_LEAD_HINT: return ru.belnotra.atlas.android.game.thousand.hints.LeadHint.class;
			case T_LEAD_LOG_STATUS: return LeadLogStatus.class;
			case T_RESHUFFLE_HINT: return ReshuffleHint.class;
			case T_TENDER_WIDOW_HINT: return TenderWidowHint.class;
			// Several games each have a class called GameSpace, and only the kozel one is
			// imported, so every other GameSpace case spells out its package.
			case THOUSAND_GAME_SPACE: return ru.belnotra.atlas.android.game.thousand.environment.GameSpace.class;

			case T_STATISTICS: return TStatistics.class;
			case KOZEL_GAME_DIALOG_REDEALING: return KozelGameDialog.DialogRedealing.class;
			case KOZEL_GAME_HINT:  return GameHint.class;
			case KOZEL_LEAD_HINT: return LeadHint.class;
			// Ids 81 and 82 have no named constant and are matched only by these literals.
			case 81: return ru.belnotra.atlas.android.game.kozel.hints.LastTrumpLead1Hint.class;
			case 82: return ru.belnotra.atlas.android.game.kozel.hints.LastTrumpLead2Hint.class;
			case KOZEL_GAME_SPACE: return GameSpace.class;

			case GAME_DIALOG_AUTO_MOVE_ALL: return GameDialogList.DialogAutoMoveAll.class;
			// Nested MoveLogStatus classes of different games share a simple name, so each is
			// reached through its outer class's full name.
			case NINE_MOVE_LOG_STATUS: return ru.belnotra.atlas.android.game.nine.GameSpace.MoveLogStatus.class;
			case PYRAMID_STATUS: return StatusPyramid.class;
			case PYRAMID_REFEREE: return RefereePyramid.class;
			case SPIDER_STATUS: return ru.belnotra.atlas.android.game.spider.Status.class;
			case DURAK_MOVE_LOG_STATUS: return ru.belnotra.atlas.android.game.durak.GameSpace.MoveLogStatus.class;
			case SOLITAIRE_REFEREE: return RefereeSolitaire.class;
			case SOLITAIRE_REFEREE_VEGAS: return RefereeVegas.class;
			case DURAK_GAME_SPACE: return ru.belnotra.atlas.android.game.durak.GameSpace.class;
			case NINE_GAME_SPACE: return ru.belnotra.atlas.android.game.nine.GameSpace.class;
			case PYRAMID_GAME_SPACE: return ru.belnotra.atlas.android.game.pyramid.GameSpace.class;
			case SPIDER_GAME_SPACE: return ru.belnotra.atlas.android.game.spider.GameSpace.class;
			case SOLITAIRE_GAME_SPACE: return ru.belnotra.atlas.android.game.solitaire.GameSpace.class;
			case FREECELL_GAME_SPACE: return ru.belnotra.atlas.android.game.freecell.GameSpace.class;

			case REMOTE_PREFERENCES: return RemotePreferences.class;
			case SCORE_SHEET_CELL: return ScoreSheet.Cell.class;
			// The thousand GameHint is fully qualified because the imported GameHint is the kozel
			// one returned for id 83.
			case T_GAME_HINT:  return ru.belnotra.atlas.android.game.thousand.hints.GameHint.class;
			case SCORE_SHEET:  return ScoreSheet.class;
			case T_MOVE_TRICK_LOG_STATUS: return MoveTrickLogStatus.class;
			case T_GAME_DIALOG_TENDER_WIDOW:  return TGameDialog.DialogTenderWidow.class;
			case T_GAME_DIALOG_AFTER_DOWN_CARDS:  return TGameDialog.DialogAfterDownCards.class;
			case T_GAME_DIALOG_DOWN_CARDS_FINISH:  return TGameDialog.DialogDownCardsFinish.class;
			case T_GAME_DIALOG_RESHUFFLE:  return TGameDialog.DialogReshuffle.class;
			case T_GAME_DIALOG_DISTRIBUTION_CONFIRM:  return TGameDialog.DialogDistributionConfirm.class;
			// Unmapped ids, negative ones included, end here, and the message carries the id that
			// failed.
			default: throw new IllegalArgumentException("classId non found " + classId);
		}
	}
}
