/*
 * Drives the app under Robolectric from a game screen, mostly FreeCell, to check the drawer menu,
 * the hardware keys, the settings pages, the dialogs, sign-in and cloud save. Each test calls
 * start, which selects a game by its index in GAMES and SCREENS and keeps the launched activity in
 * a. end finishes and destroys that activity after each test. The helpers all work on that one
 * activity: item finds a drawer cell by its visible label, click taps it and returns the activity
 * it started, dialog looks up a DialogFragment by tag, and page builds a settings activity from
 * the intent that the Settings item starts. The preference helpers ask a preference's change
 * listener the way a user edit would, and cards and dealt read the cards off the view tree to tell
 * when a new deal has settled.
 */
package ru.belnotra.atlas.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.Screens;
import ru.belnotra.atlas.android.activities.freecell.FreeCellActivityController;
import ru.belnotra.atlas.android.game.freecell.FreeCellGameManager;
import ru.belnotra.atlas.android.preference.GalleryPreference;
import ru.belnotra.atlas.android.preference.SettingsNotFullScreenActivity;
import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.android.widget.CardView;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.configuration.GamePreferences;
import ru.belnotra.cardsdk.client.controller.ControlledActivity;
import ru.belnotra.cardsdk.client.controller.IActivity;
import ru.belnotra.cardsdk.client.controller.IApp;
import ru.belnotra.cardsdk.game.AccomplishmentsOutbox;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.MPPlayDialog;
import ru.belnotra.cardsdk.game.PlayDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app's drawer menu, hardware keys, settings and services, run from the launcher in FreeCell. */
@RunWith(RobolectricTestRunner.class)
public class AppMenuTest {

    /**
     * Both arrays are indexed by game id: GAMES holds the drawer labels, which are also the
     * expected start of each help text, and SCREENS holds the activity classes below the
     * activities package. Their order must match the ids passed to start, where 5 is FreeCell, 2
     * is Solitaire, 0 is Nine and 7 is Kozel.
     */
    static final String[] GAMES = {"Nine", "Thousand", "Solitaire", "Durak", "Spider", "FreeCell", "Pyramid", "Kozel"};
    static final String[] SCREENS = {"nine.NineActivity", "thousand.ThousandActivity", "solitaire.SolitaireActivity",
        "durak.DurakActivity", "spider.SpiderActivity", "freecell.FreeCellActivity", "pyramid.PyramidActivity",
        "kozel.KozelActivity"};

    /**
     * This stays null until start runs, so end does nothing for a test such as everyGameHasItsHelp
     * that never launches a screen.
     */
    Activity a;

    @After
    public void end() {
        if (a != null) {
            a.finish();
            // The activity is finished first and then destroyed through its controller; the pump
            // afterwards gives teardown work a chance to run before the next test launches.
            ctl().onDestroy();
            Screens.pump(100);
        }
    }

    AndroidActivityController ctl() {
        // The activity must implement IActivity and hand back an AndroidActivityController; for
        // any other activity the cast throws.
        return (AndroidActivityController) ((IActivity) a).getActivityController(a);
    }

    Configuration conf() {
        // The configuration belongs to the app-wide controller rather than to the activity, so
        // credits, the selected game and the language set here remain in effect after the screen
        // finishes.
        return App.i().getAppInitializer().getController().getConfiguration();
    }

    SharedPreferences prefs() {
        GamePreferences g = (GamePreferences) ctl().getGameConfig();
        // This opens the game's own preferences file, using the name and mode its config reports,
        // so a key written through it, such as back-as-undo, is the one that game's controller
        // reads.
        return a.getSharedPreferences(g.getPreferencesName(), g.getPreferencesMode());
    }

    Activity start(int game) throws Exception {
        Screens.select(game);
        a = Screens.launch();
        return a;
    }

    /** The drawer cell showing text. */
    View item(String text) {
        ViewGroup rows = a.findViewById(R.id.portraitAppMenuButtonCont);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                ViewGroup cell = (ViewGroup) row.getChildAt(c);
                // The second child of each cell is its label. Hidden labels are skipped, so only
                // text the user can see can match; contentEquals also compares styled text.
                TextView t = (TextView) cell.getChildAt(1);
                if (t.getVisibility() == View.VISIBLE && text.contentEquals(t.getText()))
                    return cell;
            }
        }
        // The method throws instead of returning null, so a missing or renamed item fails at the
        // lookup and not later.
        throw new AssertionError("no menu item " + text);
    }

    Intent click(String text) {
        // Cleared first so that the value returned is only an activity started by this click; null
        // means the click started none, for example when it showed a dialog.
        shadowOf(a).clearNextStartedActivities();
        item(text).performClick();
        Screens.pump(300);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Lets the drawer slide: the host draws no frames, and the drawer moves as it is drawn. */
    void slide() {
        // A 1x1 target is enough because nothing drawn is inspected: the twenty pump-and-draw
        // rounds exist only to move the drawer along its slide.
        Canvas canvas = new Canvas( Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            Screens.pump(50);
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    /** The right edge of a view on the screen, as laid out (not clipped by its parents). */
    static int right(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // The screen x of the left edge plus the measured width gives the right edge even where a
        // parent would clip the view, which lets overflow past the drawer be detected.
        return at[0] + v.getWidth();
    }

    static AlertDialog dialog(Activity act, String tag) {
        // Pumped first so that a DialogFragment shown by the preceding click has been attached and
        // can be found by its tag; the assertion message names the missing tag.
        Screens.pump(100);
        Fragment f = act.getFragmentManager().findFragmentByTag(tag);
        assertNotNull("dialog " + tag, f);
        return (AlertDialog) ((DialogFragment) f).getDialog();
    }

    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Pumped after the click so that work posted by the button's handler has run before the
        // caller checks the result.
        Screens.pump(300);
    }

    static String text(Dialog d) {
        // Reads the standard message view, so this works only for dialogs built with a plain
        // message.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void drawerSwitchesToEachOtherGame() throws Exception {
        start(5);
        // The current game's own item is disabled, so tapping it starts nothing and click returns
        // null.
        assertFalse(item("FreeCell").isEnabled());
        assertNull(click("FreeCell"));
        // Every other game is tapped from the same screen: the intent must name that game's
        // activity, the selected game must become g, and the screen must be finishing. The screen
        // keeps accepting taps while it finishes, so one launch covers all seven games.
        for (int g = 0; g < 8; g++) {
            if (g == 5)
                continue;
            Intent i = click(GAMES[g]);
            assertEquals(GAMES[g], "ru.belnotra.atlas.android.activities." + SCREENS[g],
                i.getComponent().getClassName());
            assertEquals(g, conf().getSelectedGame());
            assertTrue(a.isFinishing());
        }
    }

    /** Text measured as on a device (NATIVE) gives the drawer's columns their real widths. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void menuAndBackKeys() throws Exception {
        start(5);
        AndroidActivityController c = ctl();
        // The action bar starts closed: the first Menu key opens the action bar and the second
        // opens the drawer.
        c.openActionBar(false);
        a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(c.isOpenActionBar());
        a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        slide();
        assertTrue(c.isOpenMenu());
        // The fourth column shows whole: each of its icons and texts ends within the drawer.
        ViewGroup rows = a.findViewById(R.id.portraitAppMenuButtonCont);
        for (int r = 0; r < rows.getChildCount(); r++) {
            // Column index 3 is the fourth cell in each row; with real text measurement its icon
            // and its label must end at or before the drawer's right edge.
            ViewGroup cell = (ViewGroup) ((ViewGroup) rows.getChildAt(r)).getChildAt(3);
            for (int i = 0; i < cell.getChildCount(); i++)
                assertTrue(right(cell.getChildAt(i)) <= right(a.findViewById(R.id.drawer_menu)));
        }
        a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The drawer moves only when drawn, so slide is needed before isOpenMenu reflects Back
        // closing it.
        slide();
        assertFalse(c.isOpenMenu());
        // long Back exits only when Back is undo; then a short Back does not exit
        a.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
        // The commit is synchronous, so the key handlers that follow already see Back acting as
        // undo.
        prefs().edit().putBoolean(a.getString(R.string.config_key_back_button_undo), true).commit();
        a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
        a.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        // The preference is reset so that later code does not find Back acting as undo.
        prefs().edit().putBoolean(a.getString(R.string.config_key_back_button_undo), false).commit();
    }

    @Test
    public void ecoSwitchStoresTheMode() throws Exception {
        start(5);
        ViewGroup title = a.findViewById(R.id.portraitAppMenuTitleCont);
        // The eco switch is the last child of the title row. Clicking it twice checks that it
        // flips the stored mode and then restores it, leaving the configuration as it was found.
        CompoundButton eco = (CompoundButton) title.getChildAt(title.getChildCount() - 1);
        boolean was = conf().isECOMode();
        eco.performClick();
        assertEquals(!was, conf().isECOMode());
        eco.performClick();
        assertEquals(was, conf().isECOMode());
    }

    @Test
    public void helpShowsTheSelectedGame() throws Exception {
        start(5);
        Intent i = click("Help");
        // Robolectric records started activities without launching them, so the help screen is
        // built by hand from the recorded intent.
        Activity help = Robolectric.buildActivity(ContentActivity.class, i).setup().get();
        TextView t = help.findViewById(R.id.help_text);
        assertTrue(t.getText().toString(), t.getText().toString().startsWith("FreeCell"));
        help.finish();
    }

    @Test
    public void creditsDialogShowsTheBalance() throws Exception {
        start(5);
        int credits = conf().getCredits();
        assertNull(click("Credits"));
        String s = text(dialog(a, "dialogCredits"));
        // The balance is read before the click, so the message must contain the plural string for
        // exactly that number of credits.
        assertTrue(s, s.contains(a.getResources().getQuantityString(R.plurals.credits, credits, credits)));
    }

    @Test
    public void betaTesterOpensItsPage() throws Exception {
        start(5);
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(a.getString(R.string.url_beta_tester)));
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "browser";
        ri.activityInfo.name = "Browser";
        // Registering a resolver entry for the beta-tester URL makes the package manager report an
        // activity for ACTION_VIEW, as on a device with a browser; the click then starts that
        // intent.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(browse, ri);
        Intent i = click("Become a beta tester");
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(a.getString(R.string.url_beta_tester), i.getDataString());
    }

    @Test
    public void settingsOpenEachPage() throws Exception {
        start(5);
        Intent i = click("Settings");
        ActivityController<PreferenceActivity> p = page(i, null);
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        // onBuildHeaders is called directly to read the headers of the list page; each header's
        // fragment is then opened on its own page and must be the fragment shown there.
        p.get().onBuildHeaders(headers);
        assertEquals(3, headers.size());
        for (PreferenceActivity.Header h : headers) {
            ActivityController<PreferenceActivity> page = page(i, h.fragment);
            assertEquals(h.fragment, fragment(page.get()).getClass().getName());
            // Each page is torn down before the next one is built, so only one settings activity
            // is alive at a time.
            page.pause().stop().destroy();
        }
        p.pause().stop().destroy();
    }

    @Test
    public void optionChangeAsksAndRestarts() throws Exception {
        start(2);
        TextView score = a.findViewById(R.id.score_text);
        String before = score.getText().toString();
        ActivityController<PreferenceActivity> page =
            page(click("Settings"), "ru.belnotra.atlas.android.activities.solitaire.SolitaireGameOptionsFragment");
        PreferenceFragment f = fragment(page.get());
        ListPreference scoring = (ListPreference) f.findPreference(a.getString(R.string.config_key_scoring));
        // The listener refuses the new scoring value (choose returns false) and asks for
        // confirmation to restart; the value is stored only after Yes is pressed.
        assertFalse(choose(scoring, "2"));
        Screens.pump(200);
        AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.settings_dialog_confirm_restart), text(restart));
        press(restart, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2", scoring.getValue());
        page.pause().stop().destroy();
        // The restart completes later, so the test waits up to 60 rounds of 100 ms for the score
        // text to change.
        for (int i = 0; i < 60 && before.equals(score.getText().toString()); i++)
            Screens.pump(100);
        assertNotEquals(before, score.getText().toString());
    }

    @Test
    public void otherSettingsApplyToAllGames() throws Exception {
        start(5);
        ActivityController<PreferenceActivity> page =
            page(click("Settings"), "ru.belnotra.atlas.android.activities.freecell.FreeCellPreferenceOther");
        PreferenceFragment f = fragment(page.get());
        CheckBoxPreference sound = (CheckBoxPreference) f.findPreference("config_key_sound");
        assertTrue(sound.isChecked());
        // Sound starts checked; toggling it is accepted and asks whether to apply the change to
        // all games, and Yes spreads it.
        assertTrue(toggle(sound));
        press(dialog(page.get(), "dialog_confirm_apply_all_game"), DialogInterface.BUTTON_POSITIVE);
        CheckBoxPreference click = (CheckBoxPreference)
            f.findPreference(a.getString(R.string.config_key_move_by_click_only));
        // This is the value that move-by-click is toggled to. No is pressed for it, so among the
        // eight games only FreeCell (5) takes it, while sound ends up off in all of them.
        boolean clickOnly = !click.isChecked();
        toggle(click);
        press(dialog(page.get(), "dialog_confirm_apply_all_game"), DialogInterface.BUTTON_NEGATIVE);
        for (int g = 0; g < 8; g++) {
            assertFalse(GAMES[g], conf().getGameConfig(g).isSound());
            assertEquals(GAMES[g], g == 5 && clickOnly, conf().getGameConfig(g).isMoveByClickOnly());
        }
        page.pause().stop().destroy();
    }

    @Test
    public void appearanceRecreatesTheScreen() throws Exception {
        start(5);
        ActivityController<PreferenceActivity> page =
            page(click("Settings"), "ru.belnotra.atlas.android.preference.PreferenceAppearance");
        PreferenceFragment f = fragment(page.get());
        int density = ctl().getCardDensityDpi();
        ListPreference size = (ListPreference) f.findPreference(a.getString(R.string.config_key_size_deck));
        // The value chosen is the one whose entry label is Large; if no entry is labelled Large,
        // indexOf returns -1 and the array lookup throws.
        assertTrue(choose(size, size.getEntryValues()[Arrays.asList(size.getEntries()).indexOf("Large")].toString()));
        // A lower density draws larger cards.
        assertTrue(ctl().getCardDensityDpi() < density); // a lower density draws larger cards
        boolean side = conf().isLandActionBarStart();
        assertTrue(toggle((CheckBoxPreference) f.findPreference("configKeyLandActionBarStart")));
        assertEquals(!side, conf().isLandActionBarStart());
        // Picks whichever of black and light is not the current theme, so the choice is a change
        // in both cases.
        String theme = conf().getTheme().equals("black") ? "light" : "black";
        assertTrue(choose((ListPreference) f.findPreference(a.getString(R.string.config_key_themes)), theme));
        for (String key : new String[] {"config_key_atlas_market_decks", a.getString(R.string.config_key_backgrounds_game)}) {
            ShadowDialog.reset();
            // onItemClick at the preference's position acts as a tap on it. Without the market app
            // each of these shows a not-installed dialog, and the reset beforehand makes
            // getLatestDialog return the new one.
            f.getPreferenceScreen().onItemClick(null, null, index(f, key), 0);
            assertTrue(text(ShadowDialog.getLatestDialog()).contains("not installed"));
        }
        page.pause().stop().destroy();
        shadowOf(a).clearNextStartedActivities();
        ((ControlledActivity) a).onResume();
        // After appearance changes, resuming makes the screen restart itself: it finishes and
        // starts its own class again.
        assertTrue(a.isFinishing());
        assertEquals(a.getClass().getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gameOverDialogStartsANewGameAfterTheAd() throws Exception {
        start(5);
        FreeCellActivityController c = (FreeCellActivityController) ctl();
        FreeCellGameManager gm = (FreeCellGameManager) c.getGamePlayMechanics();
        View over = a.findViewById(R.id.gameArenaGameOverText);
        // gameOver with the manager's current statistics shows the game-over text and the
        // dialogExit dialog. Pressing Yes must hide that text within about 5 seconds without
        // finishing the screen.
        c.gameOver(gm.getStatistic());
        Screens.pump(300);
        assertEquals(View.VISIBLE, over.getVisibility());
        press(dialog(a, "dialogExit"), DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < 50 && over.getVisibility() == View.VISIBLE; i++)
            Screens.pump(100);
        assertNotEquals(View.VISIBLE, over.getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void playGamesSignInPushAndSignOut() throws Exception {
        start(5);
        AndroidActivityController c = ctl();
        assertFalse(c.isSignedIn());
        a.findViewById(R.id.sign_in_button).performClick();
        Screens.pump(200);
        // In this host, sign-in completes within the pump, and the sign-out bar then shows the
        // player name Player.
        assertTrue(c.isSignedIn());
        assertEquals(View.VISIBLE, a.findViewById(R.id.sign_out_bar).getVisibility());
        assertEquals("Player", ((TextView) a.findViewById(R.id.sign_out_text)).getText().toString());
        // results queued at game over are pushed, then cleared from the outbox
        AccomplishmentsOutbox outbox = c.getGamePlayMechanics().getOutbox();
        outbox.score.put("lb", 120);
        outbox.achievementSteps.put("a1", 2);
        outbox.achievementUnlocks.put("a2", true);
        outbox.achievementUnlocks.put("a3", true);
        FreeCellGameManager gm = (FreeCellGameManager) c.getGamePlayMechanics();
        ((FreeCellActivityController) c).gameOver(gm.getStatistic());
        // After gameOver the outbox has been emptied in its own way: the score is set back to -1,
        // the step count to 0 and the unlock map cleared. The test checks that the results were
        // pushed by seeing these resets.
        assertEquals(-1, (int) outbox.score.get("lb"));
        assertEquals(0, (int) outbox.achievementSteps.get("a1"));
        assertTrue(outbox.achievementUnlocks.isEmpty());
        dialog(a, "dialogExit").dismiss();
        shadowOf(a).clearNextStartedActivities();
        item("Achievements").performClick();
        // The Achievements screen and the Leaderboards screen are both started for a result with
        // request code 9002.
        assertEquals(9002, shadowOf(a).getNextStartedActivityForResult().requestCode);
        item("Leaderboards").performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Leaderboards may first show a popup menu; when it does, choosing all leaderboards is
        // what starts the screen.
        if (popup != null)
            popup.getMenu().performIdentifierAction(R.id.leaderboards_all, 0);
        assertEquals(9002, shadowOf(a).getNextStartedActivityForResult().requestCode);
        a.findViewById(R.id.sign_out_button).performClick();
        assertFalse(c.isSignedIn());
        assertEquals(View.VISIBLE, a.findViewById(R.id.sign_in_bar).getVisibility());
        // signed out, Achievements asks to sign in
        item("Achievements").performClick();
        assertTrue(c.isSignedIn());
    }

    @Test
    public void profileNameAvatarAndShop() throws Exception {
        start(0);
        View bar = a.getWindow().getDecorView().findViewWithTag("tablePlayer_0");
        // Player 0's bar is tapped twice; the activity started after these taps is the profile
        // settings, which the test then builds as SettingsNotFullScreenActivity.
        bar.performClick();
        bar.performClick();
        Screens.pump(200);
        Intent i = shadowOf(a).getNextStartedActivity();
        ActivityController<SettingsNotFullScreenActivity> sc =
            Robolectric.buildActivity(SettingsNotFullScreenActivity.class, i).setup();
        Activity s = sc.get();
        PreferenceFragment f = (PreferenceFragment) s.getFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference name =
            (EditTextPreference) f.findPreference(a.getString(R.string.config_key_profile_name));
        // The name is written only if the preference's listener accepts it, as the edit dialog
        // would.
        if (change(name, "Ann"))
            name.setText("Ann");
        // Ends as the last GalleryPreference on the screen; if there is none it stays null and
        // pick throws.
        GalleryPreference avatar = null;
        for (int k = 0; k < f.getPreferenceScreen().getPreferenceCount(); k++)
            if (f.getPreferenceScreen().getPreference(k) instanceof GalleryPreference)
                avatar = (GalleryPreference) f.getPreferenceScreen().getPreference(k);
        ((CheckBoxPreference) f.findPreference(a.getString(R.string.config_key_profile_avatar_enabled))).setChecked(true);
        // the locked avatar (price 50): refused with no credits, bought with enough
        int credits = conf().getCredits();
        // Empties the balance: with 0 credits the price of 50 cannot be paid, so the paid dialog
        // hides its buy button.
        conf().addCredits(-credits);
        pick(avatar, 3);
        assertNotEquals(View.VISIBLE, dialog(s, "dialogPaid").getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        dialog(s, "dialogPaid").dismiss();
        Screens.pump(100);
        // With 60 credits the purchase at 50 goes through and leaves 10, which is checked below.
        conf().addCredits(60);
        pick(avatar, 3);
        press(dialog(s, "dialogPaid"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(10, conf().getCredits());
        assertTrue(conf().getAcquiredContent("ic_contact_picture_26"));
        sc.pause().stop().destroy();
        // Once the settings screen is destroyed, player 0's profile must carry the new name and
        // the bought avatar's id.
        ProfileManager.Profile p = ctl().getProfile(0);
        assertEquals("Ann", p.fields.get("first_name"));
        assertEquals("ic_contact_picture_26", p.fields.get("picture_normal_id"));
        assertEquals("Ann", ctl().getPlayerNameById(0));
    }

    static void pick(GalleryPreference g, int position) {
        // The position is set and then the click listener is called, which is how the gallery
        // reacts to a choice; in the test, position 3 is the locked avatar.
        g.setValue(position);
        g.getOnPreferenceClickListener().onPreferenceClick(g);
        Screens.pump(200);
    }

    /** What a preference does with a value the user gives: asks its listener. */
    static boolean change(Preference p, Object value) {
        Preference.OnPreferenceChangeListener l = p.getOnPreferenceChangeListener();
        // With no listener every value counts as accepted; with one, its answer decides, and false
        // tells the caller not to store the value.
        return l == null || l.onPreferenceChange(p, value);
    }

    static boolean choose(ListPreference p, String value) {
        // The value is stored only when accepted, matching what a ListPreference does after its
        // dialog closes.
        boolean ok = change(p, value);
        if (ok)
            p.setValue(value);
        return ok;
    }

    static boolean toggle(CheckBoxPreference p) {
        // The listener is asked about the opposite of the current state. The pump runs whether or
        // not the change was accepted, so any confirmation dialog it showed can be found by tag.
        boolean ok = change(p, !p.isChecked());
        if (ok)
            p.setChecked(!p.isChecked());
        Screens.pump(200);
        return ok;
    }

    static int index(PreferenceFragment f, String key) {
        PreferenceScreen ps = f.getPreferenceScreen();
        // Searches only the screen's direct children and throws with the key when none of them has
        // it.
        for (int k = 0; k < ps.getPreferenceCount(); k++)
            if (key.equals(ps.getPreference(k).getKey()))
                return k;
        throw new AssertionError(key);
    }

    static PreferenceFragment fragment(Activity page) {
        // The first fragment in the page's manager is taken to be its preference fragment.
        return (PreferenceFragment) page.getFragmentManager().getFragments().get(0);
    }

    /** Opens the settings (their headers, or with fragment the page a header shows, as a tap on it does). */
    @SuppressWarnings("unchecked")
    static ActivityController<PreferenceActivity> page(Intent settings, String fragment)
        throws Exception {
        // The intent is copied so that the same settings intent can be passed again for each page.
        Intent i = new Intent(settings);
        if (fragment != null) {
            // EXTRA_SHOW_FRAGMENT together with EXTRA_NO_HEADERS opens that fragment directly,
            // without the header list.
            i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment);
            i.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        }
        ActivityController<PreferenceActivity> c = Robolectric.buildActivity(
            (Class<PreferenceActivity>) Class.forName(i.getComponent().getClassName()), i).setup();
        Screens.pump(100);
        return c;
    }

    @Test
    public void newGameRestartAndWinningDeal() throws Exception {
        start(5);
        String first = cards();
        assertNull(click("New game"));
        String second = dealt(first);
        assertNotEquals(first, second);
        assertNull(click("Restart"));
        // Restart must bring back the deal made by New game; 2000 ms of pumping lets the redeal
        // finish before the cards are compared.
        Screens.pump(2000);
        assertEquals(second, cards());
        assertNull(click("Winning deal"));
        assertNotEquals(second, dealt(second));
    }

    /** The cards on the table, in view order. */
    String cards() {
        StringBuilder sb = new StringBuilder();
        cards(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    static void cards(View v, StringBuilder sb) {
        // Walks the tree depth-first and adds each CardView's image resource id followed by a
        // comma, so two cards give "id1,id2,"; the string changes whenever a card or its order
        // changes.
        if (v instanceof CardView)
            sb.append(((CardView) v).imgResId).append(',');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                cards(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Waits for a new deal to settle (in real time: the game thread's computer players search in it). */
    String dealt(String before) {
        String now = cards();
        for (long end = System.currentTimeMillis() + 8000;
             System.currentTimeMillis() < end && (now.equals(before) || !now.equals(cards())); ) {
            Screens.pump(100);
            now = cards();
        }
        Screens.pump(500);
        return cards();
    }

    @Test
    public void statisticsAndNextPhaseDialogs() throws Exception {
        start(5);
        assertNull(click("Statistics"));
        // The statistics dialog is tagged with the game id, here 5.
        assertNotNull(dialog(a, "5"));
        dialog(a, "5").dismiss();
        // the game waits on the answer: Yes goes on to a new deal
        String before = cards();
        ((GameManager) ctl().getGamePlayMechanics()).putDialogBillet(DialogInterface.BUTTON_POSITIVE,
            new Billet(GameManager.PREPARE_PID).put(20, 0));
        ctl().showGameDialog(new PlayDialog(0));
        AlertDialog d = dialog(a, String.valueOf(AndroidActivityController.DIALOG_START_NEXT_FAZE));
        assertEquals(a.getString(R.string.game_dialog_auto_move), text(d));
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        assertNotEquals(before, dealt(before));
    }

    @Test
    public void cloudSaveMergesCreditsAndBoughtItems() throws Exception {
        start(5);
        Configuration c = conf();
        // This is the game-0 preferences file that holds purchases. Clearing it leaves only what
        // is written afterwards, which makes the local save look like another device's.
        SharedPreferences shop = a.getSharedPreferences(a.getPackageName() + "_preferences_game_0", 0);
        signIn();
        // The balance after the first sign-in sync; later balances are checked as offsets from it.
        int cloud = synced();
        // device A earns 50 credits and buys "a"
        c.setAcquiredContent("a", true);
        c.addCredits(50);
        // 50 credits earned give cloud + 50, and the 20 spent later give cloud + 30.
        assertEquals(cloud + 50, synced());
        // device B: its own purchase "b", nothing else; signing in merges both saves
        shop.edit().clear().commit();
        c.setAcquiredContent("b", true);
        a.findViewById(R.id.sign_out_button).performClick();
        signIn();
        // Signing in again merges the two saves: the balance stays at cloud + 50 and both a and b
        // are owned.
        assertEquals(cloud + 50, synced());
        assertTrue(c.getAcquiredContent("a"));
        assertTrue(c.getAcquiredContent("b"));
        c.addCredits(-20);
        assertEquals(cloud + 30, synced());
        // the cloud copy holds the merge: a fresh device gets it all
        shop.edit().clear().commit();
        a.findViewById(R.id.sign_out_button).performClick();
        signIn();
        // The third sign-in starts from an empty local file, so both the balance of cloud + 30 and
        // item b must come from the cloud copy.
        assertEquals(cloud + 30, synced());
        assertTrue(c.getAcquiredContent("b"));
    }

    void signIn() {
        a.findViewById(R.id.sign_in_button).performClick();
        Screens.pump(100);
    }

    /** Waits for the cloud syncs queued so far (they run one after another) and gives the balance. */
    int synced() {
        final CountDownLatch done = new CountDownLatch(1);
        // An empty task is queued behind the sync tasks. AsyncTask.execute runs tasks on its
        // serial executor, so this latch counts down only after every task queued before it has
        // finished.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                done.countDown();
                return null;
            }
        }.execute();
        // Waits up to 100 rounds of 50 ms; the balance is read even if the latch has not reached
        // zero.
        for (int i = 0; i < 100 && done.getCount() > 0; i++)
            Screens.pump(50);
        return conf().getCredits();
    }

    @Test
    public void analyticsEventsForMenuItems() throws Exception {
        start(5);
        // The hits list is read live, so after each click its last entry is the event that the
        // click logged.
        List<Map<String, String>> hits = App.i().getTracker(IApp.TrackerName.APP_TRACKER).hits;
        click("Help");
        assertEquals("MENU_HELP_GID5", hits.get(hits.size() - 1).get("label"));
        click("New game");
        // The New game label adds a deal suffix after GID5_DL, so only this prefix is checked.
        assertTrue(hits.get(hits.size() - 1).get("label"), hits.get(hits.size() - 1).get("label").startsWith("MENU_NEW_GAME_GID5_DL"));
        assertEquals("appMenuSelected", hits.get(hits.size() - 1).get("category"));
    }

    @Test
    public void remoteDesignsFallBackWithoutTheMarket() throws Exception {
        start(5);
        ctl().getGameConfig().setDesignDeck(3, "deck3");
        ctl().getGameConfig().setBgGame(2, "bg2", "id2");
        ((ControlledActivity) a).onResume();
        // Deck 3 and background 2 refer to remote designs; on resume, without the market, both
        // fall back to index 0.
        assertEquals(0, ctl().getGameConfig().getDesignDeck());
        assertEquals(0, ctl().getGameConfig().getBgGame());
    }

    @Test
    public void languageChangeRecreatesTheScreen() throws Exception {
        start(5);
        conf().setLanguage("ru");
        ((ControlledActivity) a).onResume();
        // A language change makes resume restart the screen with its own component.
        assertTrue(a.isFinishing());
        assertEquals(a.getIntent().getComponent(), shadowOf(a).getNextStartedActivity().getComponent());
        // Set back to en so that later tests find the English labels in GAMES.
        conf().setLanguage("en");
    }

    @Test
    public void everyGameHasItsHelp() {
        for (int g = 0; g < 8; g++) {
            String name = App.i().getAppInitializer().getController().getCustomization().getGameCustom(g).getHelpFileName();
            // The help file name without its extension is looked up as a raw resource. A name with
            // no dot would make substring throw, and an unknown name would give id 0.
            int id = App.i().getResources().getIdentifier(name.substring(0, name.indexOf('.')), "raw", App.i().getPackageName());
            TextView t = ActivityControllerTools.createViewFromHtml(App.i(), id).findViewById(R.id.help_text);
            assertTrue(name, t.getText().toString().startsWith(GAMES[g]));
        }
    }

    @Test
    public void inScreenPanelAnswersTheGame() throws Exception {
        start(7);
        GameManager gm = (GameManager) ctl().getGamePlayMechanics();
        // the computer players may still be moving after the deal: take the cards once the game waits
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end
            && (gm.getGameThread().getState() != Thread.State.WAITING || !gm.getBilletStack().isEmpty()); )
            Screens.pump(100);
        String before = cards();
        // The billet for No is queued before the in-screen panel is shown. Tapping No must hide
        // the panel and lead to a new deal.
        gm.putDialogBillet(DialogInterface.BUTTON_NEGATIVE,
            new Billet(GameManager.PREPARE_PID).put(20, 0));
        ctl().showGameDialog(new MPPlayDialog(1, 0));
        Screens.pump(300);
        View panel = a.findViewById(R.id.gameDialogCont);
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.findViewById(R.id.negativeButton).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertNotEquals(before, dealt(before));
    }

}
