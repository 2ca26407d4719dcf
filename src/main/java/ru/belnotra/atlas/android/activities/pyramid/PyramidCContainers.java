/*
 * Maps the pyramid game's card areas onto views in the game screen so the CContainers base can lay
 * out and animate cards. getFlyActions names each area as a FlyAction: 28 columns, one home pile,
 * the closed deck and the open deck. getCardLayout turns each FlyAction into its view and sets up
 * the shared listeners, drag mode, face and blank placeholder from the GameSpace. Card codes are
 * read from the GameSpace through PacksFactory, so setGameSpace must run before any of those
 * calls, since mGs starts null.
 */
package ru.belnotra.atlas.android.activities.pyramid;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.pyramid.GameSpace;
import ru.belnotra.atlas.android.game.pyramid.PacksFactory;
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

public final class PyramidCContainers extends CContainers {

    private PyramidActivityController mAc;
    private GameSpace mGs;
    /**
     * One instance of each listener is shared by every card layout, so a single setLockTouch call
     * in onLockUi locks or unlocks all of them at once.
     */
    private final CardFocusListener mCFocusListener;
    private final CardClickListener mCClickListener;
    private final CardTouchListener mCTouchListener;
    private final PyramidActivityController.DeckBackClickListener mDeckBackClickListener;
    private GameConfig mGameConfig;

    public PyramidCContainers(PyramidActivityController ac) {
        super(ac);
        mAc = ac;
        mCFocusListener = new CardFocusListener();
        mCClickListener = new CardClickListener(ac);
        mCTouchListener = new CardTouchListener(ac);
        mDeckBackClickListener = new PyramidActivityController.DeckBackClickListener(ac);
        mGameConfig = mAc.getGameConfig();
    }

    /**
     * Stores the game state that getPackList, initCardContainers and getCardLayout dereference;
     * until this is called mGs is null and those methods throw.
     */
    public void setGameSpace(GameSpace gs) {
        mGs = gs;
    }

    @Override
    protected ArrayList<FlyAction> getFlyActions() {
        ArrayList<FlyAction> flyActions;

        flyActions = new ArrayList<FlyAction>();
        FlyAction columnFlyAction;

        // Columns come first, with fromX running 0 to 27; getCardLayout later finds each one by a
        // view tag equal to that index.
        for (int col = 0; col < 28; col++) {
            columnFlyAction = new FlyAction(col, 6);
            flyActions.add(columnFlyAction);
        }

        // Home and the two decks are single areas, so their fromX is 0.
        FlyAction homeFlyAction = new FlyAction(0, 5); // 5 is HOME
                                                         // 6 is COLUMN
        flyActions.add(homeFlyAction);

        FlyAction closedDeckFlyAction = new FlyAction(0, 7); // 7 is CLOSED_DECK
                                                               // 8 is OPEN_DECK
        flyActions.add(closedDeckFlyAction);

        FlyAction openDeckFlyAction = new FlyAction(0, 8);
        flyActions.add(openDeckFlyAction);

        return flyActions;
    }

    @Override
    public Collection<Integer> getSortedPacks(int col, int name) {
        // Copies the codes in list order and stops at the first -1; no sorting is done here. For
        // [12, 30, -1, 7] it returns [12, 30], and an empty list or a leading -1 gives an empty
        // collection.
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
        // The pack codes live in mGs.packs; PacksFactory is asked for the list matching this
        // column index and area name.
        return PacksFactory.getPackList(mGs.packs, col, name);
    }

    @Override
    public void onPause() {
        // Only the touch listener is told of the pause; the click and focus listeners are left as
        // they are.
        mCTouchListener.onCancel();
    }

    @Override
    public void onLockUi(int typeLock, int typeFastRun, boolean lock, boolean fastRun) {
        boolean lockTouch;

        // The lock type is checked first, so its flag is used even when the fast-run type also
        // matches; if neither type is GF_LOCK_CARDS, the listeners keep their current lock.
        if (typeLock == GameFields.GF_LOCK_CARDS) {
            lockTouch = lock;
        } else if (typeFastRun == GameFields.GF_LOCK_CARDS) {
            lockTouch = fastRun;
        } else {
            return;
        }

        mCTouchListener.setLockTouch(lockTouch);
        mCClickListener.setLockTouch(lockTouch);
        // The deck-back listener is locked along with the other two because it is the one wired to
        // the closed deck's blank.
        mDeckBackClickListener.setLockTouch(lockTouch);
    }

    @Override
    protected void initCardContainers() {
        // The base setup runs first, then the game-over label is shown when GF_GAME_OVER is set
        // and removed from layout (GONE) otherwise.
        super.initCardContainers();

        View gameOverTextView = mAc.getGameMainView().findViewById(R.id.gameArenaGameOverText);
        gameOverTextView.setVisibility(mGs.flags.get(GameFields.GF_GAME_OVER) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected CardLayout getCardLayout(FlyAction flyAction) {
        CardLayout cardLayout = null;
        int blankPack;

        ViewGroup mainView = mAc.getGameMainView();

        // Dispatch is on the area name in fromName; any other value falls to default and the
        // method returns null.
        switch (flyAction.fromName) {
            case 5: // HOME
            {
                cardLayout = (CardLayout) mainView.findViewById(R.id.home);
                initCardLayout(cardLayout, "blankcard_p", mGs.homeBlank);
            }
                break;
            case 6: // COLUMN
            {
                // Columns are found by tag, using the column index as a string: column 3 is the
                // view tagged "3", and its blank comes from columnBlanks[3].
                cardLayout = (CardLayout) mainView.findViewWithTag(String.valueOf(flyAction.fromX));
                blankPack = mGs.columnBlanks[flyAction.fromX];
                initCardLayout(cardLayout, "blankcard_p", blankPack);
            }
                break;
            case 7: // CLOSED_DECK
            {
                // The closed deck skips initCardLayout. It gets no touch, click or focus listener,
                // its blank uses the deck-back listener, and it is drawn with face 2. The view
                // must be a CardLinearLayout for the cap of 25 cards.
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
                // takeCard is fixed at 1 for the open deck.
                cardLayoutDeckFace.takeCard = 1;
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
     * Common setup for the home, column and open-deck layouts: shared listeners, drag mode, face 1
     * and the blank placeholder, which must be child 0 of the layout.
     */
    private void initCardLayout(CardLayout cardLayout, String blankImageNameDef, int blankPack) {

        cardLayout.imgBgCardResId = R.drawable.bg_card;

        cardLayout.cardTouchListener = mCTouchListener;
        cardLayout.cardClickListener = mCClickListener;
        cardLayout.cardFocusListener = mCFocusListener;

        cardLayout.supportDragMode = true;
        // Dragging is on unless the config allows moves by click only; supportDragMode stays true
        // either way.
        cardLayout.dragMode = !mGameConfig.isMoveByClickOnly();

        cardLayout.face = 1;

        BlankView blankView = (BlankView)cardLayout.getChildAt(0);
        cardLayout.blankView = blankView;
        cardLayout.blankView.imageNameDef = blankImageNameDef;
        blankView.setOnClickListener(mCClickListener);

        // The blank is shown only when blankPack carries flag 4096; INVISIBLE rather than GONE
        // keeps its space in the layout.
        boolean vis = Pack.isFlag(blankPack, 4096);
        blankView.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);

        // The blank carries its own pack code as its tag and is registered with PackWrapper under
        // the same code.
        blankView.setTag(blankPack);
        PackWrapper.setView(cardLayout, blankPack, blankView);
    }
}
