/*
 * Read-only house rules that a Thousand game consults: switches, some paired with a number (fines,
 * dark game, retakes), and the barrel limit. TContract answers each call by reading the agreement
 * preferences at that moment, or the MP server's values when they are set.
 */
package ru.belnotra.atlas.android.game.thousand.environment;

/**
 * Правила (соглашение) текущей игры; только чтение.
 */
public interface Contract {
	boolean hasTrumps1();
	boolean hasTrumps2();
	boolean hasTrumps3();
	boolean forbiddenTrumps4();

	boolean hasLimit1();
	boolean hasLimit2();
	boolean hasLimit3();
	boolean hasLimit4();
	boolean hasLimit5();
	int getLimit7();

	boolean hasFines1();
	/**
	 * In TContract a rule's number is stored under its key plus "i", e.g. "fines1i".
	 */
	int getFines1();
	boolean hasFines2();
	int getFines2();
	boolean hasFines3();
	boolean hasFines4();
	boolean hasFines5();
	boolean hasFines9();
	int getFines9();

	/**
	 * TContract parses this from a stored string, so a non-numeric value throws
	 * NumberFormatException.
	 */
	int getDistribution2();
	boolean hasDistribute8();

	boolean hasPainting1();
	boolean hasPainting4();
	boolean hasPainting5();
	boolean hasPainting6();
	boolean hasPainting7();

	boolean hasDark1();
	boolean hasDark2();
	boolean hasDark4();
	int getDark4();
	boolean hasDark5();
	boolean hasDark6();
	int getDark6();
	boolean hasDark7();

	boolean hasRetake1();
	int getRetake1();
	boolean hasRetake2();
	int getRetake2();
	boolean hasRetake3();
	boolean hasRetake4();
	boolean hasRetake5();
	boolean hasRetake6();

	/**
	 * Очки заказавшего, с которыми сравнивается заказ.
	 */
	int roundScorePlayerPlay(int score);
}
