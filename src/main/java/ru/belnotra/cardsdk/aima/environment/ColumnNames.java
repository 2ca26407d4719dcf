/*
 * Fixed integer codes for the kinds of board column: player, move, decks, trash, store, home,
 * column and trick areas.
 */
package ru.belnotra.cardsdk.aima.environment;

/**
 * Имена колонок доски
 */
public class ColumnNames {

	public static final int PLAYER = 0;

	public static final int MOVE = 1;

	public static final int DECK = 2;

	public static final int TRASH = 3;

	public static final int STORE = 4;

	public static final int HOME = 5;

	public static final int COLUMN = 6;

	public static final int CLOSEDDECK = 7;

	public static final int OPENDECK = 8;

	public static final int TRICK = 9;

}
