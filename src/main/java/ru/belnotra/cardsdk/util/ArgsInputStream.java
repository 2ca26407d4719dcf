/*
 * Decodes the layout that ArgsOutputStream writes, on top of DataInputStream's big-endian
 * primitives. readStreaming turns a class id into a fresh instance through the application's class
 * table and a no-argument constructor, then lets that instance read its own fields. Each
 * collection reader reads an int count, maps a negative count to null, and then calls the matching
 * element reader that many times. Values must be read in exactly the order they were written,
 * since nothing in the stream marks where one ends.
 */
package ru.belnotra.cardsdk.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import ru.belnotra.cardsdk.client.controller.Controller;

/**
 * Reads what ArgsOutputStream wrote. Each Streaming object is created from its class id through
 * Controller.application.getClassById (no-argument constructor) and then reads its own fields.
 */
public class ArgsInputStream extends DataInputStream
{
	public ArgsInputStream(InputStream in)
	{
		super(in);
	}

	public Streaming readStreaming() throws IOException
	{
		// The byte is signed, so the writer's null marker -1 reads back as -1; ids that round-trip
		// as objects therefore lie in 0..127.
		int classId = readByte();
		if (classId < 0) return null;
		// The class version is not checked: a read follows the layout of the current class.
		readByte();
		Streaming s;
		// Any failure in lookup or construction, including a constructor that throws or a class
		// that is not Streaming, becomes one IOException carrying the id.
		try
		{
			Constructor<?> c = Controller.application.getClassById(classId).getDeclaredConstructor();
			c.setAccessible(true);
			s = (Streaming) c.newInstance();
		}
		catch (Exception e)
		{
			throw new IOException("classId " + classId, e);
		}
		s.read(this);
		return s;
	}

	public List<? extends Streaming> readStreamingList() throws IOException
	{
		return readStreamings(new ArrayList<Streaming>());
	}

	public Stack<? extends Streaming> readStreamingStack() throws IOException
	{
		return readStreamings(new Stack<Streaming>());
	}

	/**
	 * Fills the empty container the caller passes and returns it; a null element (marker byte -1)
	 * is added as a null entry, so a count of 2 yields size 2.
	 */
	private <L extends List<Streaming>> L readStreamings(L list) throws IOException
	{
		int n = readInt();
		if (n < 0) return null;
		for (int i = 0; i < n; i++) list.add(readStreaming());
		return list;
	}

	public Map<Integer, ? extends Streaming> readStreamingMap() throws IOException
	{
		int n = readInt();
		if (n < 0) return null;
		HashMap<Integer, Streaming> map = new HashMap<Integer, Streaming>();
		for (int i = 0; i < n; i++)
		{
			int key = readInt();
			map.put(key, readStreaming());
		}
		return map;
	}

	public Map<String, String> readStringMap() throws IOException
	{
		int n = readInt();
		if (n < 0) return null;
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < n; i++)
		{
			String key = readUTF();
			map.put(key, readUTF());
		}
		return map;
	}

	public Map<String, Integer> readStringIntMap() throws IOException
	{
		int n = readInt();
		if (n < 0) return null;
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		for (int i = 0; i < n; i++)
		{
			String key = readUTF();
			map.put(key, readInt());
		}
		return map;
	}

	public Map<String, Boolean> readStringBoolMap() throws IOException
	{
		int n = readInt();
		if (n < 0) return null;
		HashMap<String, Boolean> map = new HashMap<String, Boolean>();
		for (int i = 0; i < n; i++)
		{
			String key = readUTF();
			map.put(key, readBoolean());
		}
		return map;
	}

	public int[] readIntArray() throws IOException
	{
		int n = readInt();
		if (n < 0) return null;
		int[] a = new int[n];
		for (int i = 0; i < n; i++) a[i] = readInt();
		return a;
	}

	public short[] readShortArray() throws IOException
	{
		int n = readInt();
		if (n < 0) return null;
		short[] a = new short[n];
		for (int i = 0; i < n; i++) a[i] = readShort();
		return a;
	}

	public byte[] readByteArray() throws IOException
	{
		int n = readInt();
		if (n < 0) return null;
		byte[] a = new byte[n];
		// readFully blocks for all n bytes or throws EOFException, where a plain read may return
		// fewer.
		readFully(a);
		return a;
	}

	public boolean[] readBooleanArray() throws IOException
	{
		int n = readInt();
		if (n < 0) return null;
		boolean[] a = new boolean[n];
		for (int i = 0; i < n; i++) a[i] = readBoolean();
		return a;
	}

	public BitSet readBitSet64() throws IOException
	{
		// Always consumes 8 bytes; bit i of the long becomes bit i of the set, e.g. 5 gives {0,
		// 2}.
		return BitSet.valueOf(new long[] { readLong() });
	}
}
