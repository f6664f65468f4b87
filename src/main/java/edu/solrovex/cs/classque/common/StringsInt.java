package edu.solrovex.cs.classque.common;

import java.util.ArrayList;

/**
 * class to hold a list of Strings and an int value
 *
 */
public class StringsInt {
    public final ArrayList<String> strings;
    public final int value;
    
    /**
     * The list is kept by reference, not copied, so later changes to it show through here.
     */
    public StringsInt(ArrayList<String> strings, int value){
        this.strings = strings;
        this.value = value;
    }
}
