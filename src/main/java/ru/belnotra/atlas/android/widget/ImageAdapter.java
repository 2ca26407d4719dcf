/*
 * Supplies one ImageView per menu item for a Gallery. Each view shows the item's icon, with a lock
 * image layered on top for locked items. It also gets the theme's gallery item background and,
 * once setMaxWH has been called, a fixed size. Item ids come from the items themselves, not from
 * positions.
 */
package ru.belnotra.atlas.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;

public class ImageAdapter extends BaseAdapter {
    private static final String TAG = "ImageAdapter"; 
    
    private List<ListMenuItem> mItems;
    
    private Context mContext;
    /**
     * Resource id of the theme's galleryItemBackground, or 0 when the theme lacks it.
     */
    private int mGalleryItemBackground;
    
    /**
     * Pixel size for each item view; both stay 0 until setMaxWH, which leaves the Gallery's
     * default size.
     */
    private int mMaxWidth;
    private int mMaxHeight;
    
    private float mDensity;
    
    private Resources res;
    
    public ImageAdapter(Context context, List<ListMenuItem> items) {
        mContext = context;
        
        res = context.getResources();
        
        mItems = items;

        TypedArray attr = mContext.obtainStyledAttributes(R.styleable.Gallery1);
        mGalleryItemBackground = attr.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
        attr.recycle();
        
        mDensity = context.getResources().getDisplayMetrics().density;
    }
    
    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mItems.get(position).getItemId();
    }
    
    /**
     * Arguments are in dp and stored in pixels: 100 × 60 at density 2.0 become 200 × 120.
     */
    public void setMaxWH(int width, int height) {
    	mMaxWidth = Math.round(mDensity * width);
    	mMaxHeight = Math.round(mDensity * height);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is built on every call; convertView is not reused.
        ImageView imageView = new ImageView(mContext);
        
        ListMenuItem itm = mItems.get(position);
        
        if (itm.lock) {
            Drawable icon = res.getDrawable(itm.getIcon());
        	
            // locked items get a lock image drawn over the icon
            Bitmap lock = BitmapFactory.decodeResource(res, R.drawable.ic_lockscreen_handle_normal); 
            BitmapDrawable lock2 = new BitmapDrawable(res, lock);
            lock2.setGravity(Gravity.CENTER);
            
        	// The lock, listed second, is drawn over the icon, and its CENTER gravity keeps it at
        	// its own size rather than stretched.
        	LayerDrawable l = new LayerDrawable(new Drawable[] { icon, lock2 });
        
        	imageView.setImageDrawable(l);
        } else {
            Drawable icon = res.getDrawable(itm.getIcon());
            // Unlocked icons are made fully opaque before display.
            icon.setAlpha(0xff);
            
        	imageView.setImageDrawable(icon);
        }
        
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The size is forced only when both dimensions are set, and FIT_XY then stretches the
        // image to fill it.
        if (mMaxWidth > 0 && mMaxHeight > 0) {
        	imageView.setLayoutParams(new Gallery.LayoutParams(mMaxWidth, mMaxHeight));
        }
        
        imageView.setBackgroundResource(mGalleryItemBackground);
        
        return imageView;
    }
}
