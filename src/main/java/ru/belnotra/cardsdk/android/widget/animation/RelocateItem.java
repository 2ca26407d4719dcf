/*
 * Pairs the packed card values before and after a move with the FlyAction that describes the
 * flight. It streams them under class id 13, version 1, as two ints followed by the nested action
 * written through writeStreaming.
 */
package ru.belnotra.cardsdk.android.widget.animation;

import java.io.IOException;
import java.io.Serializable;

import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.Streaming;

/**
 * Сlass for storing and passing a list of animation data to move objects
 */
public class RelocateItem implements Serializable, Cloneable, Streaming {

    public static final long serialVersionUID = 1L;

    /**
     * RotateCardsUiTask uses fromPack to find the stored view in PackWrapper, and toPack as the
     * face set on it.
     */
    public int fromPack;

    public int toPack;

    /**
     * Its fromX and fromName locate the source CardLayout for rotation tasks.
     */
    public FlyAction flyAction;

    /**
     * @return
     * @see ru.belnotra.cardsdk.util.Streaming#getClassId()
     */
    @Override
    public byte getClassId() {
        return 13;
    }

    /**
     * @return
     * @see ru.belnotra.cardsdk.util.Streaming#getClassVersion()
     */
    @Override
    public byte getClassVersion() {
        return 1;
    }

    public RelocateItem() {
        super();

    }

    @Override
    public RelocateItem clone() {
        // The copy is shallow, so the clone shares the same FlyAction instance. The class
        // implements Cloneable, so Object.clone does not throw here and null is not returned.
        RelocateItem ri = null;
        try {
            ri = (RelocateItem) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return ri;
    }

    /**
     * @param out
     * @throws IOException
     * @see ru.belnotra.cardsdk.util.Streaming#write(ru.belnotra.cardsdk.util.ArgsOutputStream)
     */
    @Override
    public void write(ArgsOutputStream out) throws IOException {

        out.writeInt(fromPack);
        out.writeInt(toPack);
        out.writeStreaming(flyAction);
    }

    /**
     * @param in
     * @throws IOException
     * @see ru.belnotra.cardsdk.util.Streaming#read(ru.belnotra.cardsdk.util.ArgsInputStream)
     */
    @Override
    public void read(ArgsInputStream in) throws IOException {
        // Reads in the order write uses: fromPack, toPack, then the nested action cast to
        // FlyAction.
        fromPack = in.readInt();
        toPack = in.readInt();
        flyAction = (FlyAction) in.readStreaming();
    }
}
