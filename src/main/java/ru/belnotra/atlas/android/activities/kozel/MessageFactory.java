/*
 * Builds the localized text lines of a Kozel game log, plus a compact code string for the current
 * contract settings. getMessage reads the int "faze" from the argument Bundle and hands the Bundle
 * to one helper, which reads further keys such as "player", "fazeBit" and scores, formats resource
 * strings through mContext and, via setNameToBuffer, puts the player's name first.
 * contractToStringShort walks the preference items parsed from R.xml.kozel_contract and asks
 * getValueShort to encode each stored value. The context, contract configuration and
 * GameScreenController are set once in the constructor and shared by every helper.
 */
package ru.belnotra.atlas.android.activities.kozel;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.IMessageFactory;
import ru.belnotra.atlas.android.game.kozel.KozelContractConfiguration;
import ru.belnotra.atlas.android.game.kozel.KozelPlayMechanics;
import ru.belnotra.atlas.android.game.kozel.environment.Contract;
import ru.belnotra.atlas.android.preference.CheckAndNumberPreference;
import ru.belnotra.atlas.android.preference.PreferenceParser;
import ru.belnotra.cardsdk.client.controller.GameScreenController;

public class MessageFactory implements IMessageFactory
{
    private static final String TAG = "MessageFactory";

    private Context mContext;

    private KozelContractConfiguration mKozelContractConfiguration;
    private GameScreenController mGsc;

    public MessageFactory(Context context, KozelContractConfiguration kozelContractConfiguration,
                          GameScreenController gsc)
    {
        mContext = context;
        mKozelContractConfiguration = kozelContractConfiguration;
        mGsc = gsc;
    }

    @Override
    public String getMessage(Bundle args, boolean multiPlayer)
    {
        // Stays null for any faze value not listed below, so the caller receives null for such
        // phases.
        String result = null;
        int faze = args.getInt("faze");
        switch (faze)
        {
            case 5:
            {
                result = getRedealingWidow(args);
                break;
            }
            case 69:
            {
                result = getDealingMessage(args);
                break;
            }
            case 17:
            {
                result = getLastTrumpLead(args);
                break;
            }

            case 3:
            {
                result = getLead(args);
                break;
            }
            // Faze values 6 and 4 share one builder; getCalc tells the cases apart by "fazeBit".
            case 6:
            case 4:
            {
                result = getCalc(args);
                break;
            }

            case 68:
            {
                result = getPrepareMessage(multiPlayer);
                break;
            }
        }
        return result;
    }

    @Override
    public String contractToStringShort()
    {
        StringBuilder buf = new StringBuilder();
        // Each item adds "_", its index and its short value, so a checked box at index 0 followed
        // by a number option stored as true and 3 gives "_0T_1T3"; a tag that getValueShort does
        // not handle returns null, which StringBuilder appends as the text "null".
        List<PreferenceParser.Item> items = PreferenceParser.getItems(mContext, R.xml.kozel_contract);
        for (int i = 0; i < items.size(); i++)
        {
            PreferenceParser.Item item = items.get(i);
            buf.append("_").append(i).append(getValueShort(item.key, item.name, item.entryValues));
        }
        return buf.toString();
    }

    String getLead(Bundle args)
    {
        StringBuilder buf = new StringBuilder();

        // Лидирует игрок ....
        int player = args.getInt("player");
        // A player of -1 leaves the name out and the line starts directly with the trump text.
        setNameToBuffer(buf, mGsc, player);
        int scoreFromTrump = args.getInt("scoreFromTrump");
        String string = mContext.getString(R.string.t_game_log_trump, Integer.valueOf(scoreFromTrump));
        buf.append(string);
        return buf.toString();
    }

    String getLastTrumpLead(Bundle args)
    {
        StringBuilder buf = new StringBuilder();
        int player = args.getInt("player");
        setNameToBuffer(buf, mGsc, player);
        String string = mContext.getString(R.string.kozel_game_log_last_trump_lead);
        buf.append(string);
        return buf.toString();
    }

    String getCalc(Bundle args)
    {
        StringBuilder buf = new StringBuilder();
        int fazeBit = args.getInt("fazeBit");
        String string;

        // определяем, чего делать со строкой в журнале.
        // в зависимости от того, на каком шаге находится фаза, обработка может иметь существенно разный характер.
        int player = args.getInt("player");
        // A fazeBit other than 8, 5 or 6 returns an empty string, not null.
        switch (fazeBit)
        {
            case 8:
            {
                // конец раунда: записываем очки всех игроков,
                // начиная с игрока player и далее по очереди хода.
                string = mContext.getString(R.string.t_game_log_end_round);
                buf.append(string).append(" ");
                // The loop runs once per array entry, starting at player and moving on with
                // contract.nextPlayer, and indexes playerScore by player id, so ids must be valid
                // array positions.
                short[] playerScore = args.getShortArray("playerScore");
                int nPlayer = player;
                int size = playerScore.length;
                KozelPlayMechanics pm = (KozelPlayMechanics) mGsc.getGamePlayMechanics();
                Contract contract = pm.getContract();
                for (int i = 0; i < size; i++)
                {
                    String playerName = mGsc.getPlayerNameById(nPlayer);
                    int score = playerScore[nPlayer];
                    string = mContext.getString(R.string.t_game_log_end_round_value, playerName,
                            Integer.valueOf(score));
                    buf.append(string).append(" ");
                    nPlayer = contract.nextPlayer(nPlayer);
                }
                break;
            }
            case 5:
            {
                // взятка игрока и её стоимость
                setNameToBuffer(buf, mGsc, player);
                int valueTrick = args.getInt("valueTrick");
                string = mContext.getString(R.string.t_game_log_trick, Integer.valueOf(valueTrick));
                buf.append(string);
                break;
            }
            case 6:
            {
                // конец игры - отрисовываем просто
                setNameToBuffer(buf, mGsc, player);
                string = mContext.getString(R.string.t_game_log_game_over);
                buf.append(string);
                break;
            }
        }
        return buf.toString();
    }

    /**
     * Builds a line of player name, retake text and a variant picked by "fazeBit"; variants 1 and
     * 2 also carry an int taken from the Bundle.
     */
    String getRedealingWidow(Bundle args)
    {
        StringBuilder buf = new StringBuilder();
        String string;
        int player = args.getInt("player");
        setNameToBuffer(buf, mGsc, player);
        string = mContext.getString(R.string.t_game_log_retake);
        buf.append(string).append(" ");
        int fazeBit = args.getInt("fazeBit");
        switch (fazeBit)
        {
            case 1:
            {
                int retake1_int = args.getInt("retake1_int");
                string = mContext.getString(R.string.t_game_retake1, Integer.valueOf(retake1_int));
                buf.append(string);
                break;
            }
            case 2:
            {
                int retake2_int = args.getInt("retake2_int");
                string = mContext.getString(R.string.t_game_retake2, Integer.valueOf(retake2_int));
                buf.append(string);
                break;
            }
            case 3:
            {
                string = mContext.getString(R.string.t_game_retake3);
                buf.append(string);
                break;
            }
            case 4:
            {
                string = mContext.getString(R.string.t_game_retake4);
                buf.append(string);
                break;
            }
            default:
            {
                // Unlike getCalc, an unknown fazeBit discards the name and retake text already
                // built and returns null.
                return null;
            }
        }
        return buf.toString();
    }

    String getDealingMessage(Bundle args)
    {
        // The Bundle is not read; the line is always the same dealing text.
        StringBuilder buf = new StringBuilder(mContext.getString(R.string.t_game_log_dealing));
        return buf.toString();
    }

    String getPrepareMessage(boolean multiPlayer)
    {
        StringBuilder buf = new StringBuilder();
        if (multiPlayer)
        {
            buf.append(mContext.getString(R.string.game_log_beginning_online_game));
        }
        else
        {
            buf.append(mContext.getString(R.string.game_log_beginning_offline_game));
        }
        // The result has two lines: the online or offline start text ending in ".", then the
        // contract title, ": " and the configuration's general2 entry.
        buf.append(".\n");
        buf.append(mContext.getString(R.string.t_settings_contract_title));
        buf.append(": ").append(mKozelContractConfiguration.getGeneral2Entry());
        return buf.toString();
    }

    String getValueShort(String key, String name, String[] entryValues)
    {
        String result = null;
        if (PreferenceParser.CHECK_BOX_TAG.equals(name))
        {
            boolean bool = mKozelContractConfiguration.getBool(key);
            result = bool ? "T" : "F";
        }
        else if (PreferenceParser.LIST_TAG.equals(name))
        {
            // List preferences store an index as text; parsing it and reading entryValues turns
            // "2" into the third entry value. If the text is not a number, the index is out of
            // range or entryValues is null, the exception is caught, logged, and the raw stored
            // text is returned instead.
            result = mKozelContractConfiguration.getString(key);
            try
            {
                int i = Integer.parseInt(result);
                result = entryValues[i];
            }
            catch (Throwable e)
            {
                Log.i(TAG, "getValueShort result=" + result);
            }
        }
        else if (PreferenceParser.CHECK_AND_NUMBER_TAG.equals(name))
        {
            // Combines the checkbox state with the number kept under the companion key from
            // CheckAndNumberPreference.getKeyNumber, so true with 3 gives "T3".
            boolean bool = mKozelContractConfiguration.getBool(key);
            String str = bool ? "T" : "F";
            String i = String.valueOf(
                    mKozelContractConfiguration.getInt(CheckAndNumberPreference.getKeyNumber(key)));
            result = str + i;
        }
        return result;
    }

    static void setNameToBuffer(StringBuilder buf, GameScreenController gsc, int player)
    {
        // -1 means no player: nothing is appended; otherwise the name is followed by ". ".
        if (player != -1)
        {
            String name = gsc.getPlayerNameById(player);
            buf.append(name).append(". ");
        }
    }
}
