package ru.belnotra.cardsdk.client.controller;

import com.google.android.gms.analytics.Tracker;

/**
 * App-wide services: screen density and width, network state, analytics trackers and class lookup
 * by numeric id. The Controller keeps one instance per object and one in a static field.
 */
public interface IApp
{
    int getDensityDpi();

    /**
     * масштабирование карты (общее значение)
     */
    float	getDensity			();

    /**
     * базовое масштабирование карты (метка на которую нужно ориентироваться)
     */
    int getBaseCardDensityDpi();

    /**
     * показатель <b>over128Dp</b>
     */
    String getSw			();

    /**
     * Screen width in dp and in px; getSw is the string form.
     */
    int getSwInDp			();
    int getSwInPx			();

    boolean isDebug();
    boolean isNetworkConnected();

    // Метки, используемые для ведения аналитики.

    enum TrackerName
    {
        /**
         * переменная для отправки отслеживающей аналитики
         */
        APP_TRACKER,

        /**
         * глобальный переменная для отправки отслеживающей аналитики
         */
        GLOBAL_TRACKER,

        /**
         * переменная для отправки отслеживающей покупок в приложении
         */
        ECOMMERCE_TRACKER
    }

    /**
     * One Tracker per TrackerName.
     */
    Tracker getTracker(TrackerName trackerId);

    /**
     * Declared to throw IllegalArgumentException, so callers must handle an id with no class.
     */
    Class getClassById(int classId) throws IllegalArgumentException;
}
