/*
 * Supplies the body of a help alert dialog by reading a raw resource, given by helpId, as UTF-8
 * HTML. It renders the text through Html.fromHtml into the TextView of the help layout. The game
 * screen from the controller serves as the Context for resources and inflation.
 */
package ru.belnotra.thousandplus.android.activities;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.thousandplus.android.R;

public final class HelpDialogCreator extends AlertDialogCreator {

    private static final String TAG = "HelpDialogCreator";

    private GameScreenController gameScreenController;
    private int helpId;

    public HelpDialogCreator(GameScreenController gameScreenController, int helpId) {
        this.gameScreenController = gameScreenController;
        this.helpId = helpId;
    }

    @Override
    public View getView() {
        Context context = (Context) gameScreenController.getGameScreen();
        String res;
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(helpId);
            // The buffer is sized from available() and filled with a single read call.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            res = new String(buffer, "utf-8");
        } catch (IOException e) {
            // On a read error a fixed page is shown, so the dialog still opens.
            res = "<html><body>File not found</body></html>";
            Log.e(TAG, "showHelpScreen open raw resourse error ", e);
        } finally {
            // The stream is closed on both paths, and a failed close is ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }

        View helpCont = LayoutInflater.from(context).inflate(R.layout.help, null);

        TextView helpText = ((TextView) helpCont.findViewById(R.id.help_text));
        helpText.setText(Html.fromHtml(res));

        return helpCont;
    }

}
