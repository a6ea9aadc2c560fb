/*
 * Reaches the hidden platform class through reflection, since app code cannot link to it directly.
 */
package com.lenovo.lenovoabout.system;

import java.lang.reflect.Method;

/**
 * Reads android.os.SystemProperties by reflection; any failure gives the default.
 */
public class SystemPropertiesReader {
  public static String get(String key, String def) {
    try {
      Class<?> clazz = Class.forName("android.os.SystemProperties");
      Method method = clazz.getMethod("get", String.class, String.class);
      // The method is static, so invoke takes a null receiver; the cast holds because that get
      // returns a String.
      return (String) method.invoke(null, key, def);
    } catch (Exception e) {
      return def;
    }
  }
}
