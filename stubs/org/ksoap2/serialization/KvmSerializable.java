package org.ksoap2.serialization;

import java.util.Hashtable;

/**
 * Stand-in for ksoap2-android's KvmSerializable (not served by any registry here): only the members
 * this project calls. A class whose indexed properties are written as the child elements of one
 * complex element: for each index from 0 to getPropertyCount()-1, getPropertyInfo gives the element
 * name (and type), getProperty the value. This stand-in never reads answers back into such a class.
 */
public interface KvmSerializable {

    Object getProperty(int index);

    int getPropertyCount();

    @SuppressWarnings("rawtypes")
    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
