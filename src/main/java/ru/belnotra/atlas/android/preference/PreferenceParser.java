/*
 * Reads a preference XML resource without inflating it and returns one plain Item per check-box,
 * list or check-and-number preference, in document order. getItems walks the pull-parser events.
 * For each matching start tag it copies the key, title, summary and default value, plus the number
 * default or the entry arrays depending on the type. Attribute values that are resource references
 * are resolved through the context's resources.
 */
package ru.belnotra.atlas.android.preference;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class PreferenceParser {
  public static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

  public static final String CUSTOM_NAMESPACE = "http://schemas.android.com/apk/res-auto";

  public static final String KEY_ATTR = "key";

  public static final String TITLE_ATTR = "title";

  public static final String ENTRIES_ATTR = "entries";

  public static final String ENTRY_VALUES_ATTR = "entryValues";

  public static final String SUMMARY_ATTR = "summary";

  public static final String DEFAULT_VALUE_ATTR = "defaultValue";

  public static final String DEFAULT_NUMBER_VALUE_ATTR = "defaultNumberValue";

  public static final String CHECK_BOX_TAG = CheckBoxPreference.class.getSimpleName();

  public static final String LIST_TAG = ListPreference.class.getSimpleName();

  /**
   * Unlike the framework tags above, the custom preference is matched by its fully qualified class
   * name.
   */
  public static final String CHECK_AND_NUMBER_TAG = CheckAndNumberPreference.class.getName();


  private static final String TAG = "PreferenceParser";

  public static List<Item> getItems(Context context, int idPref) {
    Resources res = context.getResources();

    XmlResourceParser xpp = res.getXml(idPref);

    List<Item> items = new ArrayList<Item>();
    try {
      // Any exception ends the walk. It is logged, the parser is still closed, and the items read
      // so far are returned.
      for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType =
          xpp.next()) {

        // Null for events that are not tags, and isDataTag rejects null.
        String name = xpp.getName();

        if (eventType == XmlPullParser.START_TAG && isDataTag(name)) {
          Item item = new Item(name);
          // The item is added before its fields are filled, so an exception partway through a tag
          // leaves a partly filled item in the list.
          items.add(item);
          AttributeSet attrs = Xml.asAttributeSet(xpp);
          item.title = getTitle(context, attrs);
          item.key = getKey(context, attrs);
          item.summary = getSummary(context, attrs);
          item.defaultValue = getDefaultValue(context, attrs);

          if (CHECK_AND_NUMBER_TAG.equals(name)) {
            // The number default is read from the app's own namespace, not the android one.
            item.defaultNumberValue = getDefaultNumberValue(context, attrs);

          } else if (LIST_TAG.equals(name)) {
            item.entries = getEntries(context, attrs);
            item.entryValues = getEntryValues(context, attrs);
          }
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "getItems error", e);
    } finally {
      xpp.close();
    }

    return items;
  }

  /**
   * Flat copy of one preference's attributes; fields the tag does not carry stay null.
   */
  public static class Item {
    public String name;

    public String title;

    public String key;

    public String summary;

    public String[] entries;

    public String[] entryValues;

    public String defaultValue;

    public String defaultNumberValue;

    public Item(String name) {
      this.name = name;
    }
    
    @Override
    public String toString() {
      // Space-separated name=value pairs, where null fields and arrays print as "null".
      StringBuilder sb = new StringBuilder();
      sb.append("name=").append(name).append(" ");
      sb.append(KEY_ATTR).append("=").append(key).append(" ");
      sb.append(TITLE_ATTR).append("=").append(title).append(" ");
      sb.append(SUMMARY_ATTR).append("=").append(summary).append(" ");
      sb.append(ENTRIES_ATTR).append("=").append(Arrays.toString(entries)).append(" ");
      sb.append(ENTRY_VALUES_ATTR).append("=").append(Arrays.toString(entryValues)).append(" ");
      sb.append(DEFAULT_VALUE_ATTR).append("=").append(defaultValue).append(" ");
      sb.append(DEFAULT_NUMBER_VALUE_ATTR).append("=").append(defaultNumberValue);
      return sb.toString();
    }
  }

  /**
   * Null or any other tag name gives false.
   */
  static boolean isDataTag(String name) {
    return CHECK_BOX_TAG.equals(name) || LIST_TAG.equals(name)
        || CHECK_AND_NUMBER_TAG.equals(name);
  }

  static String getTitle(Context context, AttributeSet attrs) {
    return getAttr(context, attrs, ANDROID_NAMESPACE, TITLE_ATTR);
  }

  static String getKey(Context context, AttributeSet attrs) {
    return getAttr(context, attrs, ANDROID_NAMESPACE, KEY_ATTR);
  }

  static String getSummary(Context context, AttributeSet attrs) {
    return getAttr(context, attrs, ANDROID_NAMESPACE, SUMMARY_ATTR);
  }

  static String[] getEntries(Context context, AttributeSet attrs) {
    return getAttrArray(context, attrs, ANDROID_NAMESPACE, ENTRIES_ATTR);
  }

  static String[] getEntryValues(Context context, AttributeSet attrs) {
    return getAttrArray(context, attrs, ANDROID_NAMESPACE, ENTRY_VALUES_ATTR);
  }

  static String getDefaultValue(Context context, AttributeSet attrs) {
    return getAttr(context, attrs, ANDROID_NAMESPACE, DEFAULT_VALUE_ATTR);
  }

  static String getDefaultNumberValue(Context context, AttributeSet attrs) {
    return getAttr(context, attrs, CUSTOM_NAMESPACE, DEFAULT_NUMBER_VALUE_ATTR);
  }

  static String getAttr(Context context, AttributeSet attrs, String namespace, String name) {
    String result = null;

    Resources res = context.getResources();
    String valueName = attrs.getAttributeValue(namespace, name);
    if (valueName != null) {
      // A compiled reference is stored as "@" followed by the resource id, which Integer.decode
      // parses and getString resolves. Any other value is returned as written.
      if (valueName.startsWith("@")) {
        result = res.getString(Integer.decode(valueName.substring(1)));

      } else {
        result = valueName;
      }
    }
    return result;
  }

  static String[] getAttrArray(Context context, AttributeSet attrs, String namespace, String name) {
    String[] result = null;

    Resources res = context.getResources();
    String valueName = attrs.getAttributeValue(namespace, name);
    if (valueName != null) {
      // Always treated as a reference: the first character is dropped and the rest is decoded as
      // an array id, so a literal value throws and ends getItems.
      result = res.getStringArray(Integer.decode(valueName.substring(1)));
    }

    return result;
  }
}
