package com.cyririx.volleyhelper;

import java.nio.charset.Charset;

/**
 * Shared constants of the disk cache; its journal lines are US-ASCII.
 */
class Util
{
    static final Charset CHARSET = Charset.forName("US-ASCII");

    private Util()
    {
    }
}
