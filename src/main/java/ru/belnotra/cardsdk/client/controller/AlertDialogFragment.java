/*
 * Builds an AlertDialog from values stored in the fragment's argument Bundle, so the dialog can be
 * recreated from those arguments alone. Builder writes each setting under a fixed key, and create
 * attaches the Bundle to a new fragment. createBuilder reads the same keys back and applies only
 * the settings that were given. Every button, list-item and cancel event goes to the hosting
 * activity, cast to DialogOnClickListener, together with the id and data Bundle from the
 * arguments, so one activity can tell many dialogs apart.
 */
package ru.belnotra.cardsdk.client.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class AlertDialogFragment extends DialogFragment
{
	private static final String TAG = "AlertDialogFragment";

	public static class Builder
	{
		/**
		 * Builder and createBuilder share these key strings. Renaming a key on one side only would
		 * leave that setting unread.
		 */
		public Bundle args = new Bundle();

		public Builder()
		{

		}

		public Builder setCancelable(boolean cancelable)
		{
			args.putBoolean("cancelable", cancelable);
			return this;
		}

		public Builder setIcon(int id)
		{
			args.putInt("iconId", id);
			return this;
		}

		public Builder setId(int id)
		{
			args.putInt("id", id);
			return this;
		}

		public Builder setTitle(int id)
		{
			args.putInt("titleId", id);
			return this;
		}

		public Builder setTitle(CharSequence title)
		{
			args.putCharSequence("title", title);
			return this;
		}

		public Builder setMessage(int id)
		{
			args.putInt("messageId", id);
			return this;
		}

		public Builder setMessage(CharSequence message)
		{
			args.putCharSequence("message", message);
			return this;
		}

		public Builder setItems(int id)
		{
			args.putInt("itemsResId", id);
			return this;
		}

		public Builder setItemsLayoutResId(int id)
		{
			args.putInt("itemsLayoutResId", id);
			return this;
		}

		public Builder setPositiveButton(int id)
		{
			args.putInt("positiveButtonTextId", id);
			return this;
		}

		public Builder setNegativeButton(int id)
		{
			args.putInt("negativeButtonTextId", id);
			return this;
		}

		public Builder setNeutralButton(int id)
		{
			args.putInt("neutralButtonTextId", id);
			return this;
		}

		/**
		 * The data Bundle is handed back unchanged in every click and cancel callback for this
		 * dialog.
		 */
		public Builder setData(Bundle value)
		{
			args.putBundle("data", value);
			return this;
		}

		public AlertDialogFragment create()
		{
			AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
			alertDialogFragment.setArguments(args);
			return alertDialogFragment;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return createBuilder().create();
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		Bundle args = getArguments();
		// A dialog built without setId reports id -1.
		int id = args.getInt("id", -1);
		Bundle data = args.getBundle("data");
		((DialogOnClickListener) getActivity()).onCancel(dialog, id, data);
	}

	protected AlertDialog.Builder createBuilder()
	{
		AlertDialog.Builder builder;
		Bundle args = getArguments();
		// getInt returns 0 for a missing key, so a resource id of 0 below means the setting was
		// not given.
		int iconId = args.getInt("iconId");
		final int id = args.getInt("id", -1);
		int titleId = args.getInt("titleId");
		CharSequence title = args.getCharSequence("title");
		int messageId = args.getInt("messageId");
		CharSequence message = args.getCharSequence("message");
		int positiveButtonTextId = args.getInt("positiveButtonTextId");
		int negativeButtonTextId = args.getInt("negativeButtonTextId");
		int neutralButtonTextId = args.getInt("neutralButtonTextId");
		boolean cancelable = args.getBoolean("cancelable", true);
		int itemsResId = args.getInt("itemsResId");
		int itemsLayoutResId = args.getInt("itemsLayoutResId");
		final Bundle data = args.getBundle("data");
		builder = new AlertDialog.Builder(getActivity());
		if (iconId > 0) builder.setIcon(iconId);
		if (titleId > 0) builder.setTitle(titleId);
		// If both a title resource and a CharSequence title are set, the CharSequence wins because
		// it is applied second. The message works the same way.
		if (title != null) builder.setTitle(title);
		if (messageId > 0) builder.setMessage(messageId);
		if (message != null) builder.setMessage(message);
		// The else further down binds to the inner if. When itemsResId is set, a custom layout
		// gives a ListView inside that layout, and without a layout the builder's standard item
		// list is used.
		if (itemsResId > 0)
			if (itemsLayoutResId > 0)
			{
				final Activity activity = getActivity();
				LayoutInflater mInflater = LayoutInflater.from(activity);
				// The layout must contain a ListView with id android.R.id.list, and its rows show
				// the strings of the itemsResId array.
				View view = mInflater.inflate(itemsLayoutResId, null);
				ListView listView = (ListView) view.findViewById(android.R.id.list);
				ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_list_item_1,
						activity.getResources().getTextArray(itemsResId));
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parent, View v, int position, long itemId)
					{
						// The dialog is taken before dismiss so the listener still receives it.
						// The item position is passed as which, just as the standard item list
						// does.
						Dialog dialog = getDialog();
						dismiss();
						((DialogOnClickListener) getActivity()).onClick(dialog, position, id, data);
					}
				});
				builder.setView(view);
			}
			else builder.setItems(itemsResId, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					((DialogOnClickListener) getActivity()).onClick(dialog, which, id, data);
				}
			});
		if (positiveButtonTextId > 0) builder.setPositiveButton(positiveButtonTextId, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				((DialogOnClickListener) getActivity()).onClick(dialog, which, id, data);
			}
		});
		if (negativeButtonTextId > 0) builder.setNegativeButton(negativeButtonTextId, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				((DialogOnClickListener) getActivity()).onClick(dialog, which, id, data);
			}
		});
		if (neutralButtonTextId > 0) builder.setNeutralButton(neutralButtonTextId, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				((DialogOnClickListener) getActivity()).onClick(dialog, which, id, data);
			}
		});
		// The value goes to both the builder and the fragment, since DialogFragment applies its
		// own cancelable flag to the dialog it shows. It defaults to true when setCancelable was
		// never called.
		builder.setCancelable(cancelable);
		setCancelable(cancelable);
		return builder;
	}

	@Override public void show(@NonNull FragmentManager manager, String tag)
	{
		try
		{
			// Any Throwable from showing, such as a fragment commit after the state was saved, is
			// logged and not rethrown. In that case the dialog is simply not shown.
			super.show(manager, tag);
		}
		catch (Throwable t) {
			Log.e(TAG, "Show dialog error ", t);
		}
	}
}
