/*
 * Copies and prints object state by reflection, working on every instance field declared anywhere
 * in an object's class chain up to Object. analyze builds a map from field names to fields, sorted
 * by name; copy and dump both start from that map.
 */
package com.ralleren.tvslide4droid;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

public class ClassFieldsTools {
    public static final String TAG="ClassFieldsTools";

    /**
     * Walks from the runtime class up through its superclasses, skipping static fields. Because a
     * name already present is not replaced, a subclass field hides a superclass field with the
     * same name.
     */
    private static Map<String,Field> analyze(Object o) {
        Map<String,Field> retFields=new TreeMap<>();
        Class oi=o.getClass();
        while (oi!=Object.class) {
            Class oc=oi;
            Field[] fields = oc.getDeclaredFields();
            for (Field field : fields) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    if (!retFields.containsKey(field.getName()))
                        retFields.put(field.getName(),field);
                }
            }
            oi=oi.getSuperclass();
        }
        return retFields;
    }

    public static void copy(Object source,Object target) {
        Map<String,Field> fs=analyze(source);
        Map<String,Field> ft=analyze(target);
        // Narrows the source map to names that also exist in the target, so the f2 null check that
        // follows never fails.
        fs.keySet().retainAll(ft.keySet());
        for (Map.Entry<String,Field> entry : fs.entrySet()) {
            String name=entry.getKey();
            Field f1=entry.getValue();
            Field f2=ft.get(name);
            if (f2!=null) {
                // Copies only when the target field type can hold the source field type, for
                // example a source String into a target Object field, and never into a final
                // target field. Access errors are ignored, so a field that cannot be copied keeps
                // its old value.
                if (f2.getType().isAssignableFrom(f1.getType())) {
                    f1.setAccessible(true);
                    if (!Modifier.isFinal(f2.getModifiers())) {
                        f2.setAccessible(true);
                        try {
                            f2.set(target,f1.get(source));
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Produces the class line, then one "name = value" line per field in name order; a field whose
     * value cannot be read gets an "unable to get value" line.
     */
    public static String dump(Object o) {
        String info=o.getClass().toString()+"\n";
        Map<String,Field> fields=analyze(o);
        for (Map.Entry<String,Field> entry : fields.entrySet()) {
            String name=entry.getKey();
            Field f=entry.getValue();
            try {
                f.setAccessible(true);
                Object obj=f.get(o);
                info+=name+" = "+obj+"\n";
            } catch (Exception e) {
                info+=name+": unable to get value\n";
            }
        }
        return info;
    }

}
