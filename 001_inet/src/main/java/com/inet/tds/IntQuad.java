/*
 * Holds four int values together as one mutable record.
 */
package com.inet.tds;

final class IntQuad {
   int value1;
   int value2;
   int value3;
   int value4;
}
