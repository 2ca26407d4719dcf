package ru.belnotra.cardsdk.client.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Lifecycle, network and presentation callbacks that the owning activity or fragment forwards in
 * its own order.
 */
public interface IContextController
{
	Activity getActivity();

	// --------------- Activity Event's ---------------

	void onActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * начало работы
	 */
	void onStart();

	/**
	 * FragmentController pauses and resumes its ads in these two callbacks.
	 */
	void onPause();

	void onResume();



	/**
	 * завершение деятельности
	 */
	void onStop();

	/**
	 * FragmentController releases its ad controller here, so no further callbacks should follow.
	 */
	void onDestroy();

	void onSaveInstanceState(Bundle outState);

	/**
	 * Запускается когда пользователь изменяет оборудование,как пример выдвигает клавиатуру
	 */
	void onConfigurationChanged(Configuration newConfig);

	// --------------- Network Available Event's ---------------
	/**
	 * Обрабатываем состояние сети: подключен либо подключение разорвано
	 */
	void onNetConnected();
    /**
     * Counterpart of onNetConnected, called when the connection is lost.
     */
    void onNetNotAvailable();

	// --------------- Presentation Event's ---------------

	void updateConfiguration(Configuration newConfig);

	/**
	 * Запретить нажатия на игровые объекты.
	 */
	void onLockUi(boolean isLock);

	/**
	 * Запретить дотрагиваться игровым объектам,которые находятся в интервале от playerFrom до playerTo
	 *
	 * @param playerFrom
	 *            начальный номер рук игроков
	 * @param playerTo
	 *            конечный номер рук игроков
	 */
	void onLockUi(int playerFrom, int playerTo, boolean absolutely, boolean runInBaseThread);

	/**
	 * {@link android.view.View}.{@link android.view.View#onWindowFocusChanged(boolean)}
	 */
	void onWindowFocusChanged(boolean hasFocus);

	/**
	 * {@link android.support.v4.view.ViewPager}.{@link android.support.v4.view.ViewPager.OnPageChangeListener#onPageSelected(int)}
	 */
	void onCurrentItemPage(int value);
}
