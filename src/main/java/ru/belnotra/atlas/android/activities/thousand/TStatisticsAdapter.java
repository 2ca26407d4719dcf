/*
 * Adapter for a RecyclerView with one card per statistics key, each card showing a title and a
 * table whose rows are indexed by player id. Keys containing "common" read only the entry with id
 * 0 and show a single value in row 0 with its name cell hidden. Other keys fill row N for player
 * id N, and words in the key choose the format: "stopwatch", "time", "string", or an integer.
 * Every bind hides all rows first because recycled holders keep the rows of their previous key.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.game.Stopwatch;

@SuppressWarnings("javadoc")
public class TStatisticsAdapter extends RecyclerView.Adapter<TStatisticsAdapter.ViewHolder>
{
	/**
	 * Flags passed to DateUtils.formatDateTime for common time values.
	 */
	private static final int FORMAT_DATE = 524311;

	@SuppressWarnings("hiding")
	private static final String TAG = TStatisticsAdapter.class.getSimpleName();

	/**
	 * Player id to stored values; the id is also the table row index, so ids must stay below the
	 * row count of the inflated layout, and id 0 holds common values.
	 */
	private Map<Integer, ContentValues> mPlayers;
	private List<String> mKeys;
	private Context mContext;
	private String mPackageName;
	private Resources mRes;

	TStatisticsAdapter(Context context, @NonNull Map<Integer, ContentValues> players,
			@NonNull List<String> keys)
	{
		mContext = context;
		mRes = context.getResources();
		mPlayers = players;
		mKeys = keys;
		mPackageName = mContext.getPackageName();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

		View v = inflater.inflate(R.layout.statistics_item, viewGroup, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(TStatisticsAdapter.ViewHolder viewHolder, int position)
	{
		String key = mKeys.get(position);
		viewHolder.setTitle(key);
		// Without this, rows filled for a previous key would still show on a recycled card.
		viewHolder.clearRows();
		if (key.contains("common"))
		{
			ContentValues values = mPlayers.get(0/* common player id */);
			if (values != null)
			{
				if (values.containsKey(key))
				{
					// "string" is checked before "time", and a common key matching neither shows
					// an empty card.
					if (key.contains("string"))
					{
						viewHolder.set(values.getAsString(key));
					}
					else if (key.contains("time"))
					{
						viewHolder.setAsTime(values.getAsLong(key));
					}
				}
			}
		}
		else
		{
			for (int player: mPlayers.keySet())
			{
				ContentValues values = mPlayers.get(player);
				if (values != null)
				{
					if (values.containsKey(key))
					{
						String playerName = values.getAsString("string_player_name");
						// Order matters: a key containing both "stopwatch" and "time" is shown as
						// a stopwatch, and a key matching no word is read as an integer.
						if (key.contains("stopwatch"))
						{
							viewHolder.setAsStopwatch(player, playerName, values.getAsLong(key));
						}
						else if (key.contains("time"))
						{
							viewHolder.setAsTime(player, playerName, values.getAsLong(key));
						}
						else if (key.contains("string"))
						{
							viewHolder.set(player, playerName, values.getAsString(key));
						}
						else
						{
							viewHolder.set(player, playerName, values.getAsInteger(key));
						}
					}
				}
			}
		}

	}

	@Override
	public int getItemCount()
	{
		return mKeys.size();
	}

	class ViewHolder extends RecyclerView.ViewHolder
	{
		private final TextView textView;
		private final TableLayout table;

		ViewHolder(View v)
		{
			super(v);

			textView = (TextView) v.findViewById(R.id.title);
			table = (TableLayout) v.findViewById(R.id.table);
		}

		private void clearRows()
		{
			for (int player = 0; player < table.getChildCount(); player++)
			{
				table.getChildAt(player).setVisibility(View.GONE);
			}
		}

		void setTitle(String key)
		{
			// The key is tried as a string resource name; 0 means no such resource, and the raw
			// key is shown instead.
			int resId = mRes.getIdentifier(key, "string", mPackageName);
			if (resId > 0)
			{
				textView.setText(resId);
			}
			else
			{
				textView.setText(key);
			}
		}

		void set(int player, String name, int value)
		{
			TableRow row = (TableRow) table.getChildAt(player);
			// In each row the first cell holds the player name and the second holds the value.
			TextView nameView = (TextView)row.getVirtualChildAt(0);
			TextView valueView = (TextView)row.getVirtualChildAt(1);
			nameView.setText(name);
			valueView.setText(String.valueOf(value));
			row.setVisibility(View.VISIBLE);
			// The name cell is shown again because the common-value setters hide it in row 0.
			nameView.setVisibility(View.VISIBLE);
		}

		void set(int player, String name, String value)
		{
			TableRow row = (TableRow) table.getChildAt(player);
			TextView nameView = (TextView)row.getVirtualChildAt(0);
			TextView valueView = (TextView)row.getVirtualChildAt(1);
			nameView.setText(name);
			valueView.setText(value);
			row.setVisibility(View.VISIBLE);
			nameView.setVisibility(View.VISIBLE);
		}

		void set(String value)
		{
			// Starts at 1 so every row except row 0, which carries the single common value, is
			// hidden.
			for (int player = 1; player < table.getChildCount(); player++)
			{
				TableRow row = (TableRow) table.getChildAt(player);
				row.setVisibility(View.GONE);
			}

			TableRow row = (TableRow) table.getChildAt(0/*common player*/);
			row.getVirtualChildAt(0).setVisibility(View.GONE);

			TextView valueView = (TextView)row.getVirtualChildAt(1);
			valueView.setText(value);
			row.setVisibility(View.VISIBLE);
		}

		void setAsTime(int player, String name, long value)
		{
			//empty
		}

		void setAsTime(long value)
		{
			for (int player = 1; player < table.getChildCount(); player++)
			{
				TableRow row = (TableRow) table.getChildAt(player);
				row.setVisibility(View.GONE);
			}

			TableRow row = (TableRow) table.getChildAt(0/*common player*/);
			row.getVirtualChildAt(0).setVisibility(View.GONE);

			TextView valueView = (TextView)row.getVirtualChildAt(1);
			// The value is taken as epoch milliseconds, as DateUtils.formatDateTime expects.
			String date = DateUtils.formatDateTime(mContext, value, FORMAT_DATE);
			valueView.setText(date);
			row.setVisibility(View.VISIBLE);
		}

		void setAsStopwatch(int player, String name, long value)
		{
			TableRow row = (TableRow) table.getChildAt(player);
			TextView nameView = (TextView) row.getVirtualChildAt(0);
			TextView valueView = (TextView) row.getVirtualChildAt(1);
			nameView.setText(name);
			// The elapsed value is formatted by Stopwatch.format using the adapter's context.
			String time = Stopwatch.format(mContext, value);
			valueView.setText(time);
			row.setVisibility(View.VISIBLE);
			nameView.setVisibility(View.VISIBLE);
		}
	}
}
