/*
 * Wraps the views of one menu entry (container, image and an optional text) and shows its state
 * through image opacity: 255 when visible and enabled, 77 when visible and disabled, and 0 when
 * hidden. Both constructors make the container visible. The visible and enabled flags start false,
 * so the alpha follows setEnable only after setVisibility(true) has been called.
 */
package ru.belnotra.cardsdk.client.ui;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class MenuViewsItem
{
	private static final String TAG = "MenuViewsItem";
    
	public static final int OPACITY_ENABLED = 255;
	public static final int OPACITY_DISABLED = 77;
	public static final int OPACITY_INVISIBLE = 0;

    public ListMenuItem menuItem;
    private ImageView mItemImage;
    public TextView itemText;
    private boolean mEnabled;
    private int mImageResId;
    private boolean mVisible;
    private ViewGroup mItemCont;

	public MenuViewsItem(ViewGroup cont, ImageView image)
	{
		mItemImage = image;
        cont.setVisibility( View.VISIBLE );
        mItemCont = cont;
	}

    public MenuViewsItem(ViewGroup cont, ImageView image, TextView text)
    {
        mItemImage = image;
        cont.setVisibility(View.VISIBLE);
        mItemCont = cont;
        itemText = text;
    }

    public ViewGroup getCont()
    {
        return mItemCont;
    }

    public void setVisibility( boolean visible )
    {
        mVisible = visible;
        setAlpha( visible ? (mEnabled ? OPACITY_ENABLED : OPACITY_DISABLED) : OPACITY_INVISIBLE );
    }

	public void setEnable( boolean enable )
	{
        mEnabled = enable;
        mItemCont.setEnabled( enable );
        if( mVisible )
            setAlpha( enable ? OPACITY_ENABLED : OPACITY_DISABLED );
	}

    /**
     * Skips reloading when the id matches the last one. An id of 0 leaves the image unchanged but
     * is still recorded, so a later non-zero id is always applied.
     */
    public void setImageResource(int resId)
    {
        if( resId != 0 && mImageResId != resId )
            mItemImage.setImageResource(resId);
        mImageResId = resId;
    }

	public void startAnimation()
	{
		AnimationDrawable animationDrawable = (AnimationDrawable)mItemImage.getDrawable();
		if( animationDrawable != null )
		{
			// Stopping a running animation first makes start() replay it from the first frame
			// instead of ignoring the call.
			if( animationDrawable.isRunning() )
				animationDrawable.stop();
			animationDrawable.start();
		}
	}

    @SuppressWarnings("deprecation")
    private void setAlpha( int value )
    {
        mItemImage.setAlpha( value );

        Drawable d = mItemImage.getDrawable();
        if( d != null )
            d.setAlpha( value );
    }
}
