/*
 * Binds a list of menu items to rows inflated from a given layout, each showing the item's text
 * and icon through a ViewHolder cached in the row's tag. A table from item id to item, built in
 * the constructor, backs getItemOnId. Icons that are frame animations are set to loop and start
 * when the icon's focus changes.
 */
package ru.belnotra.atlas.android.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;

public final class MenuAdapter extends BaseAdapter {
    protected LayoutInflater mInflater;
    protected List<ListMenuItem> items;
    private int layoutResurs;
    /**
     * Filled once in the constructor, so items added to the list later are missing; of two items
     * with the same id, the later one wins.
     */
    private Hashtable<Integer, ListMenuItem> itemsMap = new Hashtable<Integer, ListMenuItem>();
    /**
     * Only stored and returned by this class.
     */
    private boolean visibleSize = true;
    
    public MenuAdapter(Context context, List<ListMenuItem> items, int layoutResurs) {
        mInflater = LayoutInflater.from(context);
        this.items = items;
        this.layoutResurs = layoutResurs;
        
        for (int i = 0; i < items.size(); ++i) {
            ListMenuItem li = items.get(i);
            itemsMap.put(li.getItemId(), li);
        }
    }
    
    public ListMenuItem getItemOnId(int id) {
    	return itemsMap.get(id);
    }

    boolean isVisibleSize() {
        return visibleSize;
    }

    public void setVisibleSize(boolean visibleSize) {
        this.visibleSize = visibleSize;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return this.items.get(position).getItemId();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ListMenuItem itm = this.items.get(position);
        
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with no parent; the holder caches both child lookups so recycled rows skip
            // findViewById.
            convertView = mInflater.inflate(this.layoutResurs, null);
            
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);            
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
                
        CharSequence text = itm.getDisplayName();       
        // A null name hides the text but keeps its space; the layout may lack a text view, hence
        // the null check.
        if (text == null) {
            if (holder.text != null) {
                holder.text.setVisibility(View.INVISIBLE);
            }
        } else {
        	holder.text.setText(text);
        	holder.text.setEnabled(itm.isEnable());
        	// Visibility is set on every bind, so a recycled row that was hidden shows again for a
        	// visible item.
        	holder.text.setVisibility(itm.isVisible() ? View.VISIBLE : View.INVISIBLE);
        }
                
        int image = itm.getIcon();        
        // Icon id 0 means no icon: the view is hidden but still takes its space.
        if (image == 0) {
            holder.icon.setVisibility(View.INVISIBLE);
        } else {
            holder.icon.setImageResource(image);
            Drawable t = holder.icon.getDrawable();
            // Clears any listener left from the row's previous item before a new one may be set.
            holder.icon.setOnFocusChangeListener(null);
            if (t instanceof AnimationDrawable) {
            	final AnimationDrawable animationDrawable = (AnimationDrawable) t;
            	// The animation loops and is started on any focus change, whether focus is gained
            	// or lost.
            	animationDrawable.setOneShot(false);
            	
            	holder.icon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						animationDrawable.start();
					}
				});
            }
            
            holder.icon.setVisibility(itm.isVisible() ? View.VISIBLE : View.INVISIBLE);
        }
        
        return convertView;
    }
    
    /**
     * Holds a row's child views, stored as the row's tag.
     */
    static class ViewHolder {
        TextView text;
        ImageView icon;
    }
}
