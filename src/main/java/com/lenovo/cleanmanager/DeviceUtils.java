/*
 * Reads device facts: the sdkchannel entry from a properties file packed as a raw resource, and
 * Android system property values read by reflection on android.os.SystemProperties. getDeviceType
 * and isDataAllowed each look up the get(String, String) method themselves. When reflection fails
 * they fall back to a fixed answer: phone for the type and false for data. matchSystemProperty is
 * the shared helper that compares one property with an expected value.
 */
package com.lenovo.cleanmanager;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

public class DeviceUtils {

    public enum DeviceType {
        DEVICE_PHONE,
        DEVICE_PAD
    }

    /**
     * Returns null when the resource cannot be opened or read, or has no sdkchannel key, because
     * the exceptions are only printed and the empty Properties is still queried.
     */
    public static String getSdkChannel(Context context) {
        Properties props = new Properties();
        try {
            props.load(context.getResources().openRawResource(
                    ResourceHelper.getResourceId(context, "raw", "url")));
        } catch (Resources.NotFoundException e2) {
            e2.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return props.getProperty("sdkchannel");
    }

    public static DeviceType getDeviceType(Context ctx) {
        Class SystemProperties = null;
        Method GetMethod = null;
        try {
            SystemProperties = Class.forName("android.os.SystemProperties");
            GetMethod = SystemProperties.getDeclaredMethod("get",new Class[] { String.class, String.class });
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
            Log.d("kim", "android.os.SystemProperties not found!!!!");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        // If the class or its get method cannot be found, the device is treated as a phone.
        if (GetMethod == null || SystemProperties == null) {
            return DeviceType.DEVICE_PHONE;
        }

        String deviceType = null;
        try {
            // Asks for ro.lenovo.device with the default phone, so a device without the property
            // reads as phone. If the invocation throws, deviceType stays null and the final else
            // also returns phone.
            deviceType = (String) GetMethod.invoke(SystemProperties,new Object[] { "ro.lenovo.device", "phone" });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Only the exact lowercase strings phone and tablet are recognised; any other value maps
        // to phone.
        if (!TextUtils.isEmpty(deviceType) && deviceType.equals("phone")) {
            return DeviceType.DEVICE_PHONE;
        } else if (!TextUtils.isEmpty(deviceType) && deviceType.equals("tablet")) {
            return DeviceType.DEVICE_PAD;
        } else {
            return DeviceType.DEVICE_PHONE;
        }
    }

    /**
     * True only when the property value is non-empty and equals value exactly, case included. A
     * failed invocation leaves provalue null and yields false. In every call here defVal differs
     * from value, so a missing property never matches.
     */
    private static boolean matchSystemProperty(Class SystemProperties,
            Method GetMethod, String property, String defVal, String value) {
        boolean retval = false;
        String provalue = null;

        try {
            provalue = (String) GetMethod.invoke(SystemProperties, new Object[] {property, defVal });
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e1) {
            e1.printStackTrace();
        }

        if(!TextUtils.isEmpty(provalue) && provalue.equals(value))
            retval=true;

        return retval;
    }


    // Returns false when any of the checked system properties has the blocking value,
    // or when SystemProperties is not accessible.
    public static boolean isDataAllowed() {
        boolean result=true;
        Class SystemProperties = null;
        Method GetMethod = null;
        try {
            SystemProperties = Class.forName("android.os.SystemProperties");
            GetMethod = SystemProperties.getDeclaredMethod("get",new Class[] { String.class, String.class });
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
            Log.d("kim", "android.os.SystemProperties not found!!!!");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        if (GetMethod == null || SystemProperties == null) {
            result=false;
        }else{
            // The if-else chain stops at the first property that holds its blocking value. result
            // is still true at every test, so the result && guard does not change the outcome. For
            // example, persist.backgrounddata.enable defaults to true and blocks only when it
            // reads false. ro.operator.optr is tested against both OP01 and op01 because equals is
            // case-sensitive.
            if(result && matchSystemProperty(SystemProperties,GetMethod,"ro.lenovo.cta","false","true") )
                result=false;

            else if(result && matchSystemProperty(SystemProperties,GetMethod,"persist.backgrounddata.enable","true","false") )
                result=false;

            else  if(result && matchSystemProperty(SystemProperties,GetMethod,"ro.lenovo.region","prc","row") )
                result=false;

            else  if(result && matchSystemProperty(SystemProperties,GetMethod,"ro.operator.optr","op0","OP01") )
                result=false;
            else  if(result && matchSystemProperty(SystemProperties,GetMethod,"ro.operator.optr","op0","op01") )
                result=false;

            else  if(result && matchSystemProperty(SystemProperties,GetMethod,"ro.lenovo.operator","open","cmcc") )
                result=false;
            Log.i("alex-datacollection"," result = " + result);
        }
        return result;
    }
}
