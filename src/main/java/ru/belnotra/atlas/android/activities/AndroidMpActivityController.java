/*
 * Adds multiplayer behaviour to the Android game-screen controller. It builds and caches an online
 * manager that matches the configured connection technology. System and chat messages go into the
 * chat fragment and, when acting as server, out to all peers. Profiles are read from the manager's
 * remote profile map during an online game and from local storage otherwise. Actions that would
 * interrupt a running online game open confirmation dialogs whose ids come back through onClick,
 * which in most cases stops the online service before carrying the action out. Signing in copies
 * the player's first name into profile 0.
 */
package ru.belnotra.atlas.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.example.games.basegameutils.GameHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import ru.belnotra.atlas.android.GMSOnlineManager;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.chat.ChatFragmentController;
import ru.belnotra.atlas.android.game.IMessageFactory;
import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.android.widget.animation.RelocateData;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.IActivity;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.client.controller.OnlineManager;
import ru.belnotra.cardsdk.game.GameFields;
import ru.belnotra.cardsdk.game.IGamePlayMechanics;
import ru.belnotra.cardsdk.game.IMPGamePlayMechanics;
import ru.belnotra.cardsdk.game.MPGameListener;
import ru.belnotra.cardsdk.util.ArgsStreaming;
import ru.belnotra.cardsdk.util.Utilites;

public abstract class AndroidMpActivityController extends AndroidActivityController implements MPGameListener {
	static final String TAG = "MPActivityController";

	protected boolean hasUniversalAction;

	/**
	 * Prefixed to every system message built in onSystemMessage; onTextMessageReceived files any
	 * incoming text that contains it as a system message.
	 */
	public static final String SERVER_SYMBOL = "\u279c";

	/**
	 * Ids passed to AlertDialogFragment.Builder.setId; onClick switches on them and hands any
	 * other id to the superclass.
	 */
	static final int DIALOG_NEWGAMEMP = 100;
	static final int DIALOG_EXIT = 101;
	static final int DIALOG_NEED_UPDATE = 102;
	static final int DIALOG_SWITCH_ANOTHER_GAME = 103;
	public static final int DIALOG_GAME_OVER_MPCLIENT = 104;
	static final int DIALOG_DO_DISCONECT_BT = 105;
	static final int DIALOG_DO_DISCONECT_INTERNET = 106;
	protected long sessionGameDialog;

	/**
	 * Reused buffer for disabled cards and decks, cleared and refilled on each illumination
	 * refresh rather than allocated anew.
	 */
	private ArrayList<Integer> mDisableCardNDecks = new ArrayList<>();

	private Controller mController;

	public AndroidMpActivityController(Controller controller, Activity activity) {
		super(controller, activity);
		
		mController = controller;
	}

	/**
	 * Assigned only in setGameManager, so refreshCardIllumination needs a game manager to have
	 * been set first.
	 */
	private IMPGamePlayMechanics mMultiPlayMechanics;

	@Override
	public void setGameManager(IGamePlayMechanics gameManager) {
		super.setGameManager(gameManager);
		// Throws ClassCastException if the mechanics passed in does not implement the multiplayer
		// interface.
		mMultiPlayMechanics = (IMPGamePlayMechanics) gameManager;
	}

	@Override
	public void refreshCardIllumination() {
		int player = mMultiPlayMechanics.getManualPlayer();

		Collection<Integer> disableCardNDecks;

		// While cards are UI-locked, null is passed as the disabled collection; otherwise the
		// mechanics fills the cleared shared list for the manual player.
		if (isLockUi(GameFields.GF_LOCK_CARDS))
			disableCardNDecks = null;
		else {
			mDisableCardNDecks.clear();
			disableCardNDecks = mDisableCardNDecks;

			mMultiPlayMechanics.createDisableCardNDecks(player, disableCardNDecks);
		}

		refreshCardIllumination(player, 0, disableCardNDecks);
	}

	/**
	 * Cached manager, rebuilt by getOnlineManager when its id no longer matches the configured
	 * connection technology.
	 */
	private OnlineManager mOnlineManager;

	@Override
	public OnlineManager getOnlineManager() {

		// Only technology 0 creates a GMSOnlineManager; for any other value the switch leaves the
		// field as it was, so the previous manager or null is returned.
		if (mOnlineManager == null
				|| mOnlineManager.getId() != getGameConfig().getConnectionTechnology()) {
			switch (getGameConfig().getConnectionTechnology()) {
			case 0:
				mOnlineManager = new GMSOnlineManager(this);
				break;
			}
		}

		return mOnlineManager;
	}

	public ChatFragmentController getChatFragmentController() {
		ChatFragmentController chatFragmentController = null;
		// Null unless the fragment-controller map holds an entry under the chat fragment id; every
		// caller in this class checks for null.
		if (getFragmentControllers().indexOfKey(getChatFragmentId()) > -1) {
			chatFragmentController = (ChatFragmentController) getFragmentControllers().get(getChatFragmentId());
		}

		return chatFragmentController;
	}

	@Override
	public void onSystemMessage(Bundle args) {
		super.onSystemMessage(args);

		// The flag is true only while acting as multiplayer client or server; a null or empty
		// result means nothing is shown or sent.
		String message = getMessageFactory().getMessage(args, isMPClient() || isMPServer());

		if (!Utilites.isEmptyOrNull(message)) {
			message = SERVER_SYMBOL + message;
			String systemName = getActivity().getString(R.string.game_log_system_name);
			ChatFragmentController chatFragmentController = getChatFragmentController();
			if (chatFragmentController != null) {
				// 2 = system message type
				chatFragmentController.addMessage(2,
						systemName, message, true);

				chatFragmentController.enableInputText(isMPClient() || isMPServer());
			}

			// Only the server broadcasts the prefixed text to all peers; a client shows it only in
			// its own chat.
			if (isMPServer())
				getOnlineManager().sendTextMessageToAll(message);
		}
	}

	@Override
	public void onSaveSystemMessages() {
		ChatFragmentController chatFragmentController = getChatFragmentController();
		if (chatFragmentController != null)
			chatFragmentController.saveMessages(getGameId());
	}

	@Override
	public ProfileManager.Profile prepareMPClient(String serverId, int smartId, int playerSize) {
		ChatFragmentController chatFragmentController = getChatFragmentController();
		// Chat input is enabled before the superclass prepares the client and returns its profile.
		if (chatFragmentController != null)
			chatFragmentController.enableInputText(true);

		return super.prepareMPClient(serverId, smartId, playerSize);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// The online manager sees every activity result, whatever the request code, after the
		// superclass has handled it.
		getOnlineManager().onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void connectionError(OnlineManager.Session session) {
		Log.d(TAG, "connectionError");
		OnlineManager multiPlayerScreenController = getOnlineManager();
		IGamePlayMechanics gameManager = getGamePlayMechanics();
		// Pending actions are cleared even when no online game is running, which is the only
		// effect in that case.
		gameManager.getStackActions().clear();
		if (multiPlayerScreenController.isOnlineGameInProgress()) {
			Activity activity = getActivity();
			FragmentManager fm = activity.getFragmentManager();
			multiPlayerScreenController.stopService(null);
			// A destroyed activity only has its game marked as stopped; otherwise a new game
			// starts with argument 0 and an OK-only error dialog is shown.
			if (isDestroyed())
				gameManager.setGameInProgress(false);
			else {
				gameManager.startGame(0);
				AlertDialogFragment dialogFragment = new AlertDialogFragment.Builder()
						.setNeutralButton(R.string.dialog_ok)
						.setMessage(R.string.mp_dialog_connection_error).create();
				try {
					dialogFragment.show(fm, "mpDialogConnectionError");
				} catch (Exception e) {
					Log.e(TAG, "connectionError ", e);
					gameManager.setGameInProgress(false);
				}
			}
		}
	}

	@Override
	public void onNewGameClicked(View v) {
		boolean isMultiPlayerGameInProgress = isMultiPlayer() && getOnlineManager().isOnlineGameInProgress();

		// Without a running online game the new game starts at once; otherwise the answer arrives
		// in onClick under DIALOG_NEWGAMEMP.
		if (!isMultiPlayerGameInProgress) {
			startGaming(0);
		} else {
			Activity activity = getActivity();
			FragmentManager fm = activity.getFragmentManager();

			AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder()
					.setPositiveButton(R.string.dialog_yes)
					.setNegativeButton(R.string.dialog_no);

			builder.setId(DIALOG_NEWGAMEMP).setMessage(
					isMPServer() ? R.string.mp_dialog_do_disconnect
							: R.string.mp_dialog_client_confirm_newgame);

			AlertDialogFragment dialog = builder.create();

			dialog.show(fm, "confirmNewgameDialog");
		}
	}
	
	@Override
	public void onRestartGameClicked() {
		
		boolean isMultiPlayerGameInProgress = isMultiPlayer() && getOnlineManager().isOnlineGameInProgress();
		
		// During an online multiplayer game a restart request is ignored with no dialog.
		if (!isMultiPlayerGameInProgress)
			startGaming(2);
	}
	
	@Override
	public boolean allowedEditProfile(int playerId) {
		boolean allowedEditProfile;
		// Outside an online game every profile is editable. Online, a manually controlled player
		// is editable, and the server may also edit AI players; for example, a client cannot edit
		// an AI player's profile.
		if (getOnlineManager().isOnlineGameInProgress()) {
			IMPGamePlayMechanics gameManager = (IMPGamePlayMechanics) getGamePlayMechanics();
			allowedEditProfile = gameManager.isManualControl(playerId) || (isMPServer() && gameManager.isAIControl(playerId));
		} else
			allowedEditProfile = true;

		return allowedEditProfile;
	}


	@Override
	public ProfileManager.Profile getProfile(int playerId) {
		ProfileManager.Profile profile = null;
		// During an online game the remote profile map takes priority; the local store is used
		// when the map is null or has no entry for this player.
		if ((isMPClient() || isMPServer()) && getOnlineManager().isOnlineGameInProgress()) {
			Map<Integer, ProfileManager.Profile> remoteProfiles = getOnlineManager().getRemoteProfiles();
			if (remoteProfiles != null)
				profile = remoteProfiles.get(playerId);
		}

		if (profile == null)
			profile = loadProfileFromStore(playerId);

		return profile;
	}

	@Override
	public void setProfile(int playerId, ProfileManager.Profile profile) {
		IMPGamePlayMechanics gameManager = (IMPGamePlayMechanics) getGamePlayMechanics();
		// A client keeps its own manual player's profile under local id 0, the slot
		// prepareSrcPlayerName reads and updates.
		if (isMPClient() && gameManager.isManualControl(playerId))
			playerId = 0;

		super.setProfile(playerId, profile);

		// Only the server mirrors the profile into the remote map, under the unchanged player id,
		// so getProfile finds it during the online game.
		if (isMPServer())
			getOnlineManager().getRemoteProfiles().put(playerId, profile);
	}

	/**
	 * Returns true when the caller may exit right away; during an online game it returns false and
	 * leaves exiting to the DIALOG_EXIT branch of onClick.
	 */
	public boolean exit() {
		boolean exit;
		boolean isMultiPlayerGameInProgress = isMultiPlayer() && getOnlineManager().isOnlineGameInProgress();
		if (isMultiPlayerGameInProgress) {

			Activity activity = getActivity();
			FragmentManager fm = activity.getFragmentManager();

			DialogFragment d = new AlertDialogFragment.Builder()
					.setId(DIALOG_EXIT)
					.setMessage(R.string.mp_dialog_exit)
					.setPositiveButton(R.string.dialog_yes)
					.setNegativeButton(R.string.dialog_no).create();

			d.show(fm, "mpExitDialog");

			exit = false;
		} else
			exit = true;

		return exit;
	}

	@Override
	public void relocateCardViews(Collection<Integer> fromPlayers, RelocateData relocateData) {

		// With source players, each non-negative player is handled on its own and negative ids are
		// skipped; with none, the move is animated locally and the server broadcasts it to
		// everyone through a null participant.
		if ((fromPlayers != null) && !fromPlayers.isEmpty()) {
			int manualPlayer = getGamePlayMechanics().getManualPlayer();
			boolean isClient = isMPClient();

			for (int fromPlayer : fromPlayers) {
				if (fromPlayer >= 0) {
					// Reset for each player, so data streamed to remote participants always
					// carries false; only the local animation of the manual player may pause, and
					// not on a client.
					relocateData.hasPauseThread = false;
					if (fromPlayer == manualPlayer) {
						relocateData.hasPauseThread = !isClient;
						// The superclass receives the whole fromPlayers collection, not only the
						// manual player.
						super.relocateCardViews(fromPlayers, relocateData);
					} else {
						if (isMPServer()) {
							OnlineManager onlineManager = getOnlineManager();
							// Finds the participant seated at this player index; the move is sent
							// only when such a participant exists and is not this device.
							String participantId = OnlineManager.getParticipantId(
									onlineManager.getSessions().values(), fromPlayer);
							if ((participantId != null)
									&& !participantId.equals(onlineManager.getMyId())) {
								// 11 = relocate command
								ArgsStreaming streaming = new ArgsStreaming(onlineManager,
										participantId, 0, 11);
								streaming.writeStreaming(relocateData);
								rmiOnGameThread(streaming);
							}
						}
					}
				}
			}
		} else {
			super.relocateCardViews(fromPlayers, relocateData);

			if (isMPServer()) {
				ArgsStreaming streaming = new ArgsStreaming(getOnlineManager(), null, 0,
						11);
				streaming.writeStreaming(relocateData);
				rmiOnGameThread(streaming);
			}
		}
	}

	@Override
	public void showMultiPlayerDialog() {
		// Without sign-in only the sign-in flow starts, and only if a game helper exists; the mode
		// chooser opens only for a signed-in user.
		if (!isSignedIn()) {
			GameHelper gameHelper = mController.getGameHelper();
			if (gameHelper != null) {
				gameHelper.beginUserInitiatedSignIn();
			}
		} else
			showSelectUserMode();
	}

	public void showSelectUserMode() {
		// Below the minimum version the update dialog is shown instead; a set-up bluetooth service
		// not in the checked state first triggers a disconnect confirmation, whose yes stops the
		// service and calls this method again.
		if (!mController.isMinVersion())
			showNeedUpdateDialog();
		else {
			Activity activity = getActivity();
			FragmentManager fm = activity.getFragmentManager();

			OnlineManager onlineManager = getOnlineManager();
			if (onlineManager
					.isSetupBluetoothService(0)
					&& !onlineManager.isServiceState(0,
							0)) {
				DialogFragment dialog = new AlertDialogFragment.Builder()
						.setId(DIALOG_DO_DISCONECT_BT)
						.setMessage(R.string.mp_dialog_do_disconnect)
						.setPositiveButton(R.string.dialog_yes)
						.setNegativeButton(R.string.dialog_no).create();

				dialog.show(fm, "doDisconnectDialog");
			} else {
				DialogFragment chooseUserModeDialog = new MatchesDialog.Builder()
						.setTitle(R.string.menu_multiplayer)
						.setIcon(R.drawable.icon_08_duel_02).setCancelable(true).create();

				chooseUserModeDialog.show(fm, "menuMultiplayerDialog");
			}
		}
	}

	public void dismissSelectUserMode() {
		Activity activity = getActivity();
		FragmentManager fm = activity.getFragmentManager();
		// Uses the tag set in showSelectUserMode; the instanceof check also covers an absent
		// fragment.
		Fragment menuMultiplayerDialog = fm.findFragmentByTag("menuMultiplayerDialog");
		if (menuMultiplayerDialog instanceof DialogFragment) {
			((DialogFragment) menuMultiplayerDialog).dismiss();
		}
	}

	@Override
	public void onSignInSucceeded() {
		super.onSignInSucceeded();
		// Nothing happens here while restartActivity is set; otherwise the name update reads the
		// "KeyPlayerNameFromSN" setting, which defaults to true.
		if (!restartActivity) {
			prepareSrcPlayerName(this,
					getGameConfig().getBoolean("KeyPlayerNameFromSN", true));

			OnlineManager onlineManager = getOnlineManager();
			if (onlineManager != null)
				onlineManager.onSignInSucceeded();
		}
	}

	/**
	 * Updates profile 0's "first_name" from the signed-in Play Games player and calls
	 * onProfileChanged only when the value differs. A null current player stores the placeholder
	 * "???" like a real name. Any Throwable is logged and swallowed.
	 */
	public static void prepareSrcPlayerName(IActivityController ac, boolean playerNameFromSN) {
		if (playerNameFromSN) {
			Controller controller = ac.getController();
			GameHelper gameHelper = controller.getGameHelper();
			if (gameHelper != null) {
				try {
					if (gameHelper.isSignedIn()) {

						GoogleApiClient apiClient = gameHelper.getApiClient();
						Player p = Games.Players.getCurrentPlayer(apiClient);
						String displayName;
						if (p == null) {
							Log.w(TAG, "mGamesClient.getCurrentPlayer() is NULL!");
							displayName = "???";
						} else
							displayName = Utilites.getFirstNameFromDisplayName(p.getDisplayName());

						// A null name leaves the profile untouched.
						if (displayName != null) {
							ProfileManager.Profile profile = ac.getProfile(0);
							String displayNameSaved = profile.fields.get("first_name");
							if (!displayName.equals(displayNameSaved)) {
								profile.fields.put("first_name", displayName);
								ac.onProfileChanged();
							}
						}
					}
				} catch (Throwable e) {
					Log.e(TAG, "getCurrentPlayer error ", e);
				}
			}
		}
	}

	@Override
	public void showNeedUpdateDialog() {
		// A positive answer is handled by onClick, which opens the url_plus1 resource in a browser
		// view intent.
		int dialogId = DIALOG_NEED_UPDATE;
		int messageId = R.string.mp_dialog_need_update;
		int positiveButtonId;
		int negativeButtonId = R.string.dialog_cancel;

		positiveButtonId = R.string.dialog_update_button;

		DialogFragment dialogFragment = new AlertDialogFragment.Builder()
				.setId(dialogId).setMessage(messageId)
				.setPositiveButton(positiveButtonId).setNegativeButton(negativeButtonId).create();

		FragmentManager fm = getActivity().getFragmentManager();
		dialogFragment.show(fm, "dialogNeedUpdate");
	}

	@Override
	public void switchAnotherGame(Controller controller, int gameId) {
		boolean isMultiPlayerGameInProgress = isMultiPlayer() && getOnlineManager().isOnlineGameInProgress();
		if (isMultiPlayerGameInProgress) {
			Activity activity = getActivity();
			FragmentManager fm = activity.getFragmentManager();

			// The target game id goes into the dialog's data bundle under "gameId" and is read
			// back by onClick before switching.
			Bundle buttonData = new Bundle();
			buttonData.putInt("gameId", gameId);

			AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder()
					.setId(DIALOG_SWITCH_ANOTHER_GAME)
					.setMessage(R.string.mp_dialog_exit)
					.setPositiveButton(R.string.dialog_yes)
					.setNegativeButton(R.string.dialog_no)
					.setData(buttonData);

			AlertDialogFragment dialogFragment = builder.create();

			dialogFragment.show(fm, "mpSwitchAnotherGameDialog");

		} else {
			super.switchAnotherGame(controller, gameId);
		}
	}

	public void onPeerLeft(Collection<String> peersWhoLeft) {
		// Joins the names with ", " and picks the plural resource for more than one name; for
		// example "A" and "B" give "A, B" with gms_peers_left. An empty collection shows no toast.
		StringBuilder message = new StringBuilder();
		for (Iterator<String> iterator = peersWhoLeft.iterator(); iterator.hasNext();) {
			message.append(iterator.next());
			if (iterator.hasNext())
				message.append(", ");
		}
		if (message.length() > 0) {
			String left;
			if (peersWhoLeft.size() > 1)
				left = getActivity().getString(R.string.gms_peers_left, message.toString());
			else
				left = getActivity().getString(R.string.gms_peer_left, message.toString());

			showToast(left);
		}
	}

	/**
	 * The sender id is shown as the sender name, and the message type depends only on whether the
	 * text contains SERVER_SYMBOL anywhere.
	 */
	public void onTextMessageReceived(String rtmId, String message) {
		ChatFragmentController chatFragmentController = getChatFragmentController();
		if (chatFragmentController != null)
			// 2 = system message type, 1 = user message type
			chatFragmentController.addMessage(
					message.contains(SERVER_SYMBOL) ? 2
							: 1, rtmId, message, true);
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which, int id, Bundle data) {
		switch (id) {
		case DIALOG_NEWGAMEMP:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (isMPClient()) {
					getOnlineManager().stopService(null);
				}

				startGaming(0);
			}
			break;
		case DIALOG_EXIT:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// The service is stopped and the game flagged as not in progress before the exit
				// hook runs and the activity finishes.
				getOnlineManager().stopService(null);
				getGamePlayMechanics().setGameInProgress(false);
				onClickExitApp();
				getActivity().finish();
			}
			break;
		case DIALOG_NEED_UPDATE:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				String mUrl_plusOne = getActivity().getString(R.string.url_plus1);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl_plusOne));
				getActivity().startActivity(intent);
			}
			break;
		case DIALOG_SWITCH_ANOTHER_GAME:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				getOnlineManager().stopService(null);
				int gameId = data.getInt("gameId");
				super.switchAnotherGame(getController(), gameId);
			}
			break;
		case DIALOG_DO_DISCONECT_BT:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				getOnlineManager().stopService(null);
				// Calling showSelectUserMode again rechecks the version and the bluetooth state
				// before the chooser appears.
				showSelectUserMode();
			}
			break;
		case DIALOG_DO_DISCONECT_INTERNET: {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				OnlineManager onlineManager = getOnlineManager();
				onlineManager.stopService(null);
				// The position was stored by the MatchesDialog item listener before it asked for
				// confirmation.
				int position = data.getInt("position");
				onlineManager.onCommandSelected(position);
			}
			break;
		}
		default:
			super.onClick(dialogInterface, which, id, data);
		}

	}

	@Override
	public void invalidateKeepScreenOn() {
		// During an online multiplayer game the screen is always kept on; otherwise the superclass
		// decides.
		if (!isMultiPlayer() || !getOnlineManager().isOnlineGameInProgress())
			super.invalidateKeepScreenOn();
		else
			keepScreenOn(true);
	}

	/**
	 * Subclasses supply the factory that turns system-message bundles into the text shown and
	 * broadcast by onSystemMessage.
	 */
	public abstract IMessageFactory getMessageFactory();

	/**
	 * Chooser dialog listing multiplayer commands; a click passes the item position to the online
	 * manager's onCommandSelected.
	 */
	public static class MatchesDialog extends AlertDialogFragment {

		@Override
		protected AlertDialog.Builder createBuilder() {
			Activity activity = getActivity();
			// Requires the host activity to implement IActivity and return a GameScreenController,
			// or the casts throw.
			GameScreenController gameScreenController = (GameScreenController) ((IActivity) activity)
					.getActivityController(activity);

			LayoutInflater factory = LayoutInflater.from(activity);
			View mainView = factory.inflate(R.layout.mp_select_user_mode, null);

			ListView gmsCommandListView = (ListView) mainView.findViewById(android.R.id.list);
			TextView emptyTextView = (TextView) mainView.findViewById(R.id.emptyTextView);

			emptyTextView.setText(R.string.gms_multiplayer_not_available);
			// When not signed in no adapter is set, so the list shows the "not available" empty
			// view.
			gmsCommandListView.setEmptyView(emptyTextView);

			if (gameScreenController.getController().getGameHelper().isSignedIn()) {
				ArrayAdapter<CharSequence> modeAdapter = ArrayAdapter.createFromResource(activity,
						R.array.gms_mp_command_list, android.R.layout.simple_list_item_1);
				gmsCommandListView.setAdapter(modeAdapter);
				gmsCommandListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> av, View view, int position, long id) {
						OnlineManager onlineManager = gameScreenController.getOnlineManager();
						boolean isMuliplayerGameInProgress = gameScreenController.isMultiPlayer()
								&& onlineManager.isOnlineGameInProgress();
						// Positions 0 and 1 during a running online game first need a disconnect
						// confirmation, whose data bundle carries the position to the host's
						// onClick under DIALOG_DO_DISCONECT_INTERNET; other positions run at once.
						if (isMuliplayerGameInProgress && (position < 2)) {
							Bundle buttonData = new Bundle();
							buttonData.putInt("position", position);
							AlertDialogFragment dialog = new AlertDialogFragment.Builder()
									.setId(DIALOG_DO_DISCONECT_INTERNET)
									.setMessage(R.string.mp_dialog_do_disconnect)
									.setPositiveButton(R.string.dialog_yes)
									.setNegativeButton(R.string.dialog_no).setData(buttonData)
									.create();

							Activity activity = getActivity();
							FragmentManager fm = activity.getFragmentManager();
							dialog.show(fm, "mp_dialog_do_disconnect");

						} else {
							onlineManager.onCommandSelected(position);
						}
					}
				});
			}

			// The custom view is attached to the builder that the base class produces from the
			// dialog's arguments.
			AlertDialog.Builder builder = super.createBuilder();
			builder.setView(mainView);
			return builder;
		}

		public static class Builder extends AlertDialogFragment.Builder {

			@Override
			public MatchesDialog create() {
				MatchesDialog dialog = new MatchesDialog();

				dialog.setArguments(args);

				return dialog;
			}

		}

	}
}
