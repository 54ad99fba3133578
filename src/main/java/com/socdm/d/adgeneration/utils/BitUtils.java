package com.socdm.d.adgeneration.utils;

public class BitUtils
{
  /** Bits count from 1, the lowest. */
  public static boolean isBitON(int value, int bit)
  {
    // Example: isBitON(5, 1) and isBitON(5, 3) are true, and isBitON(5, 2) is false.
    return (value & (1 << (bit - 1))) != 0;
  }
}
