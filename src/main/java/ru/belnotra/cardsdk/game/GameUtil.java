/*
 * Draws random shuffle seeds from 1 to 999999 and shuffles byte arrays in place with a seeded
 * Fisher–Yates loop, so the same seed gives the same order.
 */
package ru.belnotra.cardsdk.game;

import java.util.Random;

public final class GameUtil
{
	private static final int RANGE_SEED = 999999;

	public static int nextShuffleSeed()
	{
		Random r = new Random();
		int val = r.nextInt(RANGE_SEED);
		val++; // 1..RANGE_SEED
		return val;
	}

	public static void shuffle(long seed, byte[] cards)
	{
		int cardCount = cards.length - 1;
		Random r = new Random(seed);
		for(int i = cardCount; i > 0; i--)
		{
			int c = r.nextInt(i + 1);
			byte tmp = cards[c];
			cards[c] = cards[i];
			cards[i] = tmp;
		}
	}
}
