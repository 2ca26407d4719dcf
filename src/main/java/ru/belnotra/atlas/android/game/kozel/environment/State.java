/*
 * Models one position of a trick-taking card game for search: it lists legal moves, applies a
 * move, scores a finished trick and reports when play ends. Contract settings live in static
 * fields that every constructor call overwrites, so all State instances see the values from the
 * most recently constructed one; board, turn and scores are per instance. getMoveActions filters
 * the mover's cards through checkMove and its holding checks. move then places a card into the
 * trick table and, on a trick's last card, runs whsTrick, calculateTrick and analyzeUtility in
 * that order. Subclasses supply the board views through the abstract list getters.
 */
package ru.belnotra.atlas.android.game.kozel.environment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import ru.belnotra.cardsdk.aima.environment.BoardList;
import ru.belnotra.cardsdk.aima.environment.MoveAction;
import ru.belnotra.cardsdk.aima.environment.UCard;

public abstract class State implements Cloneable {
	private static final boolean DEBUG = false;
	private static final String TAG = State.class.getSimpleName();
	
	/**
	 * Marks a slot whose card has been played; move writes it in place instead of removing the
	 * element, so the fromY indexes of later actions still point at the same cards.
	 */
	static final byte EMPTY = -1;
	
	public final static int PLAYER_0 = 0;
	public final static int PLAYER_1 = 1;
	public final static int PLAYER_2 = 2;
	public final static int PLAYER_3 = 3;
	/**
	 * Used as fromX for moves taken from the mover's hidden list, as opposed to a player index for
	 * visible hand cards.
	 */
	public final static int PLAYER_X = 4;
	
	/**
	 * Shared by every instance and overwritten by each constructor call.
	 */
	protected static Contract sContract;
	/** Число раздача в игре */
	protected static int sNumRound;
	protected static int sSuitTrump;
	protected static int sPlayerSetTrump;
	protected static int sPlayerSize;
	/**
	 * Indexed by card; if bit (1 << player) is set, getMoveActions never offers that card from the
	 * hidden list of that player.
	 */
	protected static byte[] sExcludedCards;
	
	protected byte[] mBoard;
	
	/** Кто ходит (от 0 до sPlayerSize) */
	protected int mPlayerToMove;
	/** Номер раздачи */
	protected int mRowMove;
	
	/** Первый игрок, который ходит или уже походил */
	protected int mPlayerBeginDrawing;
	/** Номер карты, которую переходит ходящий player-ок */
	protected int mNumCardDrawing;
	/** очки каждого игрока */
	protected short mPoints[];
	
	/**
	 * Set by analyzeUtility; once it is true, move ignores every further action.
	 */
	public boolean terminal;
	
	public State(Contract contract, byte[] board, 
			byte[] excludedCards,
			int numRound,
			int playerBeginDrawing,
			int numCardDrawing,
			int rowMove,
			int suitTrump,
			int playerSetTrump) {
		sContract = contract;
		sNumRound = numRound;
		sSuitTrump = suitTrump;
		sPlayerSetTrump = playerSetTrump;
		sPlayerSize = contract.playerSize();
		sExcludedCards = excludedCards;
		
		mBoard = board;
		mPlayerToMove = PLAYER_0;
		
		mRowMove = rowMove;
		mPlayerBeginDrawing = playerBeginDrawing;
		mNumCardDrawing = numCardDrawing;
		mPoints = new short[ sPlayerSize ];
		
		terminal = false;
	}
	
	public String stateToString() {
		StringBuilder draws = new StringBuilder( "State:" );
		draws.append( " round[" ).append( mRowMove ).append( "]" );
		draws.append( " numCardDrawing[" ).append( mNumCardDrawing ).append( "]" );
		draws.append( " suitTrump[" ).append( sSuitTrump ).append( "]" );
		draws.append( " playerSetTrump[" ).append( sPlayerSetTrump ).append( "]" );
		draws.append( " playerToMove[" ).append( mPlayerToMove ).append( "]" );
		draws.append( " playerBeginDrawing[" ).append( mPlayerBeginDrawing ).append( "]" );
		return draws.toString();
	}
	
	public String boardToString() {
		StringBuilder draws = new StringBuilder( "Board: " );
		
		ArrayList<BoardList> lists = new ArrayList<BoardList>();
		lists.add( getVisibleList() );
		lists.add( getInvisibleList() );
		lists.add( getTrickList() );
		
		for( BoardList list : lists ) {
		
			// Prints columns 0 to 3 of each list and skips empty columns.
			for( int i = 0; i < 4; i++ ) {
				list.setColumn( i );
				if( 0 == list.size() ) {
					continue;
				}

				draws.append( "[");
				for( int x = 0; x < list.size(); x++ ) {
					int card = list.get( x );
					draws.append( UCard.getCardName( card ) );
					if( ( x + 1 ) == list.size() ) {
						continue;
					}
					draws.append( "," );
				}
				draws.append( "]");
				if( list.getColumn() == 4 ) {
					break;
				}
			}
		}
		
		return draws.toString();
	}
	
	public String scoresToString() {
		StringBuilder str = new StringBuilder( "Scores: " );
		for( int i = 0; i < mPoints.length; i++ ) {
			str.append( mPoints[i] ).append( " " );
		}
		return str.toString();
	}
	
	public int getPlayerToMove() {
		return mPlayerToMove;
	}
	
	public int getUtility( int player ) {
		return mPoints[ player ];
	}
	
	/**
	 * Moves the card out of its source slot into the trick table at (toX, toY). On the trick's
	 * last card it scores the trick, lets the winner lead the next row and resets the card
	 * counter; otherwise it passes the turn to the next seat.
	 */
	public void move( MoveAction action ) {
		if( terminal ) {
			return;
		}
		
		int fromX = action.fromX;
		int fromY = action.fromY;
		
		BoardList list = getCardsList( fromX );
		int cardLoc = list.get( fromY );
		list.set( fromY, Integer.valueOf( EMPTY ) );
		
		list = getTrickList( action.toX );
		list.set( action.toY, cardLoc );
		
		int whs_player;
		// Last card of the trick: with sPlayerSize 4, this holds when mNumCardDrawing is 3.
		if( mNumCardDrawing == ( sPlayerSize - 1 ) ) {
			// The leading suit comes from the card that mPlayerBeginDrawing played in the current
			// row.
			list.setColumn( mPlayerBeginDrawing );
			int cardLoc0 = list.get( mRowMove );
			int suitBeg = UCard.getSuit( cardLoc0 );
			
			whs_player = whsTrick( suitBeg );
			int points = calculateTrick();
			
			// A trick worth at least maxKocherga wipes every score and gives its whole value to
			// the winner, which also ends play through analyzeUtility.
			boolean tempKocherga = ( points >= sContract.maxKocherga() );
			if( tempKocherga ) {
				Arrays.fill( mPoints, (short)0 );
				mPoints[ whs_player ] = (short)points;
			} else {
				mPoints[ whs_player ] += points;
			}
			// The winner's partner gets a copy of the winner's total, so both players of that team
			// hold the same score.
			mPoints[ sContract.nextTeamPlayer( whs_player ) ] = mPoints[ whs_player ];
			// Runs before mRowMove is incremented, so getEndRound is compared with the index of
			// the trick just finished.
			analyzeUtility( tempKocherga );
			mPlayerToMove = whs_player;
			mPlayerBeginDrawing = mPlayerToMove;
			mRowMove++;
			mNumCardDrawing = 0;
		} else {
			// Turn order wraps around: with sPlayerSize 4, player 3 passes to player 0.
			mPlayerToMove++;
			mNumCardDrawing++;
			if( mPlayerToMove >= sPlayerSize ) {
				mPlayerToMove = PLAYER_0;
			}
		}
	}
	
	/**
	 * Returns the seat whose card in the current row has the highest contract weight. It returns
	 * -1 only if no card beats the starting value of -1.
	 */
	private int whsTrick( int suitBeg ) {
		int maxWeight = -1;
		int player_catch = -1;
		
		BoardList tricklist = getTrickList();
		for( int i = 0; i < sPlayerSize; i++ ) {
			int cardLoc = tricklist.get( i, mRowMove );
			int w = sContract.getCardWeight( cardLoc, sSuitTrump );
			
			int suit = UCard.getSuit( cardLoc );
			
			// A card weighing below 10 competes only if it follows the leading suit; one weighing
			// 10 or more competes in any suit.
			if( w < 10 && suitBeg != suit ) {
				continue;
			}
			
			// A strict comparison, so ties go to the lower seat: weights 5, 12, 12 give seat 1.
			if( maxWeight >= w ) {
				continue;
			}
			
			maxWeight = w;
			player_catch = i;
		}
		return player_catch;
	}
	
	/**
	 * Sums getCardPoint over the current row. The total is replaced by maxKocherga when the suit-0
	 * value-6-or-5 card and the suit-0 value-11 card were both played and the second player is not
	 * nextTeamPlayer of the first.
	 */
	private int calculateTrick() {
		int result = 0;

		int card;
		int player7Clubs = -1;
		int playerQClubs = -1;
		
		BoardList tricklist = getTrickList();
		int suit, val;
		for( int i = 0; i < sPlayerSize; i++ ) {
			card = tricklist.get( i, mRowMove );
			
			suit = UCard.getSuit( card );
			val = UCard.getValue( card );
			
			if( suit == 0 ) {
				if( val == 6 || val == 5 ) {
					player7Clubs = i;
				} else if( val == 11 ) {
					playerQClubs = i;
				}
			}
			
			result += sContract.getCardPoint( card );
		}
		
		// both cards played by opposing teams in one trick
		if( ( player7Clubs != -1 ) && ( playerQClubs != -1 )
				&& ( sContract.nextTeamPlayer( player7Clubs ) != playerQClubs ) ) {
			result = sContract.maxKocherga();
		}
		
		return result;
	}
	
	private void analyzeUtility( boolean tempKocherga ) {
		if( tempKocherga ) {
			terminal = true;
		} else if( mRowMove == getEndRound() ) {
			terminal = true;
		}
	}
	
	/**
	 * Создается список всех возможных ходов
	 */
	public List<MoveAction> getMoveActions() {
		List<MoveAction> result = new ArrayList<MoveAction>();
		
		// No moves exist past the final row, so search stops expanding here.
		if( mRowMove > getEndRound() ) {
			return result;
		}
		
		boolean checkAble;
		
		BoardList list = getVisibleList( mPlayerToMove );
		
		// On the first card of deal 0 under getGeneral3 1, holding UCard.getCard(0, 1) makes it
		// the only legal move.
		if( ( sNumRound == 0 ) && ( mNumCardDrawing == 0 ) && ( mRowMove == 0 ) && ( sContract.getGeneral3() == 1 ) ) {
			int fromY = list.indexOf( UCard.getCard( 0, 1 ) );
			if( fromY != -1 ) {
				MoveAction action = new MoveAction( mPlayerToMove, fromY, mPlayerToMove, mRowMove );
				result.add( action );
				return result;
			}
		}
		
		// For the first card of row 0 in any deal, trumps are dropped while the mover still holds
		// a non-trump.
		if( ( mNumCardDrawing == 0 ) && ( mRowMove == 0 ) ) {
			checkAble = true;
		} else {
			checkAble = false;
		}
		
		for( int i = 0; i < list.size(); i++ ) {
			int cardSrc = list.get( i );
			if( cardSrc == EMPTY ) {
				continue;
			}
			
			if( checkAble ) {
				if( sContract.isTrump( cardSrc, sSuitTrump ) ) {
					if( checkSimple() ) {
						continue;
					}
				}
			}
			
			if( checkMove( cardSrc ) ) {
				MoveAction action = new MoveAction( mPlayerToMove, i, mPlayerToMove, mRowMove );
				result.add( action );
			}
		}
		
		// Seats other than 0 may also play hidden cards unless sExcludedCards rules them out.
		if( mPlayerToMove != PLAYER_0 ) {
			list = getInvisibleList( mPlayerToMove );
			for( int i = 0; i < list.size(); i++ ) {
				int cardSrc = list.get( i );
				if( cardSrc == -1 ) {
					continue;
				}
				
				// For player 2 the mask is 4; a flag of 6 has that bit set, so the card is
				// skipped.
				int pl = ( 1 << mPlayerToMove );
				final int flag = sExcludedCards[ cardSrc ];
				if( ( flag & pl ) > 0 ) {
					continue;
				}
				
				if( checkMove( cardSrc ) ) {
					MoveAction action = new MoveAction( PLAYER_X, i, mPlayerToMove, mRowMove );
					result.add( action );
				}
			}
		}

		return result;
	}
	
	public int getCardLocation( MoveAction action ) {
		BoardList list = getCardsList( action.fromX );
		int result = list.get( action.fromY );
		return result;
	}
	
	@Override
	public boolean equals( Object anObj ) {
		boolean result = false;
		
		// Only the class and mBoard are compared, so positions with the same board are equal
		// whatever the turn or scores.
		if( ( null != anObj ) && ( anObj.getClass() == this.getClass() ) ) {
			State anotherState = (State)anObj;
			result = Arrays.equals( mBoard, anotherState.mBoard );
		}
		
		return result;
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode( mBoard );
	}
	
	@Override
	public String toString() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append( boardToString() ).append( "\n" );
		strBuilder.append( Arrays.toString( mPoints ) );
		return strBuilder.toString();
	}
	
	public Collection<MoveAction> orderActions( List<MoveAction> actions ) {
		TreeSet<MoveAction> sortedActions = new TreeSet<MoveAction>(
				this.new Comparator123( true ) );
		// Sorts actions by the weight of the card each would play, in ascending order.
		sortedActions.addAll( actions );
		return sortedActions;
	}
	
	private class Comparator123 implements Comparator<MoveAction> {
		boolean ascending;
		
		private Comparator123( boolean ascending ) {
			this.ascending = ascending;
		}
		
		@Override
		public int compare( MoveAction lhs, MoveAction rhs ) {
			// Never returns 0, so the TreeSet keeps every action and equal weights keep insertion
			// order. Weights 12, 3, 12 come out as 3, the first 12, then the second 12.
			int result = -1;
			int weightLeft = sContract.getCardWeight( getCardLocation( lhs ), sSuitTrump );
			int weightRight = sContract.getCardWeight( getCardLocation( rhs ), sSuitTrump );
			
			if( ascending ) {
				if( weightLeft >= weightRight ) {
					result = 1;
				}
			} else {
				if( weightLeft <= weightRight ) {
					result = 1;
				}
			}
			return result;
		}
	}
	
	/**
	 * Returns whether the mover may play cardMove. The opening card of deal 0 may be restricted to
	 * the suit-1 value-0 card. A lead by a player outside the trump setter's team may not be a
	 * trump while a non-trump is held. A follower must play a trump after a trump lead if holding
	 * one, and otherwise a non-trump of the led suit if holding one.
	 */
	public boolean checkMove( int cardMove ) {
		boolean result = true;
		
		int suitMove = UCard.getSuit( cardMove );
		
		if( ( sNumRound == 0 ) && ( mRowMove == 0 ) && ( mNumCardDrawing == 0 ) ) {
			if( sContract.getGeneral3() == 1 ) {
				if( ! ( ( suitMove == 1 ) && ( UCard.getValue( cardMove ) == 0 ) ) ) {
					result = false;
				}
			}
		} else if( mNumCardDrawing == 0 ) {
			if( ( ( sPlayerSetTrump != mPlayerToMove ) && ( sContract.nextTeamPlayer( sPlayerSetTrump ) != mPlayerToMove ) ) 
				&& checkSimple() ) {
				if( sContract.isTrump( cardMove, sSuitTrump ) ) {
					result = false;
				}
			}
		} else {
			BoardList list = getTrickList( mPlayerBeginDrawing );
			int cardLoc0 = list.get( mRowMove );
			
			int suitBeg = UCard.getSuit( cardLoc0 );
			
			if( sContract.isTrump( cardLoc0, sSuitTrump ) ) {
				if( checkTrump() ) {
					result = sContract.isTrump( cardMove, sSuitTrump );
				}
			} else {
				if( checkSuitExcTrump( suitBeg ) ) {
					if( ( suitBeg != suitMove ) || sContract.isTrump( cardMove, sSuitTrump ) ) {
						result = false;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * True when the mover's visible or hidden list holds a non-trump of the given suit; EMPTY
	 * slots and trumps are skipped.
	 */
	private boolean checkSuitExcTrump( int suit ) {
		boolean result = true;
		int cd;
		
		BoardList list = getVisibleList( mPlayerToMove );
		for( int i = 0; i < list.size(); i++ ) {
			cd = list.get( i );
			if( cd == EMPTY ) {
				continue;
			}
			if( sContract.isTrump( cd, sSuitTrump ) ) {
				continue;
			}
			if( UCard.getSuit( cd ) == suit ) {
				return result;
			}
		}
		
		list = getInvisibleList( mPlayerToMove );
		for( int i = 0; i < list.size(); i++ ) {
			cd = list.get( i );
			if( cd == EMPTY ) {
				continue;
			}
			if( sContract.isTrump( cd, sSuitTrump ) ) {
				continue;
			}
			if( UCard.getSuit( cd ) == suit ) {
				return result;
			}
		}
		
		return false;
	}
	
	/**
	 * True when the mover holds any non-trump in either list.
	 */
	private boolean checkSimple() {
		boolean result = true;
		int cd;
		
		BoardList list = getVisibleList( mPlayerToMove );
		for( int i = 0; i < list.size(); i++ ) {
			cd = list.get( i );
			if( cd == EMPTY ) {
				continue;
			}
			if( sContract.isTrump( cd, sSuitTrump ) ) {
				continue;
			}
			return result;
		}
		
		list = getInvisibleList( mPlayerToMove );
		for( int i = 0; i < list.size(); i++ ) {
			cd = list.get( i );
			if( cd == EMPTY ) {
				continue;
			}
			if( sContract.isTrump( cd, sSuitTrump ) ) {
				continue;
			}
			return result;
		}
		
		return false;
	}
	
	/**
	 * True when the mover holds any trump in either list.
	 */
	private boolean checkTrump() {
		boolean result = true;
		int cd;
		
		BoardList list = getVisibleList( mPlayerToMove );
		for( int i = 0; i < list.size(); i++ ) {
			cd = list.get( i );
			if( cd == EMPTY ) {
				continue;
			}
			if( sContract.isTrump( cd, sSuitTrump ) ) {
				return result;
			}
		}
		
		list = getInvisibleList( mPlayerToMove );
		for( int i = 0; i < list.size(); i++ ) {
			cd = list.get( i );
			if( cd == EMPTY ) {
				continue;
			}
			if( sContract.isTrump( cd, sSuitTrump ) ) {
				return result;
			}
		}
		
		return false;
	}
	
	/**
	 * The trick table is indexed by player column and by row, which is the trick number used as
	 * mRowMove.
	 */
	protected abstract BoardList getTrickList();
	protected abstract BoardList getTrickList( int index );
	
	protected abstract BoardList getVisibleList();
	protected abstract BoardList getVisibleList( int index );
	
	protected abstract int getEndRound();
	protected abstract BoardList getCardsList( int index );
	
	protected abstract BoardList getInvisibleList();
	protected abstract BoardList getInvisibleList( int index );
}
