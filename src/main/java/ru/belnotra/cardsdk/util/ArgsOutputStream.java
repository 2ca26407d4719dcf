package ru.belnotra.cardsdk.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Writes Streaming objects as class id, class version and their own fields. Arrays, lists and maps
 * go out as an int count (-1 for null) and their items; a null Streaming is the single byte -1.
 * ArgsInputStream reads every form back.
 */
public class ArgsOutputStream extends DataOutputStream
{
	public ArgsOutputStream(OutputStream out)
	{
		super(out);
	}

	public void writeStreaming(Streaming s) throws IOException
	{
		if (s == null)
		{
			writeByte(-1);
			return;
		}
		writeByte(s.getClassId());
		writeByte(s.getClassVersion());
		s.write(this);
	}

	public void writeStreamingList(List<? extends Streaming> list) throws IOException
	{
		writeInt(list == null ? -1 : list.size());
		if (list != null) for (Streaming s : list) writeStreaming(s);
	}

	public void writeStreamingStack(Stack<? extends Streaming> stack) throws IOException
	{
		writeStreamingList(stack);
	}

	public void writeStreamingMap(Map<Integer, ? extends Streaming> map) throws IOException
	{
		writeInt(map == null ? -1 : map.size());
		if (map != null) for (Map.Entry<Integer, ? extends Streaming> e : map.entrySet())
		{
			writeInt(e.getKey());
			writeStreaming(e.getValue());
		}
	}

	public void writeStringMap(Map<String, String> map) throws IOException
	{
		writeInt(map == null ? -1 : map.size());
		if (map != null) for (Map.Entry<String, String> e : map.entrySet())
		{
			writeUTF(e.getKey());
			writeUTF(e.getValue());
		}
	}

	public void writeStringIntMap(Map<String, Integer> map) throws IOException
	{
		writeInt(map == null ? -1 : map.size());
		if (map != null) for (Map.Entry<String, Integer> e : map.entrySet())
		{
			writeUTF(e.getKey());
			writeInt(e.getValue());
		}
	}

	public void writeStringBoolMap(Map<String, Boolean> map) throws IOException
	{
		writeInt(map == null ? -1 : map.size());
		if (map != null) for (Map.Entry<String, Boolean> e : map.entrySet())
		{
			writeUTF(e.getKey());
			writeBoolean(e.getValue());
		}
	}

	public void writeIntArray(int[] a) throws IOException
	{
		writeInt(a == null ? -1 : a.length);
		if (a != null) for (int v : a) writeInt(v);
	}

	public void writeShortArray(short[] a) throws IOException
	{
		writeInt(a == null ? -1 : a.length);
		if (a != null) for (short v : a) writeShort(v);
	}

	public void writeByteArray(byte[] a) throws IOException
	{
		writeInt(a == null ? -1 : a.length);
		if (a != null) write(a);
	}

	public void writeBooleanArray(boolean[] a) throws IOException
	{
		writeInt(a == null ? -1 : a.length);
		if (a != null) for (boolean v : a) writeBoolean(v);
	}

	/**
	 * Bits 0..bits-1 (at most 64) of the set as one long; a null set is written empty.
	 */
	public void writeBitSet64(BitSet set, int bits) throws IOException
	{
		long v = 0;
		for (int i = 0; set != null && i < bits; i++)
			if (set.get(i)) v |= 1L << i;
		writeLong(v);
	}
}
