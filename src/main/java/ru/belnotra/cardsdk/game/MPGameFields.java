/*
 * Extends the saved game state with per-player multiplayer data: a 32-bit flag set per seat
 * recording manual, remote or AI control, and a short response value per seat that starts at -1.
 * prepare sizes and resets these arrays for a new game, and write and read stream them after the
 * base fields.
 */
package ru.belnotra.cardsdk.game;

import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;

import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;

public abstract class MPGameFields extends GameFields {
  public static final byte serialVersionUID = 1;

  /**
   * Bit indices within each seat's flag set.
   */
  public static final int PF_M_CONTROL = 0;
  public static final int PF_R_CONTROL = 1;
  public static final int PF_A_CONTROL = 2;

  public int playerSize;

  public BitSet[] playerFlags;
  public short[] humanResponse;

  @Override
  public byte getClassId() {
	  return 6;
  }
  @Override
  public byte getClassVersion() {
    return serialVersionUID;
  }

  protected void prepare(boolean offlineParamId, int playersSize) {
    super.prepare(offlineParamId);
    // Arrays are reallocated only when the seat count changed or one is missing; for example,
    // switching from 3 to 4 players creates new arrays of 4, while replaying with 4 reuses them
    // and only clears them below.
    if (playersSize != this.playerSize || playerFlags == null
        || humanResponse == null || playerFlags.length != playersSize
        || humanResponse.length != playersSize) {
      this.playerSize = playersSize;
      playerFlags = new BitSet[playersSize];
      humanResponse = new short[playersSize];
    }
    clearPlayerFlags();
    Arrays.fill(humanResponse, (short) -1);
  }

  /**
   * Creates a 32-bit BitSet for any seat that has none yet and clears the existing one otherwise,
   * so every slot below playerSize is non-null afterwards.
   */
  private void clearPlayerFlags() {
    for (int playerIndex = 0; playerIndex < playerSize; playerIndex++) {
      BitSet flags = playerFlags[playerIndex];
      if (flags == null) {
        playerFlags[playerIndex] = flags = new BitSet(32);
      } else {
        flags.clear();
      }
    }
  }

  @Override
  public void write(ArgsOutputStream sos) throws IOException {
    super.write(sos);
    // The seat count goes out as a single byte ahead of the per-seat flags, and read restores it
    // first to size the flag array.
    sos.writeByte(playerSize);
    for (int ix = 0; ix < playerSize; ix++) {
      sos.writeBitSet64(playerFlags[ix], 32);
    }
    sos.writeShortArray(humanResponse);
  }

  @Override
  public void read(ArgsInputStream sis) throws IOException {
    super.read(sis);
    playerSize = sis.readByte();
    playerFlags = new BitSet[playerSize];
    for (int ix = 0; ix < playerSize; ix++) {
      playerFlags[ix] = sis.readBitSet64();
    }
    humanResponse = sis.readShortArray();
  }
}
