/*
 * Reads device system properties through SystemPropertiesReader, passing a default value with each
 * key, and compares the result with one expected string using exact, case-sensitive equality.
 */
package com.lenovo.lenovoabout.system;

public class SystemProps {

    public static boolean isRowRegion() {
        return "row".equals(SystemPropertiesReader.get("ro.lenovo.region", "prc"));
    }
    
    public static boolean isCmccOperator() {
        return "cmcc".equals(SystemPropertiesReader.get("ro.lenovo.operator", "open"));
    }
    
    public static boolean isCtaEnabled() {
        return "true".equals(SystemPropertiesReader.get("ro.lenovo.cta", "false"));
    }
    
    public static boolean isBackgroundDataEnabled() {
        return "true".equals(SystemPropertiesReader.get("persist.backgrounddata.enable", "true"));
    }
}
