/*
 * Base for preference storage that also saves and loads single objects as named files, using Java
 * serialization or the Streaming format. Subclasses supply the SharedPreferences and the file
 * streams. Every save and load catches any Throwable, logs it and carries on, so callers see
 * failures only as a null result from the load methods.
 */
package ru.belnotra.cardsdk.client.configuration;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.Streaming;

public abstract class GamePreferences
{
	private static final String TAG = "GamePreferences";
	private final String preferencesName;
	private final int preferencesMode;

	public GamePreferences(String prefName, int prefMode)
	{
		preferencesName = prefName;
		preferencesMode = prefMode;
	}

	public String getPreferencesName()
	{
		return preferencesName;
	}

	public int getPreferencesMode()
	{
		return preferencesMode;
	}

	public abstract SharedPreferences getSharedPreferences();

	/**
	 * The key doubles as the file name. The stream is closed in finally whether or not writing
	 * succeeds.
	 */
	public void saveSerializableKey(String key, Serializable v)
	{
		ObjectOutputStream oos = null;

		try
		{
			oos = new ObjectOutputStream(openFileOutput(key));

			oos.writeObject(v);
		} catch (Throwable t)
		{
			Log.e(TAG, "saveSerializableKey " + key, t);
		} finally
		{
			if (oos != null)
			{
				try
				{
					oos.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public void saveStreaming(String key, Streaming v)
	{
		ArgsOutputStream oas = null;

		try
		{
			oas = new ArgsOutputStream(openFileOutput(key));

			oas.writeStreaming(v);
		} catch (Throwable t)
		{
			Log.e(TAG, "saveStreaming " + key, t);
		} finally
		{
			if (oas != null)
			{
				try
				{
					oas.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public Streaming loadStreaming(String key)
	{
		Streaming v = null;

		ArgsInputStream ais = null;

		try
		{
			ais = new ArgsInputStream(openFileInput(key));

			// Returns null when the file is missing or unreadable, because the exception is only
			// logged.
			v = ais.readStreaming();
		} catch (Throwable t)
		{
			Log.e(TAG, "loadSerializableKey " + key, t);
		} finally
		{
			if (ais != null)
			{
				try
				{
					ais.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return v;
	}

	public Object loadSerializableKey(String key)
	{
		Object v = null;

		ObjectInputStream ois = null;
		InputStream is = null;

		try
		{
			is = openFileInput(key);
			ois = new ObjectInputStream(is);

			v = ois.readObject();
		} catch (Throwable t)
		{
			Log.e(TAG, "loadSerializableKey " + key, t);
		} finally
		{
			// If the ObjectInputStream constructor fails, for example on a bad stream header, ois
			// stays null, so the raw file stream is closed instead.
			if (ois != null)
			{
				try
				{
					ois.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			} else if (is != null)
			{
				try
				{
					is.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return v;
	}

	protected abstract InputStream openFileInput(String name) throws FileNotFoundException;

	protected abstract OutputStream openFileOutput(String name) throws FileNotFoundException;
}
