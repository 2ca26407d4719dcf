/*
 * Fills the activity's in-layout dialog container with a title, body and two-button view built
 * from its public fields, then makes the container visible. Callers set title, bodyText and the
 * button text ids before running it. Each button click hides the container and passes the matching
 * DialogInterface button constant to the game mechanics' onDialogAction. The container is looked
 * up once in the constructor, so the activity must already have a layout that contains it.
 */
package ru.belnotra.atlas.android.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.IGamePlayMechanics;

public class PlayDialogUiTask implements Runnable {
    private static final String TAG = "PlayDialogUiTask";
    private IActivityController mAc;
    public CharSequence title;
    public CharSequence bodyText;
    /**
     * A text id of 0, here or in negativeButtonTextId, hides that button.
     */
    public int positiveButtonTextId;
    public int negativeButtonTextId;
    public static final boolean DEBUG = App.i().DEBUG;
    private ViewGroup mGameDialogCont;
    
    /**
     * Binds one DialogInterface button constant to a button, so the game mechanics can tell which
     * choice was made.
     */
    private class PlayDialogButtonListener implements View.OnClickListener {
        int mButtonKey;
        
        public PlayDialogButtonListener(int buttonKey) {
            mButtonKey = buttonKey;
        }

        @Override
        public void onClick(View v) {
            if (DEBUG) Log.d(TAG, "PlayDialogButtonListener onClick ");
            // The first click hides the container, so later taps such as a double tap return here
            // and onDialogAction fires only once per showing.
            if (mGameDialogCont.getVisibility() != View.VISIBLE) {
                if (DEBUG) Log.d(TAG,
                    "PlayDialogButtonListener Visibility = " + mGameDialogCont.getVisibility());
                return;
            }
            mGameDialogCont.setVisibility(View.GONE);
            IGamePlayMechanics playMechanics = mAc.getGamePlayMechanics();
            // If there are no game mechanics, the dialog is still hidden but no action is
            // reported.
            if (playMechanics != null) playMechanics.onDialogAction(mButtonKey);
        }
    }

    public PlayDialogUiTask(final IActivityController ac) {
        mAc = ac;
        // findViewById returns null if the activity's content view lacks this id or is not yet
        // set, and run() would then fail on that null container.
        mGameDialogCont = (ViewGroup) mAc.getActivity().findViewById(R.id.gameDialogCont);
    }

    @Override
    public void run() {
        if (DEBUG) Log.d(TAG, "PlayDialogUiTask runPrepare");
        final Activity activity = mAc.getActivity();
        final LayoutInflater mInflater = LayoutInflater.from(activity);
        final View view = mInflater.inflate(R.layout.game_dialog_title_text_2button, null);
        // Clearing the container first makes a repeated run replace the earlier dialog instead of
        // stacking a second one.
        mGameDialogCont.removeAllViews();
        mGameDialogCont.addView(view);
        final TextView title = (TextView) view.findViewById(R.id.title);
        final View divTitle = view.findViewById(R.id.divTitle);
        final TextView bodyText = (TextView) view.findViewById(R.id.bodyText);
        
        final Button positiveButton = (Button) view.findViewById(R.id.positiveButton);
        final Button negativeButton = (Button) view.findViewById(R.id.negativeButton);
        
        // A null title hides both the title and its divider, leaving only the body and buttons.
        if (this.title != null) {
            title.setVisibility(View.VISIBLE);
            divTitle.setVisibility(View.VISIBLE);
            title.setText(this.title);
        } else {
            title.setVisibility(View.GONE);
            divTitle.setVisibility(View.GONE);
        }
        
        if (negativeButtonTextId != 0) {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setOnClickListener(
                new PlayDialogButtonListener(DialogInterface.BUTTON_NEGATIVE));
            negativeButton.setText(negativeButtonTextId);
        } else {
            negativeButton.setOnClickListener(null);
            negativeButton.setVisibility(View.GONE);
        }
        
        if (positiveButtonTextId != 0) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setOnClickListener(
                new PlayDialogButtonListener(DialogInterface.BUTTON_POSITIVE));
            positiveButton.setText(positiveButtonTextId);
        } else {
            positiveButton.setOnClickListener(null);
            positiveButton.setVisibility(View.GONE);
        }
        // bodyText is set without a null check.
        bodyText.setText(this.bodyText);
        // Visibility is set last, once all the content is in place, and it also re-enables the
        // click handling that the listener guards with this check.
        mGameDialogCont.setVisibility(View.VISIBLE);
    }
}
