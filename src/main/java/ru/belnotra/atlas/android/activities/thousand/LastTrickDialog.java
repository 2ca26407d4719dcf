/*
 * Shows the cards of the last trick inside an alert dialog. createBuilder inflates the layout and
 * reads a serialized LastTrick from the "data" bundle in the fragment arguments. For each pack id
 * in that trick, it draws the face image into the matching card view. The nested Builder creates
 * the fragment with the builder's arguments, which createBuilder later reads when the dialog is
 * built.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.android.widget.CardLayout;
import ru.belnotra.cardsdk.android.widget.CardView;
import ru.belnotra.cardsdk.android.widget.PackWrapper;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.IActivity;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.LastTrick;

/**
 * Диалог последней взятки.
 */
public class LastTrickDialog extends AlertDialogFragment {

    private static final String TAG = "LastTrickDialog";

    @Override
    protected AlertDialog.Builder createBuilder() {
        Activity activity = getActivity();
        LayoutInflater mInflater = LayoutInflater.from(activity);

        View view = mInflater.inflate(R.layout.thousand_last_trick, null);

        // Any exception while filling the cards is logged and swallowed, for example missing
        // arguments or an activity that is not an IActivity, so the dialog still opens with the
        // layout as inflated.
        try {
            IActivityController gsc = ((IActivity) activity).getActivityController(activity);
            Bundle data = this.getArguments().getBundle("data");
            LastTrick lastTrick = (LastTrick) data.getSerializable("lastTrick");
            int desc = gsc.getGameConfig().getDesignDeck();
            int dpi = App.i().getBaseCardDensityDpi();

            for (int i = 0; i < lastTrick.packList.length; i++) {
                // Card views are found by tag, so the layout must hold views tagged "card_0",
                // "card_1" and so on, one for each entry of packList.
                CardView cardView = (CardView) view.findViewWithTag("card_" + i);
                int packId = lastTrick.packList[i];
                int resId = PackWrapper.getImgFaceResId(packId);
                // A zero resource id means no face image is registered for this pack id yet.
                // createResId builds one for the current deck design, and then the id is looked up
                // again.
                if (resId == 0) {
                    PackWrapper.createResId(activity, packId, desc);
                    resId = PackWrapper.getImgFaceResId(packId);
                }
                CardLayout.refreshDrawable(cardView, resId, dpi, desc);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "createBuilder error ", e);
        }

        // The inflated view is attached even if filling the cards failed above.
        AlertDialog.Builder builder = super.createBuilder();
        builder.setView(view);
        return builder;
    }

    public static class Builder extends AlertDialogFragment.Builder {

        @Override
        public LastTrickDialog create() {
            LastTrickDialog fragment = new LastTrickDialog();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
