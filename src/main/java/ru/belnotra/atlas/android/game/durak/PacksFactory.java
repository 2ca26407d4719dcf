/*
 * Maps one flat int array of card slots onto four views (player hands, the attack/defence move
 * area, the deck and the discard pile), each a PackList subclass that tells its base class where
 * its slots start and how many there are. Callers get the views through the static getters or
 * through getPackList, which picks one by a name code. Each kind of view is a single cached
 * instance that is rebuilt lazily, so a view returned earlier is re-bound by the next call for the
 * same kind.
 */
package ru.belnotra.atlas.android.game.durak;

import ru.belnotra.cardsdk.aima.environment.PackList;

public class PacksFactory
{
  public static final int ATTACK_COLUMN = 0;
  public static final int DEFENSE_COLUMN = 1;
  
  public static final int MAX_PLAYER = 4;
  public static final int MAX_PLAYER_ROWS = 36;
  public static final int MAX_MOVE = 2;
  public static final int MAX_MOVE_ROWS = 8;
  public static final int MAX_DECK_ROWS = 36;
  public static final int MAX_TRASH_ROWS = 36;
  /**
   * The array holds players, then the move area, then the deck, then the trash: 36 + 36 + 4 * 36 +
   * 2 * 8 = 232 slots.
   */
  public static final int PACKS_SIZE = MAX_TRASH_ROWS + MAX_DECK_ROWS
      + (MAX_PLAYER * MAX_PLAYER_ROWS) + (MAX_MOVE * MAX_MOVE_ROWS);
  
  /**
   * These instances are shared, so a caller holding a view must not expect it to keep its array or
   * column after another getter call of the same kind.
   */
  private static PackList sPlayerList;
  private static PackList sMoveList;
  private static PackList sDeckList;
  private static PackList sTrashList;
  
  private static class MoveColumn extends PackList
  {
    public static final int COLUMN_NAME = 1;
    public static final int COLUMN_START_INDEX = MAX_PLAYER
        * MAX_PLAYER_ROWS;
    
    @Override
    public int size()
    {
      // A negative column spans both move columns (16 slots), while a column of 0 or more covers
      // only its own 8 slots.
      return mCol < 0 ? MAX_MOVE * MAX_MOVE_ROWS : MAX_MOVE_ROWS;
    }
    
    @Override
    protected int getColumnStartIndex()
    {
      // The move area starts at 4 * 36 = 144, so the defence column (1) starts at 1 * 8 + 144 =
      // 152.
      return mCol < 0 ? COLUMN_START_INDEX : mCol * MAX_MOVE_ROWS
          + COLUMN_START_INDEX;
    }
    
    @Override
    public int columnSize()
    {
      return MAX_MOVE;
    }
    
    @Override
    public int getColumnName()
    {
      return COLUMN_NAME;
    }
  }
  
  private static class PlayerColumn extends PackList
  {
    @Override
    public int size()
    {
      return MAX_PLAYER_ROWS;
    }
    
    @Override
    protected int getColumnStartIndex()
    {
      // Each player owns 36 slots, so player 2 starts at slot 72.
      return mCol * MAX_PLAYER_ROWS;
    }
    
    @Override
    public int columnSize()
    {
      return MAX_PLAYER;
    }
    
    @Override
    public int getColumnName()
    {
      return 0;
    }
  }
  
  private static class DeckColumn extends PackList
  {
    public static final int COLUMN_NAME = 2;
    /**
     * 144 player slots plus 16 move slots put the deck at 160.
     */
    public static final int COLUMN_START_INDEX = MAX_PLAYER
        * MAX_PLAYER_ROWS + MAX_MOVE * MAX_MOVE_ROWS;
    
    @Override
    public int size()
    {
      return MAX_DECK_ROWS;
    }
    
    @Override
    protected int getColumnStartIndex()
    {
      return COLUMN_START_INDEX;
    }
    
    @Override
    public int getColumnName()
    {
      return COLUMN_NAME;
    }
    
    @Override
    public int columnSize()
    {
      return 1;
    }
  }
  
  private static class TrashColumn extends PackList
  {
    public static final int COLUMN_NAME = 3;
    /**
     * 160 + 36 puts the trash at 196, so its last slot is 231, the end of the array.
     */
    public static final int COLUMN_START_INDEX = MAX_PLAYER
        * MAX_PLAYER_ROWS + MAX_MOVE * MAX_MOVE_ROWS + MAX_DECK_ROWS;
    
    @Override
    public int size()
    {
      return MAX_TRASH_ROWS;
    }
    
    @Override
    protected int getColumnStartIndex()
    {
      return COLUMN_START_INDEX;
    }
    
    @Override
    public int getColumnName()
    {
      return COLUMN_NAME;
    }
    
    @Override
    public int columnSize()
    {
      return 1;
    }
  }
  
  public static PackList getPackList(int[] packs, int column, int name)
  {
    PackList packList = null;
    
    // Codes are 0 player, 1 move, 2 deck and 3 trash; any other code returns null, and column is
    // ignored for deck and trash.
    switch(name)
    {
      case MoveColumn.COLUMN_NAME:
        packList = getMoveList(packs, column);
        break;
      case 0:
        packList = getPlayerList(packs, column);
        break;
      case DeckColumn.COLUMN_NAME:
        packList = getDeckList(packs);
        break;
      case TrashColumn.COLUMN_NAME:
        packList = getTrashList(packs);
        break;
    }
    
    return packList;
  }
  
  /**
   * The next getter call for each kind then builds a new instance.
   */
  public static void release()
  {
    // for garbage collection only !
    sMoveList = null;
    sPlayerList = null;
    sDeckList = null;
    sTrashList = null;
  }
  
  public static PackList getMoveList(int[] packs, int col)
  {
    if(sMoveList == null)
      sMoveList = new MoveColumn();
    
    sMoveList.init(packs, col);
    return sMoveList;
  }
  
  public static PackList getMoveList(int[] packs)
  {
    return getMoveList(packs, 0);
  }
  
  public static PackList getPlayerList(int[] packs, int col)
  {
    if(sPlayerList == null)
      sPlayerList = new PlayerColumn();
    
    sPlayerList.init(packs, col);
    return sPlayerList;
  }
  
  public static PackList getPlayerList(int[] packs)
  {
    return getPlayerList(packs, 0);
  }
  
  public static PackList getDeckList(int[] packs)
  {
    if(sDeckList == null)
      sDeckList = new DeckColumn();
    
    // The deck and trash have one column, so the column is always 0.
    sDeckList.init(packs, 0);
    return sDeckList;
  }
  
  public static PackList getTrashList(int[] packs)
  {
    if(sTrashList == null)
      sTrashList = new TrashColumn();
    
    sTrashList.init(packs, 0);
    return sTrashList;
  }
}
