/*
 * Shows the chat list, the input box and a title for ChatFragmentController, which it fetches
 * through getInstance and calls back to send text. Its update methods store state and post view
 * changes to a handler, so posted work runs in call order. An input-enabled flag and a title set
 * before the view exists are applied in onCreateView. Stored messages are loaded once the activity
 * is created.
 */
package ru.belnotra.atlas.android.activities.chat;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.android.socialnetwork.MessageItem;
import ru.belnotra.cardsdk.util.Utilites;

public class ChatInteractionFragment extends Fragment
{
	private static final String TAG = ChatInteractionFragment.class.getSimpleName();
	
	/**
	 * Bound to the looper of the thread that creates the fragment; every public update runs
	 * through it.
	 */
	private Handler mHandler = new Handler();
	
	private ChatFragmentController mCfc;
	private ListView mListMessages;
	
	private MessageListAdapter mMessageListAdapter;
	
	private TextView mTitleText;
	private CharSequence mTitle;
	private EditText mSendText;
	
	private boolean mEnableInputText;
	private View mInputTextCont;
	
	public static class MessageListAdapter extends ArrayAdapter<MessageItem>
	{
		private final LayoutInflater mInflater;
		
		public MessageListAdapter(Context context)
		{
			super(context, android.R.layout.simple_list_item_2);
			
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			MessageItem item = getItem(position);
			
			View view;
			
			if (convertView == null)
			{
				view = mInflater.inflate(R.layout.list_item_chat_inmessage, parent, false);
			}
			else
			{
				view = convertView;
			}
			
			TextView text;
			
			// Own (outgoing) messages are shown on the right side
			boolean isRight = !item.incoming;
			
			// Both halves get their visibility set on every bind, because a recycled row may last
			// have shown the other side. Outgoing messages use the right-hand views (text2,
			// icon2), incoming ones the left.
			if (isRight)
			{
				view.findViewById(R.id.item_right).setVisibility(View.VISIBLE);
				view.findViewById(R.id.item_left).setVisibility(View.GONE);
				
				text = (TextView) view.findViewById(R.id.text2);
				((ImageView)view.findViewById(R.id.icon2)).setImageDrawable(item.avatar);
			}
			else
			{
				view.findViewById(R.id.item_right).setVisibility(View.GONE);
				view.findViewById(R.id.item_left).setVisibility(View.VISIBLE);
				
				text = (TextView) view.findViewById(R.id.text);
				((ImageView)view.findViewById(R.id.icon)).setImageDrawable(item.avatar);
			}
			
			text.setText(item.text);
			
			return view;
		}
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		Log.d(TAG, "onCreateView");
		
		// Shares the controller instance that owns the message store and notifications.
		mCfc = ChatFragmentController.getInstance();
		
		View v = inflater.inflate(R.layout.chat_interaction_fragment, container, false);
		
		mListMessages = (ListView) v.findViewById(R.id.listMessages);
		
		mMessageListAdapter = new MessageListAdapter(getActivity());
		mListMessages.setAdapter(mMessageListAdapter);
		
		mInputTextCont = v.findViewById(R.id.inputTextCont);
		// Applies a flag that enableInputText may have set before this view existed.
		mInputTextCont.setVisibility(mEnableInputText ? View.VISIBLE : View.GONE);
		
		mTitleText = (TextView) v.findViewById(R.id.titleText);
		
		mSendText = (EditText) v.findViewById(R.id.sendText);
		
		ImageButton send = (ImageButton) v.findViewById(R.id.send);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				String text = mSendText.getText().toString();
				// Empty or null input is ignored, and the field is cleared before the text is
				// sent.
				if (!Utilites.isEmptyOrNull(text))
				{
					mSendText.setText(null);
					mCfc.sendMessage(text);
				}
			}
		});
		
		mTitleText.setText(mTitle);
		
		return v;
    }
	
	/**
	 * Keeps the flag so onCreateView can apply it later, and posts the change for a view that
	 * already exists.
	 */
	public void enableInputText(boolean enable)
	{
		mEnableInputText = enable;
		
		mHandler.post(new Runnable() {
			@Override
			public void run()
			{
				if (mInputTextCont != null)
				{
					mInputTextCont.setVisibility(mEnableInputText ? View.VISIBLE : View.GONE);
				}
			}
		});
	}
	
	/**
	 * Same pattern as enableInputText: the title is kept for onCreateView and posted to an
	 * existing view.
	 */
	public void setTitle(final CharSequence text)
	{
		mTitle = text;
		
		mHandler.post(new Runnable() {
			@Override
			public void run()
			{
				if (mTitleText != null) mTitleText.setText(text);
			}
		});
	}
	
	public void addMessage(final MessageItem item)
	{
		mHandler.post(new Runnable() {
			@Override
			public void run()
			{
				mMessageListAdapter.add(item);
				mListMessages.invalidate();
			}
		});
	}
	
	public void addMessages(final MessageItem... item)
	{
		mHandler.post(new Runnable() {
			@Override
			public void run()
			{
				mMessageListAdapter.addAll(item);
				mListMessages.invalidate();
			}
		});
	}
	
	/**
	 * Runs on the same handler as addMessage, so a clear requested before adds runs before them;
	 * restoreMessages depends on this.
	 */
	public void removeMessages()
	{
		mHandler.post(new Runnable() {
			@Override
            public void run()
			{
				mMessageListAdapter.clear();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Runs after onCreateView has set up the adapter, reloading up to MESSAGE_COUNT stored
		// messages for the current filter.
		mCfc.restoreMessages(ChatFragmentController.MESSAGE_COUNT);
	}
}
