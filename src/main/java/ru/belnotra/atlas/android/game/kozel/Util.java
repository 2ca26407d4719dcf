/*
 * Converts the absolute game state held in GameSpace into a LeadGame in which players are numbered
 * relative to the player to move. It also encodes and decodes round results. createKozelLeadGame
 * relies on convertRelatively, convertExcludedCards and cardsToLeadBoard. packScore adds 100 for
 * team 1, and unpackPlayer and endRoundMessage read that offset back.
 */
package ru.belnotra.atlas.android.game.kozel;

import android.content.Context;

import java.util.Arrays;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.kozel.environment.Contract;
import ru.belnotra.atlas.android.game.kozel.environment.GameSpace;
import ru.belnotra.atlas.android.game.kozel.environment.LeadBoardListFactory;
import ru.belnotra.atlas.android.game.kozel.environment.LeadGame;
import ru.belnotra.atlas.android.game.kozel.environment.PacksFactory;
import ru.belnotra.cardsdk.aima.environment.BoardList;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;

public final class Util
{
    private static final String   TAG  = "kozel.Util";
    
    
    public static LeadGame createKozelLeadGame(GameSpace gs, Contract agr)
    {
        int numRound = gs.numRound;
        
        int playerSize  = gs.playerSize;
        
        int playerMove = gs.playerMove;
        int suitTrump = gs.suitTrump;
        
        // Both the drawing starter and, below, the dealer passed as trump setter are renumbered so
        // that the mover is 0.
        int playerBeginDrawing = Util.convertRelatively(gs.playerBeginDrawing, playerMove);
        int numCardDrawing = gs.numCardDrawing;

        // The buffer is filled with -1 by cardsToLeadBoard before any card is placed.
        byte lgPacks[] = new byte[67];
        int rowMove = gs.rowMove;
        
        cardsToLeadBoard(lgPacks, gs.packs, playerMove, playerSize);
        
        int playerSetTrump = Util.convertRelatively(gs.playerDealing, playerMove); 
        
        byte excludedCards[] = Util.convertExcludedCards(gs.excludedCards, playerMove, playerSize);
        
        LeadGame lg = new LeadGame(agr, lgPacks, excludedCards, numRound, playerBeginDrawing, numCardDrawing, rowMove, suitTrump, playerSetTrump);
        return lg;
    }
    
    // номер игрока относительно ходящего игрока (для четырёх мест)
    public static int convertRelatively(int player, int playerMove)
    {
        // Always works on four seats, whatever playerSize is. Example: player 1 with mover 3 gives
        // 1-3+4 = 2, and player 3 with mover 1 gives 6-4 = 2. Valid for inputs 0..3.
        int result = player - playerMove + 4;
        
        if (result > 3)
            result = result - 4;
        
        return result;
    }
    
    public static byte[] convertExcludedCards(byte[] absExcluded, int playerMove, int playerSize)
    {
        byte[] result = new byte[absExcluded.length];
        for (int i = 0; i < absExcluded.length; i++)
        {
            int check = absExcluded[i];
            // Each byte is a bitmask of absolute players. Zero bytes stay zero in the result.
            if (check == 0)
                continue;

            for (int j = 0; j < playerSize; j++)
            {
                int checkPlayer = (1<<j);
                if ((check & checkPlayer) <= 0)
                    continue;
                
                // Example: with mover 1, absolute player 0 becomes relative 3, so bit 0 turns into
                // bit 3 (value 8).
                int relPlayer = convertRelatively(j, playerMove);
                result[i] = (byte)(result[i] | (1<<relPlayer));
            }
        }
        
        return result;
    }
    
    public static void cardsToLeadBoard(byte[] lgPacks, int packs[], int playerMove, int playerSize)
    {
        // -1 marks every empty slot in the lead board.
        Arrays.fill(lgPacks, (byte)-1);

        PackList listPacks = PacksFactory.getPlayerList(packs);
        PackList listMoves = PacksFactory.getMovesList(packs);
        
        BoardList listVisible = LeadBoardListFactory.getVisibleList(lgPacks);
        BoardList listInvisible = LeadBoardListFactory.getCardsList(lgPacks, 4);
        BoardList listMove = LeadBoardListFactory.getTrickList(lgPacks);

        for (int playerColumn = 0; playerColumn < playerSize; playerColumn++)
        {
            listPacks.setColumn(playerColumn);
            
            int playerRelative = convertRelatively(playerColumn, playerMove); 
            
            
            // размещаем видимые и невидимые карты для любого типа игры 
            for (int playerRow = 0; playerRow < listPacks.size(); playerRow++)
            {
                int pack = listPacks.get(playerRow);
                
                if (pack == -1)
                    continue;
                
                int card = Pack.getCard(pack);
                
                // карты других игроков без флага 131072 считаются невидимыми
                if (playerRelative != 0 && !Pack.isFlag(pack, 131072))
                {
                    // Hidden cards of all opponents go into one pooled list, so the lead board
                    // does not know whose they are.
                    listInvisible.add(card);
                } else
                {
                    // Visible cards, including all of the mover's own (relative 0), are kept per
                    // relative player.
                    listVisible.setColumn(playerRelative);
                    listVisible.add(card);
                } 
            }
            
            // формируем ход игрока
            listMove.setColumn(playerRelative);
            for (int row = 0; row < listMove.size(); row++)
            {
                // The moves list is row-major by trick row. Example: 4 players, column 2, row 1
                // gives index 6.
                int index = row*playerSize + playerColumn;
                int pack = listMoves.get(index);
                if (pack == -1)
                    continue;
                
                int card = Pack.getCard(pack);
                listMove.add(card);
            }
            
        } // for
    }
    
    public static String endRoundMessage(Context context, int wonScore)
    {
        String result = null;

        // Both 0 and 100 mean a zero score, for team 0 and team 1 respectively, and get the same
        // message.
        if (wonScore == 0 || wonScore == 100)
            result = context.getString(R.string.kozel_score_eggs);
        else
        {
            int playerTeam = Util.unpackPlayer(wonScore);
            int score = wonScore;
            int textTeam;
            if (playerTeam == 1)
            {
                // Team 1 scores carry +100. Example: 104 becomes team 1 with score 4, giving the
                // "they" text with the score_4 text.
                score -= 100;
                textTeam = R.string.kozel_score_comments_they;
            } else
            {
                textTeam = R.string.kozel_score_comments_you;
            }

            int textScore;
            switch (score)
            {
                // Any score other than 4 or 6 uses the text for 2.
                default :
                case 2:
                    textScore = R.string.kozel_score_2;
                    break;
                case 4:
                    textScore = R.string.kozel_score_4;
                    break;
                case 6:
                    textScore = R.string.kozel_score_6;
                    break;
            }
            
            result = context.getString(textTeam, context.getString(textScore));
        }
        
        return result;
    }
    
    public static int unpackPlayer(int wonScore)
    {
        int result = 0; 
        // Values below 100 belong to team 0, and 100 or more to team 1.
        result = wonScore < 100 ? 0 : 1;
        return result;
    }
    
    public static int packScore(int playerTeam, int score)
    {
        int result = 0; 
        // Team 0 adds nothing and any other team adds 100. Example: team 1, score 6 gives 106.
        result = ((playerTeam == 0) ? 0 : 100) + score;
        return result;
    }
    
}
