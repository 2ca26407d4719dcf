/*
 * Backs an Android list of ListMenuItem entries. The constructor stores the list and indexes it by
 * item id, the BaseAdapter methods expose it by position, and getView fills a text and an icon
 * view from each item. Recycled rows keep their child views in a ViewHolder tag.
 */
package ru.belnotra.thousandplus.android.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.List;

import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.thousandplus.android.R;

public final class MenuAdapter extends BaseAdapter {
    private static final String TAG = "MenuAdapter";
    protected LayoutInflater mInflater;
    protected List<ListMenuItem> items;

    /**
     * Filled only in the constructor, so later changes to the list are not seen by getItemOnId;
     * when two items share an id, the later one wins.
     */
    private Hashtable<Integer, ListMenuItem> itemsMap = new Hashtable<Integer, ListMenuItem>();

    private int layoutResurs;

    public MenuAdapter(Context context, List<ListMenuItem> items,
                       int resurs) {
        mInflater = LayoutInflater.from(context);
        this.items = items;
        layoutResurs = resurs;

        for (int i = 0; i < items.size(); i++) {
            ListMenuItem item = items.get(i);
            itemsMap.put(item.getItemId(), item);
        }

    }

    /**
     * Returns null when no item has this id.
     */
    public ListMenuItem getItemOnId(int _id) {
        return itemsMap.get(_id);
    }

    private boolean visibleSize = true;

    boolean isVisibleSize() {
        return visibleSize;
    }

    public void setVisibleSize(boolean _visible) {
        visibleSize = _visible;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Reports the item's own id rather than its position.
     */
    @Override
    public long getItemId(int position) {
        return items.get(position).getItemId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ListMenuItem item = items.get(position);
        final ViewHolder holder;

        // A null convertView means there is no row to recycle, so one is inflated and its child
        // views cached in a ViewHolder tag; a recycled row reuses that holder.
        if (convertView == null) {
            convertView = mInflater.inflate(layoutResurs, null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CharSequence str = item.getDisplayName();
        // A null name hides the text view without clearing it, so a recycled row can keep another
        // item's text while invisible.
        if (str == null) {
            if (holder.text != null)
                holder.text.setVisibility(View.INVISIBLE);
        } else {
            holder.text.setText(str);
            holder.text.setEnabled(item.isEnable());
            holder.text.setVisibility(item.isVisible() ? View.VISIBLE
                    : View.INVISIBLE);

        }

        int image = item.getIcon();
        // An icon of 0 means no drawable resource, so the icon view is hidden.
        if (image == 0)
            holder.icon.setVisibility(View.INVISIBLE);
        else {
            holder.icon.setImageResource(image);

            Drawable drawable = holder.icon.getDrawable();
            Log.d("MenuAdapter", "holder.icon " + holder.icon);
            // Recycled rows may carry a focus listener from an earlier item, so it is cleared here
            // and set again only for animated icons.
            holder.icon.setOnFocusChangeListener(null);
            if (drawable instanceof AnimationDrawable) {
                Log.d("MenuAdapter", "Drawable "
                        + drawable.getClass().getSimpleName());
                final AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
                animationDrawable.setOneShot(false);

                holder.icon.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        Log.d(TAG, "onFocusChange");
                        // hasFocus is not checked, so the animation starts on both gaining and
                        // losing focus; setOneShot(false) makes it loop.
                        animationDrawable.start();
                    }
                });
            }
            holder.icon.setVisibility(item.isVisible() ? View.VISIBLE
                    : View.INVISIBLE);
        }

        return convertView;
    }

    static class ViewHolder {
        ImageView icon;
        View itemCont;
        TextView text;
    }

}
