/*
 * Drives the game screen's menus: a slide-out app menu in a DrawerLayout (title, ECO toggle,
 * sign-in/sign-out bar, +1 button and a table of menu buttons) and an action bar with separate
 * portrait and landscape button containers. Menu view holders are built lazily, from
 * updateConfiguration or the first drawer state change, and cached by item id so later updates can
 * find the views for an id. The action bar holders are cached per orientation and reused until the
 * landscape side setting changes. Drawer callbacks keep mOpenMenu and the lock mode in step with
 * the drawer and report open/close to the activity controller. Sign-in state and the player name
 * flow through updateSignBar, which also refreshes the +1 button.
 */
package ru.belnotra.atlas.android.activities;

import android.app.Activity;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.plus.PlusOneButton;

import java.util.List;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.IMenuManager;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.client.ui.MenuItemClickListener;
import ru.belnotra.cardsdk.client.ui.MenuViewsItem;
import ru.belnotra.cardsdk.util.Utilites;

public class DrawerMenuManager implements View.OnClickListener, IMenuManager, DrawerLayout.DrawerListener {

    private final static String TAG = "DrawerMenuManager";

    private static final boolean DEBUG = App.i().DEBUG;

    /**
     * Action bar view holders grouped by orientation key (PORTRAIT_ID or LANDSCAPE_ID), each group
     * keyed by menu item id; a group is built once and then reused by initActionBar.
     */
    private SparseArray<SparseArray<MenuViewsItem>> mActionBarViewsGroup =
        new SparseArray<SparseArray<MenuViewsItem>>(2);

    /**
     * App menu view holders keyed by menu item id; an empty array is the signal that the app menu
     * still has to be built.
     */
    private SparseArray<MenuViewsItem> mAppMenuViews =
        new SparseArray<MenuViewsItem>();

    private static final int PORTRAIT_ID = 0;

    private static final int LANDSCAPE_ID = 1;

    /**
     * Starts true, so the action bar is shown on the first initActionBar until
     * openActionBar(false) is called.
     */
    private boolean mOpenActionBar = true;

    /**
     * Set only by the drawer open/close callbacks, so it follows the real drawer state rather than
     * openMenu requests.
     */
    private boolean mOpenMenu;

    /**
     * Starts true, which keeps the +1 button hidden until setShowSignInButton(false) arrives.
     */
    private boolean mShowSignIn = true;

    private String mDisplayName;

    private String mUrl_plusOne = "";

    private static final int PLUS_ONE_REQUEST_CODE = 0;

    private static final int SCREEN_MENU_MAXITEMS = 5;

    /**
     * Holds Gravity.START or Gravity.END once set; both constants are non-zero, so the first
     * initActionBarCont call always sees a change.
     */
    private int mActionBarStart = 0;

    private DrawerLayout mDrawer;

    private PlusOneButton mPlusOneButton;

    private List<ListMenuItem> mActionBarItems;

    private List<ListMenuItem> mMenuItems;

    private Customization mCustomization;

    private Configuration mConfiguration;

    private AndroidActivityController mAc;

    public DrawerMenuManager(AndroidActivityController gameScreenController) {
        this.mAc = gameScreenController;
        mCustomization = mAc.getController().getCustomization();
        mConfiguration = mAc.getController().getConfiguration();
    }

    @Override
    public void onCreate() {
        if (DEBUG) Log.v(TAG, "onCreateView");
        // Both caches are cleared because a new layout is inflated, and holders from the old one
        // must not be reused.
        mAppMenuViews.clear();
        mActionBarViewsGroup.clear();
        final Activity activity = mAc.getActivity();
        mUrl_plusOne = activity.getResources().getString(R.string.url_plus1);
        mDrawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        mDrawer.setDrawerListener(this);
        // Deferred until after the layout pass so isDrawerOpen reflects the restored drawer; an
        // open drawer stays swipeable, otherwise it is locked closed and opens only through
        // openMenu.
        mDrawer.post(new Runnable() {
            public void run() {
                View v = activity.findViewById(R.id.drawer_menu);
                if (mDrawer != null && v != null && mDrawer.isDrawerOpen(v))
                    mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                else if (mDrawer != null)
                    mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });

        CompoundButton comp;
        // For the three listed themes on API 21 and above a Switch is used; on older APIs the case
        // falls through to default, so every other theme or an older device gets a CheckBox.
        switch (mConfiguration.getThemeId()) {
        case R.style.Theme_Android_Light:
        case R.style.Theme_Material:
        case R.style.Theme_Android:
            if (Build.VERSION.SDK_INT > 20) {
                Switch s = new Switch(activity);
                s.setTextOn("I");
                s.setTextOff("O");
                comp = s;
                break;
            }
        default:
            comp = new CheckBox(activity);
        }

        // Registers the toggle under the ECO configuration key before its checked state and
        // listener are set.
        mConfiguration.putCheckable("configKeyECOMode", comp);
        ViewGroup cont = (ViewGroup) activity.findViewById(R.id.portraitAppMenuTitleCont);
        cont.addView(comp);
        comp.setText(R.string.menu_eco);
        comp.setChecked(mConfiguration.isECOMode());
        comp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mConfiguration.setECOMode(isChecked);
                // Card container layout transitions are refreshed right away so the new ECO
                // setting takes effect without a restart.
                mAc.getCardContainers().updateLayoutTransition();
            }
        });
    }

    @Override
    public void onResumeActivity() {
        if (DEBUG) Log.v(TAG, "onResumeActivity");
        initPlusOneButton();
    }

    @Override
    public void onDestroyActivity() {
    }

    @Override
    public boolean isOpenActionBar() {
        return mOpenActionBar;
    }

    @Override
    public void openActionBar(boolean open) {
        Resources r = mAc.getActivity().getResources();
        // The current orientation decides which of the two action bar containers is shown; the
        // other one is always hidden.
        int orientation = r.getConfiguration().orientation;
        boolean portrait = (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT);
        // Hiding the action bar also closes an open drawer, so the menu is never left open without
        // its bar.
        if (isOpenMenu() && !open)
            openMenu(false, orientation, false);

        if (portrait) {
            mLandscapeActionBarCont.setVisibility(View.GONE);
            mPortraitActionBarCont.setVisibility(open ? View.VISIBLE : View.GONE);
        } else {
            mPortraitActionBarCont.setVisibility(View.GONE);
            mLandscapeActionBarCont.setVisibility(open ? View.VISIBLE : View.GONE);
        }

        mOpenActionBar = open;
    }

    @Override
    public boolean isOpenMenu() {
        return mOpenMenu;
    }

    @Override
    public void openMenu(final boolean open, int orientation, boolean anim) {
        // Only requests the drawer move; mOpenMenu and the controller notification are updated
        // later by onDrawerOpened or onDrawerClosed.
        DrawerLayout mDrawerLayout = (DrawerLayout) mAc.getActivity().findViewById(R.id.drawer_layout);
        if (open)
            mDrawerLayout.openDrawer(Gravity.START);
        else
            mDrawerLayout.closeDrawer(Gravity.START);
    }

    void initAppMenu() {
        final Activity activity = mAc.getActivity();
        final int resourceRowId = R.layout.app_menu_row;
        // The app menu container is stored in a field because initTitle, updateSignBar and later
        // rebuilds read their views from it.
        mAppMenuCont = (ViewGroup) activity.findViewById(R.id.portraitAppMenuCont);
        TableLayout butCont = (TableLayout) mAppMenuCont.findViewById(R.id.portraitAppMenuButtonCont);
        mPlusOneButton = (PlusOneButton) mAppMenuCont.findViewById(R.id.plus_one_standard_ann_button);
        SignInButton signInButton = (SignInButton) mAppMenuCont.findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(this);
        Button signOutButton = (Button) mAppMenuCont.findViewById(R.id.sign_out_button);
        signOutButton.setOnClickListener(this);
        // Called here so the sign bar and +1 button reflect state that arrived before the menu
        // views existed.
        updateSignBar();
        initTitle();
        LayoutInflater mInflater = LayoutInflater.from(activity);

        // Menu items are fetched once and kept until destroyMenu clears them.
        if (mMenuItems == null)
            mMenuItems = mAc.getAppMenuItems();
        MenuItemClickListener clickListener = new MenuItemClickListener(mAc);
        butCont.removeAllViews();
        // Items fill rows left to right; the outer loop has no increment because the inner loop
        // advances ixMenuItem. With 7 items and a row layout of 3 cells, rows hold 3, 3 and 1
        // items.
        for (int ixMenuItem = 0, menuItemSize = mMenuItems.size(); ixMenuItem < menuItemSize;)
        {
            TableRow butRow = (TableRow) mInflater.inflate(resourceRowId, null);
            for (int ix2 = 0; ix2 < butRow.getChildCount() && ixMenuItem < menuItemSize; ++ix2, ++ixMenuItem)
            {
                ListMenuItem menuItem = mMenuItems.get(ixMenuItem);
                // A holder is made only for item ids not yet in the cache; cells are found by the
                // tags itemIcon_N and itemText_N, where N is the column index.
                MenuViewsItem menuViewsItem = mAppMenuViews.get(menuItem.getItemId());
                if (menuViewsItem == null) {
                    ViewGroup cont = (ViewGroup) butRow.getVirtualChildAt(ix2);
                    menuViewsItem = new MenuViewsItem(cont,
                        (ImageView) cont.findViewWithTag("itemIcon_" + ix2),
                        (TextView) cont.findViewWithTag("itemText_" + ix2));
                    mAppMenuViews.put(menuItem.getItemId(), menuViewsItem);
                }
                menuViewsItem.menuItem = menuItem;
                CharSequence s = menuItem.getDisplayName();
                // A missing or empty name, or a hidden item, makes the label invisible instead of
                // gone, so the cell keeps its size in the row.
                if (s == null || s.length() == 0 || !menuItem.isVisible()) {
                    menuViewsItem.itemText.setVisibility(View.INVISIBLE);
                } else {
                    menuViewsItem.itemText.setText(s);
                    menuViewsItem.itemText.setVisibility(View.VISIBLE);
                }
                menuViewsItem.setImageResource(menuItem.getIcon());
                menuViewsItem.setVisibility(menuItem.isVisible());
                menuViewsItem.setEnable(menuItem.isEnable());
                // The holder is stored as the view's tag so the shared MenuItemClickListener can
                // tell which item was tapped.
                menuViewsItem.getCont().setTag(menuViewsItem);
                menuViewsItem.getCont().setOnClickListener(clickListener);
            }

            butCont.addView(butRow);
            // The layout params are read after addView because a row inflated with a null parent
            // gets its TableLayout params only when added; weight 1 makes rows share the height
            // evenly.
            TableLayout.LayoutParams params = (TableLayout.LayoutParams) butRow.getLayoutParams();
            params.weight = 1;
        }
    }

    private ViewGroup mAppMenuCont;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.sign_in_button:
            mAc.onSignInButtonClicked();
            break;
        case R.id.sign_out_button:
            // Sign-out is ignored while this device is a multiplayer client or server.
            if (!mAc.isMPClient() && !mAc.isMPServer())
                mAc.onSignOutButtonClicked();
            break;
        }
    }

    @Override
    public void clearActionBarItems() {
        mActionBarItems = null;
    }

    @Override
    public void destroyMenu() {
        mMenuItems = null;
    }

    @Override
    public void updateConfiguration(int orient) {
        // The app menu is built only once; later configuration changes rebuild just the action bar
        // for the new orientation.
        if (mAppMenuViews.size() == 0)
            initAppMenu();
        initActionBar(orient);
    }

    void initActionBar(int orient) {
        if (DEBUG) Log.v(TAG, "initActionBar");
        if (mActionBarItems == null)
            mActionBarItems = mAc.getActionBarItems();

        // Refreshes both container references, which can change when the landscape side setting
        // changes.
        initActionBarCont();

        // Returns when the main game view or its containers are not available yet.
        if (mPortraitActionBarCont == null || mLandscapeActionBarCont == null)
            return;

        ViewGroup butCont;
        int key;
        if (orient == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            butCont = (ViewGroup) mPortraitActionBarCont.findViewById(R.id.portraitScreenMenuButtonCont);
            mPortraitActionBarCont.setVisibility(mOpenActionBar ? View.VISIBLE : View.GONE);
            mLandscapeActionBarCont.setVisibility(View.GONE);
            key = PORTRAIT_ID;
        } else {
            butCont = (ViewGroup) mLandscapeActionBarCont.findViewById(R.id.landscapeScreenMenuButtonCont);
            mLandscapeActionBarCont.setVisibility(mOpenActionBar ? View.VISIBLE : View.GONE);
            mPortraitActionBarCont.setVisibility(View.GONE);
            key = LANDSCAPE_ID;
        }

        SparseArray<MenuViewsItem> screenMenuViews = mActionBarViewsGroup.get(key);
        // A group already built for this orientation is reused as is, so item changes go through
        // updateActionBar, not through here.
        if (screenMenuViews != null && screenMenuViews.size() != 0) {
            if (DEBUG) Log.i(TAG, "Skip create action bar views");
            return;
        }
        ListMenuItem menuItem;
        MenuViewsItem menuViews;
        MenuItemClickListener clickListener = new MenuItemClickListener(mAc);
        // SCREEN_MENU_MAXITEMS only sizes the new array; the loop adds one holder per action bar
        // item.
        screenMenuViews = new SparseArray<MenuViewsItem>(SCREEN_MENU_MAXITEMS);
        mActionBarViewsGroup.put(key, screenMenuViews);
        for (int ix1 = 0; ix1 < mActionBarItems.size(); ++ix1)
        {
            menuItem = mActionBarItems.get(ix1);
            // Item ix1 is bound to the ix1-th child of the button container, so the layout must
            // have at least as many children as there are action bar items.
            ViewGroup cont = (ViewGroup) butCont.getChildAt(ix1);
            menuViews = new MenuViewsItem(cont,
                (ImageView) cont.findViewWithTag("itemIcon_" + ix1));
            screenMenuViews.put(menuItem.getItemId(), menuViews);
            menuViews.menuItem = menuItem;
            menuViews.setImageResource(menuItem.getIcon());
            menuViews.setVisibility(menuItem.isVisible());
            menuViews.setEnable(menuItem.isEnable());
            menuViews.getCont().setTag(menuViews);
            menuViews.getCont().setOnClickListener(clickListener);
        }
    }

    void initPlusOneButton() {
        if (Utilites.isEmptyOrNull(mUrl_plusOne))
            return;
        if (mPlusOneButton == null)
            return;
        // The +1 button shows only when the sign-in button is hidden and Play Services report
        // SUCCESS; otherwise it is gone.
        if (mShowSignIn || mCustomization.isSupportGooglePlayServices() != ConnectionResult.SUCCESS)
            mPlusOneButton.setVisibility(View.GONE);
        else {
            mPlusOneButton.setVisibility(View.VISIBLE);
            mPlusOneButton.initialize(mUrl_plusOne, PLUS_ONE_REQUEST_CODE);
        }
    }

    void initTitle() {
        GameCustom gc = mAc.getGameCustom();
        Resources res = mAc.getActivity().getResources();
        ImageView icon = (ImageView) mAppMenuCont.findViewById(R.id.portraitAppMenuTitleIcon);
        TextView text = (TextView) mAppMenuCont.findViewById(R.id.portraitAppMenuTitleText);
        icon.setImageResource(gc.getGameIcon());
        // The game name gets a server or client suffix during a multiplayer session, e.g. "name ("
        // + the mp_server text + ")".
        StringBuilder sb = new StringBuilder(gc.getGameName());
        if (mAc.isMPServer() || mAc.isMPClient()) {
            sb.append(" (");
            sb.append(res.getText(mAc.isMPServer() ? R.string.mp_server : R.string.mp_client));
            sb.append(")");
        }
        text.setText(sb.toString());
    }

    @Override
    public ListMenuItem getActionBarItem(int itemId) {
        // Only the first built orientation group is searched; both groups are built from the same
        // mActionBarItems list, so each holds the same ids.
        if (mActionBarViewsGroup.size() > 0) {
            MenuViewsItem menuViewsItem = mActionBarViewsGroup.valueAt(0).get(itemId);
            if (menuViewsItem != null) {
                return menuViewsItem.menuItem;
            }
        }
        if (DEBUG) Log.w(TAG, "screenMenuViewsGroup rowSize = 0 or item not found");
        return null;
    }

    @Override
    public void updateActionBarOnUiThread(final int... itemsId) {
        // Views may only be changed on the UI thread, so callers from other threads go through
        // this method.
        mAc.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                updateActionBar(itemsId);
            }
        });
    }

    private void updateActionBar(int... itemsId) {
        if (DEBUG) Log.d(TAG, "updateActionBar");
        // Each requested item id is refreshed in every built orientation group, so portrait and
        // landscape stay in step.
        for (int key : itemsId)
        {
            for (int ix1 = 0; ix1 < mActionBarViewsGroup.size(); ++ix1)
            {
                SparseArray<MenuViewsItem> screenMenuViews = mActionBarViewsGroup.valueAt(ix1);
                MenuViewsItem views = screenMenuViews.get(key);
                ListMenuItem menuItem = views.menuItem;
                // Action bar holders are built with an icon only, so the text is set only when the
                // holder has a label view.
                if (views.itemText != null) {
                    views.itemText.setText(menuItem.getDisplayName());
                }
                views.setImageResource(menuItem.getIcon());
                views.setEnable(menuItem.isEnable());
                views.setVisibility(menuItem.isVisible());
                views.getCont().invalidate();
            }
        }
    }

    @Override
    public void onEnabledActionBarItem(boolean enable) {
        if (DEBUG) Log.d(TAG, "onEnabledActionBarItem " + enable);
        for (int ix1 = 0; ix1 < mActionBarViewsGroup.size(); ++ix1)
        {
            SparseArray<MenuViewsItem> screenMenuViews = mActionBarViewsGroup.valueAt(ix1);
            for (int ix2 = 0; ix2 < screenMenuViews.size(); ++ix2)
            {
                MenuViewsItem barViews = screenMenuViews.valueAt(ix2);
                ListMenuItem menuItem = barViews.menuItem;
                // item 12 keeps its own state regardless of the global toggle
                if (menuItem.getItemId() == GameScreenController.MENU_MENU_ID)
                    continue;
                // An item ends up enabled or visible only when the global flag and its own flag
                // are both true.
                barViews.getCont().setEnabled(enable && menuItem.isEnable());
                barViews.setVisibility(enable && menuItem.isVisible());
            }

        }
    }

    @Override
    public void setPlayerInfo(String displayName, Uri iconImageUri) {
        mDisplayName = displayName;
        updateSignBar();
    }

    @Override
    public void setShowSignInButton(boolean showSignIn) {
        mShowSignIn = showSignIn;
        updateSignBar();
    }

    private void updateSignBar() {
        // The sign bars are touched only when Play Services report SUCCESS and the app menu has
        // been built; the +1 button is refreshed either way.
        if (mCustomization.isSupportGooglePlayServices() == ConnectionResult.SUCCESS) {
            if (mAppMenuCont == null)
                return;

            TextView userText = (TextView) mAppMenuCont.findViewById(R.id.sign_out_text);
            userText.setText(mDisplayName);
            // Exactly one of the sign-in bar and the sign-out bar is visible, chosen by
            // mShowSignIn.
            mAppMenuCont.findViewById(R.id.sign_in_bar).setVisibility(mShowSignIn ? View.VISIBLE : View.GONE);
            mAppMenuCont.findViewById(R.id.sign_out_bar).setVisibility(
                mShowSignIn ? View.GONE : View.VISIBLE);
        }
        initPlusOneButton();
    }

    public ViewGroup mPortraitActionBarCont;

    public ViewGroup mLandscapeActionBarCont;

    private void initActionBarCont() {
        View mainView = mAc.getGameMainView();
        if (mainView == null)
            return;
        mPortraitActionBarCont = (ViewGroup) mainView.findViewById(R.id.portraitScreenMenuCont);

        // The landscape bar sits at the start or end edge according to the configuration.
        int actionBarStart = mConfiguration.isLandActionBarStart() ?
            Gravity.START : Gravity.END;
        // On a side change the cached landscape holders are dropped, so initActionBar rebuilds
        // them against the newly chosen container.
        if (mActionBarStart != actionBarStart) {
            mActionBarViewsGroup.remove(LANDSCAPE_ID);
            mActionBarStart = actionBarStart;
        }
        // Whichever landscape container is not chosen is hidden so only one landscape bar can
        // appear.
        if (actionBarStart == Gravity.START) {
            mLandscapeActionBarCont = (ViewGroup) mainView.findViewById(R.id.landscapeScreenMenuContStart);
            mainView.findViewById(R.id.landscapeScreenMenuCont).setVisibility(View.GONE);
        }
        else {
            mLandscapeActionBarCont = (ViewGroup) mainView.findViewById(R.id.landscapeScreenMenuCont);
            mainView.findViewById(R.id.landscapeScreenMenuContStart).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        mOpenMenu = false;
        mAc.onMenu(false);
        // Locking closed after close stops the drawer from being swiped open; it opens again only
        // through openMenu.
        if (mDrawer != null)
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // The title is refreshed on each open because the multiplayer suffix can change while the
        // drawer is closed.
        initTitle();
        mOpenMenu = true;
        mAc.onMenu(true);
        if (mDrawer != null)
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // The first drawer state change, such as the start of an open, builds the app menu if it
        // does not exist yet.
        if (mAppMenuViews.size() == 0)
            initAppMenu();
    }
}
