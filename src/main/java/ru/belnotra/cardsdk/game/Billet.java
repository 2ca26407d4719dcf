/*
 * A phase id plus a small keyed set of values whose type is fixed by the key. Keys below 10 hold
 * one Streaming object, keys 10 to 19 hold a list of Streaming objects, and keys 20 and up hold an
 * int. STREAMING_VAL, LIST_STREAMING_VAL and INT_VAL are the first key of each range, so INT_VAL +
 * 1 (21) stores an int. write emits the phase id, the count, then key and value pairs, and read
 * parses that layout, picking the reader from each key.
 */
package ru.belnotra.cardsdk.game;

import android.util.SparseArray;

import java.io.IOException;
import java.util.List;

import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.Streaming;

public class Billet implements Streaming
{
    public static final byte serialVersionUID = 2;

    public static final int BILLET_BUTTON_POSITIVE = -1;
    public static final int BILLET_BUTTON_NEGATIVE = -2;
    public static final int BILLET_BUTTON_NEUTRAL = -3;
    public static final int BILLET = -4;

    private static final int LIST_STREAMING_START_INDEX = 10;
    private static final int INT_START_INDEX = 20;
    public static final int STREAMING_VAL = 0;
    public static final int LIST_STREAMING_VAL = LIST_STREAMING_START_INDEX;
    public static final int INT_VAL = INT_START_INDEX;

    public int phaseId;
    private SparseArray<Object> mValues = new SparseArray<Object>( 5 );

    public Billet()
    {
    }

    public Billet(int phaseId)
    {
        this.phaseId = phaseId;
    }

    @Override
    public byte getClassId()
    {
        return 1;
    }

    @Override
    public byte getClassVersion()
    {
        return serialVersionUID;
    }

    public int getInt( int index )
    {
        // Unboxes the stored value, so an absent index throws NullPointerException and a non-int
        // value throws ClassCastException.
        return (Integer) mValues.get( index );
    }

    public Object get( int index )
    {
        return mValues.get( index );
    }

    /**
     * Callers must pick an index in the matching range; an int stored under 5, for example, fails
     * the Streaming cast in write.
     */
    public Billet put( int index, int value )
    {
        mValues.put( index, value );
        return this;
    }

    public Billet put( int index, List<? extends Streaming> value )
    {
        mValues.put( index, value);
        return this;
    }

    public Billet put( int index, Streaming value )
    {
        mValues.put( index, value );
        return this;
    }

    @Override
    public String toString()
    {
        return String.valueOf( phaseId );
    }

    @SuppressWarnings("unchecked")
    @Override
    public void write( ArgsOutputStream os ) throws IOException
    {
        os.writeByte( phaseId );
        os.writeByte( mValues.size() );
        int key;
        try
        {
            for( int i = 0; i < mValues.size(); i++ )
            {
                key = mValues.keyAt( i );
                os.writeByte( key );
                // Key range selects the value type: streaming, streaming list or int
                if( key < LIST_STREAMING_START_INDEX )
                    os.writeStreaming( (Streaming) mValues.get( key ) );
                else if( key < INT_START_INDEX )
                    os.writeStreamingList( (List) mValues.get( key ) );
                else
                    os.writeInt( (Integer) mValues.get( key ) );
            }
        }
        catch( Throwable t )
        {
            // Any failure in the loop, including a cast error from a value in the wrong key range,
            // reaches the caller as an IOException.
            throw new IOException( t );
        }
    }

    @Override
    public void read( ArgsInputStream is ) throws IOException
    {
        // The phase id, the count and each key are read as single bytes, matching write.
        phaseId = is.readByte();
        int count = is.readByte();
        int key;
        for( int i = 0; i < count; i++ )
        {
            key = is.readByte();
            if( key < LIST_STREAMING_START_INDEX )
                mValues.put( key, is.readStreaming() );
            else if( key < INT_START_INDEX )
                mValues.put( key, is.readStreamingList() );
            else
                mValues.put( key, is.readInt() );
        }
    }
}
