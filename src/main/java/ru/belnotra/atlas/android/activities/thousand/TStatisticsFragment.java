/*
 * Shows per-player game statistics in a grid list, with a spinner that picks which kind of
 * statistics to show. onCreate resolves the controller for the selected game, and onCreateView
 * needs that controller to build the spinner and the list. Each spinner choice goes through
 * createAdapter, which reads rows from the statistics database and adds player names to them. The
 * chosen position is stored in the game config under "keyVariantStats", so the same view comes
 * back next time. The grid has two columns on screens at least 600dp wide and one column
 * otherwise.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.statistics.TColumns;
import ru.belnotra.atlas.android.statistics.TDBTools;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IActivityController;

public class TStatisticsFragment extends Fragment
{
  public static final String TAG = "TStatisticsFragment";

  protected TStatisticsAdapter mAdapter;
  protected RecyclerView mRecyclerView;
  protected GridLayoutManager mLayoutManager;

  /**
   * Null when the selected game has no screen controller. In that case onCreateView returns a bare
   * layout with no spinner data or adapter.
   */
  private IActivityController mAc;
  private GameConfig mGameConfig;
  private static final int SW600DP = 600;
  private static final int SW600DP_SPAN_COUNT = 2;
  private static final int DEFAULT_SPAN_COUNT = 1;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Controller controller = App.i().getAppInitializer().getController();

    Configuration configuration = controller.getConfiguration();
    int selGame = configuration.getSelectedGame();
    mAc = controller.getGameScreenController(selGame);
    mGameConfig = mAc != null ? mAc.getGameConfig() : null;
    if (mAc == null)
      Log.e(TAG, "gameScreenController is null selGame=" + selGame);
  }

  @Override
  public void onConfigurationChanged(android.content.res.Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // For example, screenWidthDp 720 gives 2 columns and 360 gives 1. This relies on
    // mLayoutManager, which onCreateView creates.
    int spanCount = newConfig.screenWidthDp >= SW600DP ? SW600DP_SPAN_COUNT : DEFAULT_SPAN_COUNT;
    mLayoutManager.setSpanCount(spanCount);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    final View rootView = inflater.inflate(R.layout.statistics_frag, container, false);
    rootView.setTag(TAG);
    Button mode = (Button) rootView.findViewById(R.id.mode);
    if (mode != null && mAc != null) {
      mode.setText(R.string.statistic_old);
      mode.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // Closes this screen, turns off the "keyStatisticsMode" flag and then opens the
          // statistics screen again through the controller, with argument -1.
          getActivity().finish();
          mAc.getGameConfig().putBoolean("keyStatisticsMode", false);
          mAc.showStatisticScreen(-1);
        }
      });
    }
    mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
    int spanCount = getActivity().getResources().getConfiguration().screenWidthDp >= SW600DP ?
                   SW600DP_SPAN_COUNT : DEFAULT_SPAN_COUNT;
    mLayoutManager = new GridLayoutManager(getActivity(), spanCount);
    mRecyclerView.setLayoutManager(mLayoutManager);
    mRecyclerView.scrollToPosition(0);
    // Without a controller there is no config to read or store the spinner position, so setup
    // stops here with an empty list.
    if (mAc == null)
      return rootView;

    Spinner variantsStatsSpinner = (Spinner) rootView.findViewById(R.id.spinner);

    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.variant_stats, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    variantsStatsSpinner.setAdapter(adapter);
    variantsStatsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        mAdapter = createAdapter(getActivity(), mAc, position);
        mRecyclerView.setAdapter(mAdapter);
        // Stores the selection so that the next onCreateView restores it.
        mGameConfig.putInt("keyVariantStats", position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent)
      {
      }
    });

    // A stored index can be past the end if the resource array got shorter. It is reset to 0 and
    // written back so it stays valid.
    int pos = mGameConfig.getInt("keyVariantStats");
    if (pos >= adapter.getCount())
    {
      pos = 0;
      mGameConfig.putInt("keyVariantStats", pos);
    }

    variantsStatsSpinner.setSelection(pos);
    // The adapter is also set here, so the list has data without waiting for the spinner callback.
    mAdapter = createAdapter(getActivity(), mAc, pos);
    mRecyclerView.setAdapter(mAdapter);

    return rootView;
  }

  public static TStatisticsAdapter createAdapter(Context context, IActivityController mAc, int pos)
  {
    String[] columns;
    int mode;

    // Spinner position 1 asks for mode 2 with the single-stats columns. Any other position, for
    // example 0 or a stale 5, falls to mode 1 with the total-stats columns.
    switch (pos)
    {
      case 1:
        mode = 2;
        columns = TColumns.COLUMNS_SINGLE_STATS;
        break;
      default:
        mode = 1;
        columns = TColumns.COLUMNS_TOTAL_STATS;
    }

    ArrayMap<Integer, ContentValues> players = new ArrayMap<Integer, ContentValues>(3);
    // Fills players in place, keyed by player index, with one ContentValues per player row that
    // was found.
    TDBTools.update(context, mAc.getController().getConfiguration().getPersonId(), 1, mode, columns, players);

    ArrayList<String> keys = new ArrayList<String>(Arrays.asList(columns));

    int playersSize = mAc.getGameConfig().getPlayersSize();
    // Only indexes below the configured player count get a name. A missing row is skipped, so an
    // index without data stays absent instead of getting a name-only row.
    for (int j = 0; j < playersSize; j++)
    {
      ContentValues contentValues = players.get(j);
      if (contentValues != null)
      {
        contentValues.put("string_player_name", mAc.getPlayerNameById(j));
      }
    }

    return new TStatisticsAdapter(context, players, keys);
  }
}
