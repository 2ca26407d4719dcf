/*
 * Runs the Android side of a Bluetooth multiplayer game. It offers dialogs to pick the connection
 * technology and whether to host or join. It then brings Bluetooth up, either directly or after
 * the enable request returns through onActivityResult, and prepareMpGame creates the sessions. A
 * host listens on one session at a time and adds the next listening session each time a peer
 * connects, until the game's player count is reached. A joining device picks a remote device and
 * connects its last created session. Each session's BtHandler turns service messages into UI
 * updates. MessageReadTask decodes incoming bytes into method calls or into responses that are
 * stored per session and announced with notifyAll on this manager.
 */
package ru.belnotra.thousandplus.android.controller;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;

import ru.belnotra.cardsdk.android.bluetooth.BluetoothService;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.MultiPlayerManager;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.cardsdk.client.ui.GameScreen;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.DeviceListActivity;
import ru.belnotra.thousandplus.android.widget.MenuAdapter;

public class AndroidMultiPlayerManager extends MultiPlayerManager {
    private static final String TAG = "AndroidMultiPlayerManager";

    /**
     * These values are the spinner positions that are stored as the connection technology and
     * tested in startConnectionService, so the order of entries in
     * R.array.mp_connection_technology must match: position 0 for Bluetooth, 1 for internet.
     */
    public static final int MULTIPLAYER_BY_BLUETOOTH_ID = 0;
    public static final int MULTIPLAYER_BY_INTERNET_ID = 1;

    //
    // Bluetooth
    //
    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * onActivityResult tells apart the device picker and the Bluetooth enable request by these
     * codes.
     */
    private static final int REQUEST_ENABLE_BT = 2;

    /**
     * Id of the most recently created session; in join mode onActivityResult connects this
     * session, which prepareMpGame created just before launching the device picker.
     */
    private int lastSessionId;
    private BluetoothAdapter mBluetoothAdapter;

    private GameConfig gameConfig;

    private DisplayManager dm;

    private AndroidGameScreenController gameScreenController;

    public AndroidMultiPlayerManager(AndroidGameScreenController controller) {
        this.gameScreenController = controller;
        this.dm = controller.getController().getDisplayManager();
        this.gameConfig = gameScreenController.getGameConfig();
    }

    /**
     * Dialog id returned by showDialog, kept so the list click handler can dismiss this dialog.
     */
    private int selectUserModeDialogId = 0;
    /**
     * If the Bluetooth service is set up and not idle, asks to disconnect first; answering yes
     * stops the service and reopens this dialog. Otherwise it shows the technology spinner and the
     * create or join list.
     */
    @Override
    public void showSelectUserMode() {
        final GameScreen gameScreen = gameScreenController.getGameScreen();
        final Context context = (Context)gameScreen;
        Resources res = context.getResources();

        // state 0: the service is idle
        if (isSetupBluetoothService(MULTIPLAYER_BY_BLUETOOTH_ID) && !isServiceState(MULTIPLAYER_BY_BLUETOOTH_ID, 0)) {
            AlertDialogCreator adc = new AlertDialogCreator();
            adc.setMessage(res.getText(R.string.mp_dialog_do_disconnect));
            adc.setPositiveButton(res.getText(R.string.dialog_yes), new Runnable() {
                @Override
                public void run() {
                    stopService(MULTIPLAYER_BY_BLUETOOTH_ID);
                    showSelectUserMode();
                }
            });
            adc.setNegativeButton(res.getText(R.string.dialog_no), null);
            dm.showDialog(gameScreen, adc);
        } else {
            final LayoutInflater mInflater = LayoutInflater.from(context);
            View view = mInflater.inflate(R.layout.mp_select_user_mode, null);

            Spinner scoreSpinner = (Spinner) view.findViewById(R.id.connectionTechnologySelector);
            ArrayAdapter<CharSequence> scoreAdapter = ArrayAdapter.createFromResource(context, R.array.mp_connection_technology, android.R.layout.simple_spinner_item);
            scoreAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            scoreSpinner.setAdapter(scoreAdapter);
            // Clamps a stored technology that has no spinner entry, e.g. a stored 2 with two
            // entries, back to entry 0.
            scoreSpinner.setSelection(gameConfig.getConnectionTechnology() >= scoreSpinner.getCount() ? 0 : gameConfig.getConnectionTechnology());
            OnItemSelectedListener itemSelectedListener = new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    // Saved as soon as it is picked, because startConnectionService reads the
                    // technology from gameConfig rather than from the spinner.
                    gameConfig.setConnectionTechnology(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            scoreSpinner.setOnItemSelectedListener(itemSelectedListener);


            ListView listView = (ListView) view.findViewById(android.R.id.list);
            // Row ids are the user modes tested elsewhere: 1 creates a game, 2 joins one.
            ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>(2);
            items.add(new ListMenuItem(1, res.getText(R.string.mp_create_game), R.drawable.ic_user1_monitor));
            items.add(new ListMenuItem(2, res.getText(R.string.mp_join), R.drawable.ic_user1_new));

            MenuAdapter adapter = new MenuAdapter(context, items, R.layout.list_item_icon_text_horizontal);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                    // The mode must be set before starting the service, because prepareMpGame
                    // branches on it.
                    setMpUserMode((int)id);
                    startConnectionService();
                    dm.dismissDialog(gameScreenController.getGameScreen(), selectUserModeDialogId);
                }
            });

            AlertDialogCreator adc = new AlertDialogCreator();
            adc.setTitle(res.getText(R.string.menu_multiplayer));
            adc.setTitleIcon(R.drawable.icon_08_duelbluetooth_01);
            adc.setView(view);
            adc.setCancelable(true);
            selectUserModeDialogId = dm.showDialog(gameScreen, adc);
        }

    }

    /**
     * These three fields exist only while the waiting dialog is open; the play button sets the
     * list fields back to null, and the BtHandler callbacks skip list updates when userItems is
     * null.
     */
    private ListView userListView;
    private ArrayList<ListMenuItem> userItems;
    private int waitingPlayersDialogId = 0;
    private Button playButton;
    /**
     * Lists this device as the first row, with item id firstSessionNum - 1 and its own address as
     * tag, followed by one open slot per remaining player with ids counting up from
     * firstSessionNum and a null tag. Rows show itemId + 2 as their number, e.g. with
     * firstSessionNum 0 and three players the ids are -1, 0, 1, shown as 1, 2, 3.
     */
    public void showWaitingPlayers(int firstSessionNum) {
        final GameScreen gameScreen = gameScreenController.getGameScreen();
        Context context = (Context) gameScreen;
        Resources res = context.getResources();

        final LayoutInflater mInflater = LayoutInflater.from(context);
        View view = mInflater.inflate(R.layout.mp_waiting_players_, null);

        Button discoverableCheck = (Button) view.findViewById(R.id.discoverable);
        discoverableCheck.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final GameScreen gameScreen = gameScreenController.getGameScreen();
                Context context = (Context) gameScreen;
                // Asks for 300 seconds of discoverability only when the adapter is not already
                // connectable and discoverable.
                if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                    discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                    context.startActivity(discoverableIntent);
                }
            }
        });

        playButton = (Button) view.findViewById(R.id.leftButton);
        // Stays disabled until onMessageStateConnected sees a connected peer.
        playButton.setEnabled(false);
        playButton.setOnClickListener(new OnClickListener() {
           @Override
            public void onClick(View v) {
                // Sessions that are not connected (state 3) are stopped and dropped before play.
                // Their ids are collected first and removed afterwards, because removing from the
                // map while iterating its values would throw ConcurrentModificationException.
                ArrayList<Integer> removes = new ArrayList<Integer>();
                HashMap<Integer, Session> sessions = getSessions();
                for (Session session: sessions.values()) {
                    // state 3: connected
                    if (session.bluetoothService.getState() != 3) {
                        session.bluetoothService.stopAcceptThread();
                        removes.add(session.sessionId);
                    }
                }
                for (int id: removes) {
                    sessions.remove(id);
                }
                setMuliplayerGameInProgress(true);
                gameScreenController.startGaming(0);
                // Clearing the list fields stops later handler messages from editing the closed
                // waiting dialog.
                userItems = null;
                userListView = null;
                dm.dismissDialog(gameScreen, waitingPlayersDialogId);
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.rightButton);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dm.dismissDialog(gameScreenController.getGameScreen(), waitingPlayersDialogId);
                stopService(MULTIPLAYER_BY_BLUETOOTH_ID);
            }
        });

        int sessionNum = firstSessionNum;

        userListView = (ListView) view.findViewById(android.R.id.list);
        userListView.setVisibility(View.VISIBLE);
        userItems = new ArrayList<ListMenuItem>(4);

        {
            int playerIndex = 0;
            StringBuilder str = new StringBuilder();
            str.append(playerIndex+1).append(". ").append(mBluetoothAdapter.getName()).append(" (");
            str.append(res.getText(R.string.mp_this_device)).append(")");
            ListMenuItem item = new ListMenuItem(sessionNum - 1, str.toString(), R.drawable.ic_user1_new);
            item.setTag(mBluetoothAdapter.getAddress());
            userItems.add(item);
            playerIndex++;
            // Example with four players and firstSessionNum 0: open rows get ids 0, 1, 2 and
            // labels 2., 3., 4.
            int playerSize = gameScreenController.getGameManager().getPlayersSize();
            while (playerIndex < playerSize) {
                str = new StringBuilder();
                str.append(playerIndex+1).append(". ").append(res.getText(R.string.mp_slot_open));
                item = new ListMenuItem(sessionNum, str.toString(), R.drawable.ic_user1_new);
                item.setTag(null);
                userItems.add(item);
                playerIndex++;
                sessionNum++;
            }
        }
        MenuAdapter adapter = new MenuAdapter(context, userItems, R.layout.list_item_icon_text_horizontal);
        userListView.setAdapter(adapter);

        AlertDialogCreator adc = new AlertDialogCreator();
        adc.setTitle(res.getText(R.string.menu_multiplayer));
        adc.setView(view);
        adc.setCancelable(false);
        waitingPlayersDialogId = dm.showDialog(gameScreen, adc);

    }

    private int pleaseWaitDialogId = 0;

    /**
     * Handles the results of the device picker and the Bluetooth enable request started by this
     * manager.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (App.i().DEBUG) {
            Log.d(TAG, "onActivityResult " + resultCode + "requestCode = " +requestCode);
        }
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // user mode 2: joining as a client
                    if (getMpUserMode() == 2) {
                        final GameScreen gameScreen = gameScreenController.getGameScreen();
                        Context context = (Context) gameScreen;
                        Resources res = context.getResources();
                        // In join mode a cancelable wait dialog covers the connection attempt; its
                        // id is kept so prepareMPClient and onMessageStateNone can dismiss it.
                        pleaseWaitDialogId = dm.showProgressDialog(gameScreen, res.getText(R.string.dialog_please_wait), res.getString(R.string.dialog_cancel), new Runnable() {
                            @Override
                            public void run() {
                                stopService(MULTIPLAYER_BY_BLUETOOTH_ID);
                            }
                        });
                    }
                    // Get the device MAC address
                    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    try {
                        // Get the BLuetoothDevice object
                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                        // The session was created by prepareMpGame before the picker opened; if it
                        // has already been removed, nothing connects.
                        Session session = getSessions().get(lastSessionId);
                        if (session != null) {
                            // Attempt to connect to the device
                            session.bluetoothService.connect(device);
                        }
                    } catch (IllegalArgumentException e) {
                        // the address is not valid
                        Log.e(TAG, "REQUEST_CONNECT_DEVICE error", e);
                    }
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a session
                    prepareMpGame();
                } else {
                    // User did not enable Bluetooth or an error occured
                    gameScreenController.showToast(R.string.bluetooth_not_enabled_leaving);
                }
        }
    }

    /**
     * Stops the Bluetooth service and forgets every session when the activity goes away.
     */
    @Override
    public void onDestroyActivity() {
        stopService(MULTIPLAYER_BY_BLUETOOTH_ID);
        getSessions().clear();
    }

    /**
     * Called once the client side is ready: hides the menu and dismisses the wait dialog if one
     * was shown.
     */
    @Override
    public void prepareMPClient() {
        gameScreenController.openMenu(false);
        if (pleaseWaitDialogId != 0) {
            dm.dismissDialog(gameScreenController.getGameScreen(), pleaseWaitDialogId);
        }
    }

    //
    // Connection service
    //
    public void startConnectionService() {
        if (App.i().DEBUG) Log.d(TAG, "startConnectionService");
        // Any other stored technology starts nothing.
        switch (gameConfig.getConnectionTechnology()) {
            case MULTIPLAYER_BY_BLUETOOTH_ID:
                startBluetooth();
                break;
            case MULTIPLAYER_BY_INTERNET_ID:
                startInternet();
                break;
        }
    }

    /**
     * Without an adapter it only shows a toast. If Bluetooth is off, the flow continues in
     * onActivityResult under REQUEST_ENABLE_BT; otherwise it goes straight to prepareMpGame.
     */
    private void startBluetooth() {
        final GameScreen gameScreen = gameScreenController.getGameScreen();
        // Get the local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            gameScreenController.showToast(R.string.bluetooth_is_not_available);
        } else {
            // If BT is not on, request that it be enabled.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                gameScreen.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            } else {
                prepareMpGame();
            }
        }
    }

    private void startInternet() {

    }

    // The Handler that gets information back from the BluetoothService
    private final class BtHandler extends Handler {
        /**
         * Each handler serves one session. The session is looked up by this id on every message,
         * so it may be gone after sessionFailed or an error has removed it.
         */
        int sessionId = 0;
        public BtHandler(int id) {
            sessionId = id;
        }

        /**
         * Message kinds: what 1 is a state change with the state in arg1, 2 is received bytes, 4
         * is the peer's name and address, and 5 is a connection error with the reason in arg1.
         */
        @Override
        public void handleMessage(Message msg) {
            if (App.i().DEBUG) {
                Log.d(TAG, "handleMessage " + msg.toString());
            }
            final GameScreen gameScreen = gameScreenController.getGameScreen();
            final Context context = (Context)gameScreen;
            Resources res = context.getResources();
            Session session = getSessions().get(sessionId);
            switch (msg.what) {
            case 1: // state change
                if (App.i().DEBUG) {
                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                }
                switch (msg.arg1) {
                case 3: // connected
                    onMessageStateConnected();
                    break;
                case 1:
                case 0:
                    onMessageStateNone();
                    break;
                }
                break;
            case 2: // data read
                byte[] readBuf = (byte[]) msg.obj;
                if (App.i().DEBUG) {
                    Log.d(TAG, "MESSAGE_READ len="+msg.arg1);
                }
                MessageReadTask messageReadTask = new MessageReadTask(sessionId, readBuf);
                // Runs on the handler's thread right away rather than on a separate thread, so
                // messages are decoded in the order they arrive.
                messageReadTask.run();
                break;
            case 4: // device name
                // save the connected device's name
                session.mConnectedDeviceName = msg.getData().getString("device_name");
                session.mConnectedDeviceAddres = msg.getData().getString("device_address");
                {
                    StringBuilder text = new StringBuilder(res.getText(R.string.mp_connection_to));
                    text.append(" ").append(session.mConnectedDeviceName);
                    Toast.makeText(context, text.toString(), Toast.LENGTH_SHORT).show();
                }
                break;
            case 5: // connection error
                onMessageConnectionError(msg);
                break;
            }
        }

        /**
         * Only a joining device reacts to states 0 and 1: it closes the wait dialog and shows a
         * connection-failed message. A host ignores them.
         */
        private void onMessageStateNone() {
            // user mode 2: joining as a client
            if (getMpUserMode() == 2) {
                if (pleaseWaitDialogId != 0) {
                    dm.dismissDialog(gameScreenController.getGameScreen(), pleaseWaitDialogId);
                }
                final GameScreen gameScreen = gameScreenController.getGameScreen();
                Context context = (Context)gameScreen;
                Resources res = context.getResources();
                AlertDialogCreator adc = new AlertDialogCreator();
                adc.setMessage(res.getText(R.string.mp_connection_failed));
                adc.setCancelable(true);
                adc.setPositiveButton(res.getText(R.string.dialog_ok), null);
                dm.showDialog(gameScreen, adc);
            }
        }

        /**
         * arg1 0 means the connection failed and 1 means it was lost; any other value leaves only
         * the device name in the toast. If the waiting list is open, the row tagged with the
         * peer's address becomes an open slot again and its session is removed. If players are
         * still missing, a new listening session takes that row's id.
         */
        private void onMessageConnectionError(Message msg) {
            Session session = getSessions().get(sessionId);
            final GameScreen gameScreen = gameScreenController.getGameScreen();
            Context context = (Context)gameScreen;
            Resources res = context.getResources();
            StringBuilder text = new StringBuilder();
            switch (msg.arg1) {
                case 0:
                    text.append(res.getText(R.string.mp_connection_failed));
                    break;
                case 1:
                    text.append(res.getText(R.string.mp_connection_lost));
                    break;
            }
            if (session != null) {
                if (session.mConnectedDeviceName != null) {
                    text.append(" ").append(session.mConnectedDeviceName);
                }
            }
            Toast.makeText(context, text.toString(), Toast.LENGTH_SHORT).show();
            gameScreenController.connectionError(session);
            if (userItems != null) {
                if (session != null) {
                    for (ListMenuItem item: userItems) {
                        String tag = (String)item.getTag();
                        if (tag != null && tag.equals(session.mConnectedDeviceAddres)) {
                            item.setTag(null);
                            getSessions().remove(session.sessionId);
                            StringBuilder str = new StringBuilder();
                            // The label follows the itemId + 2 numbering used in
                            // showWaitingPlayers, e.g. the row with id 0 shows 2.
                            str.append(item.getItemId() + 2).append(". ").append(res.getText(R.string.mp_slot_open));
                            item.setDisplayName(str.toString());
                            // Unlike the connect path, play stays enabled only while more than one
                            // session remains.
                            playButton.setEnabled(getSessions().size() > 1);
                            userListView.invalidateViews();

                            // Example with three players: after the removal one session remains,
                            // and 3 > 1 + 1, so a new listening session is started.
                            boolean needNextPlayer = gameScreenController.getGameManager().getPlayersSize() > getSessions().size() + 1;
                            if (needNextPlayer) {
                                Session sessionNew = setupBluetoothService(item.getItemId());
                                sessionNew.bluetoothService.start();
                            }
                            break;
                        }
                    }
                }

            }
            if (session != null) {
                getSessions().remove(session.sessionId);
            }
        }

        /**
         * Fills the first open row with the new peer's name and address, enables play, and starts
         * the next listening session if players are still missing. The new session's number is
         * that row's id plus one, e.g. with three players and row ids -1, 0, 1 the first peer
         * fills row 0 and session 1 starts listening. The second fills row 1, and since 3 > 2 + 1
         * is false, no further session starts.
         */
        private void onMessageStateConnected() {
            if (userItems != null) {
                Session session = getSessions().get(sessionId);
                int nextSessionNum = -1;
                for (ListMenuItem item: userItems) {
                    if (item.getTag() == null) {
                        StringBuilder str = new StringBuilder();
                        str.append(item.getItemId() + 2).append(". ").append(session.mConnectedDeviceName);
                        item.setDisplayName(str.toString());
                        item.setTag(session.mConnectedDeviceAddres);

                        nextSessionNum = item.getItemId() + 1;
                        break;
                    }
                }
                userListView.invalidateViews();
                playButton.setEnabled(getSessions().size() > 0);

                boolean needNextPlayer = gameScreenController.getGameManager().getPlayersSize() > getSessions().size() + 1;
                // nextSessionNum stays -1 when no open row was found, so no session is started
                // then.
                if (needNextPlayer && nextSessionNum > 0) {
                    Session sessionNew = setupBluetoothService(nextSessionNum);
                    sessionNew.bluetoothService.start();
                }
            }
        }
    }

    /**
     * Wire format: one byte for the kind, an int request id, and then the kind's payload. Kinds 0
     * and 1 carry an int method id whose arguments methodInvocation reads from the same stream;
     * kind 0 also sends back a reply of kind 3 with the same request id and the result object. Any
     * other kind is a response whose object is stored under its id. Any failure, including a
     * rejected class, marks the session as failed.
     */
    private class MessageReadTask implements Runnable {
        int sessionId;
        byte[] readBuf;

        public MessageReadTask(int sessionId, byte[] readBuf) {
            this.sessionId = sessionId;
            this.readBuf = readBuf;
        }

        @Override
        public void run() {
            ObjectInputStream ois;
            try {
                ois = new ObjectInputStream(new ByteArrayInputStream(readBuf)) {
                    // A peer's message may hold only the game's own classes, java.lang, java.util
                    // and arrays of these or of primitives.
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // Strips the leading brackets and the L from object array names, so the
                        // element class is what gets checked. A name still starting with a bracket
                        // is an array of primitives, such as [I, and is let through.
                        String name = desc.getName().replaceFirst("^\\[+L", "");
                        if (name.startsWith("[") || name.startsWith("ru.belnotra.")
                                || name.startsWith("java.lang.") || name.startsWith("java.util."))
                            return super.resolveClass(desc);
                        throw new InvalidClassException(desc.getName(), "not allowed in a message");
                    }
                };
                int requestMessage = ois.readByte();
                int id = ois.readInt();
                // 0: invocation expecting a response, 1: invocation without response, otherwise a response
                if (requestMessage == 1 || requestMessage == 0) {
                    int mId = ois.readInt();
                    Object result = gameScreenController.methodInvocation(sessionId, mId, ois);

                    if (requestMessage == 0) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        ObjectOutputStream oos = new ObjectOutputStream(baos);
                        // The receiver treats any kind other than 0 and 1 as a response.
                        oos.writeByte(3);
                        oos.writeInt(id);
                        oos.writeObject(result);
                        write(sessionId, baos.toByteArray());
                        oos.close();
                    }
                } else if (id != 0) {
                    Session session = getSessions().get(sessionId);
                    session.responses.put(id, ois.readObject());
                    // notifyAll needs this manager's monitor, and it wakes any thread waiting on
                    // it for a response.
                    synchronized (AndroidMultiPlayerManager.this) {
                        AndroidMultiPlayerManager.this.notifyAll();
                    }
                }
                ois.close();
            } catch (Throwable err) {
                Log.e(TAG, "MESSAGE_READ error", err);
                sessionFailed(sessionId);
            }
        }
    }

    /**
     * Creates and registers a session with its own BluetoothService, whose handler is bound to the
     * session's id, and records it as the last session. It does not start the service: the host
     * calls start() and the client connects in onActivityResult.
     */
    @Override
    public Session setupBluetoothService(int num) {
        if (App.i().DEBUG) Log.d(TAG, "setupBluetoothService()");

        // Initialize the BluetoothService to perform bluetooth connections
        Session session = new Session();
        session.bluetoothService = new BluetoothService((Context)this.gameScreenController.getGameScreen(), new BtHandler(session.sessionId));
        getSessions().put(session.sessionId, session);
        lastSessionId = session.sessionId;
        session.num = num;
        return session;
    }

    /**
     * Mode 1 hosts: it starts listening on a session numbered 0 and shows the waiting list with
     * its first number 0. Mode 2 joins: it creates a session and opens the device picker, whose
     * result connects that session. Other modes do nothing.
     */
    private void prepareMpGame(){
        if (App.i().DEBUG) Log.d(TAG, "prepareMpGame");
        switch (getMpUserMode()) {
        case 1: // creating a game
            Session session = setupBluetoothService(0);
            session.bluetoothService.start();
            showWaitingPlayers(0);
            break;
        case 2: // joining a game
            setupBluetoothService(0);
            final GameScreen gameScreen = gameScreenController.getGameScreen();
            // Launch the DeviceListActivity to see devices and do scan
            Intent serverIntent = new Intent((Context)gameScreen, DeviceListActivity.class);
            gameScreen.startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            break;
        }
    }

}
