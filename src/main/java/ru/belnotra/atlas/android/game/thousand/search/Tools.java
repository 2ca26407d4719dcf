/*
 * Static helpers for the card-game search code: they estimate how many tricks and points a hand
 * can secure, find the winner of a trick, and turn the game state into a player-relative board and
 * a cache key. calculateTricks does the core work. It sorts each suit's card weights for one
 * player against the pooled cards of all other players and pairs the top cards off.
 * supposeMasterScore and getMaxScoreAuction turn its per-suit trick counts and suit flags into a
 * score estimate. Pack lists are column views over shared int arrays, so methods that switch
 * columns wrap that work in store() and restore() calls, or in the PacksFactory store/restore
 * pairs. convertRelatively and cardsToLeadBoard assume three seats numbered 0..2.
 */
package ru.belnotra.atlas.android.game.thousand.search;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseArray;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.game.thousand.ScoreSheet;
import ru.belnotra.atlas.android.game.thousand.TCardWeightComparator;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.Contract;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.atlas.android.game.thousand.environment.LeadBoardListFactory;
import ru.belnotra.atlas.android.game.thousand.environment.LeadGame;
import ru.belnotra.atlas.android.game.thousand.environment.PacksFactory;
import ru.belnotra.cardsdk.aima.environment.BoardList;
import ru.belnotra.cardsdk.aima.environment.NumericList;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.util.Utilites;

/**
 * Stateless utility class; every member is static and works only on the lists, arrays and game
 * objects passed in.
 */
public class Tools {

    private static final String TAG = "Tools";

    /**
     * Read once from the App instance when the class loads; it only gates the debug log lines.
     */
    private static final boolean DEBUG = App.i().DEBUG;

    /**
     * Low four bits, one for each suit index 0..3, as set by 1 << suit in the flag slot.
     */
    public static final int MARRIAGE_MASK = 0x000f;

    /**
     * Bit 4 sits above the four suit bits, so it shares the flag slot without colliding with them.
     */
    public static final int ACE_MARRIAGE_MASK = 0x0010;

    /**
     * Prefix of the keys built by getLeadCacheKey; the hash is appended to it as decimal text.
     */
    public static final String LEAD_CACHE_KEY = "LEAD_CACHE";

    /**
     * Slot of the tricks-and-marriage array that holds flags; slots 0..3 hold per-suit trick
     * counts, so the array needs at least five elements.
     */
    public static final int MARRIAGES_FLAGS_INDEX = 4;

    /**
     * Number of ranks in a suit; it sizes the per-suit weight arrays and bounds the trump count in
     * the defender early-out.
     */
    public static final int ONESUIT_SIZE = 6;

    /**
     * Подсчитывает количество взяток игрока.
     *
     * @param contract
     * @param playerList
     * @param movesList
     * @param playerSize
     * @param participant
     * @param playerSetTramp
     * @param suitTrump
     * @param rowMove
     * @param trickAndMarriage если не null, заполняется взятками по мастям,
     * а элемент {@link #MARRIAGES_FLAGS_INDEX} - флагами козырных мастей и туза.
     * @return количество взяток
     */
    public static int calculateTricks(@NonNull Contract contract, @NonNull PackList playerList,
                                      @Nullable PackList movesList, int playerSize, int participant,
                                      int playerSetTramp, int suitTrump, int rowMove,
                                      @Nullable int[] trickAndMarriage) {
        // Counters and flags are reset first so the array can be reused across calls; a trump that
        // is already known gets its suit bit at once.
        if (trickAndMarriage != null) {
            Arrays.fill(trickAndMarriage, 0);
            if (suitTrump != -1) {
                trickAndMarriage[MARRIAGES_FLAGS_INDEX] |= 1 << suitTrump;
            }
        }

        // The state saved here is restored on every return path below.
        playerList.store();
        if (movesList != null) {
            movesList.store();
        }

        /*
        Если у игрока есть не только козыри, а часть козырей ещё у соперников, взяток нет.
         */
        if (suitTrump != -1 && participant != playerSetTramp && contract.forbiddenTrumps4()) {
            playerList.setColumn(participant);
            int allMyCardCount = playerList.getPackCount();
            int trumpMyCardCount = NumericList.calculateSuit(playerList, suitTrump);

            if (allMyCardCount > trumpMyCardCount) {
                int trumpTrickCount = 0;
                // Played cards are needed to count trumps; without them the method logs and
                // returns 0.
                if (movesList == null) {
                    Log.e(TAG, "movesList is null");
                    playerList.restore();
                    return 0;
                }

                movesList.setColumn(-1);
                trumpTrickCount += NumericList.calculateSuit(movesList, suitTrump);
                int otherTrumpCount = ONESUIT_SIZE - (trumpMyCardCount + trumpTrickCount);
                if (otherTrumpCount > 0) {
                    playerList.restore();
                    movesList.restore();
                    return 0;
                }
            }
        }

        if (trickAndMarriage != null) {
            playerList.setColumn(participant);

            // The ace bit is set when hasTrumps3 holds, four value-0 cards are counted, and either
            // hasTrumps1 holds or a value-9 card is present.
            if (contract.hasTrumps3() && NumericList.calculateValue(playerList,
                    0) == 4 && (contract.hasTrumps1() || containsCard(playerList, 9, -1))) {
                //Флаг объявленного туза, с остальными марьяжами не пересекаются биты.
                trickAndMarriage[MARRIAGES_FLAGS_INDEX] |= ACE_MARRIAGE_MASK;
            }
        }

        // For each suit, slot getValueQKA(card) - 8 holds the card's thousand weight, or -1 when
        // the card is absent. The participant's cards fill the first table and every other column
        // fills the second, so all rivals are pooled together.
        SparseArray<int[]> sSuitsCards1 = new SparseArray<int[]>(4); //Карты моего владения
        SparseArray<int[]> sSuitsCards2 = new SparseArray<int[]>(4); //Карты владения соперников

        int numCardsValue;
        for (int i = 0; i < 4; i++) {
            int[] cards1 = new int[ONESUIT_SIZE];
            int[] cards2 = new int[ONESUIT_SIZE];
            sSuitsCards1.put(i, cards1);
            sSuitsCards2.put(i, cards2);
            Arrays.fill(cards1, -1);
            Arrays.fill(cards2, -1);
        }


        // Scans each column up to playerSize and skips empty -1 slots.
        for (int player = 0; player < playerSize; player++) {
            playerList.setColumn(player);
            for (int i = 0; i < playerList.size(); i++) {
                int pack = playerList.get(i);
                if (pack == -1)
                    continue;
                int card = Pack.getCard(pack);
                int suit = UCard.getSuit(card);
                // The index must come out in 0..5, which means a value of 8..13, or the array
                // write fails.
                numCardsValue = (UCard.getValueQKA(card) - 8);
                int cardThsndsW = UCard.getThousandWeight(card);

                if (player == participant)
                    sSuitsCards1.get(suit)[numCardsValue] = cardThsndsW;
                else
                    sSuitsCards2.get(suit)[numCardsValue] = cardThsndsW;
            }
        }

        int myTrickCount = 0;
        int suit;
        boolean isInSuitTrump;
        int numHighMyCard;
        int numHighRivalCard;
        // endS is the last index, where the highest weight sits after an ascending sort.
        int i = 0, endS = 5;

        // With no trump, the pass starts at suit 0 and isInSuitTrump allows suits to be probed for
        // trump. With a trump, it starts at that suit and visits the others cyclically, for
        // example trump 2 gives 2, 3, 0, 1.
        if (suitTrump == -1) {
            suit = 0;
            isInSuitTrump = true;
        } else {
            suit = suitTrump;
            isInSuitTrump = false;
        }

        playerList.setColumn(participant);
        // A value-0 card in any suit, or rowMove > 0, is passed to the hasTrump probe as its last
        // argument.
        boolean isAce = containsCard(playerList, 0, -1); //Проверка туза


        //Цикл по мастям
        for (i = 0; i < 4; i++) {
            int[] cards1 = sSuitsCards1.get(suit);
            int[] cards2 = sSuitsCards2.get(suit);
            // The ascending sort pushes the -1 gaps to the front and leaves the highest weight at
            // index 5.
            Arrays.sort(cards1);
            Arrays.sort(cards2);
            // These scans find the index of each side's lowest held card, or endS when that side
            // holds none; that card is what the side gives up when it loses a pairing.
            numHighRivalCard = endS;
            for (int k = 0; k < 6; k++) {
                if (cards2[k] > -1) {
                    numHighRivalCard = k;
                    break;
                }
            }
            numHighMyCard = endS;
            for (int k = 0; k < 6; k++) {
                if (cards1[k] > -1) {
                    numHighMyCard = k;
                    break;
                }
            }


            // When no trump was passed in, each visited suit that differs from the current
            // suitTrump is offered to ContractExplain.hasTrump. Its result replaces suitTrump, so
            // the pairing below treats that suit as trump, and its bit is recorded.
            if (isInSuitTrump && suit != suitTrump) {
                suitTrump = ContractExplain.hasTrump(contract, playerList, suit, rowMove > 0 || isAce);

                if (trickAndMarriage != null && suitTrump != -1)
                    trickAndMarriage[MARRIAGES_FLAGS_INDEX] |= 1 << suitTrump;

            }


            // Pairs off top cards. When the participant's top card beats the rivals' top card (an
            // empty -1 slot always loses), a trick is counted, that card is dropped and the
            // rivals' lowest card is discarded. Example: own {5,4} against rivals {3,1}; 5 beats 3
            // and discards 1, then 4 beats 3 and discards it, giving 2 tricks.
            while (cards1[endS] > -1 || cards2[endS] > -1) {
                if (cards1[endS] > cards2[endS]) {
                    if (trickAndMarriage != null)
                        trickAndMarriage[suit]++; //По каждой масти счетчик взяток
                    myTrickCount++;
                    cards1[endS] = -1;
                    Arrays.sort(cards1); //Максимальная карта всегда последняя
                    if (numHighMyCard < endS) numHighMyCard++;
                    cards2[numHighRivalCard] = -1;
                    if (numHighRivalCard < endS) numHighRivalCard++;
                    continue;
                }
                // Outside the trump suit, the first top card that does not win ends counting for
                // that suit. In the trump suit a rival win costs one trick, and the participant
                // gives up their lowest card instead.
                if (suit != suitTrump)
                    break;
                myTrickCount--;
                cards2[endS] = -1;
                Arrays.sort(cards2);
                if (numHighRivalCard < endS) numHighRivalCard++;
                cards1[numHighMyCard] = -1;
                if (numHighMyCard < endS) numHighMyCard++;
            }

            // The suit index wraps from 3 back to 0, so the four passes cover all four suits once.
            suit++;
            if (suit > 3) suit = 0;
        }
        playerList.restore();
        if (movesList != null) {
            movesList.restore();
        }

        // Losses in the trump suit can push the count below zero, so it is floored at 0.
        if (myTrickCount < 0) {
            myTrickCount = 0;
        }

        return myTrickCount;
    }




    @Deprecated
    public static boolean isMarAce(Contract contract, List<Integer> packsList) {
        boolean result = false;
        if (contract.hasTrumps3() && NumericList.calculateValue(packsList,
                0) == 4 && (contract.hasTrumps1() || containsCard(packsList, 9, -1))) {
            result = true;
        }
        return result;
    }

    /**
     * Return {@link #MARRIAGE_MASK} flags.
     */
    @Deprecated
    public static int getMarriageFlags(List<Integer> myPacks) {
        int result = 0;
        for(int suit = 0; suit < 4; suit++) {
            if (containsCards(myPacks, 11, suit, 12, suit))
                result |= 1 << suit;
        }
        return result;
    }

    /**
     * Return {@link #MARRIAGE_MASK} & {@link #ACE_MARRIAGE_MASK} flags.
     */
    @Deprecated
    public static int getMarriageFlags(Contract contract, List<Integer> packList) {
        int result = 0;
        for(int suit = 0; suit < 4; suit++) {
            if (containsCards(packList, 11, suit, 12, suit))
                result |= 1 << suit;
        }
        if (contract.hasTrumps3() && NumericList.calculateValue(packList,
                0) == 4 && (contract.hasTrumps1() || containsCard(packList, 9, -1))) {
            result |= ACE_MARRIAGE_MASK;
        }
        return result;
    }

    /**
     *
     * @param contract
     * @param myPackList
     * @param rowMove
     * @param playerSize
     * @param playerID
     * @param increaseFactor
     * @param tricksAndMarriages fill {@link #MARRIAGES_FLAGS_INDEX} member by {@link #calculateTricks}
     * @return Максимально доступное кол-во очков.
     */
    public static int supposeMasterScore(@NonNull Contract contract, @NonNull PackList myPackList,
                                         int rowMove, int playerSize, int playerID, int increaseFactor,
                                         @NonNull int[] tricksAndMarriages) {
        // Passing no moves list, playerSetTramp equal to playerID and suitTrump -1 skips the
        // defender early-out and lets suits be probed for trump. This fills the per-suit counts
        // and suit flags.
        calculateTricks(contract, myPackList, null, playerSize, playerID, playerID, -1,
                rowMove, tricksAndMarriages);



        int result = 0;
        int tricksCount = 0;

        int maxMarSuit = -1;
        int maxMarScore = 0;
        int maxMarTricksCount = 0;

        myPackList.setColumn(playerID);

        // A suit without a flag adds only its tricks. A flagged suit that holds its own value-0
        // card adds its tricks and its trump weight at once. A flagged suit without that card
        // becomes a candidate, and only the best-scoring candidate is kept.
        for (int suit = 0; suit < 4; suit++) {

            int trickBySuitCount = tricksAndMarriages[suit]; //Кол взяток на текущей масти

            if ((tricksAndMarriages[MARRIAGES_FLAGS_INDEX] & (1 << suit)) == 0) {
                tricksCount += trickBySuitCount;
            } else {
                int suitTrumpWeight = ContractExplain.getSuitTrumpWeight(contract, suit);

                if (containsCard(myPackList, 0, suit)) {
                    tricksCount += trickBySuitCount;

                    result += suitTrumpWeight;

                } else {
                    // Illusive possibility to make a marriage
                    int score = suitTrumpWeight + approximateTrickToScore(trickBySuitCount, 0);

                    // A better candidate replaces the earlier one: the earlier suit's flag bit is
                    // toggled off and its trick count zeroed. Example: if suit 0 weighs 40 with 3
                    // tricks (40 + 30 = 70) and suit 1 weighs 60 with 2 tricks (60 + 20 = 80),
                    // suit 1 wins and suit 0 is cleared.
                    if (score > maxMarScore) {
                        maxMarScore = score;
                        maxMarTricksCount = trickBySuitCount;
                        // Find more expensive marriage
                        if (maxMarSuit != -1) {
                            tricksAndMarriages[MARRIAGES_FLAGS_INDEX] ^= 1 << maxMarSuit;
                            tricksAndMarriages[maxMarSuit] = 0;
                        }
                        maxMarSuit = suit;
                    }
                }
            }
        }

        // Tricks are converted once, for the whole total, and increaseFactor may be applied. The
        // kept candidate's suit weight and, if flagged, the ace card weight are then added.
        tricksCount += maxMarTricksCount;
        result += approximateTrickToScore(tricksCount, increaseFactor);
        if (maxMarSuit != -1) {
            result += ContractExplain.getSuitTrumpWeight(contract, maxMarSuit);
        }
        if ((tricksAndMarriages[MARRIAGES_FLAGS_INDEX] & ACE_MARRIAGE_MASK) > 0) {
            result += ContractExplain.getCardTrumpWeight(contract, UCard.getCard(0, 2));
        }


        return result;
    }



    /**
     * True when NumericList.getPack finds a pack with this value and suit; a -1 result means
     * nothing was found.
     */
    public static boolean containsCard(List<Integer> packs, int value, int suit) {
        return NumericList.getPack(packs, value, suit) != -1;
    }

    /**
     * Both cards must be present.
     */
    public static boolean containsCards(List<Integer> packs, int value1, int suit1, int value2, int suit2) {
        return NumericList.getPack(packs, value1, suit1) != -1
                && NumericList.getPack(packs, value2, suit2) != -1;
    }

    /**
     * Either card is enough.
     */
    public static boolean containsORCards(List<Integer> packs, int value1, int suit1, int value2, int suit2) {
        return NumericList.getPack(packs, value1, suit1) != -1
                || NumericList.getPack(packs, value2, suit2) != -1;
    }

    /**
     * Array form of the two-card test.
     */
    public static boolean containsCards(int[] packs, int value1, int suit1, int value2, int suit2) {
        return NumericList.getPack(packs, value1, suit1) != -1
                && NumericList.getPack(packs, value2, suit2) != -1;
    }

    /**
     * Based on a random draw, it either returns false at once or copies random non-empty packs
     * from other players' columns into playerID's column, without removing them from their source.
     * Every draw and add spends from a shared budget of 1000, so the loops end even when no card
     * can be found. Adding repeats until size() <= getPackCount() or the budget runs out, and that
     * branch always returns true.
     */
    public static boolean approximateAddCard(PackList gAtlasList, int playerCount, int playerID) {
        boolean newCardInList = false;
        Random rnd = new Random();
        if (Utilites.rnd(rnd, 0, 1) != 0) {
            gAtlasList.store();
            // Ограничение числа итераций
            int limitlevel = 1000;
            while (true) {
                int rndC = Utilites.rnd(rnd, 0, playerCount - 1);
                limitlevel--;
                if (rndC == playerID && limitlevel > 0)
                    continue;

                int pack;
                do {
                    int rndR = Utilites.rnd(rnd, 0, gAtlasList.size() - 1);
                    pack = gAtlasList.get(rndC, rndR);
                    limitlevel--;
                } while (pack == -1 && limitlevel > 0);

                gAtlasList.setColumn(playerID);
                gAtlasList.add(pack);
                limitlevel--;
                if (gAtlasList.size() <= gAtlasList.getPackCount() || limitlevel <= 0) {
                    if (DEBUG)
                        Log.d(TAG, "approximateAddCard count=" + limitlevel);

                    gAtlasList.restore();
                    return true;
                }
            }
        }
        return newCardInList;
    }

    /**
     * С учетом фактора неуверенности возвратит очки.
     *
     * @param volTrick
     * @param increaseFactor
     * @return
     */
    public static int approximateTrickToScore(int volTrick, int increaseFactor) {
        int ret = 0;
        // A random draw may drop increaseFactor. Mapping: 1..5 tricks give 10 each, 6 give 70 and
        // 7 give 90, each plus the factor; more than 7 give a flat 120 without it, and 0 or fewer
        // give 0. Example: 3 tricks with factor 5 yield 30 or 35.
        if (increaseFactor > 0 && Utilites.rnd(new Random(), 0, 1) == 0)
            increaseFactor = 0;

        if (volTrick > 0 && volTrick < 6) {
            ret = volTrick * 10 + increaseFactor;
        } else if (volTrick == 6)
            ret = 70 + increaseFactor;
        else if (volTrick == 7)
            ret = 90 + increaseFactor;
        else if (volTrick > 7)
            ret = 120;
        return ret;
    }

    /**
     * Определяет игрока, взявшего взятку: сначала по козырю, затем по масти первого хода.
     *
     * @param gs
     * @return
     */
    public static int whsTrick(@NonNull GameSpace gs) {
        // The lead card is read at rowMove from the moves list built for playerBeginDrawing. The
        // first pass scans only the trump suit and is skipped when suitTrump is -1; it keeps the
        // highest thousand weight. If no one is found, the do-while repeats with the lead suit, so
        // at least one scanned card must be in the lead suit or the loop does not end.
        PackList movesList = PacksFactory.getMovesList(gs.packs,
                gs.playerBeginDrawing);
        int packBeginDrawing = movesList.get(gs.rowMove);
        int cardBeginDrawing = Pack.getCard(packBeginDrawing);
        int suitBeginDrawing = UCard.getSuit(cardBeginDrawing);
        int whsPlayer = -1;
        int packMovedX;
        int maxNumAll;
        int packX;
        int suitX;
        int maxNumX;
        movesList.store();
        int move = gs.suitTrump;
        do {
            if (move != -1) {
                maxNumAll = -1;
                for (int j = 0; j < gs.playerSize; j++) {
                    packMovedX = movesList.get(j, gs.rowMove);
                    packX = Pack.getCard(packMovedX);
                    suitX = UCard.getSuit(packX);
                    if (suitX == move) {
                        maxNumX = UCard.getThousandWeight(packX);
                        if (maxNumAll < maxNumX) {
                            maxNumAll = maxNumX;
                            whsPlayer = j;
                        }
                    }
                }
            }
            move = suitBeginDrawing;
        } while (whsPlayer == -1);
        movesList.restore();

        return whsPlayer;
    }

    /**
     * Same two-pass rule as the GameSpace overload, with lead suit, trump and round passed in
     * directly; the same lead-suit requirement applies.
     */
    public static int whsTrick(@NonNull NumericList movesList, int suitBeginDrawing, int suitTrump,
                               int round, int playerSize) {
        int whsPlayer = -1;
        int maxNumAll;
        int suitX;
        int cardX;
        int maxNumX;
        movesList.store();
        int move = suitTrump;
        do {
            if (move != -1) {
                maxNumAll = -1;
                for (int player = 0; player < playerSize; player++) {
                    cardX = Pack.getCard(movesList.get(player, round));
                    suitX = UCard.getSuit(cardX);
                    if (suitX == move) {
                        maxNumX = UCard.getThousandWeight(cardX);
                        if (maxNumAll < maxNumX) {
                            maxNumAll = maxNumX;
                            whsPlayer = player;
                        }
                    }
                }
            }
            move = suitBeginDrawing;
        } while (whsPlayer == -1);
        movesList.restore();

        return whsPlayer;
    }

    public static boolean checkAllMy(TPlayMechanics tPlayMechanics, int player) {
        GameSpace gs = tPlayMechanics.gs;
        // Only answers at the start of a trick, when numCardDrawing is 0. It is true when
        // calculateTricks credits as many sure tricks as the player has cards left.
        if (gs.numCardDrawing != 0) {
            return false;
        }

        Contract contract = tPlayMechanics.getContract();
        PackList playerList = PacksFactory.getPlayerList(gs.packs, player);
        int myCardCount = playerList.getPackCount();

        PackList movesList = PacksFactory.getMovesList(gs.packs);
        int myTrickCount = calculateTricks(contract, playerList, movesList, gs.playerSize, player, gs.playerSetTramp, gs.suitTrump, gs.rowMove, null);

        if (DEBUG)
            Log.d(TAG, "myCardCount =" + myCardCount + " myTrickCount="
                    + myTrickCount);
        return myCardCount == myTrickCount;
    }

    /**
     * Возврат максимального значения с учетом правил контракта.
     * @param gs
     * @param contract
     * @param scoreSheet
     * @param player
     * @return
     */
    public static int getMaxWordLimitations(GameSpace gs, Contract contract, ScoreSheet scoreSheet, int player) {
        int maxWord;
        int numRound = gs.numRound;
        // When fines rule 1 is on and the previous round's score is below the fine threshold, the
        // limit is 0. Otherwise rule 2 fixes it at 420, and in the remaining case the hand-based
        // maximum applies.
        if (contract.hasFines1() && scoreSheet.getScore(numRound - 1, player) < contract.getFines1()) {
            maxWord = 0;
        } else if (contract.hasTrumps2())
            maxWord = 420;
        else
            maxWord = getMaxWord(gs, contract, player);
        return maxWord;
    }

    /**
     * Максимальное значение в очках для игрока с учетом марьяжей.
     *
     * @param gs
     * @param contract
     * @param player
     * @return
     */
    public static int getMaxWord(GameSpace gs, Contract contract, int player) {
        // Starts from 120 and adds each suit's trump weight where both the value-12 and the
        // value-11 cards are held. It also adds the card trump weight when hasTrumps3 holds and
        // four value-0 cards are counted, with no value-9 or rule-1 condition, unlike the ace flag
        // in calculateTricks.
        int value = 120;
        PackList playerList = PacksFactory.getPlayerList(gs.packs, player);
        for (int suit = 0; suit < 4; suit++) {
            if (containsCards(playerList, 12, suit, 11, suit))
                value += ContractExplain.getSuitTrumpWeight(contract, suit);
        }
        if (contract.hasTrumps3() && NumericList.calculateValue(playerList,
                0) == 4) {
            value += ContractExplain.getCardTrumpWeight(contract, UCard.getCard(0, 2));
        }
        return value;
    }

    /**
     * Минимальное значение в очках для игрока.
     *
     * @param tPlayMechanics механика игры
     * @param player_id      игрок
     * @return минимальное значение в очках
     */
    public static int getMinScore(TPlayMechanics tPlayMechanics, int player_id) {
        GameSpace gs = tPlayMechanics.gs;
        // The player who began the round must reach valueTender; every other player gets 40.
        int score = gs.playerBeginRound == player_id ? gs.valueTender : 40;

        return score;
    }

    /**
     * @param gs
     * @param contract
     * @param variant 1 - without excluded cards
     * @return
     */
    public static LeadGame createThousandLeadGame(GameSpace gs, Contract contract, int variant) {
        int playerMove = gs.playerMove;
        int suitTrump = gs.suitTrump;


        // Seats are converted relative to playerMove, so the mover becomes seat 0 on the 54-byte
        // board; the trump suit and the row are passed unchanged.
        int playerBeginRound = convertRelatively(gs.playerBeginRound, playerMove);
        int playerBeginDrawing = convertRelatively(gs.playerBeginDrawing, playerMove);
        int numCardDrawing = gs.numCardDrawing;

        byte[] board = new byte[54];
        int round = gs.rowMove;

        cardsToLeadBoard(board, gs.packs, playerMove);

        int playerSetTrump = convertRelatively(gs.playerSetTramp, playerMove);

        LeadGame thousandLeadGame;
        // Variant 1 passes null for excluded cards; any other value remaps the absolute seat masks
        // in gs.excludedSuits to relative seats.
        switch (variant) {
            case 1:
                thousandLeadGame = new LeadGame(contract, board, null,
                        playerBeginRound, playerBeginDrawing,
                        numCardDrawing, round, suitTrump, playerSetTrump);
                break;
            default:
                byte[] excludedCards = convertExcludedCards(gs.excludedSuits, playerMove, gs.playerSize);
                thousandLeadGame = new LeadGame(contract, board, excludedCards,
                        playerBeginRound, playerBeginDrawing,
                        numCardDrawing, round, suitTrump, playerSetTrump);
                break;
        }

        return thousandLeadGame;
    }

    public static int convertRelatively(int player, int playerMove) {
        // Rotates a seat so that playerMove becomes 0, assuming three seats 0..2. Example: player
        // 0 with playerMove 2 gives 0 - 2 + 3 = 1; player 2 with playerMove 0 gives 5, reduced to
        // 2.
        int tmpId = player - playerMove + 3;
        int beginRound1 = tmpId > 2 ? tmpId - 3 : tmpId;
        return beginRound1;
    }

    /**
     *
     * @param board
     * @param packs
     * @param playerIdMoved for player ID conversion relative 'playerIdMoved'
     */
    public static void cardsToLeadBoard(byte[] board, int[] packs, int playerIdMoved) {
        // The board is cleared to -1 first, then filled through the list views laid over it.
        Arrays.fill(board, (byte)-1);

        final PackList playerList = PacksFactory.getPlayerList(packs);
        final PackList movesList = PacksFactory.getMovesList(packs);

        BoardList visibleList = LeadBoardListFactory.getVisibleList(board);
        BoardList invisibleList = LeadBoardListFactory.getCardsList(board, 3);
        BoardList trickList = LeadBoardListFactory.getTrickList(board);

        for(int player = 0; player < 3; player++) {
            playerList.setColumn(player);
            int relativelyPlayer = Tools.convertRelatively(player, playerIdMoved);
            for (int j = 0; j < playerList.size(); j++) {
                int pack = playerList.get(j);

                if (pack != -1) {
                    int card = Pack.getCard(pack);

                    // The mover's own cards, and any pack carrying flag 131072, go to that seat's
                    // visible column. Other hands are pooled into the list from
                    // getCardsList(board, 3) without a seat column being chosen.
                    if (relativelyPlayer != 0 && !Pack.isFlag(pack, 131072)) {
                        invisibleList.add(card);
                    } else {
                        visibleList.setColumn(relativelyPlayer);
                        visibleList.add(card);
                    }
                }
            }

            // Played cards keep their seat and are written to its relative column in the trick
            // list.
            trickList.setColumn(relativelyPlayer);
            movesList.setColumn(player);
            for (int j = 0; j < movesList.size(); j++) {
                int pack = movesList.get(j);

                if (pack != -1) {
                    int card = Pack.getCard(pack);

                    trickList.add(card);
                }
            }
        }
    }

    /**
     * Guarantee a player order in moves list.
     * @param packs
     * @param playerSize
     * @param playerMoved
     * @param salt
     * @return
     */
    public static int hashCode(int[] packs, int playerSize, int playerMoved, int salt) {
        // Both factory lists are saved and then restored before returning, because this method
        // changes their columns.
        PacksFactory.storePlayerList();
        PacksFactory.storeMovesList();

        final PackList playerList = PacksFactory.getPlayerList(packs);
        final PackList movesList = PacksFactory.getMovesList(packs);

        // Ordering by TCardWeightComparator makes the hand part of the hash independent of slot
        // order; packs the comparator ranks as equal are kept once.
        TreeSet<Integer> playerSet = new TreeSet<>(new TCardWeightComparator());

        // The mover's whole column and the other players' packs flagged 131072 are hashed; other
        // hidden cards do not change the key.
        playerSet.addAll(playerList.setColumn(playerMoved));

        for (int playerTest = 0; playerTest < playerSize; playerTest++) {
            if (playerTest == playerMoved)
                    continue;

            playerList.setColumn(playerTest);
            for (int row = 0; row < playerList.size(); row++) {
                int pack = playerList.get(row);
                if (pack != -1 && Pack.isFlag(pack, 131072)) {
                    playerSet.add(pack);
                }
            }
        }

        // -1 packs can enter the set from the mover's column, so they are skipped here.
        for (int pack : playerSet) {
            if (pack != -1) {
                int card = Pack.getCard(pack);
                salt = salt * 31 + card;
            }
        }

        // Moves are mixed in column by column, starting at the mover and following
        // Utilites.nextPlayer, and each column stops at its first empty slot, so move order
        // changes the hash.
        int playerTested = playerMoved;
        for(int i = 0; i < playerSize; i++) {
            movesList.setColumn(playerTested);
            for (int row = 0; row < movesList.size(); row++) {
                int pack = movesList.get(row);
                if (pack == -1)
                    break;
                int card = Pack.getCard(pack);
                salt = salt * 31 + card;
            }
            playerTested = Utilites.nextPlayer(playerSize, playerTested);
        }
        PacksFactory.restorePlayerList();
        PacksFactory.restoreMovesList();

        return salt;
    }

    /**
     * @param playerFlags
     * @return ID or -1 if not found
     */
    public static int getPlayerHiddenCards(BitSet[] playerFlags) {
        int playerHiddenCards = -1;

        // Scans from player 0 and returns the first player whose flag set has
        // PF_HIDDEN_MANUAL_CARDS.
        for (int player = 0; player < playerFlags.length; player++) {
            if (playerFlags[player].get(GameSpace.PF_HIDDEN_MANUAL_CARDS)) {
                playerHiddenCards = player;
                break;
            }
        }

        return playerHiddenCards;
    }

    /**
     * @param value
     * @return rounded value (с точностью до 5)
     */
    public static int roundScore(int value) {
        // Rounds to the nearest multiple of 5: a remainder of 0..2 rounds down and 3..4 rounds up.
        // Example: 122 gives 120 and 123 gives 125. Java's remainder keeps the sign, so -7 gives
        // -5.
        int score = value % 5;
        if (score < 3) score = value - score;
        else score = value - score + 5;
        return score;
    }


    /**
     * Returns the pack, not the card, of the given suit with the lowest thousand weight. Ties keep
     * the earlier row, and the result is -1 when the suit is absent.
     */
    public static int getMinPackBySuit(final List<Integer> packs, int suit) {
        int result = -1;
        int minWeight = Integer.MAX_VALUE;

        for(int row = 0; row < packs.size(); row++) {
            int pack = packs.get(row);

            if (pack == -1)
                continue;

            int card = Pack.getCard(pack);
            int testSuit = UCard.getSuit(card);
            if (testSuit == suit) {
                int weight = UCard.getThousandWeight(card);
                if (weight < minWeight) {
                    minWeight = weight;
                    result = pack;
                }
            }
        }

        return result;
    }


    public static String getLeadCacheKey(GameSpace gs) {
        String key = LEAD_CACHE_KEY;

        int playerMove = gs.playerMove;

        int playerBeginRound = Tools.convertRelatively(gs.playerBeginRound, playerMove);
        int playerBeginDrawing = Tools.convertRelatively(gs.playerBeginDrawing, playerMove);
        int playerSetTrump = Tools.convertRelatively(gs.playerSetTramp, playerMove);

        // The hash is seeded from the row, the trump and the same relative seats used by
        // createThousandLeadGame; the repeated multiply by 31 may overflow, which only wraps the
        // int.
        int hash = gs.rowMove + 31;
        hash = hash * 31 + gs.suitTrump;
        hash = hash * 31 + playerBeginRound;
        hash = hash * 31 + playerBeginDrawing;
        hash = hash * 31 + playerSetTrump;
        hash = hash * 31 + gs.numCardDrawing;

        // Card contents and move order are folded in last, through hashCode.
        hash = Tools.hashCode(gs.packs, gs.playerSize, playerMove, hash);

        key += hash;

        return key;
    }

    /**
     * Calculate scores as auction currently.
     *
     * @param tPm
     * @param packs
     * @param player
     * @param widowState
     * @param fluctuation
     * @param tricksAndMarriages
     * @return
     */
    public static int getMaxScoreAuction(@NonNull TPlayMechanics tPm, @NonNull int[] packs,
                                         int player, int widowState, int fluctuation,
                                         @NonNull int[] tricksAndMarriages) {
        final GameSpace gs = tPm.gs;
        final Contract contract = tPm.getContract();

        // Factory lists are saved here and restored on both result paths below.
        PacksFactory.storePlayerList();
        PacksFactory.storeMovesList();

        boolean isWidowOpen = false;
        PackList myPackList;

        // widowState 1 clones packs, gives the next player's column the three row-0 packs of the
        // moves list, and lets approximateAddCard add random cards to the player's column before
        // scoring it. widowState 2 gives those three packs to the player's own column in a clone.
        // Any other value scores the player's column in packs as given.
        switch (widowState) {
            case 1:
                int rivalPlayer = Utilites.nextPlayer(gs.playerSize, player);
                PackList dropPacks = PacksFactory.getMovesList(packs);

                myPackList = PacksFactory.getPlayerList(packs.clone(), rivalPlayer);

                for (int col = 0; col < 3; col++)
                    myPackList.add(dropPacks.get(col, 0));

                Tools.approximateAddCard(myPackList, gs.playerSize, player);
                myPackList.setColumn(0);

                myPackList.setColumn(player);


                break;
            case 2:
                dropPacks = PacksFactory.getMovesList(packs);

                myPackList = PacksFactory.getPlayerList(packs.clone(), player);

                for (int col = 0; col < 3; col++)
                    myPackList.add(dropPacks.get(col, 0));

                isWidowOpen = true;
                break;
            default:
                myPackList = PacksFactory.getPlayerList(packs, player);
                break;
        }


        int result;
        // Once the row-0 packs are taken in, a hand without any value-0 card scores 0 unless
        // hasTrumps1 holds.
        if (isWidowOpen && !containsCard(myPackList, 0, -1) && !contract.hasTrumps1()) {
            PacksFactory.restorePlayerList();
            PacksFactory.restoreMovesList();
            result = 0;
        } else {
            result = Tools.supposeMasterScore(contract, myPackList, gs.rowMove, gs.playerSize,
                    player, fluctuation, tricksAndMarriages);
            PacksFactory.restorePlayerList();
            PacksFactory.restoreMovesList();
        }

        return result;
    }


    /**
     * @param gs
     */
    public static void updateExcludedCards(GameSpace gs) {
        // For the current trick, each non-leader who played off the lead suit gets bit 1 << player
        // set in that suit's excludedSuits entry; bits only accumulate here and are never cleared.
        int playerSize = gs.playerSize;

        PacksFactory.storeMovesList();

        final PackList movesList = PacksFactory.getMovesList(gs.packs, gs.playerBeginDrawing);

        int packBeginDrawing = movesList.get(gs.rowMove);
        int cardBeginDrawing = Pack.getCard(packBeginDrawing);
        int suitBeginDrawing = UCard.getSuit(cardBeginDrawing);


        for (int player = 0; player < playerSize; player++) {
            if (player == gs.playerBeginDrawing)
                continue;

            int cardX = Pack.getCard(movesList.get(player, gs.rowMove));
            int suitX = UCard.getSuit(cardX);

            if (suitBeginDrawing != suitX) {
                // Игрок не имеет масти первого хода
                gs.excludedSuits[suitBeginDrawing] |= 1 << player;
            }
        }

        PacksFactory.restoreMovesList();
    }


    /**
     * @param excludedSuits
     * @param playerMove is parent player ID of the call method
     * @param playerSize
     * @return
     */
    public static byte[] convertExcludedCards(byte[] excludedSuits, int playerMove, int playerSize) {
        // Each suit's byte of absolute seat bits is remapped to relative seats, and zero entries
        // stay zero. Example: bit 0 for player 0 with playerMove 1 becomes relative seat 2, which
        // is bit 0b100.
        byte[] result = new byte[excludedSuits.length];

        for(int i = 0; i < excludedSuits.length; i++) {
            int playerMasks = excludedSuits[i];

            if (playerMasks == 0)
                continue;

            for(int player = 0; player < playerSize; player++) {
                int playerMask = 1 << player;
                if ((playerMasks & playerMask) > 0) {
                    int relativelyPlayer = convertRelatively(player, playerMove);
                    result[i] |= 1 << relativelyPlayer;
                }
            }
        }

        return result;
    }

}
