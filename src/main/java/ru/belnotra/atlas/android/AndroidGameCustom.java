/*
 * Supplies GameCustom with the background order from the content_bg_game_order array resource,
 * keeping the context's Resources in a public field for that lookup.
 */
package ru.belnotra.atlas.android;

import android.content.Context;
import android.content.res.Resources;

import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.customization.GameCustom;

public abstract class AndroidGameCustom extends GameCustom
{
  public Resources res;

  public AndroidGameCustom(Context context, Customization customization)
  {
    super(customization);
    res = context.getResources();
  }

  @Override
  public String[] getContentBgGameOrder()
  {
    return res.getStringArray(R.array.content_bg_game_order);
  }
}
