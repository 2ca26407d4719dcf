/*
 * Records one animated step of play as a list of FlyAction objects plus optional current and
 * future state snapshots, a z-order and a start offset. It streams itself field by field and can
 * build an inverse step that plays the same actions backwards.
 */
package ru.belnotra.cardsdk.game;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.Streaming;

public class Move implements Serializable, Streaming {
	public static final long serialVersionUID = 1L;

	public boolean reverse;
	public int zOrdering = 0;

	public List<FlyAction> moveActions;

	public Streaming currentStatus;
	public Streaming futureStatus;
	public int startOffset = 0;

	@Override
	public byte getClassId() {
		return 4;
	}

	@Override
	public byte getClassVersion() {
		return 1;
	}

	public void reset() {
	}

	public int getId() {
		return MOVE_ID;
	}

	@Override
	public void write(ArgsOutputStream sos) throws IOException {
		// read must consume the fields in exactly this order: z-order, actions, both status
		// snapshots, the offset as a short, then the reverse flag.
		sos.writeInt(zOrdering);
		sos.writeStreamingList(moveActions);
		sos.writeStreaming(currentStatus);
		sos.writeStreaming(futureStatus);
		sos.writeShort(startOffset);

		sos.writeBoolean(reverse);
	}

	@Override
	public void read(ArgsInputStream sis) throws IOException {
		zOrdering = sis.readInt();
		moveActions = (List<FlyAction>) sis.readStreamingList();
		currentStatus = sis.readStreaming();
		futureStatus = sis.readStreaming();
		startOffset = sis.readShort();

		reverse = sis.readBoolean();
	}

	public final static int MOVE_ID = 0;
	public final static int MOVELOG_ID = 1;

	/**
	 * Each action is cloned before it is reversed, so the original move is left untouched. When
	 * reverse is set the action order is also flipped and the offset kept; otherwise the order
	 * stays and the offset is negated, e.g. startOffset 3 becomes -3. The new move's own reverse
	 * flag stays false.
	 */
	public Move createReverse() {
		final Move ret = new Move();
		if (moveActions != null) {
			ret.moveActions = new ArrayList<FlyAction>();
			for (int ix = 0; ix < moveActions.size(); ix++) {
				final FlyAction fa = moveActions.get(ix);
				final FlyAction faIx = fa.clone();
				faIx.reverse();
				ret.moveActions.add(faIx);
			}
		}

		ret.zOrdering = zOrdering;

		if (reverse) {
			Collections.reverse(ret.moveActions);
			ret.startOffset = startOffset;
		} else {
			ret.startOffset = startOffset * -1;
		}

		return ret;
	}
}
