package ru.belnotra.atlas.android.game.durak;

import android.util.Log;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;

public final class Util
{
  private static final String TAG = "android.game.durak.Util";
  
  public static int getNextPlayerId(int playerId,
      int playerSizeAbsolute)
  {
    // Wraps the last seat back to 0. For example, player 3 of 4 gives 0.
    int nextPlayerId = playerId + 1;
    
    if(nextPlayerId >= playerSizeAbsolute + 0)
      nextPlayerId = 0;
    
    return nextPlayerId;
  }
  
  public static int getPrevPlayerId(int playerId,
      int playerSizeAbsolute)
  {
    int prevPlayerId = playerId - 1;
    
    // Player 0 wraps to the last seat, playerSizeAbsolute - 1.
    if(prevPlayerId < 0)
      prevPlayerId = playerSizeAbsolute + 0 - 1;
    
    return prevPlayerId;
  }
  
  /**
   * Skips the defender and, with isSkipZerro, players without cards. Leaves playerList on the last
   * column it examined.
   */
  public static int getNextAttackPlayer(int playerIdAttacker,
      int playerIdStruggle, int playerSizeAbsolute,
      PackList playerList, boolean isSkipZerro)
  {
    int count = 0;
    int cip;
    cip = getNextPlayerId(playerIdAttacker, playerSizeAbsolute);
    count = playerSizeAbsolute;
    playerList.setColumn(cip);
    
    while(cip == playerIdStruggle || (isSkipZerro ?
        playerList.getPackCount() == 0 : false))
    {
      // count starts at playerSizeAbsolute, so the search gives up after one more step than there
      // are seats and returns the attacker.
      if(count < 0)
      {
        Log.d(TAG, "getNextAttackSmart break");
        cip = playerIdAttacker;
        break;
      }
      
      cip = getNextPlayerId(cip, playerSizeAbsolute);
      playerList.setColumn(cip);
      count--;
    }
    
    return cip;
  }
  
  public static int getNextAttackPlayer(int playerIdAttacker,
      int playerIdStruggle, int playerSizeAbsolute)
  {
    int cip = playerIdAttacker;
    
    do
    {
      cip = getNextPlayerId(cip, playerSizeAbsolute);
      
      // Coming back around to the attacker means nobody else can attack. With 2 players, attacker
      // 0 and defender 1, the result is -1.
      if(cip == playerIdAttacker)
      {
        cip = -1;
        break;
      }
    }
    while(cip == playerIdStruggle);
    
    return cip;
  }
  
  public static int getNextAttackPlayer(int playerIdAttacker,
      int playerIdStruggle, int playerSize,
      PackList packListPlayer, byte[] resultAction)
  {
    int cip = playerIdAttacker;
    
    do
    {
      cip = getNextPlayerId(cip, playerSize);
      
      if(cip == playerIdAttacker)
      {
        cip = -1;
        break;
      }
    }
    // Also skips players with no cards and players whose resultAction entry is 1. resultAction is
    // indexed by player id. The setColumn call moves packListPlayer's column as a side effect.
    while(cip == playerIdStruggle
        || packListPlayer.setColumn(cip).getPackCount() == 0
        || (resultAction != null ? resultAction[cip]
            == 1 : false));
    
    return cip;
  }
  
  /**
   * Если подходящей карты нет, возвращается -1.
   * @param cardSet Номера строк карт в списке.
   * @param packList Список карт.
   * @param trumpInclude Искать среди козырей, если других карт нет.
   * @param trump Козырная масть.
   * @return Возвращает карту с минимальным
   * <b>игровым</b> весом.
   */
  public static int getMinCard(Collection<Integer> cardSet,
      PackList packList, boolean trumpInclude, int trump)
  {
    // Returns a card value, not a row index. It is -1 for an empty cardSet, or when every card is
    // a trump and trumpInclude is false. On equal weight the first card found is kept.
    int card;
    int resultCard = -1;
    
    for(int srcPack: cardSet)
    {
      card = Pack.getCard(packList.get(srcPack));
      
      if(UCard.getSuit(card) == trump)
        continue;
      
      if(resultCard == -1)
        resultCard = card;
      else if(UCard.getDurakWeight(card) < UCard.getDurakWeight(resultCard))
        resultCard = card;
    }
    
    if(trumpInclude && resultCard == -1)
      resultCard = getMinTrumpCard(cardSet, packList, trump);
    
    return resultCard;
  }
  
  public static int getMinTrumpCard(Collection<Integer> cardSet,
      PackList packList, int trump)
  {
    int card;
    int resultCard = -1;
    
    for(int srcPack: cardSet)
    {
      card = Pack.getCard(packList.get(srcPack));
      
      if(UCard.getSuit(card) != trump)
        continue;
      
      if(resultCard == -1)
        resultCard = card;
      else if(UCard.getDurakWeight(card) < UCard.getDurakWeight(resultCard))
        resultCard = card;
    }
    
    return resultCard;
  }
  
  /**
   * @param cardSet Карты для анализа.
   * @param card Проверяемая карта.
   * @param trump Козырная масть.
   * @return Возвращает <b>TRUE</b>, если карта козырная и
   * старше неё остались лишь козыри, идущие подряд из <b>cardSet</b>.
   */
  public static boolean isCardLargestTrump(Collection<Integer> cardSet,
      int card, final int trump)
  {
    if(UCard.getSuit(card) != trump)
      return false;
    
    // A trump with value 0 counts as largest without looking at cardSet.
    if(UCard.getValue(card) == 0)
      return true;
    
    int starCard = -1;
    
    final Comparator<Integer> comparator
        = new Comparator<Integer>()
    {
      @Override
      public int compare(Integer lhs, Integer rhs)
      {
        return UCard.getDurakWeight(lhs)
            > UCard.getDurakWeight(rhs) ? 1 :
          (UCard.getDurakWeight(lhs) < UCard.getDurakWeight(rhs) ? -1 : 0);
      }
    };
    
    // sort
    TreeSet<Integer> cardsTrump = new TreeSet<Integer>(comparator);
    int cardTrump;
    
    for(int srcPack: cardSet)
    {
      // Here cardSet entries are decoded with Pack.getCard directly, not used as row indices as in
      // getMinCard.
      cardTrump = Pack.getCard(srcPack);
      
      if(UCard.getSuit(cardTrump) == trump)
        cardsTrump.add(cardTrump);
    }
    
    // цепочка козырей подряд, начиная со старшего
    for(int cardStar: cardsTrump.descendingSet())
    {
      if(starCard == -1)
      {
        if(UCard.getValue(cardStar) == 0)
        {
          starCard = cardStar;
          continue;
        }
      }
      else if(UCard.getDurakWeight(starCard) == UCard.getDurakWeight(cardStar) + 1)
      {
        starCard = cardStar;
        continue;
      }
      
      break;
    }
    
    if(starCard == -1)
      return false;
    
    if(UCard.getDurakWeight(starCard) <= UCard.getDurakWeight(card) + 1)
      return true;
    
    return false;
  }
  
  /**
   * Посчитать количество игроков, у которых есть карты.
   * 
   * @param remotePlayerPackList Список карт игроков.
   * @param playerSize Число игроков.
   * @return Количество игроков с картами.
   */
  public static int calculateCurrentPlayerSize(PackList remotePlayerPackList, int playerSize)
  {
    int playerCount = 0;
    
    for(int u = 0; u < playerSize; ++u)
    {
      // Leaves the list on column playerSize - 1.
      remotePlayerPackList.setColumn(u);
      if(remotePlayerPackList.getPackCount() > 0)
        playerCount++;
    }
    
    return playerCount;
  }
  
  /**
   * Преобразовать абсолютный <b>id</b> игрока в относительный.
   * 
   * @param playerId Абсолютный номер игрока.
   * @param current Игрок, относительно которого считается номер.
   * @param playerSizeAbsolute Абсолютное число игроков.
   * @return Относительный номер игрока.
   */
  public static int convertRelatively(int playerId, int current, int playerSizeAbsolute)
  {
    // Requires both ids in [0, playerSizeAbsolute). For example, playerId 1, current 3, size 4
    // gives 1 - 3 + 4 = 2.
    int convertedPlayerId = playerId - current + playerSizeAbsolute;
    
    if(convertedPlayerId > playerSizeAbsolute - 1)
      convertedPlayerId -= playerSizeAbsolute;
    
    return convertedPlayerId;
  }
  
  /**
   * Поиск игрока с картой минимального веса.
   * 
   * @param packs Основной список карт.
   * @param trump Масть (-1 - любая).
   * @param playerSizeAbsolute Число игроков.
   * @return Возвращает игрока с минимальной картой или -1.
   */
  public static int findPlayerMinCard(int[] packs, int trump, int playerSizeAbsolute)
  {
    int playerWithSmallCard = -1;
    int weightSmall = Integer.MAX_VALUE;
    int weightSmallTemp = Integer.MAX_VALUE;
    
    // Re-inits the shared PacksFactory player list, which re-points any reference a caller already
    // holds.
    PackList packListPlayer = PacksFactory.getPlayerList(packs);
    int srcPack;
    int card;
    
    for(int cpl = 0; cpl < playerSizeAbsolute; ++cpl)
    {
      packListPlayer.setColumn(cpl);
      
      for(int player = 0; player < packListPlayer.size(); ++player)
      {
        srcPack = packListPlayer.get(player);
        
        // A row of -1 is an empty slot.
        if(srcPack != -1)
        {
          card = Pack.getCard(srcPack);
          
          if(trump > -1)
          {
            if(UCard.getSuit(card) != trump)
              continue;
          }
          
          weightSmallTemp = Math.min(weightSmallTemp,
              UCard.getDurakWeight(card));
        }
      }
      
      // The strict comparison keeps the lower player id on a tie.
      if(weightSmallTemp < weightSmall)
      {
        playerWithSmallCard = cpl;
        weightSmall = weightSmallTemp;
      }
    }
    
    return playerWithSmallCard;
  }
  
  /**
   * Достаточно ли карт у защищающегося/подкидывающего.
   * 
   * @param playerAttackHomeSize
   * @param moveSize
   * @param playerDefenseSize
   * @param playerAttackMaxCard Максимальное число карт для атаки.
   * @return <b>TRUE</b> если число карт (успешной защиты)/(успешного подкидывания)
   * дошло до логического завершения.
   */
  public static boolean defensePlayerEnough(int playerAttackHomeSize,
      int moveSize, int playerDefenseSize, int playerAttackMaxCard)
  {
    // For example, with a limit of 6, home size 4, 2 moves and 2 defense cards, 4 >= 2 + 2 returns
    // true.
    return playerAttackHomeSize >= playerAttackMaxCard
        || (playerAttackHomeSize >= moveSize + playerDefenseSize);
  }
  
  /**
   * Перевод значений карт для <b>LeaderBoard</b>.
   * 
   * @param weightCard Значение карты.
   * @return Вес карты для таблицы лидеров.
   */
  public static int getLeaderBoardCardW(int weightCard)
  {
    // The order is inverted: a larger getValueQKA result gives a smaller board weight.
    return 14 - UCard.getValueQKA(weightCard);
  }
}
