/*
 * Runs a Kozel card game on top of OnlineGameManager. The constructor takes configuration,
 * contract settings and the listener from the activity controller, and getPreloadedPhases turns
 * each billet pushed onto the stack into a phase for the game thread. UI input reaches that thread
 * through move() and onUiAction(). Both lock the UI, push a billet and wake the thread.
 * gs.billetAfterMove and gs.billetUiAction are the shared state that says whether a move or a UI
 * action is awaited. getPackLocation maps pack codes to board coordinates for fly animations.
 * Prepare resets the game space and queues dealing, and RefreshCardCont redraws the board from gs.
 */
package ru.belnotra.atlas.android.game.kozel;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.activities.kozel.KozelActivityController;
import ru.belnotra.atlas.android.game.kozel.Search.SearchTools;
import ru.belnotra.atlas.android.game.kozel.environment.Contract;
import ru.belnotra.atlas.android.game.kozel.environment.GameSpace;
import ru.belnotra.atlas.android.game.kozel.environment.PacksFactory;
import ru.belnotra.atlas.android.game.kozel.hints.GameHint;
import ru.belnotra.atlas.client.configuration.KozelConfig;
import ru.belnotra.atlas.client.customization.KozelCustom;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.AnimateAction;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.GameFields;
import ru.belnotra.cardsdk.game.LastTrick;
import ru.belnotra.cardsdk.game.Move;
import ru.belnotra.cardsdk.game.OnlineGameManager;
import ru.belnotra.cardsdk.game.Phase;
import ru.belnotra.cardsdk.game.RateManager;

public final class KozelPlayMechanics
    extends OnlineGameManager
    implements IKozelPlayMechanics
{    
    private static final String   TAG   = "KozelPlayMechanics";
    private static final boolean           DEBUG = App.i().DEBUG;
    /**
     * Shared placeholder billet. It is only ever stored in gs.billetAfterMove for a multiplayer
     * client, where only its being non-null matters.
     */
    private static final Billet  BILLET_EMPTY = new Billet(EMPTY_PID);
    
    /**
     * Same object as the inherited gf, cast once. Field initializers run after the superclass
     * constructor returns, so this sees whatever gf that constructor left, and it is ready before
     * the constructor body below uses gs.
     */
    public GameSpace               gs    = (GameSpace)gf;
    
    private KozelConfig          mGameConfig;
    private KozelCustom          mGameCustom;
    private Contract          mContract;
    private KozelContractConfiguration    mKozelContractConfiguration;
    private KozelGameListener          mGameListener;
    /*package*/ RateManager            mRm;
    /**
     * Cached scan time; a value below 1 means not yet computed. Prepare resets it to 0 so a new
     * game picks up the current difficulty.
     */
    private int              mTimeLeadScan;

    private KozelPhases            mPhases;
    
    public KozelPlayMechanics(IActivityController gsc, GameFields gf)
    {
        super(gsc, gf);
        
        mGameConfig = (KozelConfig)gsc.getGameConfig();
        mGameCustom = (KozelCustom)gsc.getGameCustom();
        mKozelContractConfiguration = ((KozelActivityController)gsc).getAgreement();
        mGameListener = (KozelGameListener)gsc;

        putPreloadedPhases(new RefreshCardCont());

        // Relies on gs already being set by the field initializer above.
        mContract = new ContractManager(mKozelContractConfiguration, gs);
        mPhases = new KozelPhases(gsc, this);
        
        mRm = new RateManager(gsc.getActivity(), gsc.getGameId(), 0, getPlayersSize());
        mRm.load();
    }

    @Override
    protected GameFields createGameFields(IActivityController gsc)
    {
        GameSpace gs = new GameSpace();
        gs.prepare(App.i().isNetworkConnected(), gsc.getGameConfig().getPlayersSize());
        return gs;
    }
    
    @Override
    public void prepareMPClient(String clientId, int playerMove, int playerSize)
    {
        super.prepareMPClient(clientId, playerMove, playerSize);
        // The last-trick history is rebuilt for the client's player count and any hint is dropped
        // before the views are built and the game thread starts.
        gs.lastTrick = new LastTrick(playerSize);
        gs.gameHint = null;
        
        mGameListener.initViews(true);
        startGameThread();
    }
    
    @Override
    public KozelGameListener getGameListener()
    {
        return mGameListener;
    }
    
    @Override
    public RateManager getRateManager()
    {
        // A multiplayer client that has received a remote rating set shows those ratings; every
        // other case uses the local manager loaded in the constructor.
        return (mpClient && mpRemoteRS != null)? mpRemoteRS : mRm;
    }

    @Override
    public KozelCustom getGameCustom()
    {
        return mGameCustom;
    }
    
    @Override
    public Contract getContract()
    {
        return mContract;
    }

    @Override
    public int getRunningVisibleFazeId()
    {
        // A multiplayer client reports the phase id received from the remote side, so the move
        // checks below follow the server's phase, not a local one.
        return isMpClient() ? mpFaze : super.getRunningVisibleFazeId();
    }

    @Override
    public Phase getPreloadedPhases(Billet billet)
    {
        Phase result = null;
        // PREPARE_PID is built here, with the int at key 20 as the start mode. Every other billet
        // is resolved by the superclass first, and the result is then passed to mPhases, which may
        // replace it.
        switch (billet.phaseId)
        {
            case PREPARE_PID:
                result = new Prepare(billet.getInt(20));
                break;
            default :
                result = super.getPreloadedPhases(billet);
                result = mPhases.getPhase(result, billet);
                break;
        }
        return result;
    }
    
    @Override
    public void createActionsToMove(int pack, int name, List<FlyAction> actionsForMove)
    {
        // No fly actions are offered while no move is awaited.
        if (!hasOnUiMove())
            return;
        
        FlyAction action = new FlyAction();
        getPackLocation(action, pack, true);
        // fromName 0 means getPackLocation found the pack among player cards, and fromX is that
        // player's column. Only a manually controlled player's own cards can be moved.
        if (action.fromName == 0 && isManualControl(action.fromX))
        {
            PackList moveList = PacksFactory.getMovesList(gs.packs);
            int size = gs.playerSize;
            
            // With no target given, only column fromX of the current trick row is examined.
            // Example: 4 players, rowMove 2, fromX 3 gives index 11. If that slot is empty, the
            // target becomes the move blank.
            if (name == -1)
            {
                for (int i = 0; i < size; i++)
                    if (i == action.fromX)
                    {
                        int testPack = moveList.get(gs.rowMove * size + i);
                        if (testPack == -1)
                        {
                            name = gs.moveBlank;
                            break;
                        }
                    }
            }
                
            if (name != -1)
            {
                getPackLocation(action, name, false);
                // The blank's location has toY = rowMove * playerSize, the start of the trick row.
                // Adding fromX points at this player's own slot (11 in the example above).
                action.toY = action.toY + action.fromX;
                
                int runningVisibleFazeId = getRunningVisibleFazeId();
                // The action is added only if SearchTools accepts this pack for this player in the
                // current visible phase.
                if (SearchTools.checkToMove(gs, mContract, pack, action.fromX, runningVisibleFazeId))
                    actionsForMove.add(action);
            }
        }
        
    }
    
    @Override
    public void createDisableCardNDecks(int player, Collection<Integer> disable)
    {
        // Each non-empty slot in the player's hand is checked against the current phase. The
        // card-and-deck code of every card that cannot be played is added. The collection is not
        // cleared here.
        PackList pl = PacksFactory.getPlayerList(gs.packs, player);
        for (int i = 0; i < pl.size(); i++)
        {
            int pack = pl.get(player, i);
            if (pack == -1)
                continue;

            int runningVisibleFazeId = getRunningVisibleFazeId();
            boolean canMove = SearchTools.checkToMove(gs, mContract, pack, player, runningVisibleFazeId);
            if (!canMove)
                disable.add(Pack.getCardNDeck(pack));
        }
    }
    
    /**
     * Вычисляем координаты упаковки pack
     * @param result возвращаемый результат
     * @param pack код упаковки
     * @param from если true, тогда pack расцениваем, как from, иначе to
     * @return код реально найденной в картоколоде упаковки (на уровне cardNDeck)
     */
    public int getPackLocation(FlyAction result, int pack, boolean from)
    {
        // Matching is done on the card-and-deck part only, so pack codes that differ in other bits
        // still match.
        int cardNDeck = Pack.getCardNDeck(pack);
        
        // если pack - это резерв, тогда он ищется только в резерве,
        // иначе поиск идет среди карт игроков, затем среди ходов
        
        if (Pack.isBlank(pack))
        {
            int blank = gs.moveBlank;
            int blankColDeck = Pack.getCardNDeck(blank); 
            // A blank matches only the current move blank. Any other blank falls through to the
            // warning below.
            if (cardNDeck == blankColDeck)
            {
                // The blank sits at column 0, at the start of the current trick row, in area 1
                // (moves).
                result.set(0, gs.rowMove * gs.playerSize, 1, from);
                return blank;
            }
        } else
        {
            // общий поиск пакета в картоколоде на уровне cardNDeck
            PackList pl = PacksFactory.getPlayerList(gs.packs);
            for (int i = 0; i < getPlayersSize(); i++)
            {
                pl.setColumn(i);
                for (int r = 0; r < pl.size(); r++)
                {
                    int testPack = pl.get(r);
                    if (testPack != -1)
                    {
                        int testColDeck = Pack.getCardNDeck(testPack);
                        if (cardNDeck == testColDeck)
                        {
                            // Player cards give column = player, row = slot in hand, area 0.
                            result.set(i, r, 0, from);
                            return testPack;
                        }
                    }
                }
            }
            
            PackList moveList = PacksFactory.getMovesList(gs.packs);
            // The moves list is searched flat, so the row reported is the index in the whole list,
            // with column 0 and area 1.
            for (int r = 0; r < moveList.size(); r++)
            {
                int testPack = moveList.get(r);
                if (testPack != -1)
                {
                    int testColDeck = Pack.getCardNDeck(testPack);
                    if (cardNDeck == testColDeck)
                    {
                        result.set(0, r, 1, from);
                        return testPack;
                    }
                }
            }
        }
        
        // после всех поисков ничего не удалось найти
        Log.w(TAG, "Location not found pack " + pack);
        // On no match the input pack is returned unchanged and result is left untouched, so the
        // caller's FlyAction keeps its previous values.
        return pack;
    }

    @Override
    public void move(final List<FlyAction> actionsForMove, boolean showHint)
    {
        if (DEBUG)
            Log.v(TAG, "move()");

        // The UI is locked before anything is queued, so no second move can start while this one
        // is pending.
        doLockUi();
        final Move move = new Move();

        // The Move holds its own list, but the FlyAction objects are shared, so the face changes
        // below also reach the queued move.
        move.moveActions = new ArrayList<FlyAction>(actionsForMove);
        
        int runningVisibleFaze = getRunningVisibleFazeId();
        // In LEAD_PID cards land with face 1. In the two last-trump lead phases they go from face
        // 1 to face 2. Other phases leave the faces as set by the caller.
        switch (runningVisibleFaze)
        {
        case KozelPhases.LEAD_PID:
        {
            for (FlyAction a : actionsForMove)
            {
                a.toFace = 1;
            }
            break;
        }
        case KozelPhases.LAST_TRUMP_LEAD1_PID:
        case KozelPhases.LAST_TRUMP_LEAD2_PID:
        {
            for (FlyAction a : actionsForMove)
            {
                a.toFace = 2;
                a.fromFace = 1;
            }
            break;
        }}
        
        pushBilletToStack(new Billet(MOVE_PID).put(0, move));
        
        // In a single-player game the follow-up billet prepared by the game thread is queued right
        // after the move. A multiplayer client skips it, because there the field only holds the
        // placeholder.
        if (!mpClient)
        {
            pushBilletToStack(gs.billetAfterMove);
        }
        // Cleared so hasOnUiMove() is false until the game thread expects another move.
        gs.billetAfterMove = null;
        
        notifyGameThread();
    }
    
    @Override
    public boolean isSwitchSelected(int pack, int pack2)
    {
        FlyAction a1 = new FlyAction();
        FlyAction a2 = new FlyAction();
        getPackLocation(a1, pack, true);
        getPackLocation(a2, pack2, false);
        // Only the column and the area (player cards or moves) are compared, not rows. pack is
        // located as a source and pack2 as a target.
        return a1.fromX == a2.toX && a1.fromName == a2.toName;
    }
    
    @Override
    public void setLockUiFlag(int lockAll, int lockUi, boolean vAll, boolean vUI)
    {
        super.setLockUiFlag(lockAll, lockUi, vAll, vUI);
        if (mpClient)
        {
            // For a multiplayer client, the non-null placeholder marks that a local move is
            // expected. A true vAll or vUI clears it.
            gs.billetAfterMove = (vAll || vUI) ? null : BILLET_EMPTY;
        }
    }

    @Override
    public boolean hasOnUiMove()
    {
        return gs.billetAfterMove != null;
    }
    
    @Override
    public boolean hasOnUiAction()
    {
        return gs.billetUiAction != null;
    }
    
    public void resetOnUiAction()
    {
        gs.billetUiAction = null;
    }
    
    @Override
    public void onDialogAction(int dialogId)
    {
        // The flag is cleared before the superclass handles the dialog, so a later RefreshCardCont
        // does not show the tap dialog again.
        gs.flags.clear(GameSpace.GF_VISIBLE_TAP_DIALOG);
        super.onDialogAction(dialogId);
    }
    
    @Override
    public void onDialogAction(int dialogId, int action)
    {
        // Same reset as the single-argument overload.
        gs.flags.clear(GameSpace.GF_VISIBLE_TAP_DIALOG);
        super.onDialogAction(dialogId, action);
    }
    
    public void onUiAction()
    {
        if (DEBUG)
            Log.v(TAG, "onUiAction");
        
        doLockUi();

        // The billet is taken and cleared before it is queued, so one tap yields one UI action
        // and an action the game thread sets next is kept.
        Billet uiAction = gs.billetUiAction;
        gs.billetUiAction = null;
        pushBilletToStack(uiAction);
        notifyGameThread();
    }

    @Override
    public void doRefreshPlayersBar()
    {
        if (gs != null)
            mGameListener.setPlayerBar(-1, gs);
    }
    
    @Override
    public List<FlyAction> getTargetActions(int pack)
    {
        // The shared targetActions list is reused and refilled on each call, and the same single
        // action is returned whatever the pack. Callers should not keep the list across calls.
        targetActions.clear();
        FlyAction a = new FlyAction(0, -1, 0, -1, 1, 1);
        targetActions.add(a);
        return targetActions;
    }
    
    @Override
    public int getPack(int col, int row, int type)
    {
        PackList pl = PacksFactory.getPackList(gf.packs, col, type);
        // An unknown column or type gives a null list, which is reported as -1, the same as an
        // empty slot.
        return pl == null ? -1 : pl.get(row);
    }

    public int getNumRound()
    {
        return gs.numRound;
    }
    
    
    @Override
    public void doDealing()
    {
        super.doDealing();
        // Key 20 carries the dealing mode, the same key Prepare fills with its start mode.
        pushBilletToStack(new Billet(DEALING_PID).put(20, 1));
        notifyGameThread();
    }
    
    public LastTrick getLastTrick()
    {
        return gs.lastTrick;
    }
    
    public GameHint doGameHint()
    {
        return gs.gameHint;
    }
    
    @Override
    public void onFinallyGameThread()
    {
        if (DEBUG)
            Log.v(TAG, "onFinallyGameThread");
        
        // The game space is saved only outside multiplayer games. System messages are saved in
        // both cases.
        if (!isMPGame())
        {
            mGameConfig.saveGameSpace(gs);
        }
        
        mGameListener.onSaveSystemMessages();
    }

    protected void refreshScreenMenuButton(int code)
    {
        // The code is stored in gs so that RefreshCardCont can restore the same button later. The
        // item is shown for the current mover and marked when that player is remote controlled.
        gs.screenMenuButtonCode = code;
        int player = gs.playerMove;
        mGameListener.setActionBarItem(player, gs.screenMenuButtonCode, isRemoteControl(player));
    }

    @Override
    public void clearNextPhaseBillets()
    {
        if (DEBUG)
            Log.d(TAG, "clearNextPhaseBillets");

        super.clearNextPhaseBillets();
        // Pending move and UI action billets are dropped too, so input prepared before the reset
        // is never queued after it.
        gs.billetAfterMove = null;
        gs.billetUiAction = null;
    }
    
    /**
     * @return допустимое время сканирования для текущего уровня сложности
     */
    public int getTimeLeadScan()
    {
        // If the customization returns a value below 1, it is fetched again on every call.
        if (mTimeLeadScan < 1)
            mTimeLeadScan = getGameCustom().getTimeLeadScan(getGameConfig().getDifficultyLevel());
        return mTimeLeadScan;
    }
    
    private final class RefreshCardCont extends Phase
    {
        @Override
        public int getId()
        {
            return REFRESH_CARD_CONT_PID;
        }
        @Override
        public void run()
        {
            // In a multiplayer game only the card container and the move prompt are redrawn. A
            // single-player game also restores undo/redo, the player bar, the game dialog, the
            // menu button and the tap dialog from gs. In both cases action.pause() is called after
            // the fill and before the rest is drawn.
            if (isMPGame())
            {
                AnimateAction action = new AnimateAction(KozelPlayMechanics.this);
                mGameListener.fillCardCont(gs, action, false);
                action.pause();
                mGameListener.showTypeYourMove(gs.playerMove, getRunningVisibleFazeId(), null);
            } else 
            {
                AnimateAction action = new AnimateAction(KozelPlayMechanics.this);
                mGameListener.fillCardCont(gs, action);
                action.pause();
                mGameListener.setEnableUndoRedo(gs.moveLog.isUndo(), false);
                mGameListener.setPlayerBar(-1, gs);
                mGameListener.showGameDialog(gs.gameDialog);
                refreshScreenMenuButton(gs.screenMenuButtonCode);
                if (gs.flags.get(GameSpace.GF_VISIBLE_TAP_DIALOG))
                    mGameListener.showTapDialog();
                mGameListener.showTypeYourMove(gs.playerMove, getRunningVisibleFazeId(), null);
            }
        }
    }

    /**
     * Подготовка новой партии и переход к раздаче карт
     */
    private final class Prepare
        extends Phase
    {
        int mode;
        
        private Prepare(int typeStart)
        {
            super();
            mode = typeStart;
        };
        
        @Override
        public int getId()
        {
            return PREPARE_PID;
        }
        @Override
        public void run()
        {
            // The player count comes from the configuration, and the game space is rebuilt for it.
            int playerSize = mGameConfig.getPlayersSize();
            gs.prepare(App.i().isNetworkConnected(), playerSize);
            setGameInProgress(true);
            gs.setCalculateStatistic(true);
            // A restart (mode 2) replays the same deal: Calc2 then counts no statistics.
            gs.flags.set(5, mode == 2);
            mTimeLeadScan = 0;
            // Each new game starts as a non-client. Whether this device acts as a server is then
            // decided by prepareRemoteClient().
            mpClient = false;
            mKozelContractConfiguration.setMpRemote(mpClient, null);
            
            mpServer = mGameListener.prepareRemoteClient();
            if (mpServer)
            {
                // подготовим профили и договор с сервера
                mGameListener.prepareRemoteProfiles();
                mGameListener.prepareRemoteAgreement();
            }
            
            mGameListener.initViews(true);
            mGameListener.setEnableUndoRedo(gs.moveLog.isUndo(), false);
            mGameListener.setPlayerBar(-1, gs);
            mGameListener.showGameDialog(null);
            
            // сбрасываем анимацию процесса игры
            mGameListener.showPlayerProgress(-1);
            
            Bundle args = prepareArgs();
            mGameListener.onSystemMessage(args);
            
            // Dealing receives the same mode this phase was created with.
            pushBilletToStack(new Billet(DEALING_PID).put(20, mode));
        }
        @Override
        public boolean isInvisible()
        {
            return false;
        }
    }
}
