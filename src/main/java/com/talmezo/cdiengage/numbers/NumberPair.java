/*
 * Derives two 128-character strings from a seed. Each loop step draws two numbers from a
 * NumberPool, maps each into 33..96 and appends one to each side. The same seed always yields the
 * same pair.
 */
package com.talmezo.cdiengage.numbers;

import android.util.Pair;

public class NumberPair {
    public static Pair<String,String> getNumberPair(int seed) {
        StringBuffer lhs = new StringBuffer();
        StringBuffer rhs = new StringBuffer();
        NumberPool pool = new NumberPool(seed);
        for (int i = 0; i < 128; i++) {
            int bKey = pool.getNextNumber().intValue();
            // Draws are non-negative, so the result lies in 33..96; e.g. 100 gives 36 + 33 = 69.
            bKey = (bKey % 64) + 33;
            int bIV = pool.getNextNumber().intValue();
            bIV = (bIV % 64) + 33;
            appendToUtf8Buffer(lhs, bKey);
            appendToUtf8Buffer(rhs, bIV);
        }
        return Pair.create(lhs.toString(),rhs.toString());
    }
    /**
     * Splits a code point into one char for 1..127, three for 2048 and up, and two otherwise.
     * Values from getNumberPair always take the one-char branch.
     */
    private static void appendToUtf8Buffer(StringBuffer sb, int chK) {
        if ((chK & 0xF800) != 0) {
            sb.append((char)(((chK & 0xF000) >> 12) | 0x00E0));
            sb.append((char)(((chK & 0x0FC0) >>  6) | 0x0080));
            sb.append((char)(((chK & 0x003F)      ) | 0x0080));
        } else if (((chK & 0xFF80) == 0) && (chK != 0)) {
            sb.append((char)chK);
        } else {
            sb.append((char)(((chK & 0x07C0) >> 6) | 0x00C0));
            sb.append((char)(((chK & 0x003F)     ) | 0x0080));
        }
    }
}
