/*
 * Routes a tap on a menu view to the game screen controller. The view's tag must hold a
 * MenuViewsItem, and taps on a missing, disabled or hidden item are dropped. Animated items play
 * their animation before appMenuSelected receives the item id and the view.
 */
package ru.belnotra.cardsdk.client.ui;

import android.view.View;

import ru.belnotra.cardsdk.client.controller.GameScreenController;

public class MenuItemClickListener implements View.OnClickListener
{
	private GameScreenController mGameScreenController;

	public MenuItemClickListener(GameScreenController gameScreenController)
	{
		mGameScreenController = gameScreenController;
	}

	@Override
	public void onClick(View v)
	{
		MenuViewsItem actionBarViews = (MenuViewsItem)v.getTag();
		ListMenuItem item = actionBarViews.menuItem;
		if( item == null || !item.isEnable() || !item.isVisible() ) return;
		if( item.isClickAnimated() )
			actionBarViews.startAnimation();
		mGameScreenController.appMenuSelected( item.getItemId(), v );
	}
}
