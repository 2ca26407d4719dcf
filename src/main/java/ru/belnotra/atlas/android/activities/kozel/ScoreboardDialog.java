/*
 * Shows the scoreboard of a two-player game as card images plus score text in an alert dialog
 * fragment. Builder.create attaches the builder's arguments, and createBuilder later reads the
 * nested "data" Bundle, holding a byte array "playerGameScore" and an optional short array
 * "playerScore". For each player createPacks picks one or two cards and the vertical overlap
 * between them, CardLayout.addCards fills the player's CardLinearLayout, and createText formats
 * the score. Any exception while filling the views is only logged, so the dialog still opens with
 * whatever parts were already filled.
 */
package ru.belnotra.atlas.android.activities.kozel;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.widget.CardLinearLayout;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.CardLayout;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.IActivity;
import ru.belnotra.cardsdk.client.controller.IActivityController;

public class ScoreboardDialog extends AlertDialogFragment
{
    private static final String TAG = "ScoreboardDialog";

    public static class Builder extends AlertDialogFragment.Builder
    {
        @Override
        public ScoreboardDialog create()
        {
            ScoreboardDialog dialog = new ScoreboardDialog();
            dialog.setArguments(args);
            return dialog;
        }
    }

    @Override
    protected AlertDialog.Builder createBuilder()
    {
        Activity context = getActivity();
        LayoutInflater mInflater = LayoutInflater.from(context);
        ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.kozel_scoreboard, null);

        try
        {
            IActivityController gsc = ((IActivity) context).getActivityController(context);
            Bundle data = getArguments().getBundle("data");
            byte[] playerGameScore = data.getByteArray("playerGameScore");
            short[] playerScores = data.getShortArray("playerScore");

            int designDeck = gsc.getGameConfig().getDesignDeck();
            int cardDensityDpi = App.i().getBaseCardDensityDpi();
            // Fixed at two players: only indexes 0 and 1 of both arrays are read.
            for (int i = 0; i < 2; i++)
            {
                ArrayList<Integer> packs = new ArrayList<Integer>();
                float overlapY = createPacks(i, playerGameScore[i], packs);
                CardLinearLayout cardLayout = (CardLinearLayout) view.findViewById(getResId(i));
                cardLayout.setOverlapY(overlapY);
                CardLayout.addCards(cardLayout, packs, cardDensityDpi, designDeck);

                // createPacks always adds at least one card, so index 0 exists; the layout's
                // minimum height is set to twice that card's drawable height.
                ImageView imageView = cardLayout.getCardViewAt(0);
                cardLayout.setMinimumHeight(
                        imageView.getDrawable().getMinimumHeight() * 2);

                TextView playerScoreView = (TextView) view.findViewById(getPlayerScoreResId(i));
                // -1 marks a missing round score so createText prints only the game score.
                short playerScore = -1;
                if (playerScores != null)
                {
                    playerScore = playerScores[i];
                }
                playerScoreView.setText(createText(playerGameScore[i], playerScore));
                playerScoreView.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "createBuilder error ", e);
        }

        AlertDialog.Builder builder = super.createBuilder();
        builder.setView(view);
        return builder;
    }

    private static CharSequence createText(int playerGameScore, int playerScore)
    {
        SpannableStringBuilder buf = new SpannableStringBuilder();
        // For a game score of 4 and round score 31 the text is a bold "4" at 1.2 times size
        // followed by plain " (31)".
        SpannableString spanText = new SpannableString(String.valueOf(playerGameScore));
        int len = spanText.length();
        spanText.setSpan(new StyleSpan(Typeface.BOLD), 0, len, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        spanText.setSpan(new RelativeSizeSpan(1.2f), 0, len, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        buf.append(spanText);
        if (playerScore > -1)
        {
            buf.append(" (").append(String.valueOf(playerScore)).append(")");
        }
        return buf;
    }

    private static float createPacks(int player, int score, Collection<Integer> resultPacks)
    {
        float overlapY;

        // The first card always gets attribute 4096 set, and attribute 8192 set only when the
        // score is non-zero.
        int pack = UCard.getCard(5, (player == 0) ? 1 : 0);
        pack = Pack.setAttr(pack, 4096, true);
        resultPacks.add(Pack.setAttr(pack, 8192, score != 0));

        // Scores 0 and 6 need a single card and overlap 1.0; other scores add a second card.
        if (score == 6 || score == 0)
        {
            overlapY = (1.0f);
        }
        else
        {
            pack = UCard.getCard(5, (player == 0) ? 2 : 3);
            pack = Pack.setAttr(pack, 4096, true);
            // The overlap grows in steps of one sixth: score 3 gives 3/6 = 0.5 with attribute 8192
            // cleared on the second card, and score 9 gives (9 - 6)/6 = 0.5 with it set.
            if (score < 6)
            {
                resultPacks.add(Pack.setAttr(pack, 8192, false));
                overlapY = (score) * (1.0f / 6);
            }
            else
            {
                resultPacks.add(Pack.setAttr(pack, 8192, true));
                overlapY = (score - 6) * (1.0f / 6);
            }
        }
        return overlapY;
    }

    /**
     * Any player other than 0 maps to the player1 view, and getPlayerScoreResId below follows the
     * same rule.
     */
    private static int getResId(int player)
    {
        int resId;
        switch (player)
        {
            case 0:
                resId = R.id.player0;
                break;
            default:
                resId = R.id.player1;
                break;
        }
        return resId;
    }

    private static int getPlayerScoreResId(int player)
    {
        int resId;
        switch (player)
        {
            case 0:
                resId = R.id.scorePlayer0;
                break;
            default:
                resId = R.id.scorePlayer1;
                break;
        }
        return resId;
    }
}
