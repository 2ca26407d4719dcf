package ru.belnotra.cardsdk.client.controller;

import android.net.Uri;

import ru.belnotra.cardsdk.client.ui.ListMenuItem;

/**
 * Controls the action bar and the side menu of a game screen.
 */
public interface IMenuManager
{
    // ---------- Action Bar

    /** плашка с кнопками для пользователя */
    boolean isOpenActionBar();
    /** действиме со стороны пользователя */
    void openActionBar(boolean open);

    void onEnabledActionBarItem(boolean enabled);

    ListMenuItem getActionBarItem(int position);

    /**
     * pos lists the action bar positions to refresh. Calling with no arguments passes an empty
     * array.
     */
    void updateActionBarOnUiThread(int... pos);

    // ---------- Menu's

    /** проверяем открыто ли боковое меню */
    boolean isOpenMenu();
    /** действиме со стороны пользователя */
    void openMenu(boolean open, int flag, boolean noMsg);

    /**
     * mask is a bit mask of what changed.
     */
    void updateConfiguration(int mask);

    void onCreate();

    /**
     * Paired with the activity's onResume and onDestroy.
     */
    void onResumeActivity();
    void onDestroyActivity();

    /**
     * отобразить кнопку входа
     * @param show
     */
    void setShowSignInButton(boolean show);

    /**
     * убрать элементы верхнего меню
     */
    void clearActionBarItems();

    /**
     * убираем в самом конце выхода из окна
     */
    void destroyMenu();

    void setPlayerInfo(String name, Uri image);
}
