/*
 * Base for a dialog description identified by getId, serializable both by Java serialization and
 * by the Streaming format under class id 2 and version 1. The stream form carries no fields here,
 * so a subclass with state must override write and read.
 */
package ru.belnotra.cardsdk.game;

import java.io.IOException;
import java.io.Serializable;

import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.Streaming;

public abstract class GameDialog implements Serializable, Streaming
{
    public static final long serialVersionUID = 1;

    public abstract int getId();

    public boolean isShowingLocalOnly()
    {
        return false;
    }

    @Override
    public byte getClassId()
    {
        return 2;
    }

    @Override
    public byte getClassVersion()
    {
        return 1;
    }

    @Override
    public void write( ArgsOutputStream os ) throws IOException
    {

    }

    @Override
    public void read( ArgsInputStream is ) throws IOException
    {

    }
}
