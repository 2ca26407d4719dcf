package ru.belnotra.cardsdk.client.ui;

/**
 * An entry of the app menu, the action bar or a picture list: id, shown name (null for icon-only
 * items) and icon resource. Items start enabled and visible; the setters return the item so they
 * can be chained.
 */
public class ListMenuItem
{
	private final int itemId;
	private final String displayName;
	private int icon;
	private boolean enable = true;
	private boolean visible = true;
	private boolean clickAnimated;
	private Object tag;

	/** Set on picker items whose content is not acquired yet. */
	public boolean lock;

	public ListMenuItem(int itemId, String displayName, int icon)
	{
		this.itemId = itemId;
		this.displayName = displayName;
		this.icon = icon;
	}

	public int getItemId()
	{
		return itemId;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public int getIcon()
	{
		return icon;
	}

	public ListMenuItem setIcon(int icon)
	{
		this.icon = icon;
		return this;
	}

	public boolean isEnable()
	{
		return enable;
	}

	public ListMenuItem setEnable(boolean enable)
	{
		this.enable = enable;
		return this;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public ListMenuItem setVisible(boolean visible)
	{
		this.visible = visible;
		return this;
	}

	/** The item's icon is an AnimationDrawable that plays on click. */
	public boolean isClickAnimated()
	{
		return clickAnimated;
	}

	public ListMenuItem setClickAnimated(boolean clickAnimated)
	{
		this.clickAnimated = clickAnimated;
		return this;
	}

	public Object getTag()
	{
		return tag;
	}

	public void setTag(Object tag)
	{
		this.tag = tag;
	}
}
