/*
 * The score, achievement step and unlock maps are keyed by string id and backed by ArrayMap. The
 * stream form writes them in that order under class id 0 and version 2.
 */
package ru.belnotra.cardsdk.game;

import android.support.v4.util.ArrayMap;

import java.io.IOException;
import java.util.Map;

import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.Streaming;

/** Holds pending score and achievement changes; packed and unpacked via the Streaming interface. */
public class AccomplishmentsOutbox implements Streaming
{
    public static final byte serialVersionUID = 2;

    public Map<String, Integer> score = new ArrayMap<String, Integer>();
    public Map<String, Integer> achievementSteps = new ArrayMap<String, Integer>();
    public Map<String, Boolean> achievementUnlocks = new ArrayMap<String, Boolean>();

    @Override
    public byte getClassId()
    {
        return 0;
    }

    @Override
    public byte getClassVersion()
    {
        return 2;
    }

    public void removeAll()
    {
        score.clear();
    }

    @Override
    public void write( ArgsOutputStream os ) throws IOException
    {
        os.writeStringIntMap( score );
        os.writeStringIntMap( achievementSteps );
        os.writeStringBoolMap( achievementUnlocks );
    }

    /**
     * Must read in the same order that write uses. Each map is replaced by the one the stream
     * returns, so earlier entries are dropped rather than merged.
     */
    @Override
    public void read( ArgsInputStream is ) throws IOException
    {
        score = is.readStringIntMap();
        achievementSteps = is.readStringIntMap();
        achievementUnlocks = is.readStringBoolMap();
    }
}
