/*
 * Holds a fixed table of integer type codes, one private static int field per named data type,
 * each set only by its initializer; the class declares no methods.
 */
package com.inet.tds;

class ConstantTable {
   /**
    * nullType and voidType both hold 31, so a code of 31 cannot by itself tell which of these two
    * names applies.
    */
   private static int nullType = 31;
   private static int extendedType = 189;
   private static int voidType = 31;
   private static int bitType = 50;
   private static int smallDateTimeType = 58;
   private static int dateTimeType = 61;
   private static int dateTimeNType = 111;
   private static int realType = 59;
   private static int floatType = 62;
   private static int floatNType = 109;
   private static int imageType = 34;
   private static int tinyIntType = 48;
   private static int smallIntType = 52;
   private static int intType = 56;
   private static int intNType = 38;
   private static int smallMoneyType = 122;
   private static int moneyType = 60;
   private static int moneyNType = 110;
   private static int decimalType = 106;
   private static int numericType = 108;
   private static int textType = 35;
   private static int binaryType = 45;
   private static int varBinaryType = 37;
   private static int longBinaryType = 225;
   private static int charType = 47;
   private static int varCharType = 39;
   private static int nVarCharLegacyType = 103;
   private static int bitNType = 104;
   private static int guidType = 36;
   private static int bigBinaryType = 173;
   private static int bigVarBinaryType = 165;
   private static int bigVarCharType = 167;
   private static int bigCharType = 175;
   private static int nCharType = 239;
   private static int nTextType = 99;
   private static int nVarCharType = 231;
   private static int variantType = 98;
   private static int bigIntType = 127;
   private static int xmlType = 241;
   /**
    * This code and the next two, 421 and 487, are the only values here above 255, so unlike the
    * others they do not fit in one unsigned byte.
    */
   private static int varCharMaxType = 423;
   private static int varBinaryMaxType = 421;
   private static int nVarCharMaxType = 487;
   private static int dateType = 40;
   private static int timeType = 41;
   private static int dateTime2Type = 42;
   private static int dateTimeOffsetType = 43;
   private static int udtType = 240;
}
