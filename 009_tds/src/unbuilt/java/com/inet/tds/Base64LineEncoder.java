/*
 * Subclasses BASE64Encoder so that each encoded line covers 4096 input bytes.
 */
package com.inet.tds;

import sun.misc.BASE64Encoder;

class Base64LineEncoder extends BASE64Encoder
{
    private Base64Context context;

    Base64LineEncoder(Base64Context parent)
    {
    }

    protected int bytesPerLine()
    {
        return 4096;
    }
}
