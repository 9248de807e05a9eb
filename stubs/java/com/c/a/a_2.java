/*
 * Stand-in for com.c.a.a_2, an obfuscated library class that cannot be identified. MainActivity
 * only declares a field of its listener type a_3 with an empty anonymous implementation.
 */
package com.c.a;

public class a_2
{
    /** Unidentified listener type: no member is used. */
    public interface a_3
    {
    }
}
