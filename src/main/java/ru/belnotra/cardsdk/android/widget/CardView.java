/*
 * An ImageView for one card. Its factory methods resolve the card's image resource and decode it
 * scaled for a given density, rotated 90 degrees when the pack has a flag bit set. Decoded
 * drawables are shared through a static cache keyed by image, orientation, density and design.
 * When the view is disabled it draws a shared foreground over its content area, and onMeasure
 * takes the maximum width from baseParent.
 */
package ru.belnotra.cardsdk.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.ImageView;

import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.android.R;
import ru.belnotra.cardsdk.android.atlas_market.AtlasServicesUtil;
import ru.belnotra.cardsdk.util.Utilites;

public class CardView extends ImageView {

    private static final String TAG = "CardView";

    /**
     * Drawn over the card only while the view is disabled.
     */
    public Drawable foreground;
    public BaseParent baseParent;
    /**
     * Last maximum width applied from baseParent; it stays 0 until the first positive width
     * arrives.
     */
    public int lastMaxWidth;
    public int imgResId; // imageId in PackWrapper
    public String imageNameDef;
    public boolean horizontal;

    public CardView(Context context) {
        super(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Applies the parent's max width before measuring, only when it is positive and has
        // changed. The width comes from the parent's previous pass and setMaxWidth asks for no new
        // one: a change asks for it once this pass ends (asked while measuring, it stops at the
        // parents being measured), so the parents drop sizes measured with the old width.
        if (baseParent != null) {
            int width = baseParent.getMaxWidth();
            if (lastMaxWidth != width && width > 0) {
                lastMaxWidth = width;
                setMaxWidth(width);
                post(new Runnable() { @Override public void run() { requestLayout(); } });
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        // The foreground is sized to the content area inside the padding and shifted by the left
        // and top padding when either is set; the canvas is restored so later drawing is not
        // offset.
        if (!isEnabled()) {
            Drawable drawable = getDrawable();
            if (foreground != null && drawable != null) {
                int left = getPaddingLeft();
                int top = getPaddingTop();

                foreground.setBounds(0, 0, getWidth() - (left + getPaddingRight()),
                        getHeight() - (top + getPaddingBottom()));

                if (top == 0 && left == 0) {
                    foreground.draw(canvas);
                } else {
                    int saveCount = canvas.getSaveCount();
                    canvas.save();
                    canvas.translate(left, top);
                    foreground.draw(canvas);
                    canvas.restoreToCount(saveCount);
                }
            }
        }
    }

    /**
     * Creates a CardView showing the image of the given pack.
     */
    public static CardView createCardView(Context context, int pack, int densityDpi, int design) {
        CardView cv = new CardView(context);
        // A zero id means no image is registered for the pack yet, so one is created for the
        // design and looked up again.
        cv.imgResId = PackWrapper.getSuitedImgResId(pack);
        if (cv.imgResId == 0) {
            PackWrapper.createResId(context, pack, design);
            cv.imgResId = PackWrapper.getSuitedImgResId(pack);
        }
        cv.horizontal = Pack.isFlag(pack, 1048576);
        setDrawable(cv, densityDpi, design);

        return cv;
    }

    public static void setDrawable(CardView cv, int densityDpi, int design) {
        String key = PackWrapper.createKeyCash(cv.imgResId, cv.horizontal, densityDpi, design);
        // Drawables are shared across card views with the same key. On a miss the image is decoded
        // and whatever drawable ends up on the view is cached; nothing is cached if decoding set
        // no drawable.
        Drawable drawable = PackWrapper.sCashCardDrawable.get(key);
        if (drawable == null) {
            setImageToImageView(cv, cv.imgResId, densityDpi, design);
            drawable = cv.getDrawable();
            if (drawable != null) {
                PackWrapper.sCashCardDrawable.put(key, drawable);
            }
        } else {
            cv.setImageDrawable(drawable);
        }

        // The foreground is loaded once and shared by all card views.
        if (PackWrapper.foregroundCard == null) {
            Context context = cv.getContext();
            PackWrapper.foregroundCard = context.getResources().getDrawable(R.drawable.fg_card);
        }
        cv.foreground = PackWrapper.foregroundCard;
    }

    /**
     * @return Created Bitmap
     */
    public static Bitmap setImageToImageView(CardView cv, int resId, int densityDpi, int design) {
        Context context = cv.getContext();
        Resources res = AtlasServicesUtil.getCurrentResources(context, design).res;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // With inScaled and inDensity set, the decoder treats the image as made for densityDpi and
        // scales it to the resources' display density; for example, 160 on a 320 dpi display
        // doubles each side.
        opts.inScaled = true;
        opts.inDensity = densityDpi;
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId, opts);
        // A null bitmap means the resource is not a bitmap file. Only a LevelListDrawable is
        // handled, with each level rebuilt as a bitmap of the same density. Other drawables leave
        // the view unchanged, and null is returned.
        if (bitmap == null) {
            Drawable d = res.getDrawable(resId);
            // For LevelListDrawable
            if (d instanceof LevelListDrawable) {
                LevelListDrawable ld = (LevelListDrawable) d;
                LevelListDrawable md = new LevelListDrawable();
                // Levels are read from 0 upward until one yields no current drawable.
                for (int i = 0; ; i++) {
                    ld.setLevel(i);
                    Drawable ddd = ld.getCurrent();
                    if (ddd == null) break;
                    Bitmap bmp = Utilites.drawableToBitmap(ddd);
                    bmp.setDensity(densityDpi);
                    BitmapDrawable srcLevelDrawable = new BitmapDrawable(res, bmp);
                    md.addLevel(i, i, srcLevelDrawable);
                }
                cv.setImageDrawable(md);
            }
        } else if (cv.horizontal) {
            // The method returns the decoded, unrotated bitmap, while the view gets a rotated
            // copy.
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            Matrix mtx = new Matrix();
            mtx.postRotate(90);
            Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
            cv.setImageBitmap(bmp);
        } else {
            cv.setImageBitmap(bitmap);
        }

        return bitmap;
    }

}
