/*
 * Runs a three-player game of Thousand as a chain of phase objects. Each inner Runnable runs on
 * the game thread, changes the shared referee status, smarts and scoresheet, and then does one of
 * two things: it pushes the next phase onto stackFaze, or it stores that phase in a nextFaze field
 * and shows a dialog. In the second case the chain waits until startNextFaze, move or
 * startNextFazeScreenMenu resumes it. A round goes from FPrepare through FDealing, FRedealing,
 * FTenderWidow bidding, FWidowOpen, FWidowMove, FDownCard and FMoveDownCards, then repeats FLead
 * and FMoveTrick per trick until FCalc scores the round and either deals again or ends the game.
 * Screen work goes through the ThousandGameListener, and each animation is followed by pause on
 * its AnimateAction before the phase continues. init must run first, because it rebuilds the
 * transient phase objects, config and rate manager and then either restores a saved game or builds
 * fresh state.
 */
package ru.belnotra.thousandplus.android.game.thousand;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Cards;
import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.GameListener;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.GameUtil;
import ru.belnotra.cardsdk.game.Move;
import ru.belnotra.cardsdk.game.MoveLog;
import ru.belnotra.cardsdk.game.MultiPlayerGameManager;
import ru.belnotra.cardsdk.game.RateManager;
import ru.belnotra.cardsdk.game.RateService;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.util.MTRandom;
import ru.belnotra.cardsdk.util.Utilites;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.thousand.PresetGamesFragment;
import ru.belnotra.thousandplus.android.controller.ThousandGameScreenController;
import ru.belnotra.thousandplus.android.game.PackOfCards;
import ru.belnotra.thousandplus.client.configuration.ThousandConfig;
import ru.belnotra.thousandplus.client.customization.ThousandCustom;

public final class ThousandGameManager extends MultiPlayerGameManager
{
    private static final long serialVersionUID = -6442325344230593004L;
    private static final String TAG = "ThousandGameManager";
    
    /**
     * Sets how many PlayerSmart, HomeSmart and TrickSmart objects createSmarts and initSmarts
     * build: three of each, whatever getPlayersSize reports.
     */
    public static final int PLAYERS_SIZE = 3;
    /**
     * Name codes given to smarts by setName. Players get 1, homes get 2, the deck gets
     * SMART_NAME_DECK and tricks get SMART_NAME_TRICK. Loops over smartsMap use getName to tell
     * these kinds apart.
     */
    public static final int SMART_NAME_DECK = 3;
    public static final int SMART_NAME_TRICK = 4;
    
    /**
     * Values kept in faze. FDownCard sets FAZE_DOWN_CARDS, FTenderWidow sets FAZE_TNENDER_WIDOW
     * and FLead sets FAZE_LEAD. The other round phases set 0, while FMove, FUndoRedo and
     * FRefreshCardCont leave faze unchanged. Undo and redo do nothing unless the phase is
     * FAZE_DOWN_CARDS or FAZE_LEAD.
     */
    public static final int FAZE_DOWN_CARDS = 1;
    public static final int FAZE_TNENDER_WIDOW = 2;
    public static final int FAZE_LEAD = 3;
    
    public static final int COLUMN1 = 1;
    
    /**
     * Current phase code on this device. getFaze returns mpFaze instead when this device is a
     * multiplayer client.
     */
    private int faze;
    
    /**
     * Ids of the three PlayerSmart objects in column order. initSmarts rebuilds the list, and the
     * listener receives it for player bars, the scoresheet and card turning.
     */
    private transient ArrayList<Integer> playerSmartsId;
    
    private transient RateManager rm;
    
    /**
     * Holds every smart keyed by id, in the layout createSmarts builds: 1 to 3 players, 4 to 6
     * homes, 7 the deck, 8 to 10 tricks. The map is not transient; deckSmart is transient and is
     * fetched again from the map by initSmarts.
     */
    private HashMap<Integer, Smart> smartsMap;
    private transient DeckSmart deckSmart;
    
    private transient ThousandConfig thousandConfig;
    private transient ThousandCustom thousandCustom;
    private transient Agreement agreement;
    private transient AgreementManager agreementManager;
    /**
     * Per-round, per-player table. Totals are read and written at column 1 and boolean marks in
     * the other columns. Values from the previous round are read with numRound - 1.
     */
    private Scoresheet scoresheet;
    
    /**
     * Undo and redo history. It is cleared when a game starts, when discards are offered,
     * cancelled or committed, and by FMoveDownCards before trick play begins.
     */
    private MoveLog moveLog;
    
    /**
     * Set by move() and cleared by FPrepare. FLead checks it before logging a bot move.
     */
    private boolean humanMoved;
    
    /**
     * Owns the ThousandStatus that every phase reads and changes. FPrepare and prepareMPClient
     * create a new one.
     */
    private Referee referee;
    
    /**
     * True from FPrepare until doGameOver. On init with a saved game it decides whether the
     * restore path runs, and onStart uses it to choose between redrawing the views and starting a
     * new game.
     */
    private boolean gameInProgress;
    
    /**
     * The phase objects are transient and init creates them again. Flags kept inside them, such as
     * FDealing.restart and FCalc.allMy, start at their defaults after init.
     */
    private transient FDealing fDealing;
    private transient FLead fLead;
    private transient FRedealing fRedealing;
    private transient FTenderWidow fTenderWidow;
    private transient FWidowOpen fWidowOpen;
    private transient FWidowMove fWidowMove;
    private transient FAssign fAssign;
    private transient FDownCard fDownCard;
    private transient FMoveDownCards fMoveDownCards;
    private transient FCancelDownCards fCancelDownCards;
    private transient FCalc fCalc;
    private transient FMoveTrick fMoveTrick;
    private transient FAllMy fAllMy;
    private transient FShowDialogAssign fShowDialogAssign;
    
    /**
     * Each nextFaze field holds the phase that a user action resumes. startNextFaze pushes
     * positive, negative or neutral; move pushes nextFazeMove after the card move;
     * startNextFazeScreenMenu pushes nextFazeScreenMenu. clearNextFaze resets all five.
     */
    private Runnable nextFazePositive;
    private Runnable nextFazeNegative;
    private Runnable nextFazeNeutral;
    private Runnable nextFazeMove;
    private Runnable nextFazeScreenMenu;
    
    /**
     * The last dialog shown. FRefreshCardCont shows it again after a redraw; startNextFaze and
     * FPrepare set it to null so an answered dialog is not shown again.
     */
    private GameDialog gameDialog;
    
    /**
     * Set when FCalc waits for a tap between tricks because animation is off. While it is set,
     * FRefreshCardCont shows the tap prompt again; startNextFaze clears it.
     */
    private boolean visibleTapDialog;

    private transient GameManager.AnimateAction animateAction;
    
    /**
     * The last code passed to refreshScreenMenuButton, applied again when the views are refreshed.
     */
    private int screenMenuButtonCode;
    
    /**
     * Seed of the last shuffle. When FDealing runs with restart set and the seed is at least 1,
     * the same seed repeats the deck order; otherwise a new seed is taken from the clock.
     */
    private long randomSeed;
    
    private transient ThousandGameListener gameListener;
    
    /**
     * Stops FLead from offering the "all my" claim again in the same deal once it has been shown.
     * FDealing clears it.
     */
    private boolean ignoreAllMy;

    /**
     * Rebuilds every transient member: config, custom settings and agreement from the game screen
     * controller, each phase object, the animation helper and the rate manager. If a saved game is
     * in progress, the restored scoresheet, referee, deck and move log are initialised again. If
     * that throws, or no game is being loaded, a new deck and fresh smarts are built and
     * gameInProgress stays false, so onStart will call startGame.
     */
    public void init(Controller controller, boolean gameLoad)
    {
        Log.v(TAG, "init");
        super.init(controller, gameLoad);

        // Sets player id 1 as the human's smart, as FPrepare also does; prepareMPClient replaces
        // it with the session's smart id.
        manualControlSmartId = 1;
        
        ThousandGameScreenController gc = (ThousandGameScreenController) controller
                .getGameScreenController(1);
        thousandConfig = (ThousandConfig) gc.getGameConfig();
        thousandCustom = (ThousandCustom) gc.getGameCustom();
        agreement = gc.getAgreement();

        fDealing = new FDealing();
        fLead = new FLead();
        fRedealing = new FRedealing();
        fTenderWidow = new FTenderWidow();
        fWidowOpen = new FWidowOpen();
        fWidowMove = new FWidowMove();
        fAssign = new FAssign();
        fDownCard = new FDownCard();
        fMoveDownCards = new FMoveDownCards();
        fCancelDownCards = new FCancelDownCards();
        fCalc = new FCalc();
        fMoveTrick = new FMoveTrick();
        fAllMy = new FAllMy();
        fShowDialogAssign = new FShowDialogAssign();

        animateAction = new GameManager.AnimateAction(this);
        
        Context context = (Context) gc.getGameScreen();
        rm = new RateManager(context, gc.getGameId());
        
        // gameInProgress comes from the restored state and gameLoad from the caller, and both must
        // be true. Any failure during the restore clears both, so the fresh-state branch below
        // runs instead.
        if (gameInProgress && gameLoad)
        {
            try
            {
                scoresheet.init();
                agreementManager = new AgreementManager(agreement, scoresheet);
                referee.init(this, thousandConfig, thousandCustom);

                getPackOfCards().init(thousandConfig);
                moveLog.init();

                initSmarts();
            }
            catch (Throwable e)
            {
                gameInProgress = false;
                gameLoad = false;
                Log.e(TAG, "init error ", e);
            }
        }

        // Also reached after a failed restore. The deck has 24 cards weighted by
        // Referee.weightCards and uses the configured design.
        if (!gameInProgress || !gameLoad)
        {
            setPackOfCards(new PackOfCards(24, Referee.weightCards,
                    thousandConfig.getDesignDeck(), 0));

            createSmarts();
            initSmarts();
        }
        
        // When the previous install's version value is below this threshold, ratings loaded
        // through the config are copied into the rate manager's storage. A failure is only logged,
        // so startup continues.
        if (controller.getPrevVersion() < 235639)
        {
            try
            {
                RateService rs = (RateService) thousandConfig.loadRating();
                if(rs != null)
                    rm.copyIntoBase(rs);
            }
            catch (Throwable t)
            {
                Log.e(TAG, "load rate error", t);
            }
        }
        
        // The rate manager is set up for the fixed three players and then loads its ratings, after
        // any copy above.
        rm.init(1, PLAYERS_SIZE);
        rm.load();
    }
    
    /**
     * Prepares this device as a multiplayer client. It locks the screen, marks mpClient, records
     * which smart the local user controls and the session's player count, then creates an empty
     * deck, a new referee and fresh smarts before starting the game thread. gameInProgress is left
     * false.
     */
    @Override 
    public void prepareMPClient(int sessionId, int smartId, int playerSize)
    {
        if(App.i().DEBUG) 
            Log.d(TAG, "prepareMPClient sessionId=" + sessionId + " smartId=" + smartId + " playersSize=" + playerSize);
        
        runLockGameScreen();

        mpClient = true;

        gameInProgress = false;
        
        manualControlSmartId = smartId;
        mpPlayerSize = playerSize;
        
        PackOfCards packOfCards = new PackOfCards(24, Referee.weightCards, 
                thousandConfig.getDesignDeck(), 0);
        // release is called on the new deck before it is used, as FDealing also does before
        // shuffling.
        packOfCards.release();
        setPackOfCards(packOfCards);

        referee = new Referee(this, thousandConfig, thousandCustom);

        createSmarts();
        initSmarts();
        
        // Rotates columns so the local player is in column 0 and each following id from
        // Util.getNextPlayerId takes the next column. The player's bound home and trick get the
        // same column, so card moves stay aligned on screen.
        int playerId = manualControlSmartId;
        for(int i = 0; i < playerSize; i++)
        {
            PlayerSmart player = (PlayerSmart) smartsMap.get(playerId);
            
            player.setColumn(i);
            smartsMap.get(player.getBindHomeId()).setColumn(i);
            smartsMap.get(player.getBindTrickId()).setColumn(i);
            
            playerId = Util.getNextPlayerId(playerId);
        }

        gameListener.initViews(true);

        startGameThread();
    }
    
    /**
     * A multiplayer client takes the count from the session; otherwise the config supplies it. The
     * smarts are still built for PLAYERS_SIZE either way.
     */
    @Override
    public int getPlayersSize()
    {
        return mpClient ? mpPlayerSize : thousandConfig.getPlayersSize();
    }
    
    
    /**
     * Binds the smarts in smartsMap to this manager in id order and gives each its column 0 to 2
     * and its name code. Player i gets home id 4 + i and trick id 8 + i through bindHomeId and
     * bindTrickId, and each trick is bound back to its player. If anything throws, for example
     * when a restored map has a missing entry or one of another type, createSmarts rebuilds the
     * map once and the loop tries again. A second failure is only logged.
     */
    private void initSmarts()
    {
        boolean isError;
        boolean retried = false;
        do
        {
            isError = false;
            try
            {
                int id = 1;
                HashMap<Integer, PlayerSmart> players = new HashMap<Integer, PlayerSmart>(
                        PLAYERS_SIZE);
                playerSmartsId = new ArrayList<Integer>();
                for (int i = 0; i < PLAYERS_SIZE; i++)
                {
                    PlayerSmart player = (PlayerSmart) smartsMap.get(id);

                    // Only the smart whose id equals manualControlSmartId is under manual control,
                    // and remote control is switched off here for every player.
                    player.setManualControl(manualControlSmartId == id);
                    player.setRemoteControl(false);
                    player.init(id, this);

                    player.initOrigCard();
                    player.setColumn(i);
                    player.setName(1);

                    players.put(i, player);
                    playerSmartsId.add(id);

                    id++;
                }
                for (int i = 0; i < PLAYERS_SIZE; i++)
                {
                    HomeSmart home = (HomeSmart) smartsMap.get(id);

                    home.init(id, this);

                    home.initOrigCard();
                    home.setColumn(i);
                    home.setName(2);

                    players.get(i).bindHomeId(id);

                    id++;
                }
                // The deck smart gets id 7, because ids 1 to 6 were used by the loops above.
                deckSmart = (DeckSmart) smartsMap.get(id);
                deckSmart.init(id, this);

                deckSmart.initOrigCard();
                deckSmart.setColumn(0);
                deckSmart.setName(SMART_NAME_DECK);
                id++;

                for (int i = 0; i < PLAYERS_SIZE; i++)
                {
                    TrickSmart trick = (TrickSmart) smartsMap.get(id);
                    trick.init(id, this);

                    trick.initOrigCard();
                    trick.setColumn(i);
                    trick.setName(SMART_NAME_TRICK);

                    PlayerSmart player = players.get(i);
                    trick.bindPlayerId(player.getId());

                    player.bindTrickId(id);

                    id++;
                }
            }
            catch (Throwable e)
            {
                // The retried flag allows only one createSmarts recovery, so a failure on freshly
                // built smarts ends the loop instead of repeating it.
                if (!retried)
                {
                    retried = true;
                    isError = true;
                    createSmarts();
                }
                else
                    Log.e(TAG, "initSmarts error ", e);
            }
        }
        while (isError);
    }

    /**
     * Replaces smartsMap with new, unbound smarts in the id layout initSmarts expects. initSmarts
     * must run before they are used.
     */
    private void createSmarts()
    {
        int id = 1;
        smartsMap = new HashMap<Integer, Smart>();

        for (int i = 0; i < PLAYERS_SIZE; i++)
        {
            PlayerSmart player = new PlayerSmart();
            smartsMap.put(id, player);
            id++;
        }
        for (int i = 0; i < PLAYERS_SIZE; i++)
        {
            HomeSmart home = new HomeSmart();
            smartsMap.put(id, home);
            id++;
        }

        deckSmart = new DeckSmart();
        smartsMap.put(id, deckSmart);

        id++;
        for (int i = 0; i < PLAYERS_SIZE; i++)
        {
            TrickSmart trick = new TrickSmart();
            smartsMap.put(id, trick);
            id++;
        }
    }
    
    /**
     * Stops the referee timer before the base class cancels the thread. The referee can still be
     * null if no game has been prepared yet.
     */
    @Override
    public void cancelGameThread()
    {
        Log.v(TAG, "cancelGameThread");
        if (referee != null)
            referee.cancelTimer();
        super.cancelGameThread();
    }
    
    @Override
    public boolean isGameInProgress()
    {
        return gameInProgress;
    }
    
    @Override
    public void setGameListener(GameListener gameListener)
    {
        this.gameListener = (ThousandGameListener) gameListener;
    }
    
    @Override
    public ThousandGameListener getGameListener()
    {
        return gameListener;
    }
    
    /**
     * A multiplayer client shows the remote rating data once it has arrived; otherwise the local
     * rate manager is used.
     */
    @Override
    public RateManager getRateManager()
    {
        return ((mpClient) && (mpRemoteRS != null)) ? mpRemoteRS : rm;
    }
    
    @Override
    public GameConfig getGameConfig()
    {
        return thousandConfig;
    }
    
    public Agreement getAgreement()
    {
        return agreement;
    }
    
    public AgreementManager getAgreementManager()
    {
        return agreementManager;
    }
    
    public Referee getReferee()
    {
        return referee;
    }
    
    public Scoresheet getScoresheet()
    {
        return scoresheet;
    }
    
    /**
     * A client reads the phase sent to it, not the local faze field.
     */
    public int getFaze()
    {
        return isMpClient() ? mpFaze : faze;
    }

    /**
     * Queues a full restart. It clears pending phases, pushes FPrepare and then an FDealing, and
     * wakes the game thread. A typeStart of 2 marks the deal as a restart, so FDealing reuses
     * randomSeed and repeats the previous shuffle; any other value draws a new seed. Animation
     * stays banned until FPrepare lifts the ban.
     */
    public void startGame(int typeStart)
    {
        Log.v(TAG, "startGame");
        
        animateAction.setBanAnimate(true);
        stackFaze.clear();

        FPrepare prepare = new FPrepare();
        synchronized (stackFaze)
        {
            pushFaze(prepare);

            // Uses a local FDealing rather than the fDealing field, so setting restart here does
            // not change the shared instance.
            FDealing fDealing = new FDealing();
            fDealing.restart = typeStart == 2 ? true : false;
            pushFaze(fDealing);

            notifyGameThread();
        }
        super.startGameThread();
        
    }

    /**
     * A game already in progress only needs its views rebuilt from current state, which
     * FRefreshCardCont does. Otherwise startGame(0) begins a new game with a fresh shuffle seed.
     */
    @Override
    public void onStart()
    {
        if(App.i().DEBUG) 
            Log.v(TAG, "onStart");
        
        super.onStart();

        if (gameInProgress)
        {
            FRefreshCardCont runnable = new FRefreshCardCont();
            pushFaze(runnable);
            notifyGameThread();
        }
        else
        {
            startGame(0);
        }

        super.startGameThread();
    }

    /**
     * If the game was paused, the refresh is inserted at the top of the phase stack, so the views
     * are redrawn before any pending phase continues.
     */
    @Override
    public void onResume()
    {
        super.startGameThread();
        
        if (isPause())
        {
            synchronized (stackFaze)
            {
                FRefreshCardCont runnable = new FRefreshCardCont();
                insertToTopFaze(runnable);
                notifyGameThread();
            }
        }
        
        super.onResume();
    }
    
    @Override
    public void onPause()
    {
        if(App.i().DEBUG) 
            Log.v(TAG, "onPause");

        super.onPause();
    }
    
    /**
     * Losing window focus pauses the referee timer and regaining focus resumes it.
     */
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (referee != null)
            referee.setPauseTimer(hasFocus ? false : true);
    }

    /**
     * Queues an FUndoRedo followed by a phase that unlocks the screen, so the screen stays locked
     * while the game thread replays moves.
     */
    public void onUndoRedo(boolean isRedo)
    {
        runLockGameScreen();

        FUndoRedo faze = new FUndoRedo(isRedo);

        synchronized (stackFaze)
        {
            pushFaze(faze);
            pushFazeUnlockGameScreen();
            notifyGameThread();
        }
    }
    
    /**
     * Asks the smart named as owner in copyCard which cards may move together with origCard. An
     * owner of 0 means no owner is known yet: each home smart is asked in turn, and the first one
     * that returns a non-empty list is written into copyCard as owner. Returns null when no home
     * offers cards or when the owner id is not in smartsMap.
     */
    public List<Card> getCardsAvailableForMove(final Card origCard, Card copyCard)
    {
        List<Card> cards = null;
        if (copyCard.getWhose() == 0)
        {
            for (Smart smart : smartsMap.values())
            {
                if (smart.getName() == 2)
                {
                    cards = smart.getCardsAvailableForImp(origCard, null);
                    if ((cards != null) && (cards.size() > 0))
                    {
                        copyCard.setWhose(smart.getId());
                        return cards;
                    }
                }
            }
            return null;
        }
        else
        {
            ThousandSmart targetSmart = (ThousandSmart) smartsMap
                    .get(copyCard.getWhose());
            if (targetSmart == null)
                cards = null;
            else
                cards = targetSmart.getCardsAvailableForImp(origCard, copyCard);
        }
        
        return cards;
    }
    
    /**
     * Handles a card move made through the UI. The referee status is copied before and after
     * referee.move, so undo and redo can restore either side. The move is then replayed on the
     * game thread by an FMove, and a local game queues nextFazeMove after it. The move is logged
     * only when isMPGame is false and the phase is FAZE_DOWN_CARDS.
     */
    public void move(int srcSmartId, int targetSmartId, List<Card> cards, boolean inhibitAnimation)
    {
        Log.v(TAG, "move");
        
        runLockGameScreen();

        humanMoved = true;
        Move move = new Move(srcSmartId, targetSmartId, cards);
        move.setCurrentStatus(new ThousandStatus(referee.getStatus()));
        
        referee.move(srcSmartId, targetSmartId);
        move.setFutureStatus(new ThousandStatus(referee.getStatus()));
        
        FMove runnable = new FMove(move);
        runnable.banAnimation = inhibitAnimation;
        
        if (!isMPGame() && faze == FAZE_DOWN_CARDS)
            moveLog.add(move);
        
        synchronized (stackFaze)
        {
            pushFaze(runnable);
            
            // A client does not continue the phase chain itself, so nextFazeMove is pushed only
            // when mpClient is false.
            if (!mpClient)
                pushFaze(nextFazeMove);
            
            notifyGameThread();
        }
    }
    
    /**
     * Resumes after a dialog answer: key -1 pushes nextFazePositive, -2 pushes nextFazeNegative
     * and -3 pushes nextFazeNeutral. The dialog state is cleared first so a refresh does not show
     * it again. If the chosen phase is null the method returns without waking the thread; an
     * unknown key is logged and the thread is woken with nothing new queued.
     */
    public void startNextFaze(int key)
    {
        runLockGameScreen();

        Log.v(TAG, "startNextFaze");
        
        gameDialog = null;
        visibleTapDialog = false;

        synchronized (stackFaze)
        {
            switch (key)
            {
                case -1:
                    if (nextFazePositive == null)
                        return;
                    pushFaze(nextFazePositive);
                    break;
                case -2:
                    if (nextFazeNegative == null)
                        return;
                    pushFaze(nextFazeNegative);
                    break;
                case -3:
                    if (nextFazeNeutral == null)
                        return;
                    pushFaze(nextFazeNeutral);
                    break;
                default:
                    Log.w(TAG, "startNextFaze key not found. " + key);
                    break;
            }

            notifyGameThread();
        }
    }
    
    /**
     * Runs the phase tied to the action bar button. FDownCard sets it to FShowDialogAssign when
     * the assign option is available; nothing happens when it is null.
     */
    public void startNextFazeScreenMenu()
    {
        Log.v(TAG, "startNextFazeScreenMenu");
        if (nextFazeScreenMenu != null)
        {
            runLockGameScreen();
            pushFaze(nextFazeScreenMenu);
            notifyGameThread();
        }
    }

    /**
     * Redraws the player bar for all players from the current status.
     */
    public void doRefreshPlayersBar()
    {
        ThousandStatus status = referee.getStatus();
        gameListener.setPlayerBar(playerSmartsId, status);
    }
    
    public Map<Integer, Smart> getSmartsMap()
    {
        return smartsMap;
    }
    
    /**
     * Collects the card lying in each home that holds fewer than two cards, if that card has a
     * tag. Empty homes and untagged cards are skipped, so the list holds at most three cards, one
     * per home.
     */
    public List<Card> getLastsCardOfSmart()
    {
        ArrayList<Card> result = new ArrayList<Card>(PLAYERS_SIZE);
        for(Smart smart : smartsMap.values())
        {
            if(smart.getName() == 2)
            {
                if(smart.getCardsSize() < 2)
                {
                    Card check = smart.getFirstCard();
                    if ((check != null) && (check.getTag() != null))
                        result.add(check);
                }
            }
        }
        
        return result;
    }
    
    public MoveLog getMoveLog()
    {
        return moveLog;
    }
    
    public int getNumRound()
    {
        return referee.getStatus().numRound;
    }
    
    public int getNumMove()
    {
        return referee.getStatus().numMove;
    }
    
    /**
     * After the base class handles the request, the shared fDealing is queued, so its current
     * restart flag decides whether the previous seed is reused.
     */
    public void doDealing()
    {
        super.doDealing();
        
        pushFaze(fDealing);
        notifyGameThread();
    }

    /**
     * Stops the referee timer and saves the game through the config whenever the game thread
     * finishes, before the base class cleans up.
     */
    @Override
    protected void onFinallyGameThread()
    {
        if (App.i().DEBUG)
        {
            Log.v(TAG, "onFinallyGameThread");
        }
        
        if (referee != null)
        {
            referee.cancelTimer();
        }
        
        thousandConfig.saveGame(this);
        super.onFinallyGameThread();
    }
    
    /**
     * Sets attribute 2 of every card in one smart to open, asks the listener to animate the turn
     * with the configured move animation, and pauses on that animation before returning.
     */
    private void openCards(Smart smart, boolean open)
    {
        Log.v(TAG, "openCards 1");
        for (Card card : smart.getCards())
            card.setAttr(2, open);
        
        GameManager.AnimateAction aa = new GameManager.AnimateAction(this);
        aa.setAnimate(thousandConfig.getAnimationMove());
        
        ArrayList<Integer> smartsId = new ArrayList<Integer>(1);
        smartsId.add(smart.getId());
        
        gameListener.rotateCards(smartsId, aa);
        aa.pause();
    }
    
    /**
     * Does the same as the single-smart form for a collection of smart ids. A null or empty
     * collection returns before any card or animation is touched.
     */
    private void openCards(Collection<Integer> smartsId, boolean open)
    {
        Log.v(TAG, "openCards 2");
        if ((smartsId == null) || (smartsId.size() == 0))
            return;

        for (Integer id : smartsId)
        {
            Smart smart = smartsMap.get(id);
            for (Card card : smart.getCards())
                card.setAttr(2, open);
        }

        GameManager.AnimateAction aa = new GameManager.AnimateAction(this);
        aa.setAnimate(thousandConfig.getAnimationMove());

        gameListener.rotateCards(smartsId, aa);
        aa.pause();
    }
    
    /**
     * Moves every card of srcSmart. The list is copied first because the overload removes the
     * cards from srcSmart and still needs them afterwards.
     */
    private void flyCard(final Smart srcSmart, final Smart targetSmart, int animation)
    {
        Log.v(TAG, "FWidowMove flyCard");
        List<Card> cards = new ArrayList<Card>(srcSmart.getCards());
        flyCard(srcSmart, targetSmart, cards, animation);
    }

    /**
     * Updates the model first, then looks for the first moved card in the target's list so the
     * listener can animate it into that slot. ixTarget stays -1 when the card is not found. cards
     * must not be empty, because cards.get(0) is read.
     */
    private void flyCard(final Smart srcSmart, final Smart targetSmart,
            List<Card> cards, int animation)
    {
        Log.v(TAG, "FWidowMove flyCard");
        
        srcSmart.removeCards(cards);
        targetSmart.addCards(cards);
        
        int ixTarget = -1;
        int tmpIx = 0;
        
        Card cardAddFirst = cards.get(0);
        for (Card targetCard : targetSmart.getCards())
        {
            if (cardAddFirst.equals(targetCard))
            {
                ixTarget = tmpIx;
                break;
            }

            tmpIx++;
        }
        
        GameManager.AnimateAction aa = new GameManager.AnimateAction(this);
        aa.setAnimate(animation);

        gameListener.relocateCards(srcSmart.getId(), targetSmart.getId(), cards, ixTarget, aa);
        aa.pause();
    }
    
    
    /**
     * Stores the code for later refreshes and shows the button for the player to move. If no smart
     * matches playerIdMove, for example when it is 0, id 0 is passed with the remote flag set to
     * true.
     */
    private void refreshScreenMenuButton(int code)
    {
        screenMenuButtonCode = code;
        
        ThousandStatus status = referee.getStatus();
        PlayerSmart playerSmart = (PlayerSmart) smartsMap.get(status.playerIdMove);
        
        if (playerSmart == null)
        {
            gameListener.setActionBarItem(0, screenMenuButtonCode, true);
        }
        else
        {
            gameListener.setActionBarItem(playerSmart.getId(), screenMenuButtonCode, playerSmart.isRemoteControl());
        }
    }
    
    /**
     * Resets state for a new game on the game thread. It gives player 1 local control, sets the
     * phase to 0, and creates a new referee, move log, scoresheet and agreement manager. It then
     * rebinds the smarts and zeroes every player's score and barrel. The listener is asked whether
     * this device hosts remote clients, and the views are rebuilt from the empty state.
     */
    private final class FPrepare implements Runnable, Serializable
    {
        private static final long serialVersionUID = 3921508689772484065L;
        /**
         * startGame creates FPrepare without changing this field, so it stays 0. The branches
         * below therefore clear the move log, release the referee and choose a random dealer.
         */
        private int typeStart;
        
        FPrepare()
        {
            typeStart = 0;
        }
        
        public void run()
        {
            manualControlSmartId = 1;
            mpClient = false;

            faze = 0;
            referee = new Referee(ThousandGameManager.this, thousandConfig,
                    thousandCustom);
            moveLog = new MoveLog();
            scoresheet = new Scoresheet();
            agreementManager = new AgreementManager(agreement, scoresheet);

            initSmarts();

            // mpServer takes whatever prepareRemoteClient reports, and remote profiles are
            // prepared only when it is true.
            mpServer = gameListener.prepareRemoteClient();
            if (mpServer)
                gameListener.prepareRemoteProfiles();

            animateAction.setBanAnimate(false);
            humanMoved = false;
            gameInProgress = true;
            
            if (referee != null)
                referee.cancelTimer();

            if ((typeStart == 0) || (typeStart == 2))
            {
                moveLog.removeAllMoves();
                referee.release();
            }

            ThousandStatus status = referee.getStatus();

            // The first dealer is a random id from 1 to 3, drawn from a fresh MTRandom.
            if (typeStart == 0)
            {
                status.playerIdDealing = Utilites.rnd(new MTRandom(), 1, 3);
            }
            
            for (Smart smart : smartsMap.values())
            {
                if (smart.getName() == 1)
                {
                    PlayerSmart player = (PlayerSmart) smart;
                    player.setScore(0);
                    player.setBarrel(false);
                }
            }
            
            gameDialog = null;
            gameListener.initViews(true);
            gameListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());
            gameListener.setPlayerBar(playerSmartsId, status);
            gameListener.fillScoresheet(playerSmartsId, scoresheet);
            gameListener.showGameDialog(null);
        }
    }
    
    /**
     * Сдача карт
     */
    private final class FDealing implements Runnable, Serializable
    {
        private static final long serialVersionUID = 2863332624841401065L;
        /**
         * When true and a seed has been stored, the shuffle reuses randomSeed. Every phase that
         * offers a redeal sets this to false on the shared instance first.
         */
        private boolean restart = false;
        
        /**
         * Shuffles the 24 cards into the deck smart, redraws every container and deals. It then
         * resets the round status: the dealer begins the round and moves first, the trump and the
         * widow winner are cleared, and each player's score, bid and pending human response are
         * reset. Finally it pushes FRedealing to check the new hands.
         */
        public void run()
        {
            faze = 0;
            final int animation = 0;

            refreshScreenMenuButton(2);
            
            Cards packOfCards = getPackOfCards();
            packOfCards.release();
            
            for (Smart smart : smartsMap.values())
                smart.removeAllCards();
            deckSmart.removeAllCards();
            
            // A temporary PlayerSmart with id 0 receives a copy of the whole pack, so its card
            // list can be shuffled without touching the real smarts.
            PlayerSmart smartTmp = new PlayerSmart();
            smartTmp.init(0, ThousandGameManager.this);
            packOfCards.copyAllInto(smartTmp);
            ArrayList<Card> cards = new ArrayList<Card>(smartTmp.getCards());
            
            // Перемешать колоду
            int ixCard;
            MTRandom mtRandom = new MTRandom();
            // A seed below 1 means none has been stored yet, so a restart falls back to a fresh
            // seed from the clock.
            if(!restart || (randomSeed < 1))
                randomSeed = System.currentTimeMillis();
            mtRandom.setSeed(randomSeed);
            // Picks a random remaining card, appends it to the deck and removes it from the list.
            // The same seed gives the same sequence of indexes and so the same deck order. With 24
            // cards the first index is drawn from 0 to 23, the next from 0 to 22, and so on.
            while(!cards.isEmpty())
            {
                ixCard = Utilites.rnd(mtRandom, 0, cards.size() - 1);
                Card card = cards.get(ixCard);
                deckSmart.addCard(card);

                cards.remove(ixCard);
            }

            // Обновление состояние всех карт
            animateAction.setAnimate(animation);
            animateAction.setEndAnimate(false);
            gameListener.fillCardCont(new ArrayList<Smart>(smartsMap.values()), animateAction);
            animateAction.pause();

            // Сдача
            dealing();

            // Обновить статус
            ThousandStatus status = referee.getStatus();
            status.playerIdBeginRound = status.playerIdDealing;
            status.playerIdMove = status.playerIdBeginRound;
            status.playerIdSetAceTrump = 0;
            status.playerIdSetTramp = 0;
            status.playerIdWinWidow = 0;

            status.numMove = 0;
            status.suitTrump = 0;

            // Both "all my" flags are reset, so the claim can be offered again in this deal and
            // FCalc scores tricks normally.
            ignoreAllMy = false;
            fCalc.allMy = false;
            
            // The gold round flag is read from the agreement only in round 0. Later rounds keep
            // whatever value FCalc left.
            if (status.numRound == 0)
            {
                status.isGoldRound = agreement.getBool(R.string.config_key_thousand_dark1);
                status.isPlayingGoldRound = false;
            }
            
            for (Smart smart : smartsMap.values())
            {
                if (smart.getName() == 1)
                {
                    PlayerSmart player = (PlayerSmart) smart;
                    player.setScore(0);
                    
                    player.setValueTender(-1);
                    player.setHumanResponse(-1);
                }
            }
            
            gameListener.setPlayerBar(playerSmartsId, status);
            
            // Pushed directly onto stackFaze rather than through pushFaze.
            stackFaze.push(fRedealing);
        }
        
        /**
         * Deals from the end of the deck's card list, going round-robin over all smarts. Only
         * players and homes receive cards, and a home is skipped once it holds one. With 24 cards,
         * the first pass gives one card to each of the three players and three homes, which is 6
         * cards. The remaining 18 go to the players three per pass, so each player ends with 7
         * cards and each home with 1.
         */
        private void dealing()
        {
            final int animation = 0;
            
            ArrayList<Card> vectorCards = new ArrayList<Card>(deckSmart.getCards());
            ArrayList<Card> cardV = new ArrayList<Card>(1);
            cardV.add(new Card());
            ArrayList<Smart> smarts = new ArrayList<Smart>(smartsMap.values());
            Smart smart;
            Card card;
            int ixCard, ixSmart;

            ixSmart = 0;
            ixCard = vectorCards.size() - 1;
            
            while(!vectorCards.isEmpty())
            {
                smart = smarts.get(ixSmart);
                // The deck and trick smarts never receive dealt cards.
                if(smart.getName() != 1
                        && smart.getName() != 2)
                {
                    ixSmart++;
                    if(ixSmart >= smarts.size())
                        ixSmart = 0;
                    continue;
                }

                if (smart.getName() == 2
                        && smart.getCardsSize() > 0)
                {
                    ixSmart++;

                    if (ixSmart >= smarts.size())
                        ixSmart = 0;

                    continue;
                }

                card = vectorCards.get(ixCard);
                
                // In debug builds, a preset hand from PresetGamesFragment replaces the drawn card
                // for this smart. The preset is set to null after the deal, so it is used only
                // once.
                if (App.i().DEBUG && (PresetGamesFragment.resultCards != null))
                {
                    List<Card> cs = PresetGamesFragment.resultCards.get(smart.getId());
                    
                    Log.d(TAG, "resultCards size = " + cs.size() + " smartId=" + smart.getId());
                    
                    card = cs.get(0);
                    cs.remove(0);
                }
                
                smart.addCard(card);
                
                if(smart.getName() == 2)
                    card.setWhere(8);
                
                vectorCards.remove(ixCard);
                ixCard--;

                ixSmart++;
                if (ixSmart >= smarts.size())
                    ixSmart = 0;

                cardV.set(0, card);

                if ((animation > 0) && !animateAction.isBanAnimate())
                {
                    animateAction.setAnimate(animation);
                    animateAction.setEndAnimate(false);
                    
                    gameListener.relocateCards(deckSmart.getId(), smart.getId(), cardV, -1, animateAction);
                    
                    animateAction.pause();
                }
            }
            PresetGamesFragment.resultCards = null;
            
            if ((animation > 0) && !animateAction.isBanAnimate())
                return;

            // After a full deal vectorCards is empty, so the deck smart is left empty and every
            // container is redrawn without animation.
            deckSmart.removeAllCards();
            deckSmart.getCards().addAll(vectorCards);

            animateAction.setAnimate(0);
            animateAction.setEndAnimate(false);

            gameListener.fillCardCont(new ArrayList<Smart>(smartsMap.values()), animateAction);
            animateAction.pause();
        }
    }
    
    /**
     * Scores an accepted "all my" claim. Every player's cards are turned face up, and the weights
     * of all of them are added to the claimant's score, together with trump values found in the
     * claimant's own hand. FCalc then runs with allMy set, so normal trick scoring is skipped.
     */
    private final class FAllMy implements Runnable, Serializable
    {
        private static final long serialVersionUID = -3458978775632535391L;

        public void run()
        {
            faze = 0;
            Log.v(TAG, "Faze FAllMy run");

            ThousandStatus status = referee.getStatus();
            PlayerSmart winPlayer = (PlayerSmart) smartsMap.get(status.playerIdMove);
            
            openCards(playerSmartsId, true);

            for (Integer id : playerSmartsId)
            {
                Smart smart = smartsMap.get(id);

                // With trumps3 on, the claimant gains Util.getMarAceWeight once for holding four
                // type 14 cards, but only if fewer than 8 cards remain or a type 10 card is also
                // held.
                if (smart.getId() == winPlayer.getId() 
                        && agreement.getBool(R.string.config_key_thousand_trumps3))
                {
                    // Подсчет тузов
                    GameUtil.CardFilter cardFilter = new GameUtil.CardFilter();
                    cardFilter.type = 14;
                    int type14Vol = GameUtil.getVolCards(winPlayer.getCards(), cardFilter);
                    
                    cardFilter.type = 10;
                    int type10Vol = GameUtil.getVolCards(winPlayer.getCards(), cardFilter);
                    
                    if (type14Vol == 4)
                    {
                        if ((winPlayer.getCardsSize() < 8)
                                || (type10Vol > 0))
                        {
                            winPlayer.setScore(winPlayer.getScore() + Util.getMarAceWeight());
                        }
                    }
                }
                
                ArrayList<Card> cards = new ArrayList<Card>(smart.getCards());
                
                // The list shrinks from the front, so each card is taken as max once. For the
                // claimant, Util.getSuitTrump is given the remaining list and that card, and any
                // suit it returns adds that suit's weight.
                while (cards.size() > 0)
                {
                    Card max = cards.get(0);
                    winPlayer.setScore(winPlayer.getScore() + max.getWeight());
                    // Если объвляет козырь
                    if (smart.getId() == winPlayer.getId())
                    {
                        // Максимальный козырь
                        int weightTramp = 0;
                        int suit = Util.getSuitTrump(cards, max);
                        if (suit > 0)
                        {
                            weightTramp = Util.getSuitWeight(suit);
                            winPlayer.setScore(winPlayer.getScore() + weightTramp);
                        }
                    }

                    cards.remove(0);
                }
            }
            
            // allMy must be true when FCalc runs; FCalc clears it after use.
            fCalc.allMy = true;
            pushFaze(fCalc);
        }
    }
    
    /**
     * Clears the table after a trick. Each non-empty home's card is marked as owned by the trick
     * smart bound to playerIdBeginDrawing, whom FCalc has just set to the trick winner, and then
     * flown there. FLead then starts the next trick.
     */
    private final class FMoveTrick implements Runnable, Serializable
    {
        private static final long serialVersionUID = 2148644666758310623L;

        public void run()
        {
            faze = 0;
            Log.v(TAG, "Faze MoveDownCards run");
            
            ThousandStatus status = referee.getStatus();
            int animation = thousandConfig.getAnimationMove();
            
            PlayerSmart playerBeginDrawing = (PlayerSmart) smartsMap.get(status.playerIdBeginDrawing);
            Smart trickSmart = smartsMap.get(playerBeginDrawing.getBindTrickId());
            
            for (Smart homeSmart : smartsMap.values())
            {
                if ((homeSmart.getName() == 2)
                        && (homeSmart.getCardsSize() != 0))
                {
                    homeSmart.getFirstCard().setWhose(trickSmart.getId());
                    flyCard(homeSmart, trickSmart, animation);
                }
            }
            
            pushFaze(fLead);
        }
    }
    
    /**
     * Проверка на ""все мои""
     */
    private final class FLead implements Runnable, Serializable
    {
        private static final long serialVersionUID = -5323709287303084976L;

        /**
         * Set at the start of run and read by chekTramp.
         */
        ThousandStatus status;

        /**
         * Performs one step of trick play per run. It may first offer the "all my" claim. After
         * that it either hands a finished trick to FCalc or deals with the player to move: a
         * human's or remote player's card arrives through move and nextFazeMove, while a bot's
         * card is chosen by lead and played at once. After each card the trump check runs, the
         * card and move counters grow, the turn passes to the next player and FLead is queued
         * again.
         */
        public void run()
        {
            faze = FAZE_LEAD;
            Log.v(TAG, "FLead Run");

            status = referee.getStatus();
            PlayerSmart playerSmart = (PlayerSmart) smartsMap.get(status.playerIdMove);

            // The claim is offered only before the first card of a trick, only to a player holding
            // more than one card, and only if it has not already been offered in this deal.
            if (!ignoreAllMy && (status.numCardDrawing == 0)
                    && (playerSmart.getCardsSize() > 1))
            {
                // Counts cards lying in the homes, which hold the cards of the current trick. Any
                // non-zero total means the trick has started, so no claim is checked.
                int first = 0;
                for (Smart smart : smartsMap.values())
                {
                    if (smart.getName() == 2)
                        first += smart.getCardsSize();
                }

                boolean allMy = false;
                if (first == 0)
                    allMy = playerSmart.checkMyAllTrick();

                if (allMy)
                {
                    gameListener.showTypeYourMove(status.playerIdMove, 0);
                    // Clearing the stack stops the chain until the dialog is answered. Yes runs
                    // FAllMy; no runs FLead again, which ignoreAllMy now lets past the claim
                    // check.
                    getStackFaze().clear();
                    
                    ignoreAllMy = true;
                    
                    ThousandGameDialog.DialogAllMy dialog = new ThousandGameDialog.DialogAllMy();
                    gameDialog = dialog;
                    dialog.smartId = playerSmart.getId();
                    dialog.smartControl = playerSmart.isSmartControl();
                    
                    gameListener.showGameDialog(gameDialog);
                    
                    nextFazePositive = fAllMy;
                    nextFazeNegative = fLead;
                    
                    return;
                }
            }

            // numCardDrawing counts cards played in the current trick. Once it exceeds 2, all
            // three cards are down and FCalc scores the trick.
            if (status.numCardDrawing > 2)
                pushFaze(fCalc);
            else
            {
                Smart targetSmart = smartsMap.get(playerSmart.getBindHomeId());
                gameListener.showTypeYourMove(status.playerIdMove, getFaze());

                for (Smart smart : smartsMap.values())
                {
                    if (smart.getName() == 2)
                    {
                        gameListener.setVisibleBlankView(status.playerIdMove, smart.getId(),
                                smart.getId() == playerSmart.getBindHomeId());
                    }
                }
                
                // For a human or remote player, an empty bound home means the card has not been
                // played yet. Nothing is queued, and the chain waits for move, which pushes
                // nextFazeMove, this FLead, after the card lands. When FLead runs again the card
                // is there and counts as played.
                if (playerSmart.isManualControl() || playerSmart.isRemoteControl())
                {
                    if (targetSmart.getCardsSize() == 0)
                    {
                        nextFazeMove = fLead;
                    }
                    else
                    {
                        // chekTramp scores a declaration only when this player began the trick;
                        // the points go straight into the player's score.
                        int score = chekTramp(targetSmart.getFirstCard()); 
                        if (score > 0)
                        {
                            playerSmart.setScore(playerSmart.getScore() + score);
                            gameListener.showDeclaringTrump(playerSmartsId, status);
                        }
                        
                        status.numCardDrawing++;
                        status.numMove++;
                        status.playerIdMove = Util.getNextPlayerId(status.playerIdMove);
                        
                        pushFaze(fLead);
                    }
                }
                else
                {
                    // Бот ходит
                    
                    Card card = playerSmart.lead();
                    // Attribute 32 is set on the bot's card before it moves.
                    card.setAttr(32, true);
                    
                    // Follows the same steps as move(): copy the status, call referee.move, then
                    // run FMove directly on this thread. The future status is captured after FMove
                    // has run.
                    Move move = new Move(playerSmart.getId(), targetSmart.getId(), card);
                    move.setCurrentStatus(new ThousandStatus(referee.getStatus()));
                    // Внутренности хода
                    referee.move(playerSmart.getId(), targetSmart.getId());
                    
                    FMove runnable = new FMove(move);
                    runnable.banAnimation = false;
                    
                    if((getFaze() == ThousandGameManager.FAZE_DOWN_CARDS) && humanMoved)
                        moveLog.add(move);
                    runnable.run();

                    move.setFutureStatus(new ThousandStatus(referee.getStatus()));
                    
                    int score = chekTramp(card); 
                    if (score > 0)
                    {
                        playerSmart.setScore(playerSmart.getScore() + score);
                        gameListener.showDeclaringTrump(playerSmartsId, status);
                    }
                    
                    status.numCardDrawing++;
                    status.numMove++;
                    status.playerIdMove = Util.getNextPlayerId(status.playerIdMove);
                    pushFaze(fLead);                    
                }
            }
        }

        /**
         * Returns the points a leading card declares, or 0. Only the player who began the trick
         * can declare, and unless trumps1 is set, getVolCards(0, 0, 16, player) must report a
         * non-zero count. A type 12 or 13 card declares its suit when getVolCards finds type 13 or
         * type 12 cards of that suit for the player. That scores Util.getSuitWeight, sets the
         * trump suit and records the declarer.
         */
        private int chekTramp(Card card)
        {
            if (card == null)
                return 0;
            
            if (status.playerIdBeginDrawing != status.playerIdMove)
                return 0;
            
            int score = 0;
            
            Cards packOfCards = getPackOfCards();
            if (!agreement.getBool(R.string.config_key_thousand_trumps1)
                    && (packOfCards.getVolCards(0, 0, 16, status.playerIdMove) == 0))
            {
                return 0;
            }
            
            int cardType = card.getType();
            if (cardType == 12 || cardType == 13)
            {
                int volCardK = packOfCards.getVolCards(13, 
                        card.getSuit(), 1, status.playerIdMove);
                int volCardQ = packOfCards.getVolCards(12, 
                        card.getSuit(), 1, status.playerIdMove);
                if ((volCardK + volCardQ) > 0)
                {
                    score = Util.getSuitWeight(card.getSuit());
                    status.suitTrump = card.getSuit();
                    status.playerIdSetTramp = status.playerIdMove;
                    status.playerIdSetAceTrump = 0;
                }
            }
                
            // Runs after the suit check and replaces its result. A type 14 card under trumps3,
            // with getVolCards reporting 3 type 14 cards for the player, scores 200, clears the
            // suit trump and records playerIdSetAceTrump.
            if (card.getType() == 14
                    && (packOfCards.getVolCards(14, 0,
                            1, status.playerIdMove) == 3)
                    && agreement.getBool(R.string.config_key_thousand_trumps3))
            {
                score = 200;
                status.suitTrump = 0;
                status.playerIdSetTramp = 0;
                status.playerIdSetAceTrump = status.playerIdMove;
            }
            return score;
        }
    }
    
    /**
     * Replays the move log on the game thread. In the down-cards phase each call steps one move.
     * In the lead phase a step runs on to the next human decision: redo keeps applying moves while
     * the next one is a pass or comes from a smart other than id 1, and undo keeps rolling back
     * until it has undone a non-pass move by id 1.
     */
    private final class FUndoRedo implements Runnable, Serializable
    {
        private static final long serialVersionUID = -843840153073486221L;
        private boolean redo;

        public FUndoRedo(boolean isRedo)
        {
            this.redo = isRedo;
        }

        public void run()
        {
            if (redo)
                redo();
            else
                undo();
        }

        /**
         * Restores the status saved after the move and reruns the move forwards.
         */
        public void redo()
        {
            if (getFaze() == ThousandGameManager.FAZE_DOWN_CARDS)
            {
                Move move = moveLog.getNextMove();
                if (move != null)
                {
                    referee.setStatus(new ThousandStatus((ThousandStatus) move
                            .getFutureStatus()));

                    FMove fMove = new FMove(move);
                    fMove.run();
                }
            }
            else if (getFaze() == ThousandGameManager.FAZE_LEAD)
            {
                Move move = moveLog.getNextMove();
                if (move != null)
                {
                    referee.setStatus(new ThousandStatus((ThousandStatus) move.getFutureStatus()));
                                            
                    FMove fMove = new FMove(move);
                    fMove.run();


                    // getNextMoveTest reports the following move; the loop applies it with
                    // getNextMove only when it is a pass or comes from a smart other than id 1.
                    move = moveLog.getNextMoveTest();
                    boolean isPass = false;
                    ThousandSmart smart = null;
                    if (move != null)
                    {
                        smart = (ThousandSmart) smartsMap.get(move.getSrcSmartId());
                        // A move with no cards counts as a pass.
                        isPass = move.getCards(getPackOfCards()).size() == 0;
                    }

                    // Cделать ходы не визуально до ботов или до passов
                    while ((move != null) && (isPass || smart.getId() != 1))
                    {
                        move = moveLog.getNextMove();

                        if (move == null)
                            break;

                        referee.setStatus(new ThousandStatus((ThousandStatus) move.getFutureStatus()));
                        

                        FMove fMoveNotVisible = new FMove(move);

                        smart = (ThousandSmart) smartsMap.get(move.getSrcSmartId());
                        isPass = move.getCards(getPackOfCards()).size() == 0;

                        ThousandStatus status = referee.getStatus();
                        // A pass has no cards to move. The player's score is set back to
                        // status.scoreSrc and the tender display shows 0.
                        if (isPass)
                        {
                            smart.setScore(status.scoreSrc);
                            gameListener.showPlayerTenderValue(smart.getId(), 0, status.isGoldRound);
                        }
                        else
                            fMoveNotVisible.run();

                        move = moveLog.getNextMoveTest();

                        if (move != null)
                        {
                            isPass = move.getCards(getPackOfCards()).size() == 0;
                            smart = (ThousandSmart) smartsMap.get(move.getSrcSmartId());
                        }
                    }
                }
            }
        }

        /**
         * Restores the status saved before the move and runs a reversed move, from target back to
         * source, with the cards from getRevesrCards.
         */
        public void undo()
        {
            if (getFaze() == ThousandGameManager.FAZE_DOWN_CARDS)
            {
                Move move = moveLog.getPrevMove();
                if (move != null)
                {
                    referee.setStatus(new ThousandStatus((ThousandStatus) move.getCurrentStatus()));
                    
                    Move backMove = new Move(move.getTargetSmartId(),
                            move.getSrcSmartId(), move.getRevesrCards(getPackOfCards()));
                    FMove fMove = new FMove(backMove);
                    fMove.run();
                }
            }
            else if(getFaze() == ThousandGameManager.FAZE_LEAD)
            {
                boolean isPass = false;
                ThousandSmart smart;
                do
                {
                    Move move = moveLog.getPrevMove();
                    
                    Move backMove;
                    FMove fMove;
                    if(move == null)
                        break;

                    // A grouped move is a MoveLog. Its sub-moves are reversed back to front, so
                    // the last card moved is the first one returned.
                    if (move instanceof MoveLog)
                    {
                        MoveLog moveCont = (MoveLog) move;

                        MoveLog backMoveCont = new MoveLog();
                        
                        for (int i = moveCont.size() - 1; i > -1 ; i--)
                        {
                            Move subMove = moveCont.getMoveAt(i);
                            backMove = new Move(subMove.getTargetSmartId(), 
                                    subMove.getSrcSmartId(), subMove.getRevesrCards(getPackOfCards()));
                            backMoveCont.add(backMove);
                        }
                        
                        referee.setStatus(new ThousandStatus((ThousandStatus) moveCont.getCurrentStatus()));
                        
                        fMove = new FMove(backMoveCont);
                    }
                    else
                    {
                        referee.setStatus(new ThousandStatus((ThousandStatus) move.getCurrentStatus()));

                        backMove = new Move(move.getTargetSmartId(), move.getSrcSmartId(),
                                move.getRevesrCards(getPackOfCards()));
                        fMove = new FMove(backMove);
                    }

                    // The smart that made the undone move is shown as the one to move again.
                    smart = (ThousandSmart) smartsMap.get(move.getSrcSmartId());
                    
                    gameListener.showTypeYourMove(smart.getId(), getFaze());
                    
                    isPass = move.getCards(getPackOfCards()).size() == 0;

                    ThousandStatus status = referee.getStatus();
                    if (isPass)
                    {
                        smart.setScore(status.scoreSrc);
                        gameListener.showPlayerTenderValue(smart.getId(), 0, status.isGoldRound);
                    }
                    else
                        fMove.run();

                }
                // Keeps stepping back over passes and bot moves, and stops after a non-pass move
                // by smart id 1 or when the log has no earlier move.
                while ((isPass) 
                        || (smart.getId() != 1));
            }
        }
    }
    
    /**
     * Applies one move or a group of moves to the model and the screen. A single Move is wrapped
     * in a new MoveLog, so run always walks through a group.
     */
    private final class FMove implements Runnable, Serializable
    {
        private static final long serialVersionUID = -6640224108174507269L;
        private MoveLog moveCont;
        
        private boolean banAnimation = false;
        
        public FMove(Move move)
        {
            if (move instanceof MoveLog)
            {
                moveCont = (MoveLog) move;
            }
            else
            {
                moveCont = new MoveLog();
                moveCont.add(move);
            }
        }
        
        /**
         * Skips moves that carry no cards. A move whose source and target are the same turns its
         * last card over instead of moving it. Once a card has been flown in this group, later
         * turns are called with faseLastSrcCard set to true.
         */
        public void run()
        {
            Log.v(TAG, "FMove Run");
            
            // The undo and redo buttons are updated from the log before any card moves.
            gameListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());
            
            boolean faseLastSrcCard = false;
            int animation = thousandConfig.getAnimationMove();
            
            for (int i = 0; i < moveCont.size(); i++)
            {
                Move move = moveCont.getMoveAt(i);

                if (move.getCards(getPackOfCards()).size() == 0)
                    continue;
                
                if(move.getSrcSmartId() == move.getTargetSmartId())
                    rotateCard(move, faseLastSrcCard, animation);
                else
                {
                    flyCard(move, banAnimation ? 0 : animation);
                    faseLastSrcCard = true;
                }
            }
        }
        
        /**
         * Works like the outer flyCard, except that the cards come from the move, resolved through
         * the pack.
         */
        private void flyCard(Move move, int animation)
        {
            Log.v(TAG, "FMove flyCard");
            
            Smart srcSmart = smartsMap.get(move.getSrcSmartId());
            Smart targetSmart = smartsMap.get(move.getTargetSmartId());
            
            List<Card> cards = move.getCards(getPackOfCards());
            srcSmart.removeCards(cards);
            targetSmart.addCards(cards);
            
            int ixTarget = -1;
            int tmpIx = 0;
            
            Card cardAddFirst = cards.get(0);
            for (Card targetCard : targetSmart.getCards())
            {
                if (cardAddFirst.equals(targetCard))
                {
                    ixTarget = tmpIx;
                    break;
                }

                tmpIx++;
            }
            
            GameManager.AnimateAction aa = new GameManager.AnimateAction(ThousandGameManager.this);
            aa.setAnimate(animation);

            gameListener.relocateCards(srcSmart.getId(), targetSmart.getId(), cards, ixTarget, aa);
            aa.pause();
        }
        
        /**
         * Turns the last card of the move by setting attribute 2 to the given flag. Any non-zero
         * configured animation becomes a fixed 250 for the turn; zero stays zero.
         */
        private void rotateCard(Move move, boolean faseLastSrcCard, int animation)
        {
            Log.v(TAG, "FMove rotateCard");

            List<Card> cards = move.getCards(getPackOfCards());
            
            Card card = cards.get(cards.size() - 1);
            card.setAttr(2, faseLastSrcCard);
            
            GameManager.AnimateAction aa = new GameManager.AnimateAction(ThousandGameManager.this);
            aa.setAnimate(animation > 0 ? 250 : 0);
            
            gameListener.rotateCard(card, aa);
            aa.pause();
        }
    }
    
    /**
     * Показывает диалог подтверждения сплюсовки.
     */
    private final class FShowDialogAssign implements Runnable, Serializable
    {
        private static final long serialVersionUID = -4356965323967818098L;

        /**
         * Asks the bidder to confirm an assign. Pending phases and next-phase links are cleared
         * first; yes leads to FAssign and no goes back to FDownCard.
         */
        public void run()
        {
            Log.v(TAG, "FShowDialogAssign Run");
            faze = 0;
            
            clearNextFaze();
            getStackFaze().clear();
            
            ThousandStatus status = referee.getStatus();
            gameListener.showTypeYourMove(status.playerIdMove, 0);

            nextFazePositive = fAssign;
            nextFazeNegative = fDownCard;

            ThousandGameDialog.DialogDistributionConfirm dialog = new ThousandGameDialog.DialogDistributionConfirm();
            gameDialog = dialog;
            dialog.smartId = status.playerIdMove;
            
            gameListener.showGameDialog(dialog);
        }
    }
    
    /**
     * Ends the phase chain by clearing pending phases and telling the listener the game is over.
     * It passes playerIdBeginRound, the bidder of the last round.
     */
    private final class FGameOver implements Runnable, Serializable
    {
        private static final long serialVersionUID = 3891809311504848013L;
        
        public void run()
        {
            faze = 0;
            Log.v(TAG, "Faze FGameOver run");
            
            getStackFaze().clear();
            
            ThousandStatus status = referee.getStatus();
            gameListener.gameOver(status.playerIdBeginRound, playerSmartsId);            
        }
    }
    
      
    /**
     * Records the assign as the true flag at index 1 of column 4 for the player to move in this
     * round, then lets FCalc score the round.
     */
    private final class FAssign implements Runnable, Serializable
    {
        private static final long serialVersionUID = 8841145737038916389L;

        public void run()
        {
            faze = 0;
            Log.v(TAG, "Faze assign run");
            
            ThousandStatus status = referee.getStatus();
            // This is the flag FCalc, calculatePlayerPass and calculatePlayerPlay read for the
            // bidder. It is written for playerIdMove, which FTenderWidow made the same player as
            // playerIdBeginRound.
            scoresheet.setBool(status.numRound, status.playerIdMove, 4, 1, true);
            
            pushFaze(fCalc);
        }
    }

    /**
     * Scores a finished trick or a finished round. While getVolCards still reports cards, it
     * credits the trick winner, makes them lead next and hands over to FMoveTrick. Once play is
     * over, or after an assign or an accepted "all my" claim, it writes every player's round
     * result into the scoresheet and applies the agreement's barrel, fine and gold round rules. It
     * then checks the bidder for a win at 1000 and moves on to the next round and dealer.
     */
    private final class FCalc implements Runnable, Serializable
    {
        private static final long serialVersionUID = 7447003147326712983L;

        /**
         * Set at the start of run and read by the helper methods.
         */
        Cards packOfCards;
        ThousandStatus status;
        /**
         * Признак объявления "все мои"
         */
        boolean allMy;
        
        public void run()
        {
            Log.v(TAG, "Faze calc run");
            
            faze = 0;

            packOfCards = getPackOfCards();
            status = referee.getStatus();
            
            boolean assign = scoresheet.getBool(status.numRound, status.playerIdBeginRound, 4, 1);

            if (!allMy)
            {
                // While getVolCards(0, 0, 1, 0) reports cards and no assign was made, the trick is
                // scored and play continues. The round total is not computed in this case.
                if ((packOfCards.getVolCards(0, 0, 1, 0) > 0) && !assign)
                {
                    // Определяем кто забрал
                    int winTrick = whsTrick();
                    PlayerSmart winPlayer = (PlayerSmart) smartsMap.get(winTrick);

                    int scoreTrick = calTrick();
                    int result = winPlayer.getScore() + scoreTrick;
                    
                    winPlayer.setScore(result);

                    status.playerIdMove = winTrick;

                    status.playerIdBeginDrawing = winTrick;
                    
                    status.numCardDrawing = 0;
                    status.numMove++;

                    // With animation off, the trick stays on the table until the user taps, and
                    // the positive action continues with FMoveTrick. With animation on, FMoveTrick
                    // is queued at once.
                    if(thousandConfig.getAnimationMove() == 0)
                    {
                        nextFazePositive = fMoveTrick;
                        visibleTapDialog = true;
                        gameListener.showTapDialog();
                    }
                    else
                        pushFaze(fMoveTrick);

                    ArrayList<Integer> smartsId = new ArrayList<Integer>(1);
                    smartsId.add(winTrick);
                    gameListener.setPlayerBar(smartsId, status);
                    return;
                }
                else if (!assign && (packOfCards.getCard(0, 0,
                        2, status.playerIdBeginDrawing) != null))
                {
                    // Scores the last trick the same way but does not move it, because the round
                    // ends here. This branch needs getCard to find a card for the player who began
                    // the trick.
                    int winTrick = whsTrick();
                    PlayerSmart winPlayer = (PlayerSmart) smartsMap.get(winTrick);

                    int scoreTrick = calTrick();
                    int result = winPlayer.getScore() + scoreTrick;
                    
                    winPlayer.setScore(result);
                }
            }
            
            gameListener.setPlayerBar(playerSmartsId, status);

            // Cleared here because FAllMy sets it for a single run only.
            allMy = false;
            for (Smart smart1 : smartsMap.values())
            {
                if (smart1.getName() == 1)
                {
                    PlayerSmart player = (PlayerSmart) smart1;
                    int id = smart1.getId();
                    
                    // Index 1 of column 6 records, for every player, whether this round was gold.
                    scoresheet.setBool(status.numRound, id, 6, 1, status.isGoldRound);

                    // Defenders are scored by calculatePlayerPass and the bidder by
                    // calculatePlayerPlay. Both write this round's total through addScore.
                    if (id != status.playerIdBeginRound)
                    {
                        // Проверяем прикупавших
                        calculatePlayerPass(player);
                    }
                    else
                    {
                        // Проверяем играющего
                        calculatePlayerPlay(player);
                    }
                    
                    // Если очки игрока равны заданному значению, обнуляем их
                    if (agreement.getBool(R.string.config_key_thousand_fines2))
                    {
                        // Under fines2, a total exactly equal to the configured value drops to 0
                        // and sets a mark at column 5. For example, with the value set to 555, a
                        // player finishing on 555 falls to 0.
                        int score = scoresheet.getValue(status.numRound, id, 1);
                        
                        if(score == agreement.getInt(R.string.config_key_thousand_fines2_int))
                        {
                            scoresheet.setValue(status.numRound, id, 1, 0);
                            scoresheet.setBool(status.numRound, id, 5, 1, true);
                        }
                    }
                }
            }
            
            // Only the bidder's total is checked. Reaching 1000 settles the ratings, and the
            // positive action of the dialog then runs FGameOver.
            int score = scoresheet.getValue(status.numRound, status.playerIdBeginRound, 1);
            if (score >= 1000)
            {
                doGameOver();
                nextFazePositive = new FGameOver();
                return;
            }
            
            if (agreement.getBool(R.string.config_key_thousand_limits1))
            {
                // если игрок запрыгнул на бочку - то сидевших на бочках
                // отсаживаем с минус 120
                for(Smart smart : smartsMap.values())
                {
                    // Under limits1, the first player found who has just reached 880 this round
                    // knocks off the other two if they were also at 880 last round. Each of them
                    // loses the barrel with -120.
                    if(smart.getName() == 1)
                    {
                        int id = ((PlayerSmart)smart).getId();
                        if(isJampToBarel(id))
                        {
                            int targetId1 = Util.getNextPlayerId(id);
                            int targetId2 = Util.getNextPlayerId(targetId1);
                            
                            if(isSittingOnBarrel(targetId1))
                                loseBarrel(targetId1, -120);
                            if(isSittingOnBarrel(targetId2))
                                loseBarrel(targetId2, -120);
                            break;
                        }
                    }
                }
            }
            
            // Under limits2, if two or more players are at exactly 880 this round, each is set to
            // 760 and loses the barrel.
            if (agreement.getBool(R.string.config_key_thousand_limits2))
            {
                // если два игрока на бочке то они отпрыгивают
                ArrayList<Integer> barrel = new ArrayList<Integer>(3);
                for (Smart smart : smartsMap.values())
                {
                    if (smart.getName() == 1)
                    {
                        int id = ((PlayerSmart) smart).getId();
                        if (scoresheet.getValue(status.numRound, id, 1) == 880)
                            barrel.add(id);
                    }
                }
                if (barrel.size() > 1)
                {
                    for(Integer id : barrel)
                        jampAndLoseBarrel(id);
                }
            }

            // если игрок на бочке 3 раунда подряд то он её теряет
            for (Smart smart : smartsMap.values())
            {
                // A player at 880 in this round and each of the three before it loses the barrel
                // with -120.
                if (smart.getName() == 1)
                {
                    int id = ((PlayerSmart) smart).getId();
                    if (isThreeRoundOnBarrel(id))
                        loseBarrel(id, -120);
                }
            }
            
            // если сумма отметок в столбце достигла 3, обнуляем очки игрока
            if (agreement.getBool(R.string.config_key_thousand_fines5))
            {
                // Under fines5, index 4 of column 0 holds the loss marks set by loseBarrel,
                // jampAndLoseBarrel and a failed bid from 880. Once three or more have
                // accumulated, the total drops to 0 and those marks are cleared.
                for (Smart smart : smartsMap.values())
                {
                    if (smart.getName() == 1)
                    {
                        int id = ((PlayerSmart) smart).getId();

                        score = scoresheet.calculateColumnSum(id, 0, 4);
                        if(score >= 3)
                        {
                            scoresheet.setValue(status.numRound, id, 1, 0);
                            scoresheet.fillBoll(id, 0, 4, false);
                        }
                    }
                }
                
            }
            
            // Under dark1, gold rounds are counted, and after more than two the gold flag ends.
            // With dark2 as well, it ends only if a bidder has made a gold contract. Otherwise the
            // counter restarts and an extra round with every player's total set to 0 is written,
            // so numRound advances by two.
            if (agreement.getBool(R.string.config_key_thousand_dark1)
                    && status.isGoldRound)
            {
                status.numGoldRound++;

                if(agreement.getBool(R.string.config_key_thousand_dark2))
                {
                    if(status.numGoldRound > 2)
                    {
                        if(status.isPlayingGoldRound)
                            status.isGoldRound = false;
                        else
                        {
                            status.numGoldRound = 0;
                            status.numRound++;
                            for (Smart smart : smartsMap.values())
                            {
                                if (smart.getName() == 1)
                                {
                                    scoresheet.setValue(status.numRound, smart.getId(), 1, 0);
                                }
                            }
                        }
                    }
                }
                else if (status.numGoldRound > 2)
                    status.isGoldRound = false;
            }
            
            // The dealer passes to the next player id every round.
            status.numRound++;
            status.playerIdDealing = Util.getNextPlayerId(status.playerIdDealing);
            
            gameListener.fillScoresheet(playerSmartsId, scoresheet);
            
            // After an assign the next deal starts straight away. Otherwise a round-finish dialog
            // shows whether the bidder's trick points reached the bid, and its positive action
            // deals again.
            if(assign)
                pushFaze(fDealing);
            else
            {
                ThousandGameDialog.DialogRoundFinish dialog = new ThousandGameDialog.DialogRoundFinish();
                gameDialog = dialog;
                dialog.smartId = status.playerIdBeginRound;
                
                PlayerSmart zakazchik = (PlayerSmart) smartsMap.get(status.playerIdBeginRound);
                
                dialog.scored = zakazchik.getScore() >= status.valueTender ? true
                        : false;

                gameListener.showGameDialog(gameDialog);
                nextFazePositive = fDealing;
            }
        }
        
        /**
         * Получение значения сплюсовки
         */
        private int getAssignValue()
        {
            // Under painting1 the assign value is fixed at 120, or 240 in a gold round. Otherwise
            // it is the bid, doubled in a gold round; a bid of 140 in a gold round gives 280.
            int result;
            if (agreement.getBool(R.string.config_key_thousand_painting1))
            {
                if (status.isGoldRound)
                    result = 240;
                else
                    result = 120;
            }
            else
            {
                if (status.isGoldRound)
                    result = status.valueTender * 2;
                else
                    result = status.valueTender;
            }
            
            return result;
        }

        /**
         * Расчет очков игрока. НЕ заказчика
         */
        private int calculatePlayerPass(PlayerSmart player)
        {
            // Turns a defender's trick points into a round result. After an assign the points are
            // replaced by half the assign value. The result is rounded to a multiple of 5:
            // remainders 0 to 2 round down and 3 to 4 round up, so 47 becomes 45 and 48 becomes
            // 50. A zero result adds marks that fines3 or fines4 may turn into -120. Without an
            // assign the result is doubled in a gold round, and it is passed to addScore.
            int id = player.getId();
            
            // This reads index 1 of column 4, the flag FAssign writes. When the flag is set,
            // each defender gets half the assign value, for example 120 / 2 = 60.
            boolean assign = scoresheet.getBool(status.numRound, status.playerIdBeginRound, 4, 1);
            if(assign)
                player.setScore(getAssignValue() / 2);
            
            int score = player.getScore() % 5;
            int result;
            
            if(score < 3)
                result = player.getScore() - score;
            else
                result = player.getScore() - score + 5;
            
            // A zero result sets a mark at column 2, and also at column 3 in a gold round, unless
            // the player's total was 880 last round.
            if((result == 0) && ((scoresheet.getValue(status.numRound-1, id, 1) != 880)))
            {
                scoresheet.setBool(status.numRound, id, 2, 1, true);
                if(status.isGoldRound)
                    scoresheet.setBool(status.numRound, id, 3, 1, true);
                
                // Under fines4, all marks in columns 2 and 3 across the game are counted. Three or
                // more clear those marks and fine the player -120.
                if((status.numRound > 1) && agreement.getBool(R.string.config_key_thousand_fines4))
                {
                    if(scoresheet.calculateColumnSum(id, 2, 1) 
                            + scoresheet.calculateColumnSum(id, 3, 1) >= 3)
                    {
                        scoresheet.removeAliveBool(id, 2);
                        scoresheet.removeAliveBool(id, 3);
                        result = -120;
                    }
                }
                else if((status.numRound > 1) && agreement.getBool(R.string.config_key_thousand_fines3))
                {
                    // Under fines3, only marks from this round and the two before it are counted;
                    // three or more clear the marks and fine -120. This is checked only when the
                    // fines4 branch was not taken.
                    int iyCount = 0;
                    int round = status.numRound;
                    for(int i = 0; i < 3; i++)
                    {
                        if(scoresheet.getBool(round, id, 2, 1))
                            iyCount++;
                        if(scoresheet.getBool(round, id, 3, 1))
                            iyCount++;
                        round--;
                    }
                    
                    if(iyCount >= 3)
                    {
                        scoresheet.removeAliveBool(id, 2);
                        scoresheet.removeAliveBool(id, 3);
                        result = -120;
                    }
                }
            }
            if (!assign && status.isGoldRound)
                result = result * 2;
            
            addScore(id, result);
            
            return result;
        }
        
        /**
         * Расчет очков при игры
         */
        private int calculatePlayerPlay(PlayerSmart player)
        {
            // A bidder whose trick points reach the bid gains the bid, doubled in a gold round. A
            // failed bid without an assign costs the bid, doubled when gold: a failed 120 loses
            // 120, or 240 in a gold round. A failed bid after an assign costs getAssignValue, but
            // only when painting2 is off and, under painting3, only once three assigns have been
            // counted; otherwise it costs nothing. Losing points after standing at 880 also costs
            // the barrel.
            int result;
            
            int id = player.getId();
            
            if (status.valueTender > player.getScore())
            {
                result = 0;
                
                if (scoresheet.getBool(status.numRound, id, 4, 1))
                {
                    if (!agreement.getBool(R.string.config_key_thousand_painting2))
                    {
                        boolean painting = 
                            true;
                        // Sums index 1 of column 4, the assign marks written by FAssign. On the
                        // third assign the sum is 3, so the penalty applies and, unless painting4
                        // is set, the marks are removed.
                        int assign = scoresheet.calculateColumnSum(id, 4, 1);
                        if (agreement.getBool(R.string.config_key_thousand_painting3))
                        {
                            if (assign >= 3)
                            {
                                painting = true;

                                if (!agreement.getBool(R.string.config_key_thousand_painting4))
                                    scoresheet.removeAliveBool(id, 4);
                            }
                            else
                                painting = false;
                        }
                        else
                            painting = true;
                        
                        if (painting)
                            result = getAssignValue() * -1;
                    }
                }
                else
                {
                    result = status.isGoldRound ? status.valueTender * 2 : status.valueTender;
                    result = result * -1;
                }
                
                // A negative result for a player who was at 880 last round clears the barrel mark
                // and sets the loss mark at index 4 of column 0.
                if (result < 0)
                {
                    int prevScore = scoresheet.getValue(status.numRound - 1, id, 1);
                    if (prevScore == 880)
                    {
                        scoresheet.removeAliveBool(id, 0);
                        scoresheet.setBool(status.numRound, id, 0, 4, true);

                        player.setBarrel(false);
                    }
                }
            }
            else
            {
                // Succeeding in a gold round also sets isPlayingGoldRound, which the gold round
                // counter in run reads.
                result = status.valueTender;
                if (status.isGoldRound)
                {
                    result = status.valueTender * 2;
                    status.isPlayingGoldRound = true;
                }
            }
            
            addScore(id, result);
            
            return result;
        }
        
        /**
         * True when the player's total was exactly 880 in this round and in each of the three
         * rounds before it.
         */
        private boolean isThreeRoundOnBarrel(int id)
        {
            return ((scoresheet.getValue(status.numRound - 3, id, 1) == 880)
                && (scoresheet.getValue(status.numRound - 2, id, 1) == 880)
                && (scoresheet.getValue(status.numRound - 1, id, 1) == 880)
                && (scoresheet.getValue(status.numRound, id, 1) == 880));
        }
        
        /**
         * True when the total was exactly 880 both last round and this round.
         */
        private boolean isSittingOnBarrel(int id)
        {
            return ((scoresheet.getValue(status.numRound - 1, id, 1) == 880)
                && (scoresheet.getValue(status.numRound, id, 1) == 880));
        }
        
        /**
         * True when the total was below 880 last round and is exactly 880 now.
         */
        private boolean isJampToBarel(int id)
        {
            return ((scoresheet.getValue(status.numRound - 1, id, 1) < 880)
                && (scoresheet.getValue(status.numRound, id, 1) == 880));
        }
        
        /**
         * Clears the barrel mark and sets the loss mark at index 4 of column 0. The penalty is
         * then added to last round's total through addScore, which overwrites this round's value;
         * a player who was on 880 with -120 ends on 760.
         */
        private void loseBarrel(int id, int jumpToScoreForLossBarrel)
        {
            if(App.i().DEBUG) Log.d(TAG, "loseBarrel");
            
            scoresheet.setBool(status.numRound, id, 0, 1, false);
            scoresheet.removeAliveBool(id, 0);
            scoresheet.setBool(status.numRound, id, 0, 4, true);
            
            PlayerSmart player = (PlayerSmart) smartsMap.get(id);
            player.setBarrel(false);
            
            addScore(id, jumpToScoreForLossBarrel);
        }
        
        /** Прыгнуть и потерять бочку
         */
        private void jampAndLoseBarrel(int id)
        {
            // Sets the same marks as loseBarrel but writes 760 directly as this round's total.
            if(App.i().DEBUG) Log.d(TAG, "jampAndLoseBarrel");
            
            scoresheet.setBool(status.numRound, id, 0, 1, false);
            scoresheet.removeAliveBool(id, 0);
            scoresheet.setBool(status.numRound, id, 0, 4, true);
            
            PlayerSmart smart = (PlayerSmart) smartsMap.get(id);
            smart.setBarrel(false);
            
            scoresheet.setValue(status.numRound, id, 1, 760);
        }
        
        /**
         * Sets this round's total to last round's total plus score and returns the unclamped sum.
         * A total of 880 or more is held at 880 and the barrel is marked. The exception is the
         * bidder who already had the barrel mark last round and reaches maxScore, which is 1000 or
         * 1001 under limits4: that total is capped at maxScore, which lets run end the game. A
         * defender with 860 + 35 = 895 gets 880; a bidder on the barrel with 880 + 140 = 1020 gets
         * 1000, but 880 + 60 = 940 stays at 880.
         */
        private int addScore(int playerId, int score)
        {
            int result = scoresheet.getValue(status.numRound - 1, playerId, 1) + score;

            scoresheet.setValue(status.numRound, playerId, 1, result);

            if (result >= 880)
            {
                int maxScore = 1000;
                if (agreement.getBool(R.string.config_key_thousand_limits4))
                    maxScore++;
                
                if ((playerId == status.playerIdBeginRound)
                        && scoresheet.getBool(status.numRound - 1, playerId, 0,
                                1) && (result >= maxScore))
                {
                    scoresheet.setValue(status.numRound, playerId, 1, maxScore);
                }
                else
                {
                    scoresheet.setValue(status.numRound, playerId, 1, 880);
                    scoresheet.setBool(status.numRound, playerId, 0, 1, true);
                    
                    PlayerSmart smart = (PlayerSmart) smartsMap.get(playerId);
                    smart.setBarrel(true);
                }
            }
            
            return result;
        }
        
        /**
         * Sums the weights of the first card in each non-empty home, which together are the cards
         * of the current trick.
         */
        private int calTrick()
        {
            int result = 0;

            for (Smart smart : smartsMap.values())
            {
                if (smart.getName() == 2
                        && smart.getCardsSize() != 0)
                    result += smart.getFirstCard().getWeight();
            }

            return result;
        }
        
        /**
         * The winner is the owner of the highest-weight card found by getMaxWeightCard. It looks
         * in the trump suit when a trump is set and getVolCards reports trump cards; otherwise it
         * looks in the suit of the card getCard returns for the player who began the trick. If no
         * card is found, that player wins.
         */
        private int whsTrick()
        {
            int winPlayer = status.playerIdBeginDrawing;
            
            int suitFirst = packOfCards.getCard(0, 0,
                    2, status.playerIdBeginDrawing).getSuit();
            
            Card max;
            if ((status.suitTrump > 0)
                    && (packOfCards.getVolCards(0,
                            status.suitTrump, 2, 0) > 0))
            {
                max = packOfCards.getMaxWeightCard(status.suitTrump,
                        2, 0);
            }
            else
                max = packOfCards.getMaxWeightCard(suitFirst, 2, 0);
            
            if (max != null)
                winPlayer = max.getWhose();
            
            return winPlayer;
        }
        
        /**
         * Settles the ratings. Each defender's shortfall from 1000 is booked against them, and the
         * sum is credited to the bidder, each added to any stored total. Defenders on 600 and 450
         * get -400 and -550, and the bidder gains 950. Ratings are saved only when isMPGame is
         * false, and gameInProgress is cleared before the final dialog is shown.
         */
        private void doGameOver()
        {
            int bonus = 0;
            for (Smart smart : smartsMap.values())
            {
                if ((smart.getName() == 1)
                        && (smart.getId() != status.playerIdBeginRound))
                {
                    int overScore = 1000
                            - scoresheet.getValue(status.numRound, smart.getId(), 1);
                    bonus += overScore;

                    RateManager.Rate oldRate = rm.getRate(smart.getId(), null);
                    int allScore = overScore * -1;
                    if (oldRate != null)
                        allScore = oldRate.totalScore + (overScore * -1);
                    
                    RateManager.Rate rate = new RateManager.Rate(smart.getId(),
                            allScore, overScore * -1);
                    rm.putRate(rate);
                }
            }
            
            RateManager.Rate oldRate = rm.getRate(status.playerIdBeginRound, null);
            int allScore = bonus;
            if(oldRate != null)
                allScore = oldRate.totalScore + bonus;
            
            RateManager.Rate rate = new RateManager.Rate(status.playerIdBeginRound,
                    allScore, bonus);
            rm.putRate(rate);
            
            if(!isMPGame())
                rm.save();
            
            gameListener.fillScoresheet(playerSmartsId, scoresheet);
            
            gameInProgress = false;
            ThousandGameDialog.DialogRoundFinish dialog = new ThousandGameDialog.DialogRoundFinish();
            gameDialog = dialog;
            dialog.smartId = status.playerIdBeginRound;
            
            PlayerSmart zakazchik = (PlayerSmart) smartsMap.get(status.playerIdBeginRound);
            dialog.scored = zakazchik.getScore() >= status.valueTender ? true
                    : false;
            
            gameListener.showGameDialog(gameDialog);
        }
    }
    /**
     * Отмена сброса карт: карты из прикупа возвращаются игроку
     */
    private final class FCancelDownCards implements Runnable, Serializable
    {
        private static final long serialVersionUID = 4957245827295279806L;

        /**
         * Undoes a discard. The move log is emptied, every card lying in a home goes back to the
         * player to move, and FDownCard starts again.
         */
        public void run()
        {
            faze = 0;
            Log.v(TAG, "Faze CancelDownCards run");
            
            moveLog.removeAllMoves();
            gameListener.setEnableUndoRedo(false, false);
            
            int animation = thousandConfig.getAnimationMove();
            
            ThousandStatus status = referee.getStatus();
            PlayerSmart playerSmart = (PlayerSmart) smartsMap.get(status.playerIdMove);
            for (Smart smart : smartsMap.values())
            {
                if(smart.getName() == 2)
                {
                    if(smart.getCardsSize() != 0)
                        flyCard(smart, playerSmart, animation);
                }
            }
            
            pushFaze(fDownCard);
        }
    }
    
    private final class FMoveDownCards implements Runnable, Serializable
    {
        private static final long serialVersionUID = -7704635591026887855L;

        /**
         * Commits the discard. For a human or remote bidder, the bid chosen in the dialog, held as
         * the human response, becomes the final bid. Each home's cards then go to the player in
         * the same column, which gives one discarded card to each other player, 8 cards each. The
         * log is cleared and FLead starts the first trick.
         */
        public void run()
        {
            faze = 0;
            Log.v(TAG, "Faze MoveDownCards run");
            
            ThousandStatus status = referee.getStatus();
            PlayerSmart playerWinPrikup = (PlayerSmart) smartsMap.get(status.playerIdWinWidow);
            if(playerWinPrikup.isManualControl() || playerWinPrikup.isRemoteControl())
            {
                status.valueTender = playerWinPrikup.getHumanResponse();
                playerWinPrikup.setValueTender(status.valueTender);
                playerWinPrikup.setHumanResponse(-1);
                gameListener.showPlayerTenderValue(playerWinPrikup.getId(), 
                        status.valueTender, status.isGoldRound);
            }

            int animation = thousandConfig.getAnimationMove();
            
            for (Smart homeSmart : smartsMap.values())
            {
                if (homeSmart.getName() == 2)
                {
                    gameListener.setVisibleBlankView(0, homeSmart.getId(), false);
                    
                    if (homeSmart.getCardsSize() == 0)
                        continue;
                    
                    for (Smart playerSmart : smartsMap.values())
                    {
                        if ((playerSmart.getName() == 1)
                                && (playerSmart.getColumn() == homeSmart.getColumn()))
                        {
                            flyCard(homeSmart, playerSmart, animation);
                        }
                    }
                }
            }
            
            // Once trick play starts, discards can no longer be undone, and the trick counters
            // start from zero.
            moveLog.removeAllMoves();
            gameListener.setEnableUndoRedo(false, false);
            status.numCardDrawing = 0;
            status.numMove = 0;

            pushFaze(fLead);
        }
    }
    
    private final class FDownCard implements Runnable, Serializable
    {
        private static final long serialVersionUID = -4411242141116691166L;

        /**
         * Handles discarding two cards after taking the widow. A human discards by moving cards,
         * and each move runs this phase again through nextFazeMove until 8 cards remain: 7 dealt
         * plus 3 taken minus 2. A dialog then offers to set the bid up to getMaxWord; its positive
         * action commits, neutral assigns and negative cancels. A bot discards at once through
         * downCard, sets its bid with stake outside gold rounds, and shows a summary whose
         * positive action commits through FMoveDownCards.
         */
        public void run()
        {
            Log.v(TAG, "Faze DownCard run");
            
            faze = FAZE_DOWN_CARDS;
            clearNextFaze();
            
            int animation = thousandConfig.getAnimationMove();
            
            ThousandStatus status = referee.getStatus();
            PlayerSmart player = (PlayerSmart) smartsMap.get(status.playerIdMove);
            
            gameListener.showTypeYourMove(status.playerIdMove, faze);
            
            // limits3 hides the discards. For a human, the other homes' cards are turned face
            // down. For a bot, each discarded card has attribute 32 and attribute 2 cleared.
            boolean isVisible = agreement.getBool(R.string.config_key_thousand_limits3) ? false : true;
            
            if(player.isManualControl() || player.isRemoteControl())
            {
                if(!isVisible)
                {
                    ArrayList<Integer> smartsId = new ArrayList<Integer>(
                            PLAYERS_SIZE);
                    
                    for (Smart smart : smartsMap.values())
                    {
                        if((smart.getName() == 2)
                                && smart.getColumn() != player.getColumn())
                        {
                            smartsId.add(smart.getId());
                        }
                    }
                    
                    openCards(smartsId, isVisible);
                }

                // An assign is offered only when all three conditions hold: painting6 allows it in
                // a gold round, the agreement manager allows it for this player, and painting5
                // permits it if isBarrel reports a barrel in the previous round.
                boolean distribution = (!agreement.getBool(R.string.config_key_thousand_painting6) 
                        && status.isGoldRound) ? false : true;
                boolean assign = agreementManager.isAssign(status.playerIdMove);
                boolean instrumentalCondition3 = agreementManager.isBarrel(status.numRound - 1) ? agreement.
                        getBool(R.string.config_key_thousand_painting5) : true;
                
                if (distribution 
                        && assign 
                        && instrumentalCondition3)
                {
                    distribution = true;
                }
                else
                {
                    distribution = false;
                }
                
                if(player.getCardsSize() == 8) 
                {
                    refreshScreenMenuButton(2);
                    
                    moveLog.removeAllMoves();
                    gameListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());
                    
                    int maxWord = player.getMaxWord();
                    
                    nextFazePositive = fMoveDownCards;
                    nextFazeNeutral = fAssign;
                    nextFazeNegative = fCancelDownCards;
                    
                    ThousandGameDialog.DialogAfteDownCards dialog = new ThousandGameDialog.DialogAfteDownCards();
                    gameDialog = dialog;
                    dialog.smartId = status.playerIdMove;
                    dialog.currentTenderValue = status.valueTender;
                    dialog.maxTenderValue = maxWord;
                    // The dialog's bid step is 5 in a normal round and 0 in a gold round.
                    dialog.step = status.isGoldRound ? 0 : 5;
                    dialog.isAssign = distribution;
                    gameListener.showGameDialog(dialog);
                }
                else
                {
                    // Before the discard is finished, an allowed assign is offered through the
                    // action bar button, which runs FShowDialogAssign.
                    if (distribution)
                    {
                        refreshScreenMenuButton(1);
                        nextFazeScreenMenu = fShowDialogAssign;
                    }
                    else
                    {
                        refreshScreenMenuButton(2);
                    }
                    nextFazeMove = fDownCard;
                }
            }
            else
            {
                refreshScreenMenuButton(2);
                
                List<Card> cards = player.downCard();
                // A bot that does not return exactly two cards assigns instead, and the dialog's
                // positive action runs FAssign.
                if((cards == null) || (cards.size() != 2))
                {
                    ThousandGameDialog.DialogAssign dialog = new ThousandGameDialog.DialogAssign();
                    gameDialog = dialog;
                    dialog.smartId = status.playerIdMove;
                    dialog.value = 0;
                    
                    gameListener.showGameDialog(gameDialog);
                    
                    nextFazePositive = fAssign;
                    return;
                }
                
                ArrayList<Card> flyCards = new ArrayList<Card>(1);
                // The two cards go one each to the homes outside the bot's column.
                for (Smart smart : smartsMap.values())
                {
                    if((smart.getName() == 2)
                            && smart.getColumn() != player.getColumn())
                    {
                        Card card = cards.get(0);
                        card.setAttr(32, isVisible);
                        
                        if (!isVisible)
                            card.setAttr(2, isVisible);
                        
                        cards.remove(0);
                        
                        flyCards.clear();
                        flyCards.add(card);
                        flyCard(player, smart, flyCards, animation);
                    }
                }

                nextFazePositive = fMoveDownCards;
                
                if (!status.isGoldRound)
                    status.valueTender = player.stake();
                
                player.setValueTender(status.valueTender);
                
                ThousandGameDialog.DialogDownCardsFinish dialog = new ThousandGameDialog.DialogDownCardsFinish();
                gameDialog = dialog;
                dialog.smartId = status.playerIdMove;
                dialog.newStake = status.valueTender;
                dialog.isGoldRound = status.isGoldRound;
                gameListener.showGameDialog(dialog);
            }
        }
    }
    
    private final class FWidowMove implements Runnable, Serializable
    {
        private static final long serialVersionUID = -6105848357976479970L;

        /**
         * Gives every widow card to the player to move. Each home's cards fly to that player, the
         * blank view shows on every home except the player's own, and FDownCard begins the
         * discard.
         */
        public void run()
        {
            faze = 0;
            Log.v(TAG, "Widow move run");
            
            int animation = thousandConfig.getAnimationMove();
            
            ThousandStatus status = referee.getStatus();
            PlayerSmart playerSmart = (PlayerSmart) smartsMap.get(status.playerIdMove);
            boolean isBlankView;
            for (Smart smart : smartsMap.values())
            {
                if(smart.getName() == 2)
                {
                    int id = smart.getId();
                    isBlankView = (playerSmart.getBindHomeId() == id) ? false : true;
                    gameListener.setVisibleBlankView(playerSmart.getId(), id, isBlankView);
                    
                    flyCard(smart, playerSmart, animation);
                }
            }

            pushFaze(fDownCard);
        }
    }
    
    private final class FWidowOpen implements Runnable, Serializable
    {
        private static final long serialVersionUID = 43435449136760483L;

        /**
         * Turns the widow face up and may offer a redeal. retake1 applies when the widow's total
         * weight is below the configured value, and retake3 when it holds more than one type 9
         * card. A redeal is offered only when player.redealing(key) returns true; the dialog's
         * positive action deals again with a new seed and the negative takes the widow. With no
         * redeal offered, a dialog closes the bidding and its positive action takes the widow.
         */
        public void run()
        {
            faze = 0;
            Log.v(TAG, "FWidowOpen run");

            ArrayList<Integer> smartsId = new ArrayList<Integer>(PLAYERS_SIZE);
            for(Smart smart : smartsMap.values())
            {
                if(smart.getName() == 2)
                    smartsId.add(smart.getId());
            }
            openCards(smartsId, true);
            

            ThousandStatus status = referee.getStatus();
            
            boolean ruleGuranted = true;
            
            int key = R.string.config_key_thousand_retake5;
            // With retake5 set, these widow checks run only when the player to move is
            // playerIdBeginDrawing.
            if(agreement.getBool(key) && (status.playerIdMove != status.playerIdBeginDrawing))
            {
                ruleGuranted = false;
            }
            
            key = R.string.config_key_thousand_retake1;
            int key_int = R.string.config_key_thousand_retake1_int;
            if(ruleGuranted)
            {
                if(agreement.getBool(key))
                {
                    int point = 0;
                    for (Smart smart : smartsMap.values())
                    {
                        if(smart.getName() == 2)
                        {
                            for (Card card : smart.getCards())
                                point += card.getWeight();
                        }
                    }
                    
                    PlayerSmart player = (PlayerSmart) smartsMap.get(status.playerIdMove);
                    if(point < agreement.getInt(key_int))
                    {
                        if(player.redealing(key))
                        {
                            nextFazeNegative = fWidowMove;
                            nextFazePositive = fDealing;
                            fDealing.restart = false;
                            
                            ThousandGameDialog.DialogRedealing dialog = new ThousandGameDialog.DialogRedealing();
                            gameDialog = dialog;
                            dialog.smartId = player.getId();
                            dialog.redealingId = key;
                            dialog.manual = !player.isSmartControl();

                            gameListener.showGameDialog(gameDialog);

                            return;
                        }
                    }
                }
            }
            
            key = R.string.config_key_thousand_retake3;
            if(ruleGuranted)
            {
                if(agreement.getBool(key))
                {
                    int nineCount = 0;
                    for (Smart smart : smartsMap.values())
                    {
                        if(smart.getName() == 2)
                        {
                            for (Card card : smart.getCards())
                                nineCount += (card.getType() == 9) ? 1 : 0;
                        }
                    }
                    
                    PlayerSmart player = (PlayerSmart) smartsMap.get(status.playerIdMove);
                    if(nineCount > 1)
                    {
                        if(player.redealing(key))
                        {
                            nextFazeNegative = fWidowMove;
                            nextFazePositive = fDealing;
                            fDealing.restart = false;
                            
                            ThousandGameDialog.DialogRedealing dialog = new ThousandGameDialog.DialogRedealing();
                            gameDialog = dialog;
                            dialog.smartId = player.getId();
                            dialog.redealingId = key;
                            dialog.manual = !player.isSmartControl();
                            
                            gameListener.showGameDialog(gameDialog);

                            return;
                        }
                    }
                }
            }
            
            PlayerSmart player = (PlayerSmart) smartsMap.get(status.playerIdMove);
            
            ThousandGameDialog.DialogTenderFinish dialog = new ThousandGameDialog.DialogTenderFinish();
            gameDialog = dialog;
            dialog.smartId = status.playerIdMove;
            dialog.manual = !player.isSmartControl();
            
            gameListener.showGameDialog(gameDialog);
            
            nextFazePositive = fWidowMove;
        }
    }
    
    
    /**
     * Установлена торговля
     */
    private final class FTenderWidow implements Runnable, Serializable
    {
        private static final long serialVersionUID = 7231999800794629359L;
        /**
         * Runs one bidding turn and queues itself again afterwards. The first player to move opens
         * at 100, or 120 in a gold round. After that, a player whose bid is 0 has passed and is
         * skipped. The others bid through widow or, for a human or remote player outside a gold
         * round, through a dialog capped by getMaxWordLimitations. In a gold round every later bid
         * is forced to a pass, so the opener wins at 120.
         */
        public void run()
        {
            faze = FAZE_TNENDER_WIDOW;

            ThousandStatus status = referee.getStatus();
            gameListener.showTypeYourMove(status.playerIdMove, getFaze());
            PlayerSmart player = (PlayerSmart) smartsMap.get(status.playerIdMove);

            // Если это первый ход. Цена 100 (120 в золотом раунде).
            if (status.playerIdWinWidow == 0)
            {
                status.playerIdWinWidow = status.playerIdMove;
                
                int tenderValue = status.isGoldRound ? 120 : 100;
                
                status.valueTender = tenderValue;
                
                player.setValueTender(tenderValue);
                
                gameListener.showPlayerTenderValue(status.playerIdWinWidow, tenderValue, status.isGoldRound);
                
                pushFaze(fTenderWidow);
                    
                status.numMove++;
                status.playerIdMove = Util.getNextPlayerId(status.playerIdMove);
            }
            else if (status.countPass > 1)
            {
                // With three players, two passes leave playerIdWinWidow as the only bidder. That
                // player becomes the one to move, the one who begins the trick and the bidder of
                // the round, and FWidowOpen follows.
                status.playerIdMove = status.playerIdWinWidow;
                status.playerIdBeginDrawing = status.playerIdWinWidow;
                status.playerIdBeginRound = status.playerIdWinWidow;

                pushFaze(fWidowOpen);
            }
            else if (player.getValueTender() == 0)
            {
                    pushFaze(fTenderWidow);
                    
                    status.numMove++;
                    status.playerIdMove = Util.getNextPlayerId(status.playerIdMove);
            }
            else
            {
                // вариант: бот или human наконец решают какую цену они
                // дают

                int tenderValue = player.widow(status.valueTender);

                if ((player.isManualControl() || player.isRemoteControl())
                        && (!status.isGoldRound))
                {
                    // With no answer yet, a human who cannot bid above the current value under
                    // getMaxWordLimitations passes automatically. Otherwise a dialog asks for a
                    // bid in steps of 5, and its positive action runs this phase again, which then
                    // reads the answer from getHumanResponse.
                    if(player.getHumanResponse() <= -1)
                    {
                        // ставка человека
                        int maxTenderValue = player.getMaxWordLimitations();
                        if(status.valueTender >= maxTenderValue)
                        {
                            player.setValueTender(0);
                            
                            status.countPass++;
                            
                            gameListener.showPlayerTenderValue(player.getId(), 0, status.isGoldRound);
                            
                            pushFaze(fTenderWidow);

                            status.numMove++;
                            status.playerIdMove = Util.getNextPlayerId(status.playerIdMove);
                            return;
                        }
                        
                        ThousandGameDialog.DialogTenderWidow dialog = new ThousandGameDialog.DialogTenderWidow();
                        gameDialog = dialog;
                        
                        dialog.smartId = player.getId();
                        dialog.currentTenderValue = status.valueTender;
                        dialog.maxTenderValue = maxTenderValue;
                        dialog.step = 5;
                        gameListener.showGameDialog(dialog);
                        
                        nextFazePositive = fTenderWidow;

                        return;
                    }
                    else
                    {
                        tenderValue = player.getHumanResponse();
                        player.setHumanResponse(-1);
                    }
                }
                
                if(status.isGoldRound)
                    tenderValue = 0;

                // A positive bid takes the lead. A bid of 0 counts as a pass, and the player is
                // skipped from then on.
                if (tenderValue > 0)
                {
                    status.playerIdWinWidow = player.getId();
                    status.valueTender = tenderValue;
                }
                else
                    status.countPass++;

                player.setValueTender(tenderValue);

                gameListener.showPlayerTenderValue(player.getId(), tenderValue, status.isGoldRound);

                pushFaze(fTenderWidow);

                status.numMove++;
                status.playerIdMove = Util.getNextPlayerId(status.playerIdMove);
            }
        }
    }
    /**
     * Проверка на перегенерацию
     */
    private final class FRedealing implements Runnable, Serializable
    {
        private static final long serialVersionUID = -9016800515246536094L;

        /**
         * Checks the fresh hands for a redeal before bidding. The bid state is reset, and the
         * dialog links are set so positive deals again with a new seed and negative starts
         * bidding. retake2 offers a redeal to the first player found whose hand weight is below
         * the configured value; retake4 to the first with more than three type 9 cards. With
         * retake5 only playerIdBeginRound is checked. If no redeal is offered, bidding starts.
         */
        public void run()
        {
            faze = 0;
            
            nextFazePositive = fDealing;
            fDealing.restart = false;
            nextFazeNegative = fTenderWidow;
            
            ThousandStatus status = referee.getStatus();
            status.playerIdWinWidow = 0;
            status.valueTender = 0;
            status.countPass = 0;

            int key;
            int key_int;
            boolean expr1 = agreement.getBool(R.string.config_key_thousand_retake5);
            
            key = R.string.config_key_thousand_retake2;
            key_int = R.string.config_key_thousand_retake2_int;
            
            if(agreement.getBool(key))
            {
                int point = 0;
                for (Smart smart : smartsMap.values())
                {
                    if(smart.getName() == 1)
                    {
                        PlayerSmart player = (PlayerSmart) smart;
                        
                        if(expr1 && (player.getId() != status.playerIdBeginRound))
                        {
                            if (App.i().DEBUG)
                                Log.d(TAG, "FRedealing redealingOnly100");
                            continue;
                        }
                        
                        for (Card card : smart.getCards())
                            point += card.getWeight();
                            
                        if (point < agreement.getInt(key_int))
                        {
                            if (player.redealing(key))
                            {
                                // The hand is turned face up while the redeal dialog is shown.
                                openCards(player, true);

                                ThousandGameDialog.DialogRedealing dialog = new ThousandGameDialog.DialogRedealing();
                                gameDialog = dialog;
                                dialog.smartId = player.getId();
                                dialog.redealingId = key;
                                dialog.manual = player.isManualControl()
                                        || player.isRemoteControl() ? true
                                        : false;

                                gameListener.showGameDialog(gameDialog);

                                return;
                            }
                        }

                        // The weight total is per player, so it is reset before the next player's
                        // hand is summed.
                        point = 0;
                    }
                }
            }

            key = R.string.config_key_thousand_retake4;
            if (agreement.getBool(key))
            {
                int nineCount = 0;
                for (Smart smart : smartsMap.values())
                {
                    if(smart.getName() == 1)
                    {
                        PlayerSmart player = (PlayerSmart) smart;
                        
                        if(expr1 && (player.getId() != status.playerIdBeginRound))
                        {
                            if (App.i().DEBUG)
                                Log.d(TAG, "FRedealing redealingOnly100");
                            continue;
                        }
                        
                        for (Card card : player.getCards())
                            nineCount += (card.getType() == 9) ? 1 : 0;
                        
                        // More than three type 9 cards means four in one hand.
                        if (nineCount > 3)
                        {
                            if (player.redealing(key))
                            {
                                if (App.i().DEBUG)
                                    Log.d(TAG, "redealing 4 nine on hands");
                                openCards(player, true);

                                ThousandGameDialog.DialogRedealing dialog = new ThousandGameDialog.DialogRedealing();
                                gameDialog = dialog;
                                dialog.smartId = player.getId();
                                dialog.redealingId = key;
                                dialog.manual = player.isManualControl() || player.isRemoteControl() ? true
                                        : false;

                                gameListener.showGameDialog(gameDialog);

                                return;
                            }
                        }
                        
                        nineCount = 0;
                    }
                }
            }
            pushFaze(fTenderWidow);
        }
    }
    
    /**
     * Clears every pending link, so a later startNextFaze or menu action finds null and queues
     * nothing.
     */
    private void clearNextFaze()
    {
        nextFazeMove = null;
        nextFazeNegative = null;
        nextFazeNeutral = null;
        nextFazePositive = null;
        nextFazeScreenMenu = null;
    }
    
    private final class FRefreshCardCont implements Runnable, Serializable
    {
        private static final long serialVersionUID = -3765545427230172616L;

        /**
         * Redraws every card container from the model. On a host or local game it also rebuilds
         * the agreement manager and restores the undo state, scoresheet, turn marker, player bar,
         * last dialog, action bar button and tap prompt, so a resumed or restored screen matches
         * the current state.
         */
        public void run()
        {
            Log.v(TAG, "FRefreshCardCont run");
            
            final GameManager.AnimateAction animateAction = new GameManager.AnimateAction(ThousandGameManager.this);
            
            ArrayList<Smart> smarts = new ArrayList<Smart>(smartsMap.values());
            gameListener.fillCardCont(smarts, animateAction);
            animateAction.pause();
            
            // A client only redraws the cards here.
            if(!isMpClient())
            {
                agreementManager = new AgreementManager(agreement, scoresheet);
                gameListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());
                gameListener.fillScoresheet(playerSmartsId, scoresheet);
                PlayerSmart player = (PlayerSmart) smartsMap.get(referee.getStatus().playerIdMove);
                gameListener.showTypeYourMove(player.getId(), getFaze());
                gameListener.setPlayerBar(playerSmartsId, referee.getStatus());
                gameListener.showGameDialog(gameDialog);
                
                refreshScreenMenuButton(screenMenuButtonCode);
                
                if(visibleTapDialog)
                    gameListener.showTapDialog();
            }
        }
    }

}
