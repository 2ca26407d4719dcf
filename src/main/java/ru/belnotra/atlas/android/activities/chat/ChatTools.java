/*
 * Formats chat text as spannable strings and resolves profile avatars to drawable ids.
 * formatMessage builds "name: body" with a bold name, a primary text colour and an optional
 * timestamp line from appendTimeStamp. getDrawableResId turns a profile field holding a resource
 * name into an id.
 */
package ru.belnotra.atlas.android.activities.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.util.Utilites;

public class ChatTools
{
    static final String TAG = "ChatTools";
	
	/**
	 * One span instance shared by every formatted message.
	 */
	static final StyleSpan STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    /**
     * The field value is read as a drawable resource name in the app's package. The method returns
     * 0 when the value is empty or null, or when no drawable has that name.
     */
    public static int getDrawableResId(Context context, ProfileManager.Profile profile, String fieldId)
    {
        String pictureNormalId = profile.fields.get(fieldId);
        if (!Utilites.isEmptyOrNull(pictureNormalId))
        {
            return context.getResources().getIdentifier(pictureNormalId, "drawable", context.getPackageName());
        }
        return 0;
    }

	public static CharSequence formatMessage(Context ctx, String contact,
			String body, Date date, boolean scrolling)
	{
		// Normalises line breaks, for example "a\r\nb\rc" becomes "a\nb\nc". CRLF is replaced
		// first so it does not turn into two breaks.
		if (body.indexOf('\r') != -1)
		{
			body = body.replace("\r\n", "\n").replace('\r', '\n');
		}

		// Construct text we want to show in the list containing: screenName:
		// body & date
		SpannableStringBuilder buf = new SpannableStringBuilder(contact);

		buf.append(": ");

		// For contact "abc", the builder holds "abc: " and offset is 5, so bold covers 0..5. The
		// span's inclusive-exclusive end keeps the appended body out of the bold range.
		int offset = buf.length();
		// Scrolling output is plain "name: body" with no styling and no timestamp.
		if (scrolling)
		{
			buf.append(body);
		}
		else
		{
			buf.setSpan(STYLE_BOLD, 0, offset, Spannable.SPAN_MARK_MARK);
			buf.append(body);
			buf.setSpan(
					new ForegroundColorSpan(ctx.getResources().getColor(android.R.color.primary_text_dark)),
					0, buf.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (date != null)
			{
                appendTimeStamp(ctx, buf, date);
			}
		}

		return buf;
	}

    /**
     * The pattern comes from a string resource. If that pattern is invalid, the default locale
     * pattern is used. The stamp goes on its own line, in italic, at 80% size and in the secondary
     * text colour.
     */
    @SuppressLint("SimpleDateFormat")
    public static void appendTimeStamp(Context ctx, SpannableStringBuilder buf, Date date)
    {
        DateFormat format;
        try
        {
            format = new SimpleDateFormat(ctx.getString(R.string.time_stamp));
        }
        catch (IllegalArgumentException iea)
        {
            format = new SimpleDateFormat();
        }
        String dateStr = format.format(date);
        SpannableString spanText = new SpannableString(dateStr);
        int len = spanText.length();

        spanText.setSpan(new StyleSpan(Typeface.ITALIC), 0, len,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new RelativeSizeSpan(.80f), 0, len,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(
                new ForegroundColorSpan(ctx.getResources().getColor(android.R.color.secondary_text_dark)),
                0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        buf.append('\n');
        buf.append(spanText);
    }
}
