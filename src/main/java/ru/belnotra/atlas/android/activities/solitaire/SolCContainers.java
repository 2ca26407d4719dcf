/*
 * Ties the solitaire card areas to the table_cards layout so the CContainers base can place and
 * animate cards. getFlyActions lists 7 columns, 4 home piles and the two decks. getCardLayout
 * finds each view, wires the listeners shared by all layouts, and sets drag mode, face and the
 * blank placeholder from the GameSpace. Home piles come from the top table row and columns from
 * the bottom row, with the home position shifted by the left-handed setting. mGs is null until
 * setGameSpace is called, and every method that reads cards or blanks needs it.
 */
package ru.belnotra.atlas.android.activities.solitaire;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.Collection;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.solitaire.GameSpace;
import ru.belnotra.atlas.android.game.solitaire.PacksFactory;
import ru.belnotra.atlas.android.widget.CardLayoutDeckFace;
import ru.belnotra.atlas.android.widget.CardLinearLayout;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.android.widget.BlankView;
import ru.belnotra.cardsdk.android.widget.CContainers;
import ru.belnotra.cardsdk.android.widget.CardClickListener;
import ru.belnotra.cardsdk.android.widget.CardFocusListener;
import ru.belnotra.cardsdk.android.widget.CardLayout;
import ru.belnotra.cardsdk.android.widget.CardTouchListener;
import ru.belnotra.cardsdk.android.widget.PackWrapper;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.game.GameFields;

public final class SolCContainers extends CContainers {

    private SolitaireActivityController mAc;
    private GameSpace mGs;
    private final CardFocusListener mCFocusListener;
    private final CardClickListener mCClickListener;
    /**
     * Each listener exists once and is given to every layout, which lets onLockUi change the lock
     * for all cards with three calls.
     */
    private final CardTouchListener mCTouchListener;
    private final SolitaireActivityController.DeckBackClickListener mDeckBackClickListener;
    private GameConfig mGameConfig;

    public SolCContainers(SolitaireActivityController ac) {
        super(ac);
        mAc = ac;
        mCFocusListener = new CardFocusListener();
        mCClickListener = new CardClickListener(ac);
        mCTouchListener = new CardTouchListener(ac);
        mDeckBackClickListener = new SolitaireActivityController.DeckBackClickListener(ac);
        mGameConfig = mAc.getGameConfig();
    }

    public void setGameSpace(GameSpace gs) {
        mGs = gs;
    }

    @Override
    protected ArrayList<FlyAction> getFlyActions() {
        ArrayList<FlyAction> flyActions;

        flyActions = new ArrayList<FlyAction>();
        FlyAction columnFlyAction;

        // Column fromX runs 0 to 6 and indexes both the bottom table row and columnBlanks.
        for (int col = 0; col < 7; col++) {
            columnFlyAction = new FlyAction(col, 6);
            flyActions.add(columnFlyAction);
        }

        FlyAction homeFlyAction;

        // Home fromX runs 0 to 3 and indexes homeBlanks; its view index depends on handedness.
        for (int col = 0; col < 4; col++) {
            homeFlyAction = new FlyAction(col, 5); // 5 is HOME
            flyActions.add(homeFlyAction);
        }

        FlyAction closedDeckFlyAction = new FlyAction(0, 7); // 7 is CLOSED_DECK
        flyActions.add(closedDeckFlyAction);

        FlyAction openDeckFlyAction = new FlyAction(0, 8); // 8 is OPEN_DECK
        flyActions.add(openDeckFlyAction);

        return flyActions;
    }

    @Override
    public Collection<Integer> getSortedPacks(int col, int name) {
        // Collects codes in list order until the first -1, without sorting: [5, 18, -1, 40] yields
        // [5, 18], and an empty list yields an empty collection.
        PackList packList = getPackList(col, name);
        int size = packList.size();
        Collection<Integer> resultPacks = new ArrayList<Integer>(size);
        int pack;

        for (int row = 0; row < size; row++) {
            pack = packList.get(row);

            // -1 marks the end of the packs
            if (pack == -1) {
                break;
            }

            resultPacks.add(pack);
        }

        return resultPacks;
    }

    @Override
    public PackList getPackList(int col, int name) {
        return PacksFactory.getPackList(mGs.packs, col, name);
    }

    @Override
    public void onPause() {
        // Only the touch listener reacts to a pause.
        mCTouchListener.onCancel();
    }

    @Override
    public void onLockUi(int typeLock, int typeFastRun, boolean lock, boolean fastRun) {
        boolean lockTouch;

        // When both types are GF_LOCK_CARDS the lock flag wins over the fast-run flag; when
        // neither is, the method returns and leaves the listeners' locks unchanged.
        if (typeLock == GameFields.GF_LOCK_CARDS) {
            lockTouch = lock;
        } else if (typeFastRun == GameFields.GF_LOCK_CARDS) {
            lockTouch = fastRun;
        } else {
            return;
        }

        mCTouchListener.setLockTouch(lockTouch);
        mCClickListener.setLockTouch(lockTouch);
        mDeckBackClickListener.setLockTouch(lockTouch);
    }

    @Override
    protected void initCardContainers() {
        // After the base setup, the game-over label is made visible if GF_GAME_OVER is set and
        // GONE otherwise.
        super.initCardContainers();

        View gameOverTextView = mAc.getGameMainView().findViewById(R.id.gameArenaGameOverText);
        gameOverTextView.setVisibility(mGs.flags.get(GameFields.GF_GAME_OVER) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected CardLayout getCardLayout(FlyAction flyAction) {
        CardLayout cardLayout = null;
        int blankPack;

        ViewGroup mainView = mAc.getGameMainView();

        switch (flyAction.fromName) {
            case 5: // HOME
            {
                TableLayout tableCards = (TableLayout) mainView.findViewById(R.id.table_cards);
                TableRow upRowCards = (TableRow) tableCards.getChildAt(0);
                // Left-handed play puts the home piles in cells 0 to 3; otherwise they start at
                // cell 3, so home 2 is cell 2 left-handed and cell 5 right-handed.
                // getVirtualChildAt is used, so the index counts the row's virtual children.
                cardLayout = (CardLayout) upRowCards.getVirtualChildAt(mGameConfig.isLeftHanded() ? flyAction.fromX : flyAction.fromX + 3);
                blankPack = mGs.homeBlanks[flyAction.fromX];
                initCardLayout(cardLayout, "blankcard_a", blankPack);
            }
            break;
            case 6: // COLUMN
            {
                TableLayout tableCards = (TableLayout) mainView.findViewById(R.id.table_cards);
                TableRow downRowCards = (TableRow) tableCards.getChildAt(1);
                // Column n is cell n of the second row.
                cardLayout = (CardLayout) downRowCards.getVirtualChildAt(flyAction.fromX);
                blankPack = mGs.columnBlanks[flyAction.fromX];
                initCardLayout(cardLayout, "blankcard_p", blankPack);
                // Overrides the face 1 that initCardLayout set, so columns alone use face 0.
                cardLayout.face = 0;
            }
            break;
            case 7: // CLOSED_DECK
            {
                // The closed deck bypasses initCardLayout. It gets no touch, click or focus
                // listeners, its blank is wired to the deck-back listener, and it uses face 2. The
                // cap of 25 cards needs the view to be a CardLinearLayout.
                cardLayout = (CardLayout) mainView.findViewById(R.id.deck_back);
                ((CardLinearLayout) cardLayout).setMaxCardCount(25);
                BlankView blankView = (BlankView) cardLayout.getChildAt(0);
                cardLayout.blankView = blankView;
                cardLayout.blankView.imageNameDef = "bg_deck_blank_card";
                blankView.setOnClickListener(mDeckBackClickListener);
                blankView.setTag(mGs.closedDeckBlank);
                cardLayout.face = 2;
            }
            break;
            case 8: // OPEN_DECK
            {
                CardLayoutDeckFace cardLayoutDeckFace = (CardLayoutDeckFace) mainView.findViewById(R.id.deck_face);
                // The number of cards to take comes from the controller.
                cardLayoutDeckFace.takeCard = mAc.getTakeCard();
                initCardLayout(cardLayoutDeckFace, "blankcard", mGs.openDeckBlank);
                cardLayout = cardLayoutDeckFace;
            }
            break;
            default:
                break;
        }

        return cardLayout;
    }

    /**
     * Shared setup for the home, column and open-deck layouts; the blank placeholder must be the
     * layout's first child.
     */
    private void initCardLayout(CardLayout cardLayout, String blankImageNameDef, int blankPack) {

        cardLayout.imgBgCardResId = R.drawable.bg_card;

        cardLayout.cardTouchListener = mCTouchListener;
        cardLayout.cardClickListener = mCClickListener;
        cardLayout.cardFocusListener = mCFocusListener;

        cardLayout.supportDragMode = true;
        // Drag stays supported but is switched on only when moves are not restricted to clicks.
        cardLayout.dragMode = !mGameConfig.isMoveByClickOnly();

        cardLayout.face = 1;

        BlankView blankView = (BlankView) cardLayout.getChildAt(0);
        cardLayout.blankView = blankView;
        cardLayout.blankView.imageNameDef = blankImageNameDef;
        blankView.setOnClickListener(mCClickListener);

        // The blank is visible only if flag 4096 is set in blankPack; INVISIBLE keeps its place in
        // the row.
        boolean vis = Pack.isFlag(blankPack, 4096);
        blankView.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);

        // The tag and the PackWrapper registration both use the blank's pack code.
        blankView.setTag(blankPack);
        PackWrapper.setView(cardLayout, blankPack, blankView);
    }
}
