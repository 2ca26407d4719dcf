/* Stand-in for a result from the Atlas market app: nothing is ever sold, so it names design 0, no content and no credits spent. */
package ru.belnotra.cardsdk.android.atlas_market;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AtlasMarketResult {
    public String nameRef;
    public int design;
    public String id;
    public final List<String> outAcquiredContents = new ArrayList<>();
    public int outCredits;

    public AtlasMarketResult(Intent data) {}
}
