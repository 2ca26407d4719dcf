/*
 * Runs the chat page for the selected game: sends and receives chat lines, stores them through
 * MessageManager, and shows them in a ChatInteractionFragment child that it places in the layout.
 * Every message passes through prepareMessage, which resolves the sender name and avatar. It then
 * goes through showMessage, which applies the filter level and may raise a notification. The
 * filter level lives in the shared GameConfig and is set from a spinner; changing it clears the
 * list and reloads stored messages. Notifications use one fixed id and are cancelled once the chat
 * page is current and the window has focus.
 */
package ru.belnotra.atlas.android.activities.chat;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.belnotra.atlas.android.AndroidController;
import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.android.socialnetwork.MessageItem;
import ru.belnotra.cardsdk.android.socialnetwork.MessageManager;
import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.FragmentController;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.client.controller.IFragmentController;
import ru.belnotra.cardsdk.client.controller.OnlineManager;
import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.cardsdk.util.Utilites;

public class ChatFragmentController extends FragmentController
{
	/**
	 * Used both as the cap handed to the message store and as the number of stored messages
	 * reloaded when the list is rebuilt.
	 */
	public static final int MESSAGE_COUNT = 300;
	/**
	 * Fixed notification id, so each new message notification replaces the previous one, and
	 * cancelling this id clears it.
	 */
	public static final int NOTIFICATION_NEW_MESSAGE = 1;
	
	/**
	 * Tag under which the child fragment is committed and later looked up by
	 * findChatInteractionFragment.
	 */
	static final String TAG_CHATINTERACTION = "ChatInteraction"; 
	
	private static final String TAG = ChatFragmentController.class.getSimpleName();
	public static final boolean DEBUG =  App.i().DEBUG;
	
	private MessageManager mMessageManager;
	
	private GameConfig mGameConfig;
	
	protected ChatFragmentController(IActivityController gsc)
	{
		super(gsc);
		
		mMessageManager = new MessageManager(gsc.getActivity(), AndroidController.GAMES_ID_MULTIPLAYER);
		mMessageManager.setMaxItems(MESSAGE_COUNT);
		
		mGameConfig = gsc.getGameConfig();
	}
	
	/**
	 * Looks up the controller registered under the chat fragment id of the selected game's
	 * activity controller. On the first call it creates and registers one, so later calls,
	 * including the one from ChatInteractionFragment, share the same store and config.
	 */
	public static ChatFragmentController getInstance()
	{
		Controller controller = App.i().getAppInitializer().getController();
		int selectedGame = controller.getConfiguration().getSelectedGame();
		
		IActivityController gsc = controller.getGameScreenController(selectedGame);
		IFragmentController fragmentController = gsc.getFragmentControllers().get(gsc.getChatFragmentId());

		if (fragmentController == null)
		{
			fragmentController = new ChatFragmentController(gsc); 
			gsc.getFragmentControllers().put(gsc.getChatFragmentId(), fragmentController);
		}
		
		return (ChatFragmentController) fragmentController;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View v = inflater.inflate(R.layout.chat_fragment, container, false);
		
		ViewGroup mainView = (ViewGroup) v.findViewById(R.id.viewChatFragment);
		gsc.setMainView(gsc.getChatFragmentId(), mainView);
		
		gsc.applyWindowInsets(mainView);
		
		Spinner s = (Spinner) v.findViewById(R.id.spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.chat_filter, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s.setAdapter(adapter);
		
		// Each selection stores the chosen level and reloads the list, because showMessage
		// displays only messages whose level matches, or every message at level 0.
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				mGameConfig.setChatLevel(position);
				
				restoreMessages(MESSAGE_COUNT);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// If selecting the stored level throws, both the spinner and the stored level fall back to
		// 0, which shows every message.
		try {
			s.setSelection(mGameConfig.getChatLevel());
		} catch (Exception e) {
			s.setSelection(0);
			mGameConfig.setChatLevel(0);
		}
		
		return v;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		FragmentManager fragmentManager = getActivity().getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		
		// Until this commit runs, findChatInteractionFragment returns null, so new messages are
		// still stored but not displayed. The child loads stored messages from its own
		// onActivityCreated.
		ChatInteractionFragment chatInteractionFragment = new ChatInteractionFragment();
		ft.replace(R.id.stack_fragment, chatInteractionFragment, TAG_CHATINTERACTION);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
		
		gsc.updateConfiguration(getResources().getConfiguration());
	}
	
	/**
	 * Broadcasts first, then records the text locally as an outgoing level-1 message under the
	 * player's own id. When that id matches a participant, prepareMessage turns it into the "me"
	 * label.
	 */
	public void sendMessage(String text)
	{
		OnlineManager onlineManager = gsc.getOnlineManager();
		
		String myId = onlineManager.getMyId();
		
		gsc.getOnlineManager().sendTextMessageToAll(text);
		addMessage(1, myId, text, false);
	}
	
	/**
	 * Stamps the message with the current time in milliseconds and shows it with notifications
	 * allowed. It then persists it for the current game under the resolved display name rather
	 * than the raw sender id.
	 */
	public void addMessage(int level, String from, String text, boolean incoming)
	{
		long time = Calendar.getInstance().getTime().getTime();
		
		MessageItem item = prepareMessage(from, text, incoming, time);
		
		item.level = level;
		
		showMessage(item, true);
		
		mMessageManager.addMessage(level, item.fromName, text, incoming, time, gsc.getGameId());
	}
	
	public void saveMessages(int gameId)
	{
		mMessageManager.save(gameId);
	}
	
	/**
	 * Rebuilds the list by clearing the child's adapter and replaying stored messages for the
	 * current level and game. The clear and the adds are posted to the same handler, so the clear
	 * runs first. Replayed messages never raise notifications.
	 */
	public void restoreMessages(int count)
	{
		ChatInteractionFragment chatInteractionFragment = findChatInteractionFragment();
		if (chatInteractionFragment != null) chatInteractionFragment.removeMessages();
		
		int level = mGameConfig.getChatLevel();
		List<ContentValues> items = mMessageManager.getMessages(level, count, gsc.getGameId());
		if (items != null)
		{
			for (int i = 0; i < items.size(); i++)
			{
				ContentValues item = items.get(i);
				
				String from = item.getAsString("from_text");
				String text = item.getAsString("text");
				boolean incoming = item.getAsBoolean("incoming");
				// The stored timestamp is read from the "data" key.
				long time = item.getAsLong("data");
				
				MessageItem messageItem = prepareMessage(from, text, incoming, time);
				messageItem.level = item.getAsInteger("level");
				
				showMessage(messageItem, false);
			}
		}
	}
	
	/**
	 * If `from` matches a participant, the name becomes the "me" label for the player's own id, or
	 * else the participant's display name. The avatar comes from the matching remote profile's
	 * "picture_normal_id" drawable. Otherwise `from` is kept as the name and the default picture
	 * is used; the text is formatted as "name: body" plus a timestamp.
	 */
	private MessageItem prepareMessage(String from, String text, boolean incoming, long time)
	{
		MessageItem item = new MessageItem();
		item.fromName = from;
		
		Participant participant = gsc.getOnlineManager().getParticipant(from);
		
		Context ctx = getActivity();
		
		if (participant != null)
		{
			ProfileManager.Profile profile = null;
			
			Map<Integer, ProfileManager.Profile> remoteProfiles = gsc.getOnlineManager().getRemoteProfiles();
			if (remoteProfiles != null)
			{
				// Profiles are matched by participant id, and the first match wins.
				for (ProfileManager.Profile p : remoteProfiles.values())
				{
					if (participant.getParticipantId().equals(p.participantId))
					{
						profile = p;
						break;
					}
				}
			}
			
			String myId = gsc.getOnlineManager().getMyId();
			item.fromName = myId != null && myId.equals(participant.getParticipantId()) ?
				ctx.getString(R.string.me) : participant.getDisplayName();
			
			if (profile != null)
			{	
				int resId = ChatTools.getDrawableResId(ctx, profile, "picture_normal_id");
				if (resId != 0) item.avatar = getResources().getDrawable(resId);
			}
		}
		
		// Covers a sender with no participant, no matching profile, or a profile field that
		// resolves to id 0.
		if (item.avatar == null) item.avatar = getResources().getDrawable(ru.belnotra.atlas.android.R.drawable.ic_contact_picture_1);
		
		item.incoming = incoming;
		
		Date date = new java.util.Date();
		date.setTime(time);
		item.text = ChatTools.formatMessage(ctx, item.fromName, text, date, false);
		
		return item;
	}
	
	private void showMessage(MessageItem item, boolean hasNotification)
	{
		// A notification needs a child fragment, a caller that allows it, an incoming message and
		// a level other than 2. Messages hidden by the filter therefore never notify.
		int chatLevel = mGameConfig.getChatLevel();
		// Level 0 shows every message
		if (chatLevel == 0 || chatLevel == item.level)
		{
			ChatInteractionFragment chatInteractionFragment = findChatInteractionFragment();
			
			if (chatInteractionFragment != null)
			{
				chatInteractionFragment.addMessage(item);
				if (hasNotification && item.incoming)
				{
					if (item.level != 2) messageNotification(item);
				}
			}
		}
	}
	
	public void enableInputText(boolean enable)
	{
		ChatInteractionFragment chatInteractionFragment = findChatInteractionFragment();
		
		if (chatInteractionFragment != null) chatInteractionFragment.enableInputText(enable);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		cancelMessageNotification();
	}
	
	@Override
	public void onCurrentItemPage(int itemPage)
	{
		super.onCurrentItemPage(itemPage);
		
		cancelMessageNotification();
	}
	
	/**
	 * Uses the same condition as the early return in messageNotification, so the notification is
	 * cleared only when the chat page is current and focused. It is called on focus and page
	 * changes.
	 */
	public void cancelMessageNotification()
	{
		if (getActivity().hasWindowFocus() && gsc.getCurrentItemPage() == gsc.getChatFragmentId())
		{
			NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(NOTIFICATION_NEW_MESSAGE);
		}
	}
	
	private void messageNotification(MessageItem item)
	{
		// No notification while the chat page is visible and focused
		if (getActivity().hasWindowFocus() && gsc.getCurrentItemPage() == gsc.getChatFragmentId()) return;
		
		GameConfig gameConfig = gsc.getGameConfig();
		
		if (gameConfig == null || !gameConfig.isChatNotification()) return;
	
		GameCustom gameCustomCurrent = gsc.getGameCustom();
		
		Class cls = gameCustomCurrent.getMainActivityClass();
		
		if (cls == null)
		{
			if (DEBUG) Log.i(TAG, "messageNotification cls == null");
			
			return;
		}
		
		// For example, sound on and vibrate off gives DEFAULT_SOUND only. With both off, defaults
		// is 0 and the notification is silent.
		int defaults = 0;
		defaults |= gameConfig.isChatNotificationSound() ? Notification.DEFAULT_SOUND : 0;
		defaults |= gameConfig.isChatNotificationVibrate() ? Notification.DEFAULT_VIBRATE : 0;
		
		Context context = getActivity();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setSmallIcon(gameCustomCurrent.getGameIcon())
			.setContentTitle(gsc.getGameCustom().getGameName())
			.setContentText(item.text)
			.setDefaults(defaults)
			.setAutoCancel(true);
		
		if (item.avatar != null) builder.setLargeIcon(Utilites.drawableToBitmap(item.avatar));
		
		// Opens the game's main activity with the chat fragment id as "itemPage". Request code 0
		// with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its extras each time.
		Intent resultIntent = new Intent(context, cls);
		
		resultIntent.putExtra("timeStamp", System.currentTimeMillis());
		resultIntent.putExtra("itemPage", gsc.getChatFragmentId());
		
		builder.setContentIntent(
			PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)
		);
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification notification = builder.build();
		notificationManager.notify(NOTIFICATION_NEW_MESSAGE, notification);
	}
	
	/**
	 * Returns null when no fragment has the tag or it has another type; callers then skip UI work.
	 */
	private ChatInteractionFragment findChatInteractionFragment()
	{
		Fragment prev = getActivity().getFragmentManager().findFragmentByTag(TAG_CHATINTERACTION);
		
		return prev instanceof ChatInteractionFragment ? (ChatInteractionFragment) prev : null;
	}
}
