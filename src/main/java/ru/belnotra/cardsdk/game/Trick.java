/*
 * Records one trick: the winner, the player who led and the trump suit. It streams these in a
 * compact binary form, and static helpers stream whole arrays of tricks.
 */
package ru.belnotra.cardsdk.game;

import java.io.IOException;

import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.Streaming;

public class Trick implements Streaming {

    public static final byte serialVersionUID = 1;

    public int playerWinTrick;

    public int playerBeginDrawing;

    public int suitTrump;

    @Override
    public byte getClassId() {
        return 19;
    }

    @Override
    public byte getClassVersion() {
        return serialVersionUID;
    }

    public void setValueAt(int index, int value) {
    }

    public boolean isEmpty() {
        return true;
    }

    @Override
    public void write(ArgsOutputStream os) throws IOException {
        // Each field is written as one byte, so values must fit in a byte. The order is winner,
        // trump, then leader, and read follows the same order.
        os.writeByte(playerWinTrick);
        os.writeByte(suitTrump);
        os.writeByte(playerBeginDrawing);
    }

    @Override
    public void read(ArgsInputStream is) throws IOException {
        playerWinTrick = is.readByte();
        suitTrump = is.readByte();
        playerBeginDrawing = is.readByte();
    }

    /**
     * Each element goes through writeStreaming, which the matching read reverses with
     * readStreaming.
     */
    public static void write(ArgsOutputStream os, Trick[] tricks) throws IOException {
        for (int i = 0; i < tricks.length; ++i) os.writeStreaming(tricks[i]);
    }

    /**
     * The array must already have the streamed length; each slot is overwritten with a newly read
     * object.
     */
    public static void read(ArgsInputStream is, Trick[] tricks) throws IOException {
        for (int i = 0; i < tricks.length; ++i) {
            tricks[i] = (Trick) is.readStreaming();
        }
    }
}
