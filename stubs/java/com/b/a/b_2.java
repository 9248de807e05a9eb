/*
 * Stand-in for com.b.a.b_2, an obfuscated library class that cannot be identified (MainActivity
 * calls b_2.a(this, 1, 106) once in onCreate). Unidentified library call: it does nothing here.
 */
package com.b.a;

import android.app.Activity;

public class b_2
{
    public static void a(Activity activity, int i, int j)
    {
    }
}
