package ru.belnotra.cardsdk.android.widget.animation;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.AnimateAction;
import ru.belnotra.cardsdk.game.GameThread;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.Streaming;

/**
 * Сlass for storing and passing animation movement data
 */
public class RelocateData implements Serializable, Streaming {
    public static final long serialVersionUID = 1L;


    /**
     * The animation movement
     */
    public static final int TYPE_FLY = 0;

    /**
     * Animation rotate
     */
    public static final int TYPE_ROTATE = 1;

    /**
     * RotateCardsUiTask tests only bit 0. Values 0 and 2 enable custom child drawing order on the
     * fly layout; 1 and 3 do not.
     */
    public static final int ORDERING_TOP = 0;

    public static final int ORDERING_START_BOTTOM = 1;

    public static final int ORDERING_END_BOTTOM = 2;

    public static final int ORDERING_BOTTOM = 3;


    /**
     * Clockwise
     */
    public static final int CLOCKWISE = 1;

    /**
     * Anti-Clockwise
     */
    public static final int ANTICLOCKWISE = 2;

    public List<RelocateItem> relocateItems;

    /**
     * The action after completion of movement animation
     */
    public transient AnimateAction animateAction;

    public int type;

    public int rotationDirection;

    public int zOrdering;

    /**
     * Negative means the first rotation in RotateCardsUiTask runs the animate action. Any other
     * value hands it to the last rotation.
     */
    public int startOffset = -1;

    /**
     * sound start offset
     */
    public ArrayList<Integer> soundStartOffset = new ArrayList<Integer>();

    /**
     * Raw value. Read it through getAnimate, which gives 0 once the game thread is missing or
     * cancelled.
     */
    public int animate;

    /**
     * Transient, so it is null after read and must be set before getAnimate or RotateCardsUiTask
     * use this object.
     */
    public transient IActivityController gsc;

    public transient boolean hasPauseThread = true;


    public RelocateData() {

    }

    public RelocateData(int type, int relocateSize) {
        this.type = type;
        this.relocateItems = new ArrayList<RelocateItem>(relocateSize);
    }

    /**
     * @return
     * @see ru.belnotra.cardsdk.util.Streaming#getClassId()
     */
    @Override
    public byte getClassId() {
        return 12;
    }

    /**
     * @return
     * @see ru.belnotra.cardsdk.util.Streaming#getClassVersion()
     */
    @Override
    public byte getClassVersion() {
        return 1;
    }

    /**
     * Gets animation value if the game thread is not cancelled
     *
     * @return animation value, 0 if the game thread is missing or cancelled
     */
    public int getAnimate() {

        boolean isCancel = true;
        // Throws if gsc has not been set.
        GameThread gameThread = gsc.getGamePlayMechanics().getGameThread();
        if (gameThread != null) {
            isCancel = gameThread.isCancel();
        }

        return isCancel ? 0 : animate;
    }

    /**
     * Запись класса в поток
     *
     * @param out
     * @throws IOException
     */
    @Override
    public void write(ArgsOutputStream out) throws IOException {
        // Order must match read. type and rotationDirection are written as bytes, startOffset and
        // animate as shorts. zOrdering and soundStartOffset are not written, so a read object
        // keeps their initial values.
        out.writeStreamingList(relocateItems);
        out.writeByte(type);
        out.writeByte(rotationDirection);
        out.writeShort(startOffset);
        out.writeShort(animate);
    }

    /**
     * Чтение класса из потока
     *
     * @param in
     * @throws IOException
     */
    @Override
    public void read(ArgsInputStream in) throws IOException {
        relocateItems = (List<RelocateItem>) in.readStreamingList();
        type = in.readByte();
        rotationDirection = in.readByte();
        startOffset = in.readShort();
        animate = in.readShort();
    }
}
