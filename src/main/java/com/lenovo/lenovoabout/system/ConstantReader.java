/*
 * Reflectively walks a class's public fields and reports each public static final String, int,
 * boolean or Boolean value to a listener as a name and string-value pair.
 */
package com.lenovo.lenovoabout.system;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ConstantReader {
    /**
     * getFields includes inherited public fields, and fields of any other type, such as long, are
     * skipped. Because only static fields pass the check, the argument to f.get is ignored.
     * Reflection failures propagate to the caller.
     */
    public void readConstants(Class clazz, ConstantListener listener) throws Exception {
        Field[] flds = clazz.getFields();
        for ( Field f : flds ) {
            int mod = f.getModifiers();
            if ( Modifier.isStatic(mod) && Modifier.isPublic(mod) && Modifier.isFinal(mod) ) {
                Class<?> type = f.getType();
                if ( type.equals(String.class) ) {
                    String val = (String)f.get(clazz);
                    listener.onConstant(f.getName(), val);
                } else if ( type.equals(int.class) ) {
                    // Unboxes the value and turns it into text by concatenation, e.g. 42 becomes
                    // "42".
                    int val = (Integer)f.get(clazz);
                    listener.onConstant(f.getName(), val + "");
                } else if ( type.equals(boolean.class) ) {
                    boolean val = (Boolean)f.get(clazz);
                    listener.onConstant(f.getName(), val + "");
                } else if ( type.equals(Boolean.class) ) {
                    // The boxed value is unboxed and gives the same "true" or "false" text as the
                    // primitive case.
                    boolean val = (Boolean)f.get(clazz);
                    listener.onConstant(f.getName(), val + "");
                }
            }
        }
    }
    
    public interface ConstantListener {
        void onConstant(String name, String value);
    }
}
