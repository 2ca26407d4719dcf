package ru.belnotra.atlas.android.game.thousand;

import ru.belnotra.atlas.android.game.thousand.environment.Contract;

/**
 * Contract over the agreement preferences. Values are read on every call, so a changed agreement
 * or the MP server's one (setMpRemote) applies at once. A rule "x" is a flag stored under "x",
 * its number under "x" + "i" (CheckAndNumberPreference).
 */
class TContract implements Contract {
	private final TContractConfiguration mCfg;

	TContract(TContractConfiguration cfg) {
		mCfg = cfg;
	}

	private boolean b(String key) {
		return mCfg.getBool(key);
	}

	private int i(String key) {
		return mCfg.getInt(key + "i");
	}

	@Override public boolean hasTrumps1() { return b("trumps1"); }
	@Override public boolean hasTrumps2() { return b("trumps2"); }
	@Override public boolean hasTrumps3() { return b("trumps3"); }
	@Override public boolean forbiddenTrumps4() { return b("trumps4"); }

	@Override public boolean hasLimit1() { return b("limit1"); }
	@Override public boolean hasLimit2() { return b("limit2"); }
	@Override public boolean hasLimit3() { return b("limit3"); }
	@Override public boolean hasLimit4() { return b("limit4"); }
	@Override public boolean hasLimit5() { return b("limit5"); }
	/** The barrel; the agreement screen has no setting for it. */
	@Override public int getLimit7() { return 880; }

	@Override public boolean hasFines1() { return b("fines1"); }
	@Override public int getFines1() { return i("fines1"); }
	@Override public boolean hasFines2() { return b("fines2"); }
	@Override public int getFines2() { return i("fines2"); }
	@Override public boolean hasFines3() { return b("fines3"); }
	@Override public boolean hasFines4() { return b("fines4"); }
	@Override public boolean hasFines5() { return b("fines5"); }
	@Override public boolean hasFines9() { return b("fines9"); }
	@Override public int getFines9() { return i("fines9"); }

	@Override public int getDistribution2() { return Integer.parseInt(mCfg.getString("distribution2")); }
	@Override public boolean hasDistribute8() { return b("distribute8"); }

	@Override public boolean hasPainting1() { return b("painting1"); }
	@Override public boolean hasPainting4() { return b("painting4"); }
	@Override public boolean hasPainting5() { return b("painting5"); }
	@Override public boolean hasPainting6() { return b("painting6"); }
	@Override public boolean hasPainting7() { return b("painting7"); }

	@Override public boolean hasDark1() { return b("dark1"); }
	@Override public boolean hasDark2() { return b("dark2"); }
	@Override public boolean hasDark4() { return b("dark4"); }
	/** The dark game's stake; the screen has only the switch. */
	@Override public int getDark4() { return 120; }
	@Override public boolean hasDark5() { return b("dark5"); }
	@Override public boolean hasDark6() { return b("dark6"); }
	@Override public int getDark6() { return i("dark6"); }
	@Override public boolean hasDark7() { return b("dark7"); }

	@Override public boolean hasRetake1() { return b("reshuffle1"); }
	@Override public int getRetake1() { return i("reshuffle1"); }
	@Override public boolean hasRetake2() { return b("reshuffle2"); }
	@Override public int getRetake2() { return i("reshuffle2"); }
	@Override public boolean hasRetake3() { return b("reshuffle3"); }
	@Override public boolean hasRetake4() { return b("reshuffle4"); }
	@Override public boolean hasRetake5() { return b("reshuffle5"); }
	@Override public boolean hasRetake6() { return b("reshuffle6"); }

	/** The bidder's points count as taken. */
	@Override
	public int roundScorePlayerPlay(int score) {
		return score;
	}
}
