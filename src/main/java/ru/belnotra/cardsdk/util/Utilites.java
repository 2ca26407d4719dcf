/*
 * Static helpers with no shared state except the sound-duration cache: rounding and formatting
 * numbers, random ranges, literal string splitting and int-list conversions, locale selection and
 * application, drawable-to-PNG conversion, Android environment checks, shortening display names, a
 * remote minimum-version lookup and small int-array arithmetic. The locale helpers form a chain:
 * the controller-aware updateLocale picks a language, normalizes it through getRedefineLanguage,
 * stores it back and then applies it with the two-argument updateLocale.
 */
package ru.belnotra.cardsdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.SparseIntArray;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.OnlineManager;

public class Utilites {
  
  private static final String TAG = "cardsdk.util.Utilites";
  
  /** Длительности звуков в миллисекундах */
  public static final SparseIntArray sSoundDurations = new SparseIntArray();
  
  public static float round(float d, int decimalPlace) {
    // decimalPlace is a multiplier, not a digit count: round(2.346f, 100) gives 234.6 + 0.5 =
    // 235.1, truncated to 235, then 2.35.
    return (float) (int) (float) (d * decimalPlace + 0.5) / decimalPlace;
  }
  
  public static String getString(float value) {
    // Whole values drop the fraction, so 3.0f becomes "3" while 3.5f stays "3.5".
    return value % 1 == 0 ? String.valueOf((int)value) : String.valueOf(value); 
  }
  
  public static int rnd(Random random, int min, int max) {
    // Both bounds are inclusive: for min 2 and max 5 the modulus is 4, giving 2 to 5.
    return Math.abs(random.nextInt())%(max+1-min)+min;
  }
  
  public static int indexOf(String[] texts, String s) {
    for (int i=0; i<texts.length; i++) {
      if (texts[i].equals(s)) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * The separator is matched literally, not as a regex. Adjacent separators yield empty entries
   * but a trailing one adds nothing: "a,,b," gives ["a", "", "b"]. An empty original yields a
   * one-element array holding it.
   */
  public static String[] split(String original, String separator) throws NullPointerException {
    if (original == null || separator == null) throw new NullPointerException();
    Vector<String> nodes = new Vector<String>();
    
    int index = 0;
    if (original.length() > 0) {
      index = original.indexOf( separator );
      int old = 0;

      while( index > -1 ) {
        nodes.addElement( original.substring( old, index ) );
        old = index + separator.length();
        index = original.indexOf(separator, old);
      }
      if (old < original.length()) {
        nodes.addElement( original.substring( old, original.length() ) );
      }
      String result[] = new String[ nodes.size() ];
      nodes.copyInto( result );
      
      return result;
    } else {
      return new String[] { original };
    }
  }
  
  public static List<Integer> convertStringToList(String value, String regex) {
    List<Integer> result = new ArrayList<Integer>();
    if (value != null) {
      // Because split treats its argument literally, the regex parameter here is a plain separator
      // string.
      String[] splitVersions = split(value, regex);
      if (splitVersions != null) {
        try {
          for (int i=0; i<splitVersions.length; i++) {
            // Parsing stops at the first bad token and keeps earlier numbers: "1,x,3" gives [1],
            // and "" gives an empty list.
            int version = Integer.parseInt(splitVersions[i]);
            result.add(version);
          }
        } catch (NumberFormatException e) {
          Log.e(TAG, "getVersions error", e);
        }
      }
    }
    return result;
  }
  
  public static String convertListToString(List<Integer> value, String regex) {
    if (value == null) {
      return null;
    }
    StringBuilder builder = new StringBuilder();
    int size = value.size();
    // The separator goes only between items, so [1, 2, 3] with "," gives "1,2,3" and an empty list
    // gives "".
    for (int i=0; i<size; i++) {
      builder.append(value.get(i));
      if ((i+1) < size) {
        builder.append(regex);
      }
    }
    return builder.toString();
  }
  
  /** 
   * Проверка строки на null и на пустоту
   * @param value строка для проверки
   * @return  возвращает true, если строка равна null или пустоте
   */
  public static boolean isEmptyOrNull(String value) {
    return value == null || "".equals(value);
  }
  
  /** 
   * Установить язык по умолчанию и обновить конфигурацию ресурсов
   * @param context контекст, ресурсы которого обновляются
   * @param language код языка
   */
  public static void updateLocale(Context context, String language) { 
    Locale locale = new Locale(language);
    // Sets the JVM-wide default too, so later Locale-dependent formatting, such as getDate,
    // follows the chosen language.
    Locale.setDefault(locale);
    Configuration config = new Configuration();
    // Starts from default values rather than the current configuration, then adds only the new
    // locale before pushing it to the resources.
    config.setToDefaults();
    Compat.setLocale(config, locale);
    context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
  }
  
  public static String getRedefineLanguage(String[] availableLanguages, String currentLanguage) {
    String result = null;
    for (String language : availableLanguages) {
      // Compares the first two characters ignoring case; a currentLanguage shorter than two
      // characters never matches.
      if (language.regionMatches(true, 0, currentLanguage, 0, 2)) {
        // The matching entry must have at least five characters; its characters at positions 3 and
        // 4 become the result, so an entry "xx_yy" yields "yy".
        result = language.substring(3, 5);
        break;
      }
    }
    if (isEmptyOrNull(result)) {
      // No match falls back to "en".
      result = Locale.ENGLISH.getLanguage();
    }
    return result;
  }
  
  public static void updateLocale(Context ctx, Controller controller, String[] availableLanguages) {
    Context applicationContext = ctx.getApplicationContext();
    
    String language = controller.getConfiguration().getLanguage();
    if (isEmptyOrNull(language)) {
      // An unset stored language falls back to the system locale, not the app's current one.
      language = Compat.getLocale(Resources.getSystem().getConfiguration()).getLanguage();
    }
    language = getRedefineLanguage(availableLanguages, language);
    // The normalized code is written back before being applied, so the controller configuration
    // and resources agree.
    controller.getConfiguration().setLanguage(language);
    updateLocale(applicationContext, language);
  }
  
  public static byte[] drawableResToBytes(Resources res, int drawableRes) {
    Drawable drawable = res.getDrawable(drawableRes);
    Bitmap bitmap = drawableToBitmap(drawable);
    return bitmapToPNG(bitmap);
  }
  
  public static Bitmap drawableToBitmap(Drawable drawable) {
    int width = drawable.getIntrinsicWidth();
    int height = drawable.getIntrinsicHeight();

    // A drawable without intrinsic size reports -1, which createBitmap rejects.
    Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    
    drawable.mutate().setBounds(0, 0, width, height);
    Canvas c = new Canvas(bmp);
    drawable.draw(c);
    
    return bmp;
  }
  
  public static byte[] bitmapToPNG(Bitmap bmp) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // PNG is lossless, so the quality argument does not change the output.
    bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
    byte[] byteArray = stream.toByteArray();
    
    return byteArray;
  }
  
  public static String getDate(long date) {
    // Uses the default locale's default date style, with no time part.
    DateFormat dateFormat = DateFormat.getDateInstance();
    return dateFormat.format(new Date(date));
  }
  
  public static boolean isIntentAvailable(Context context, String action) {
    final PackageManager packageManager = context.getPackageManager();
    final Intent intent = new Intent(action);
    // Counts only activities that accept the default category, the ones an implicit startActivity
    // can reach.
    List<ResolveInfo> list =  packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return list.size() > 0;
  }
  
  public static File getExternalStorageDir(String folderName) {
    File file = null;
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      // folderName is appended directly to the storage path, so it needs its own leading
      // separator.
      file = new File(Environment.getExternalStorageDirectory() + folderName);
      if (file != null) {
        if (!file.mkdirs()) {
          // mkdirs also returns false when the directory already exists, so only a still-missing
          // directory counts as failure and yields null.
          if (!file.exists()) {
            Log.v(TAG, "failed toName create directory");
            file = null;
          }
        }
      }
    } else {
      Log.v(TAG, "External storage is not mounted READ/WRITE.");
    }
    return file;
  }
  
  public static boolean isNetworkConnected(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null) {
      Log.e(TAG, "Connectivity Manager is null!");
    } else {
      NetworkInfo network = cm.getActiveNetworkInfo();
      return  network != null && network.isConnected();
    }
    // With no ConnectivityManager the method reports connected rather than blocking network use.
    return true;
  }
  
  public static String getFirstNameFromDisplayName(String displayName) {
    if (!isEmptyOrNull(displayName)) {
      // Keeps the first word and adds the second only if it parses as an integer: "Ivan 2 Petrov"
      // gives "Ivan 2", "Ivan Petrov" gives "Ivan".
      String[] strings = split(displayName, " ");
      if (strings.length == 0) {
        return displayName;
      } else {
        StringBuilder builder = new StringBuilder();
        if (strings.length > 0)
          builder.append(strings[0]);
        if (strings.length > 1) {
          String midleName = strings[1];
          try {
            Integer.valueOf(midleName);
            builder.append(" ").append(midleName);
          } catch (Exception e) {
            Log.i(TAG, "midleName="+midleName);
          }
        }
        displayName = builder.toString();
      }
    }
    return displayName;
  }
  
  public static void changeFirstName(ProfileManager.Profile player, OnlineManager manager) {
    // Any failure, including a missing participant, is logged and leaves the profile's first_name
    // untouched.
    try {
      String displayName = manager.getParticipant(player.participantId).getDisplayName();
      if (displayName == null) {
        // A null display name is stored as an empty string.
        displayName = "";
      } else {
        displayName = getFirstNameFromDisplayName(displayName);
      }
      player.fields.put("first_name", displayName);
    } catch (Exception e) {
      Log.e(TAG, "changeFirstName ", e);
    }
  }
  
  public static int loadMinVersion(String minVersionPath) {
    int minVersion = 0;
    HttpURLConnection urlConnection = null;
    LineNumberReader lnr = null;
    try {
      URL url = new URL(minVersionPath);
      urlConnection = (HttpURLConnection) url.openConnection();
      BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
      
      InputStreamReader fr = new InputStreamReader(in);
      lnr = new LineNumberReader(fr);
      String version = lnr.readLine();
      // Only the first line of the response is read; a missing line, bad number or network error
      // leaves the result at 0.
      minVersion = Integer.parseInt(version);
      Log.d(TAG, "loadLastVersion=" + minVersion);
    } catch (Exception e) {
      Log.e(TAG, "loadLastVersion error ", e);
    } finally {
      if (lnr != null) {
        try {
          // Closing the reader also closes the wrapped stream before the connection is released.
          lnr.close();
        } catch (IOException e) {
        }
      }
     if (urlConnection != null) {
       urlConnection.disconnect();
     }
    }
    return minVersion;
  }
  
  public static void loadBrowser(Context context, String myUrl) {
    Uri webpage = Uri.parse(myUrl);
    Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
    // Starting only when some activity resolves the intent avoids an ActivityNotFoundException on
    // devices without a browser.
    if (myIntent.resolveActivity(context.getPackageManager()) != null) {
      context.startActivity(myIntent);
    }
  }
  
  public static int getSoundDuration(Context context, int soundId) {
    int duration = 0;
    if (context != null && soundId != 0) {
      duration = sSoundDurations.get(soundId);
      // Zero means not cached, so a sound whose duration is 0 or whose lookup failed is probed
      // again on every call.
      if (duration == 0) {
        try {
          MediaPlayer mediaPlayer = MediaPlayer.create(context, soundId);
          duration = mediaPlayer.getDuration();
          mediaPlayer.release();
          sSoundDurations.put(soundId, duration);
        } catch (Throwable e) {
          Log.e(TAG, "get Sound Duration error ", e);
        }
      }
    }
    return duration;
  }

  public static int[] max(int[] a, int[] b) {
    // Ties favor a, and a null array sums to 0.
    return sum(a) >= sum(b) ? a : b;
  }
  
  public static int indexOfMin(int[] buffer) {
    if (buffer == null || buffer.length == 0) {
      return -1;
    }
    int index = 0;
    int minimum = buffer[index];
    for (int i = 1; i < buffer.length; i++) {
      // Strict comparison keeps the first occurrence on ties: [3, 1, 1] gives 1.
      if (buffer[i] < minimum) {
        minimum = buffer[i];
        index = i;
      }
    }
    return index;
  }
  
  public static int sum(int[] values) {
    return sum(values, 0, values != null ? values.length : 0);
  }
  
  public static int sum(int[] values, int startIndex, int count) {
    int result = 0;
    if (values != null) {
      // A count of zero or less returns 0, and the range is not checked against the array length.
      while (count > 0) {
        result += values[startIndex];
        startIndex++;
        count--;
      }
    }
    return result;
  }

  public static byte getByteAsNumber(Byte value, int def) {
    // def is narrowed by the cast, so 300 becomes 44.
    return value == null ? (byte)def : value;
  }
  
  public static short getShortAsNumber(Short value, int def) {
    return value == null ? (short)def : value;
  }
  
  public static List<Integer> asList(int[] aInt) {
    List<Integer> aList = new ArrayList<Integer>(aInt.length);
    for (int i : aInt) {
      aList.add(Integer.valueOf(i));
    }
    return aList;
  }
  
  public static int nextPlayer(int playerSize, int playerIndex) {
    playerIndex++;
    // Wraps to the first seat: nextPlayer(4, 3) gives 0.
    return playerIndex >= playerSize ? 0 : playerIndex;
  }
  
}
