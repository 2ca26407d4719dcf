/*
 * Holds the cards of the most recently finished trick, one pack id per player seat with -1 marking
 * an unfilled seat, and streams them after the base Trick fields.
 */
package ru.belnotra.cardsdk.game;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.Streaming;
import ru.belnotra.cardsdk.util.Utilites;

public class LastTrick extends Trick implements Streaming, Serializable {
  public static final long serialVersionUID = 2L;

  public int[] packList;

  @Override
  public byte getClassId() {
    return 18;
  }

  @Override
  public byte getClassVersion() {
    return 2;
  }

  /**
   * packList stays null until read assigns it, so a trick built this way must be read from a
   * stream before other methods are used.
   */
  public LastTrick() {
    super();
  }

  public LastTrick(int playersSize) {
    packList = new int[playersSize];
    Arrays.fill(packList, -1);
  }

  @Override
  public void setValueAt(int ix, int value) {
    packList[ix] = value;
  }

  @Override
  public boolean isEmpty() {
    // Only the first seat is checked, so a trick counts as empty when there are no seats or seat 0
    // has not been filled yet.
    return packList.length == 0 || packList[0] == -1;
  }

  public void reset() {
    Arrays.fill(packList, -1);
    playerWinTrick = -1;
    suitTrump = -1;
    playerBeginDrawing = -1;
  }

  @Override
  public void write(ArgsOutputStream sos) throws IOException {
    // Base Trick fields go first and then the array; read consumes them in the same order.
    super.write(sos);
    sos.writeIntArray(packList);
  }

  @Override
  public void read(ArgsInputStream sis) throws IOException {
    super.read(sis);
    packList = sis.readIntArray();
  }

  // packs in playing order, starting from the player who began the trick
  public List<Integer> asList() {
    // playerBeginDrawing must be a valid seat index here; after reset it is -1, and the first
    // array access would then be out of bounds.
    final int playersize = packList.length;
    final List<Integer> ret = new ArrayList<Integer>(playersize);
    int player = playerBeginDrawing;
    for (int ix = 0; playersize > ix; 
    	ix++, player = Utilites.nextPlayer(playersize, player)) {
      ret.add(packList[player]);
    }
    return ret;
  }
}
