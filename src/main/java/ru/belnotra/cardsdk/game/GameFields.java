/*
 * Holds the savable state of one game for a subclass that supplies the pack array. prepare must
 * run before play to create or reset the containers. write and read save and restore the full
 * state through the Streaming format under class id 3 and version 1, and the statistic accessors
 * work on BitSet bits numbered by the GF_ constants.
 */
package ru.belnotra.cardsdk.game;

import android.support.v4.util.ArrayMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Map;
import java.util.Stack;

import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.Streaming;

/** Game Objects Containers */
public abstract class GameFields implements Streaming
{
    /**
     * These are bit indices into flags, not masks; GF_LOCK_CARDS, for example, addresses bit 6.
     */
    public static final int GF_GAME_INPROGRESS = 0x00000000;
	public static final int GF_CALCULATE_STATISTIC = 0x00000002;
	public static final int GF_WINNING_DEAL = 0x00000003;
	public static final int GF_GAME_OVER = 0x00000004;
	public static final int GF_MODE_RESTART = 0x00000005;
    public static final int GF_LOCK_CARDS = 0x00000006;
    public static final int GF_LOCK_ACTION_BAR = 0x00000007;

    public static final byte serialVersionUID = 1;

    private static boolean DEBUG = false;
    private static final String TAG = "GAME_FIELDS";

	/** Идентификаторы колод */
	public int packs[];

	public Stack<Billet> billetStack;
    public Map<Integer, Billet> dialogBillets;
	public int shuffleSeed;
	
	public AccomplishmentsOutbox outbox;
	
	public BitSet flags;

    public Stopwatch stopwatch;

    public GameDialog gameDialog;
    public GameDialog gameToast;

    public MoveLog moveLog;

    public int runningVisibleFazeId;

    @Override
    public byte getClassId()
    {
        return 3;
    }

    @Override
    public byte getClassVersion()
    {
        return serialVersionUID;
    }

    protected abstract int[] createPacks();

    protected void prepare( boolean networkConnected )
    {
        // If any container is missing, all of them are created anew and the existing ones are
        // discarded; otherwise the existing objects are reused and only reset below.
        if( packs == null || dialogBillets == null || billetStack == null || outbox == null || flags == null
                || moveLog == null || stopwatch == null )
        {
            packs = createPacks();
            dialogBillets = new ArrayMap<Integer, Billet>();

            billetStack = new Stack<Billet>();
            outbox = new AccomplishmentsOutbox();

            flags = new BitSet();

            moveLog = new MoveLog();

            stopwatch = new Stopwatch();
        }

        stopwatch.prepare( networkConnected );
        // Every pack slot is set to -1, and the array length comes from createPacks.
        Arrays.fill( packs, -1 );
        dialogBillets.clear();
        billetStack.clear();
        flags.clear();
        moveLog.removeAllMoves();
        gameDialog = null;
        // outbox, shuffleSeed and runningVisibleFazeId are not reset here and keep their previous
        // values.
        gameToast = null;
    }

	
    public boolean hasCalculateStatistic()
    {
        return flags != null && flags.get( GF_CALCULATE_STATISTIC );
    }
    
    public void setCalculateStatistic( boolean calculate )
    {
        // flags is null until prepare or read has run, so calling this earlier throws
        // NullPointerException.
        flags.set( GF_CALCULATE_STATISTIC, calculate );
    }

    @Override
    public void write( ArgsOutputStream os ) throws IOException
    {
        // Saving therefore also pauses the stopwatch.
        if( stopwatch != null )
            stopwatch.onPause();
        // The field order here must match read exactly, since the stream carries no field names.
        os.writeIntArray( packs );
        os.writeInt( runningVisibleFazeId );
        os.writeStreamingStack( billetStack );
        os.writeStreaming( stopwatch );
        os.writeInt( shuffleSeed );
        os.writeStreamingMap( dialogBillets );
        os.writeStreaming( gameDialog );
        os.writeStreaming( gameToast );
        os.writeStreaming( outbox );
        os.writeBitSet64( flags, 32 );
        os.writeStreaming( moveLog );
    }

    @SuppressWarnings("unchecked")
    @Override
    public void read( ArgsInputStream is ) throws IOException
    {
        try
        {
            packs = is.readIntArray();
            runningVisibleFazeId = is.readInt();
            billetStack = (Stack<Billet>) is.readStreamingStack();
            stopwatch = (Stopwatch) is.readStreaming();
            shuffleSeed = is.readInt();
            dialogBillets = (Map<Integer, Billet>) is.readStreamingMap();
            gameDialog = (GameDialog) is.readStreaming();
            gameToast = (GameDialog) is.readStreaming();
            outbox = (AccomplishmentsOutbox) is.readStreaming();
            flags = is.readBitSet64();
            moveLog = (MoveLog) is.readStreaming();
        }
        catch( Exception e )
        {
            // A cast failure from an unexpected object type in the stream surfaces as an
            // IOException.
            throw new IOException( e );
        }
    }
}
