package ru.belnotra.cardsdk.util;

/**
 * Each Streaming type returns one of these from getClassId, so two types must never share a value.
 * 17 and 20 are not assigned here.
 */
public class ClassIds {
  
  /** Исходящие сообщения достижения */
  public static final byte ACCOMPLISHMENTS_OUTBOX = 0;
  /** Покупка */
  public static final byte BILLET = 1;
  /** Сообщение с информацией для игрового диалога */
  public static final byte GAME_DIALOG = 2;
  /** Сообщение с информацией об игровом поле для одиночной игры */
  public static final byte GAME_FIELDS = 3;
  /** Ход */
  public static final byte MOVE = 4;
  /** Список ходов */
  public static final byte MOVE_LOG = 5;
  /** Список параметров синхронизации для многопользовательской игры */
  public static final byte MP_GAME_FIELDS = 6;
  public static final byte RATE_MANAGER = 7;
  /** Список игровых рейтингов */
  public static final byte RATE = 8;
  /** Хранилище игрового времени */
  public static final byte STOPWATCH = 9;
  /** Ответ на сообщение */
  public static final byte RESPONSE = 10;
  /** Профиль */
  public static final byte PROFILE = 11;
  /** Данные для переноса соединения*/
  public static final byte RELOCATE_DATA = 12;
  /** Конкретный участок для переноса */
  public static final byte RELOCATE_ITEM = 13;
  public static final byte FLY_ACTION = 14;
  public static final byte MOVE_ACTION = 15;
  public static final byte DEFAULT_RESPONSES_INITCLIENT = 16;
  /**
   * Declared int rather than byte, so it needs a cast wherever a byte id is expected.
   */
  public static final int LAST_TRICK = 18;
  public static final byte TRICK = 19;
  public static final byte REFEREE = 21;
  public static final byte REFEREE_STANDARD = 22;
  public static final byte SOLITAIRE_STATUS = 23;
  public static final byte MPPLAY_ARGS_DIALOG = 24;
  public static final byte PLAY_DIALOG = 25;
  public static final byte MP_PLAY_DIALOG = 26;
  public static final byte WATCH_COUNT = 27;
  
}
