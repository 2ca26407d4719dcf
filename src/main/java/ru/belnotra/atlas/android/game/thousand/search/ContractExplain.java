package ru.belnotra.atlas.android.game.thousand.search;

import java.util.List;

import ru.belnotra.atlas.android.game.thousand.ScoreSheet;
import ru.belnotra.atlas.android.game.thousand.environment.Contract;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.util.Utilites;

public class ContractExplain {

    /**
     * Each ban is a distinct bit, so bans combine with |. A result of 0 means nothing is banned.
     */
    public static final int DISTRIBUTE_BAN_NO = 0x00;
    public static final int DISTRIBUTE_BAN_4 = 0x01;
    public static final int DISTRIBUTE_BAN_5 = 0x02;
    public static final int DISTRIBUTE_BAN_6 = 0x04;
    public static final int DISTRIBUTE_BAN_7 = 0x08;
    public static final int DISTRIBUTE_BAN_8 = 0x10;

    /**
     * Возвращает битовую маску запретов росписи для игрока.
     *
     * @param gs       игровое поле.
     * @param contract контракт.
     * @param cid      номер игрока.
     * @return набор флагов DISTRIBUTE_BAN_*.
     */
    public static int banDistribute(GameSpace gs, Contract contract, int cid) {

        int result = DISTRIBUTE_BAN_NO;

        // Flag 16 takes precedence. When it is set, flag 22 is not checked.
        if (gs.flags.get(GameSpace.GF_GOLD)) {
            result |= contract.hasPainting6() ? DISTRIBUTE_BAN_NO : DISTRIBUTE_BAN_6;
        } else if (gs.flags.get(GameSpace.GF_HIDDEN_GAME)) {
            result |= contract.hasPainting7() ? DISTRIBUTE_BAN_NO : DISTRIBUTE_BAN_7;
        }

        ScoreSheet scoreSheet = gs.scoreSheet;

        if (contract.hasPainting4()) {

            boolean allowing = true;

            // Painting is banned once columns 7 and 8 of the gold round reach 3 or more together.
            // For example, 2 + 1 = 3 gives a ban, while 1 + 1 = 2 does not.
            allowing = allowing && (scoreSheet.calculateColumnSum(gs.numGoldRound, cid, 7) +
                    scoreSheet.calculateColumnSum(gs.numGoldRound, cid, 8) < 3);

            result |= allowing ? DISTRIBUTE_BAN_NO : DISTRIBUTE_BAN_4;
        }

        // Checks the barrel in the previous round. When numRound is 0, this passes -1.
        if (isBarrel(scoreSheet, gs.numRound - 1, gs.playerSize)) {
            result |= contract.hasPainting5() ? DISTRIBUTE_BAN_NO : DISTRIBUTE_BAN_5;
        }

        if (!contract.hasDistribute8()) {
            // A tender of exactly 120 is still allowed. Only values above 120 set the ban.
            result |= gs.valueTender > 120 ? DISTRIBUTE_BAN_8 : DISTRIBUTE_BAN_NO;
        }

        return result;
    }

    /**
     * Метод для проверки правила черной игры в игре <i>Тысяча</i>.<br>
     * <br>
     *
     *
     * @param gs         игровое поле.
     * @param contract   контракт.
     * @param numRound   номер кона для которого проверяется лимит очков для возможности вести
     *                   черную
     *                   игру.
     * @param cid        номер игрока к которому относится торг.
     * @return возвращает {@code true} если игровой варинт по контракту имеет в себе правило
     * черной
     * игры, и если счет игрока достаточен, для ведения черной игры и если игрок следующий
     * за раздающим. Иначе - {@code false}.
     */
    public static boolean hasHiddenGame(GameSpace gs, Contract contract, int numRound, int cid) {

        boolean allowing = false;

        // Only the player right after the dealer qualifies. The dark-6 score limit is inclusive.
        allowing = contract.hasDark4() &&
                (cid == Utilites.nextPlayer(gs.playerSize, gs.playerDealing));

        if (allowing && contract.hasDark6()) {
            int score = gs.scoreSheet.getScore(numRound, cid);
            allowing = score >= contract.getDark6();
        }

        // A barrel in numRound blocks the dark game unless the contract has the dark-7 rule.
        allowing = allowing && (contract.hasDark7() || !isBarrel(gs.scoreSheet, numRound, gs.playerSize));

        return allowing;
    }

    /**
     * Проверяет, стоит ли в указанном коне флаг бочки хотя бы у одного игрока.
     *
     * @param scoreSheet   таблица очков.
     * @param currentRound проверяемый кон.
     * @param playerSize   количество игроков.
     * @return {@code true}, если хотя бы один игрок на бочке.
     */
    public static boolean isBarrel(ScoreSheet scoreSheet, int currentRound, int playerSize) {
        // Tests flag 0 for each player. With playerSize 0, the result is false.
        boolean result = false;
        for (int i = 0; i < playerSize; i++) {
            if (scoreSheet.getFlag(currentRound, i, 0)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Метод предназначен для установки масти козыря для виртуальных игроков, в игре <i>Тысяча</i>.<br>
     * <br>
     * Если в наборе есть дама и король указанной масти, и контракт разрешает козырь
     * (или флаг {@code trick} установлен), то возвращается масть, иначе - {@code -1}.
     *
     * @param contract контракт.
     * @param cards    набор карт.
     * @param suit     проверяемая масть.
     * @param trick    флаг, разрешающий козырь независимо от контракта.
     * @return масть козыря или {@code -1}.
     */
    public static int hasTrump(Contract contract, List<Integer> cards, int suit, boolean trick) {

        // Both the value-11 and value-12 cards of the suit must be held.
        boolean allowing1 = Tools.containsCards(cards, 11, suit, 12, suit);
        boolean allowing2 = contract.hasTrumps1() || trick;

        return allowing1 && allowing2 ? suit : -1;
    }

    /**
     * Fixed weights per suit; the contract is not consulted. For example, suit 2 gives 100, and
     * any suit outside 0..3 gives 0.
     */
    public static int getSuitTrumpWeight(Contract contract, int suit) {
        int result = 0;
        switch (suit) {
            case 0:
                result = 60;
                break;
            case 1:
                result = 80;
                break;
            case 2:
                result = 100;
                break;
            case 3:
                result = 40;
                break;
        }

        return result;
    }

    /**
     * -1 gives 0. Value 0 gives 200, values 11 and 12 take their suit weight, and every other
     * value gives 0.
     */
    public static int getCardTrumpWeight(Contract contract, int card) {

        int result = 0;

        if (card != -1) {

            int value = UCard.getValue(card);

            switch (value) {
                case 0:
                    result = 200;
                    break;
                case 11:
                case 12:
                    result = getSuitTrumpWeight(contract, UCard.getSuit(card));
                    break;
            }
        }

        return result;
    }
}
