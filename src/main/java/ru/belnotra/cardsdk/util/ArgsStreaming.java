package ru.belnotra.cardsdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ru.belnotra.cardsdk.client.controller.OnlineManager;

/**
 * One remote call of online play. The message starts with the type byte (OnlineManager.RMI_AND_WAIT
 * or RMI), the call id and the method id mId; the write methods append the arguments. rmi() hands
 * it to the OnlineManager, which sends toByteArray() to participantId (null: the server, or every
 * session on the server) and, for RMI_AND_WAIT, waits for the replies registered by putResult.
 * Write failures surface as IllegalStateException.
 */
public class ArgsStreaming
{
	/** Call ids start at 1: a reply carrying call id 0 is dropped. */
	private static final AtomicInteger lastId = new AtomicInteger();

	public final int id = lastId.incrementAndGet();
	public final int mId;
	public final String participantId;
	public final Map<String, Response> results = new HashMap<String, Response>();

	private final OnlineManager om;
	private final int type;
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final ArgsOutputStream out = new ArgsOutputStream(bytes);

	public ArgsStreaming(OnlineManager om, String participantId, int type, int mId)
	{
		this.om = om;
		this.participantId = participantId;
		this.type = type;
		this.mId = mId;
		writeByte(type);
		writeInt(id);
		writeInt(mId);
	}

	/** The reply of participantId is read into response; rmiAndWait waits until it is valid. */
	public void putResult(String participantId, Response response)
	{
		results.put(participantId, response);
	}

	public void rmi()
	{
		if (type == OnlineManager.RMI_AND_WAIT) om.rmiAndWait(this);
		else om.rmi(this);
	}

	public byte[] toByteArray()
	{
		return bytes.toByteArray();
	}

	public void close() throws IOException
	{
		out.close();
	}

	private static IllegalStateException failed(IOException e)
	{
		return new IllegalStateException(e);
	}

	public void writeByte(int v) { try { out.writeByte(v); } catch (IOException e) { throw failed(e); } }
	public void writeShort(int v) { try { out.writeShort(v); } catch (IOException e) { throw failed(e); } }
	public void writeInt(int v) { try { out.writeInt(v); } catch (IOException e) { throw failed(e); } }
	public void writeLong(long v) { try { out.writeLong(v); } catch (IOException e) { throw failed(e); } }
	public void writeBoolean(boolean v) { try { out.writeBoolean(v); } catch (IOException e) { throw failed(e); } }
	public void writeUTF(String v) { try { out.writeUTF(v); } catch (IOException e) { throw failed(e); } }
	public void writeIntArray(int[] v) { try { out.writeIntArray(v); } catch (IOException e) { throw failed(e); } }
	public void writeShortArray(short[] v) { try { out.writeShortArray(v); } catch (IOException e) { throw failed(e); } }
	public void writeByteArray(byte[] v) { try { out.writeByteArray(v); } catch (IOException e) { throw failed(e); } }
	public void writeBooleanArray(boolean[] v) { try { out.writeBooleanArray(v); } catch (IOException e) { throw failed(e); } }
	public void writeStreaming(Streaming v) { try { out.writeStreaming(v); } catch (IOException e) { throw failed(e); } }
	public void writeStreamingList(List<? extends Streaming> v) { try { out.writeStreamingList(v); } catch (IOException e) { throw failed(e); } }
	public void writeStreamingMap(Map<Integer, ? extends Streaming> v) { try { out.writeStreamingMap(v); } catch (IOException e) { throw failed(e); } }
}
