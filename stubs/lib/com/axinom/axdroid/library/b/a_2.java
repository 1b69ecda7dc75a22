// Stand-in for a small Android utility library's settings holder (obfuscated name
// com.axinom.axdroid.library.b.a_2): the app's name, set at start-up and used as the log tag.
package com.axinom.axdroid.library.b;

public class a_2 {

    public static String a;
}
