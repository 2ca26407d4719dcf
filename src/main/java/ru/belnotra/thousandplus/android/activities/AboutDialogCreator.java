/*
 * Builds the view for the about dialog. The constructor takes the game screen controller and reads
 * the customization from its controller. getView then inflates the about layout on the game
 * screen's context and fills its text with the app label and the version name.
 */
package ru.belnotra.thousandplus.android.activities;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.thousandplus.android.R;

public final class AboutDialogCreator extends AlertDialogCreator
{
  private GameScreenController gameScreenController;

  /**
   * The customization field is set here even though it is declared at the end of the class, and
   * getView relies on it being set.
   */
  public AboutDialogCreator(GameScreenController gameScreenController)
  {
    this.gameScreenController = gameScreenController;
    Controller controller = gameScreenController.getController();
    customization = controller.getCustomization();
  }

  @Override
  public View getView()
  {
    Context context = (Context)gameScreenController.getGameScreen();
    Resources res = context.getResources();
    String appName = res.getString(context.getApplicationInfo().labelRes);
    View aboutCont = LayoutInflater.from(context).inflate(R.layout.about, null);
    TextView bodyText = (TextView)aboutCont.findViewById(R.id.text);
    // The styled about text is turned into HTML so that the plain placeholders can be replaced
    // while bold, links and other markup survive the round trip back through fromHtml.
    String str = Html.toHtml((Spanned)res.getText(R.string.about_text)).replace("app_name_value", appName);
    bodyText.setText(Html.fromHtml(str.replace("version_value", customization.getVersionName())));
    return aboutCont;
  }

  private Customization customization;
}
