package ru.belnotra.cardsdk.android.socialnetwork;

import android.graphics.drawable.Drawable;

/**
 * One chat message as shown in the chat list and in notifications.
 */
public class MessageItem
{
	public String fromName;
	public CharSequence text;
	public Drawable avatar;
	public boolean incoming;
	public int level;
}
