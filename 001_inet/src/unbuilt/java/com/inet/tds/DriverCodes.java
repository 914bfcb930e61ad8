/*
 * Keeps forty-seven numeric codes as private static int fields named CODE_1 to CODE_47. Because
 * they are private, only code in this class can reach them, and because they are not final, they
 * are not compile-time constants.
 */
package com.inet.tds;

/**
 * Holds driver codes.
 */
final class DriverCodes {

	private static int CODE_1 = 31;

	private static int CODE_2 = 189;

	/**
	 * Holds the same number as CODE_1, but the two are separate fields, so changing one leaves the
	 * other as it was.
	 */
	private static int CODE_3 = 31;

  private static int CODE_4 = 50;

  private static int CODE_5 = 58;

  private static int CODE_6 = 61;

  private static int CODE_7 = 111;

  private static int CODE_8 = 59;

  private static int CODE_9 = 62;

  private static int CODE_10 = 109;

  private static int CODE_11 = 34;

  private static int CODE_12 = 48;

  private static int CODE_13 = 52;

  private static int CODE_14 = 56;

  private static int CODE_15 = 38;

  private static int CODE_16 = 122;

  private static int CODE_17 = 60;

  private static int CODE_18 = 110;

  private static int CODE_19 = 106;

  private static int CODE_20 = 108;

  private static int CODE_21 = 35;

  private static int CODE_22 = 45;

  private static int CODE_23 = 37;

  private static int CODE_24 = 225;

  private static int CODE_25 = 47;
  
  private static int CODE_26 = 39;

  private static int CODE_27 = 103;

  private static int CODE_28 = 104;

  private static int CODE_29 = 36;

  private static int CODE_30 = 173;

  private static int CODE_31 = 165;

  private static int CODE_32 = 167;

  private static int CODE_33 = 175;

  private static int CODE_34 = 239;

  private static int CODE_35 = 99;

  private static int CODE_36 = 231;

  private static int CODE_37 = 98;

  private static int CODE_38 = 127;

  private static int CODE_39 = 240;

  /**
   * Not every code fits in one unsigned byte: this one is 496 and CODE_41 is 752, both above 255.
   */
  private static int CODE_40 = 496;

  private static int CODE_41 = 752;

  private static int CODE_42 = 241;
  
  private static int CODE_43 = 423;

  private static int CODE_44 = 421;

  private static int CODE_45 = 487;

  private static int CODE_46 = 129;

  private static int CODE_47 = 130;
}
