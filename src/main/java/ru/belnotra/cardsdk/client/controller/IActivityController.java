package ru.belnotra.cardsdk.client.controller;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.example.games.basegameutils.GameHelper;

import java.util.Collection;

import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.android.widget.CContainers;
import ru.belnotra.cardsdk.android.widget.LockedOnAction;
import ru.belnotra.cardsdk.android.widget.animation.RelocateData;
import ru.belnotra.cardsdk.client.configuration.AccumulatedStatistics;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.cardsdk.game.GameFields;
import ru.belnotra.cardsdk.game.IGamePlayMechanics;

/**
 * Данный класс создает локальные ресурсы необходимые для определенной игре в рамках одного {@code Activity} и
 * отвечает за взаимодействие между ними
 */
public interface IActivityController extends IContextController, DialogOnClickListener, GameHelper.GameHelperListener,
        View.OnTouchListener
{
	/**
	 * вам выбрать тему вашего приложения из стандартных {@link android.R.style}
	 */
	int getCurrentThemeId();
	/** определить стандартную тему,от которой будет наследоваться ваша тема */
	void setCurrentThemeId(int id);

	// -------------------------------

	SparseArray<IFragmentController> getFragmentControllers();

	/**
	 * Menu and action bar manager for this game screen.
	 */
	IMenuManager getMenuManager();

    /**
     * Multiplayer manager for this screen. Its setOnlineGameInProgress calls back into
     * invalidateKeepScreenOn, and its wait timer shows toasts through showToast.
     */
    OnlineManager getOnlineManager();

	// --------------------------------

	int getGameId();

	/**
	 * Id of the fragment holding the game field. The chat has its own id from getChatFragmentId.
	 */
	int getGameFragmentId();

	/** получить {@code id} {@link IFragment} в котором расположен чат */
	int getChatFragmentId();

	/**
	 * Page index, kept alongside onCurrentItemPage when setPagingGameScreen is on.
	 */
	int getCurrentItemPage();

	// --------------------------------

	boolean allowedEditProfile(int playerIdx);

	// ---------------------------------

	void setMainView(int viewId, ViewGroup mainView);

    /**
     * вернуть {@link ViewGroup} являющуюся родителем всех элементов меню
     */
    ViewGroup getGameMainView();

    /**
     * меняет свойство вслушивания обработчика на нажатие экрана {@code events dispatching}
     */
    void setGameArenaView(ViewGroup gameArenaView);

    /**
     * @param gm
     *            {@link IGamePlayMechanics} содержащий игровую механику
     */
    void setGameManager(IGamePlayMechanics gm);

    /**
     * @return {@link IGamePlayMechanics} содержащий игровую механику
     */
    IGamePlayMechanics getGamePlayMechanics();

	// -------------- App Setting

	/** создает игровой интерфейс и предметы необходимые для запуска,updateConfiguration,onRestoreInstanceState */
	void onCreate(Activity activity, Bundle savedInstanceState);

	void onFinishActivity();

	/** Устанавливаем временное ограничение для разблокировки экрана */
	void invalidateKeepScreenOn();

	// ----------------------------------

	boolean isMPClient();

	/**
	 * isMPClient and isMPServer tell which side of a multiplayer game this screen plays.
	 */
	boolean isMPServer();


	/**
	 * переход на указанный номер экрана
	 *
	 * @param id
	 *            номер экрана, который необходимо отобразить
	 */
	void showScreen(IActivityController screenController, int id);

	/** переключатель больших экранов */
	void setFullScreen(boolean fullScreen);

	void setBackground(Drawable first, Drawable second);

	// -------------- DragMod

	void setActivationDragMode(boolean activationDragMode);

	// ---------------

	/** перемещает подборку карта так,чтобы её можно вместить */
	void relocateCardViews(Collection<Integer> targetPlayers, RelocateData data);

	/**
	 * index is the same player hand number used by getProfile and setProfile.
	 */
	String getPlayerNameById(int index);

	void onProfileChanged();

	/**
	 * @param index
	 *            номер рук игрока
	 * @return объект содержащий данный игрока
	 */
	ProfileManager.Profile getProfile(int index);

	/**
	 * @param id
	 *            - номер рук игрока
	 * @param profile
	 *            - сама информация,которой мы присваиваем какому-то игроку
	 */
	void setProfile(int id, ProfileManager.Profile profile);

    // --------------

    int getCardDensityDpi();

	/**
	 * rate is passed along with the sound id. Card sounds and other sounds go through separate
	 * calls.
	 */
	void playCardSound(int idSound, float rate);

	void playSound(int idSound, float rate);

    // --------------

    /**
     * отобразить сообщение
     */
    void showToast(CharSequence message);

    /**
     * все данные, которые необходимо сохранить будут сохранены в {@link AccumulatedStatistics}
     */
    AccumulatedStatistics getAccumulatedStatistics();

    /** информация о последней игре */
    GameConfig getGameConfig();

    /** информация о кастомизации содержимого игры */
    GameCustom getGameCustom();

    /**
     * The Controller stores this object under getGameId(). That id must stay fixed while
     * registered, and a second controller with the same id replaces the first.
     */
    Controller getController();

    CContainers getCardContainers();

    /** запуск игры */
    void startGame(int startMode);

	// --------------

	/** обьект управляющий отображением постраничных */
	void setPagingGameScreen(boolean value);

	// ------------------

	void fillCardCont(GameFields gameFields, Runnable onCreateCardViewsListener);

    /**
     * Applies window insets to the given view.
     */
    void applyWindowInsets(View view);

    boolean onKeyUp(int keyCode, KeyEvent event);
    /**
     * Key events forwarded from the activity. Return true when the event is consumed, as in the
     * activity's own key callbacks.
     */
    public boolean onKeyLongPress(int keyCode, KeyEvent event);

	// ------------

	/** получено разрешение от сервера, для запуска менеджера игры */
	void onPermitGameManager();


    /**
     * statisticId selects which statistics screen to show.
     */
    void showStatisticScreen(int statisticId);

    LockedOnAction getCardDoubleClickListener();

    boolean hasDragMod();
}
