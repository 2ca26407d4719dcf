/*
 * Reads and writes the locale of an Android Configuration, choosing the API that matches the
 * running platform version so callers need not branch on it themselves.
 */
package ru.belnotra.cardsdk.util;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class Compat {
  
  @SuppressLint("NewApi")
  public static void setLocale(Configuration configuration, Locale locale) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      configuration.setLocale(locale);
    } else {
      configuration.locale = locale;
    }
  }
  
  @SuppressLint("NewApi")
  public static Locale getLocale(Configuration configuration) {
    Locale result = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      if (!configuration.getLocales().isEmpty()) {
        result = configuration.getLocales().get(0);
      }
    } else {
      result = configuration.locale;
    }
    // Falls back to English when the locale list is empty or the older field is unset, so callers
    // never get null.
    if (result == null) {
      result = Locale.ENGLISH;
    }
    return result;
  }
  
}
