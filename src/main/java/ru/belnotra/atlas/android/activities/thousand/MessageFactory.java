/*
 * Turns game event bundles for Thousand into localized game log lines. getMessage picks a builder
 * by the "faze" int. Most builders first add the acting player's name through setNameToBuffer,
 * then append a resource string formatted with values taken from the bundle. A phase with no case
 * yields null. contractToStringShort encodes the current contract settings as one compact string,
 * with one segment per item of the agreement preference XML. The context, contract configuration
 * and screen controller passed to the constructor are shared by every builder.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.IMessageFactory;
import ru.belnotra.atlas.android.game.thousand.TContractConfiguration;
import ru.belnotra.atlas.android.preference.CheckAndNumberPreference;
import ru.belnotra.atlas.android.preference.PreferenceParser;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.util.Utilites;

/**
 * Фабрика логов для тысячи.
 */
class MessageFactory implements IMessageFactory {

    private static final String TAG = "MessageFactory";

    /**
     * Used both to resolve log strings and to parse the agreement preference XML.
     */
    private Context mContext;
    /**
     * Source of the current contract setting values, read by getPrepareMessage and getValueShort.
     */
    private TContractConfiguration mTContractConfiguration;
    /**
     * Resolves player ids to display names for the log lines.
     */
    private GameScreenController mGsc;

    MessageFactory(Context context, TContractConfiguration TContractConfiguration, GameScreenController gsc) {
        mContext = context;
        mTContractConfiguration = TContractConfiguration;
        mGsc = gsc;
    }

    @Override
    public String getMessage(Bundle data, boolean multiPlayer) {
        int state = data.getInt("faze");
        String message = null;
        // Phases 5, 9 and 18 share the redealing text. A phase that matches no case leaves message
        // null, and that null is returned.
        switch (state) {
            case 2: // торг
                message = getTenderWidow(data);
                break;
            case 5:
            case 9:
            case 18:
                message = getRedealingWidow(data);
                break;
            case 1:
                message = getDownCards(data);
                break;
            case 6:
                message = getMoveDownCards(data);
                break;
            case 4: // подведение итогов
                message = getCalc(data);
                break;
            case 3:
                message = getLead(data);
                break;
            case 11:
                message = getAllMy(data);
                break;
            case 69:
                message = getDealingMessage(data);
                break;
            case 68:
                message = getPrepareMessage(multiPlayer);
                break;
            case 71:
                message = getUndo(data);
        }
        return message;
    }

    @Override
    public String contractToStringShort() {
        StringBuilder sb = new StringBuilder();
        List<PreferenceParser.Item> items = PreferenceParser.getItems(mContext, R.xml.thousand_agreement);
        for (int i = 0; i < items.size(); i++) {
            PreferenceParser.Item item = items.get(i);
            sb.append('_').append(i).append(getValueShort(item.key, item.name, item.entryValues));
        }
        return sb.toString();
    }

    /**
     * Builds the player's name plus the "value" int, formatted into the all-my log string.
     */
    private String getAllMy(Bundle data) {
        StringBuilder sb = new StringBuilder();
        int player = data.getInt("player");
        setNameToBuffer(sb, mGsc, player);
        int value = data.getInt("value");
        sb.append(mContext.getString(R.string.t_game_log_all_my_value, value));
        return sb.toString();
    }

    /**
     * Builds the player's name plus the "scoreFromTrump" int, formatted into the trump log string.
     */
    private String getLead(Bundle data) {
        StringBuilder sb = new StringBuilder();
        int player = data.getInt("player");
        setNameToBuffer(sb, mGsc, player);
        int scoreFromTrump = data.getInt("scoreFromTrump");
        sb.append(mContext.getString(R.string.t_game_log_trump, scoreFromTrump));
        return sb.toString();
    }

    /**
     * Only the player's name and a fixed undo text; the bundle carries no other value.
     */
    private String getUndo(Bundle data) {
        StringBuilder sb = new StringBuilder();
        int player = data.getInt("player");
        setNameToBuffer(sb, mGsc, player);
        sb.append(mContext.getString(R.string.game_log_undo));
        return sb.toString();
    }

    /**
     * The sub-kind comes from "fazeBit". A sub-kind with no case returns an empty string, not
     * null, unlike getRedealingWidow.
     */
    private String getCalc(Bundle data) {
        StringBuilder sb = new StringBuilder();
        int typeCalc = data.getInt("fazeBit");
        int player = data.getInt("player");

        switch (typeCalc) {
            case 5:
                setNameToBuffer(sb, mGsc, player);
                // The trick result reads "valueTrick", while both fine cases below read "value".
                int valueTrick = data.getInt("valueTrick");
                sb.append(mContext.getString(R.string.t_game_log_trick, valueTrick));
                break;
            case 9:
                setNameToBuffer(sb, mGsc, player);
                int valueFines2 = data.getInt("value");
                sb.append(mContext.getString(R.string.t_game_log_fines_2, valueFines2));
                break;
            case 10:
                setNameToBuffer(sb, mGsc, player);
                int valueFines9 = data.getInt("value");
                sb.append(mContext.getString(R.string.t_game_log_fines_9, valueFines9));
                break;
            case 11:
                setNameToBuffer(sb, mGsc, player);
                sb.append(mContext.getString(R.string.t_game_log_fines_5));
                break;
            case 8:
                // The end-of-round summary has no name prefix. It lists every score, starting at
                // the event's player.
                sb.append(mContext.getString(R.string.t_game_log_end_round)).append(" ");
                short[] playerScore = data.getShortArray("playerScore");
                // Without a "playerScore" array only the end-of-round header and a trailing space
                // remain.
                if (playerScore != null) {
                    int nPlayer = player;
                    // Loops once per array entry, using the array length as the player count.
                    // playerScore is indexed by player id, and nPlayer moves on each pass through
                    // Utilites.nextPlayer.
                    for (int count = 0, n = playerScore.length; count < n; count++) {
                        String playerName = mGsc.getPlayerNameById(nPlayer);
                        int score = playerScore[nPlayer];
                        sb.append(mContext.getString(R.string.t_game_log_end_round_value, playerName, score));
                        sb.append(" ");
                        nPlayer = Utilites.nextPlayer(n, nPlayer);
                    }
                }
                break;
            case 14:
                setNameToBuffer(sb, mGsc, player);
                sb.append(mContext.getString(R.string.t_game_log_limits_1));
                break;
            case 13:
                player = data.getInt("player");
                setNameToBuffer(sb, mGsc, player);
                sb.append(mContext.getString(R.string.t_game_log_limits_2));
                break;
            case 7:
                setNameToBuffer(sb, mGsc, player);
                sb.append(mContext.getString(R.string.t_game_log_assign));
                break;
            case 6:
                setNameToBuffer(sb, mGsc, player);
                sb.append(mContext.getString(R.string.t_game_log_game_over));
                break;
            case 12:
                setNameToBuffer(sb, mGsc, player);
                sb.append(mContext.getString(R.string.t_game_log_throw_from_cask));
                break;
        }
        return sb.toString();
    }

    private String getMoveDownCards(Bundle data) {
        StringBuilder sb = new StringBuilder();
        int player = data.getInt("player");
        setNameToBuffer(sb, mGsc, player);
        sb.append(mContext.getString(R.string.t_game_log_playing)).append(" ");
        int valueTender = data.getInt("valueTender");
        sb.append(mContext.getString(R.string.t_game_log_finish_value, valueTender));
        return sb.toString();
    }

    /**
     * Names the player and adds the down-cards text, then one extra line for each distribution ban
     * that is set.
     */
    private String getDownCards(Bundle data) {
        StringBuilder sb = new StringBuilder();
        int player = data.getInt("player");
        setNameToBuffer(sb, mGsc, player);
        sb.append(mContext.getString(R.string.t_game_down_cards));
        // A missing key and a zero value both add no ban lines.
        if (data.containsKey("banDistribute")) {
            int banDistribute = data.getInt("banDistribute");
            if (banDistribute != 0) {
                // Each of the five low bits adds its own line. For example, 0x5 (binary 101) adds
                // the _4 and _6 lines; bits above 0x10 are ignored.
                if ((banDistribute & 0x1) > 0)
                    sb.append("\n").append(mContext.getString(R.string.t_game_log_ban_distribute_4));
                if ((banDistribute & 0x2) > 0)
                    sb.append("\n").append(mContext.getString(R.string.t_game_log_ban_distribute_5));
                if ((banDistribute & 0x4) > 0)
                    sb.append("\n").append(mContext.getString(R.string.t_game_log_ban_distribute_6));
                if ((banDistribute & 0x8) > 0)
                    sb.append("\n").append(mContext.getString(R.string.t_game_log_ban_distribute_7));
                if ((banDistribute & 0x10) > 0)
                    sb.append("\n").append(mContext.getString(R.string.t_game_log_ban_distribute_8));
            }
        }
        return sb.toString();
    }

    /**
     * Always starts with the name and the retake prefix, but a "fazeBit" outside 1 to 4 discards
     * that and returns null.
     */
    private String getRedealingWidow(Bundle data) {
        StringBuilder sb = new StringBuilder();
        int player = data.getInt("player");
        setNameToBuffer(sb, mGsc, player);
        sb.append(mContext.getString(R.string.t_game_log_retake)).append(" ");

        int type = data.getInt("fazeBit");

        switch (type) {
            case 1:
                // Kinds 1 and 2 each read their own int key, "retake1_int" or "retake2_int"; kinds
                // 3 and 4 use fixed text.
                int valueRetake1 = data.getInt("retake1_int");
                sb.append(mContext.getString(R.string.t_game_retake1, valueRetake1));
                break;
            case 2:
                int valueRetake2 = data.getInt("retake2_int");
                sb.append(mContext.getString(R.string.t_game_retake2, valueRetake2));
                break;
            case 3:
                sb.append(mContext.getString(R.string.t_game_retake3));
                break;
            case 4:
                sb.append(mContext.getString(R.string.t_game_retake4));
                break;
            default:
                return null;
        }
        return sb.toString();
    }

    /**
     * The bidding line. A "playerWinWidow" of -1 puts the tender-widow header on its own line
     * before the name.
     */
    private String getTenderWidow(Bundle data) {
        StringBuilder sb = new StringBuilder();

        int playerWinWidow = data.getInt("playerWinWidow");
        int valueTender = data.getInt("valueTender");

        if (playerWinWidow == -1)
            sb.append(mContext.getString(R.string.t_game_log_tender_widow)).append("\n");

        int player = data.getInt("player");
        setNameToBuffer(sb, mGsc, player);

        // A positive bid is formatted as text. For example, valueTender 120 gives the player-value
        // string with "120". Zero or less counts as a pass.
        if (valueTender > 0) {
            String strValue = String.valueOf(valueTender);
            sb.append(mContext.getString(R.string.t_game_log_player_value, strValue));
        }
        else // пас или автопасс
            if (data.containsKey("autoPassValue")) { // игрок поставил автопасс
                int at = data.getInt("autoPassValue");
                sb.append(mContext.getString(R.string.t_game_log_player_auto_pass, at));
            }
            else
                sb.append(mContext.getString(R.string.t_game_log_player_pass));

        return sb.toString();
    }

    private String getDealingMessage(Bundle data) {
        StringBuilder builder = new StringBuilder(mContext.getString(R.string.t_game_log_dealing));
        // A missing "isGoldRound" reads as false, so only the dealing text is returned.
        boolean isGoldRound = data.getBoolean("isGoldRound");
        if (isGoldRound) {
            String message = mContext.getString(R.string.t_game_log_gold_round);
            builder.append('\n').append(message);
        }
        return builder.toString();
    }

    /**
     * The multiplayer flag picks the online or offline opening. The contract title and the
     * general-2 entry from the configuration then follow after ".\n".
     */
    private String getPrepareMessage(boolean multiPlayer) {
        final StringBuilder sb = new StringBuilder();

        if (multiPlayer)
            sb.append(mContext.getString(R.string.game_log_beginning_online_game));
        else sb.append(mContext.getString(R.string.game_log_beginning_offline_game));

        sb.append(".\n");
        sb.append(mContext.getString(R.string.t_settings_contract_title));

        sb.append(": ").append(mTContractConfiguration.getGeneral2Entry());

        return sb.toString();
    }

    /**
     * Maps one preference item to its short form by tag name. A check box gives "T" or "F". A list
     * gives an entry value. A check-and-number item gives "T" or "F" followed by the int stored
     * under its number key, for example "T5". Any other tag gives null.
     */
    private String getValueShort(String key, String name, String[] entryValues) {

        String value = null;

        if (PreferenceParser.CHECK_BOX_TAG.equals(name)) {
            value = mTContractConfiguration.getBool(key) ? "T" : "F";
        }
        else {
            if (PreferenceParser.LIST_TAG.equals(name)) {
                value = mTContractConfiguration.getString(key);
                try {
                    int intValue = Integer.parseInt(value);
                    // The stored string is used as an index into entryValues. If parsing fails or
                    // the index is out of range, the Throwable is caught and value keeps the raw
                    // stored string.
                    value = entryValues[intValue];
                }
                catch (Throwable t) {
                    Log.i(TAG, "getValueShort result=" + value);
                }
            }
            else {
                if (PreferenceParser.CHECK_AND_NUMBER_TAG.equals(name)) {
                    boolean flag = mTContractConfiguration.getBool(key);
                    // The number part is stored under a separate key derived from the check box
                    // key.
                    String nKey = CheckAndNumberPreference.getKeyNumber(key);
                    StringBuilder b = new StringBuilder();
                    b.append(flag ? "T" : "F");
                    b.append(mTContractConfiguration.getInt(nKey));
                    value = b.toString();
                }
            }
        }
        return value;
    }

    private static void setNameToBuffer(StringBuilder sb, GameScreenController gsc, int player) {
        // A player of -1 means no player for this event, so no name is added. Otherwise the text
        // is "Name. ".
        if (player != -1) {
            String name = gsc.getPlayerNameById(player);
            sb.append(name).append(". ");
        }
    }
}
