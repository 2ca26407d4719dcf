/*
 * Extends MoveAction with source and destination names and face values, describing one card flight
 * that can be streamed, cloned, printed or turned around. write and read add the four extra fields
 * after the superclass data in one fixed order, under class id 14, version 1. Reversal comes both
 * as an in-place swap and as copying factories for one action or a list.
 */
package ru.belnotra.cardsdk.android.widget.animation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.belnotra.cardsdk.aima.environment.MoveAction;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;

public class FlyAction extends MoveAction implements Cloneable{
    
    public static final long serialVersionUID = 1l;


    /**
     * RotateCardsUiTask pairs fromName with fromX in CardLayout.getKey to find the source layout.
     */
    public int fromName;
    public int toName;
    /**
     * Face values stay 0 unless assigned directly, because no constructor sets them.
     */
    public int fromFace;
    public int toFace;

    /**
     * @return
     * @see ru.belnotra.cardsdk.util.Streaming#getClassId()
     */
    @Override
    public byte getClassId() {
        return 14;
    }

    /**
     * @return
     * @see ru.belnotra.cardsdk.util.Streaming#getClassVersion()
     */
    @Override
    public byte getClassVersion() {
        return 1;
    }


    public FlyAction() {
    }

    public FlyAction(int fromX, int fromY, int toX, int toY, int fromName, int toName) {
        this.fromX = fromX;
        this.fromY = fromY;
        this.toX = toX;
        this.toY = toY;
        this.fromName = fromName;
        this.toName = toName;
    }

    public FlyAction(MoveAction ma, int fromName, int toName) {
        this(ma.fromX, ma.fromY, ma.toX, ma.toY, fromName, toName);
    }

    public FlyAction(int fromX, int toX, int fromName, int toName) {
        // Both Y coordinates become -1 when only X positions are given.
        this(fromX, -1, toX, -1, fromName, toName);
    }

    /**
     * Constructor
     *
     * @param x
     * @param name
     */
    public FlyAction(int x, int name) {
        // Source and destination get the same X and name, and both Y values are -1.
        this(x, x, name, name);
    }

    /**
     * true writes the source triple and false writes the destination triple; faces are left
     * unchanged.
     */
    public void set(int x, int y, int name, boolean from) {
        if (from) {
            fromX = x;
            fromY = y;
            fromName = name;
        } else {
            toX = x;
            toY = y;
            toName = name;
        }
    }

    /**
     * @param out
     * @throws IOException
     * @see ru.belnotra.cardsdk.util.Streaming#write(ru.belnotra.cardsdk.util.ArgsOutputStream)
     */
    @Override
    public void write(ArgsOutputStream out) throws IOException {
        // Superclass fields go first, matching read, which calls super.read before reading the
        // four bytes in this same order.
        super.write(out);
        out.writeByte(fromName);
        out.writeByte(toName);
        out.writeByte(fromFace);
        out.writeByte(toFace);
    }

    /**
     * @param in
     * @throws IOException
     * @see ru.belnotra.cardsdk.util.Streaming#read(ru.belnotra.cardsdk.util.ArgsInputStream)
     */
    @Override
    public void read(ArgsInputStream in) throws IOException {
        super.read(in);
        fromName = in.readByte();
        toName = in.readByte();
        fromFace = in.readByte();
        toFace = in.readByte();
    }


    public static FlyAction createReverse(FlyAction ma) {
        // Only the eight from/to fields are swapped into a new instance; any other MoveAction
        // state keeps its default and is not copied.
        final FlyAction reverseAction = new FlyAction();

        reverseAction.fromName = ma.toName;
        reverseAction.fromX = ma.toX;
        reverseAction.fromY = ma.toY;
        reverseAction.fromFace = ma.toFace;

        reverseAction.toName = ma.fromName;
        reverseAction.toX = ma.fromX;
        reverseAction.toY = ma.fromY;
        reverseAction.toFace = ma.fromFace;

        return reverseAction;
    }

    public static List<FlyAction> createReverse(List<FlyAction> flyList) {
        // The output keeps the input order: each element is reversed, not the sequence.
        final List<FlyAction> reverseList = new ArrayList<>(flyList.size());
        for (final FlyAction flyAction : flyList) {
            reverseList.add(createReverse(flyAction));
        }
        return reverseList;
    }

    @Override
    public FlyAction clone() {
        // Every field added here is an int, so the shallow copy from super.clone copies them
        // fully.
        return (FlyAction) super.clone();
    }

    /**
     * @return
     * @see ru.belnotra.cardsdk.aima.environment.MoveAction#describeAttributes()
     */
    @Override
    public String describeAttributes() {
        // Faces are left out: a flight from (1,2,3) to (4,5,6) prints "[From 1,2,3 To 4,5,6]".
        StringBuilder ret = new StringBuilder("[From ");
        ret.append(fromX).append(',').append(fromY).append(',').append(fromName);
        ret.append(" To ").append(toX).append(',').append(toY).append(',').append(toName);
        ret.append(']');
        return ret.toString();
    }

    public void reverse() {
        // Unlike createReverse, this changes the instance itself, so every list that holds it sees
        // the swap.
        int fx = fromX;
        int fy = fromY;
        int fn = fromName;
        int fl = fromFace;

        fromX = toX;
        fromY = toY;
        fromName = toName;
        fromFace = toFace;

        toX = fx;
        toY = fy;
        toName = fn;
        toFace = fl;
    }
}
