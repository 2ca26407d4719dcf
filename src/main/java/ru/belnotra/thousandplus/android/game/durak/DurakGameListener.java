/*
 * Callbacks the durak game uses to drive its screen: game over, deck count, dialogs, action bar
 * items, trump display, card container layout, move prompts, move direction and view setup. It
 * also holds integer message ids in the 1000 range.
 */
package ru.belnotra.thousandplus.android.game.durak;

import java.util.Collection;

import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.GameListener;

/**
 * Слушатель игрового процесса дурака. Также задаёт идентификаторы сообщений.
 */
public interface DurakGameListener extends GameListener {

	/**
	 * These ids are plain constants; nothing in this interface ties them to its methods.
	 */
	public static final int SHOW_TYPEYOURMOVE_MID = 1000;

	public static final int SET_SCREENMENUBUTTON_MID = 1001;

	public static final int SHOW_GAMEDIALOG_MID = 1002;

	public static final int SHOW_DIRECTIONMOVE_MID = 1004;

	public static final int SET_PLAYERBAR_MID = 1005;

	public static final int SET_DECLARINGTRUMP_MID = 1006;

	public static final int GAMEOVER_MID = 1007;

	public static final int SET_DECKCOUNT_MID = 1009;

	public static final int SCREENMENU_SELECTED_MID = 1010;
	
	public abstract void gameOver(int looser);

	@Override
	public abstract void playSound(int id);

	public abstract void setDeckCount(int countCards);

	public abstract void showGameDialog(GameDialog gameDialog);

	/**
	 * Метод для установки пункта меню действий.
	 */
	public abstract void setActionBarItem(int action, int whatToShow, boolean refresh);

	/**
	 * Receives the whole status; the trump suit is read from it through getSuitTrump.
	 */
	public abstract void setDeclaringTrump(DurakStatus status);

	public abstract void relayoutCardContainer(int smartId);

	public abstract void showTypeYourMove(int smartId, int handId, boolean showForward, boolean showChildLeft);

	/**
	 * Показать направление ходов
	 * @param status параметры статуса
	 */
	public abstract void showDirectionMove(Collection<Integer> aryHandHomes, DurakStatus status);

	/**
	 * Инициализировать представления игры.
	 */
	public abstract void initViews(boolean first);

}
