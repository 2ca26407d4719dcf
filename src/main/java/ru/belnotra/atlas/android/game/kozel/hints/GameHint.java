/*
 * Base for hint objects saved through Streaming under id 83, version 2. They carry no fields, so
 * write and read do nothing, and a subclass only computes its hint text in execute.
 */
package ru.belnotra.atlas.android.game.kozel.hints;

import android.content.Context;

import java.io.IOException;

import ru.belnotra.atlas.android.game.kozel.KozelPlayMechanics;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.Streaming;

public abstract class GameHint implements Streaming {
	public static final byte serialVersionUID = 2;

	@Override
	public byte getClassId() {
		return 83; // S
	}

	@Override
	public byte getClassVersion() {
		return 2;
	}

	@Override
	public void write(ArgsOutputStream aos) throws IOException {
	}

	@Override
	public void read(ArgsInputStream ais) throws IOException {
	}

	/**
	 * Subclasses shown here return an empty text when their search finds no card (-1).
	 */
	public abstract CharSequence execute(Context context, KozelPlayMechanics kozelPlayMechanics);
}
