package com.zaltatro.rainbirdlib.utilities;

import java.util.ArrayList;

public class BitParsingUtility {

    /**
     * Converts a boolean array into a hex string
     * @param days - array of day flags
     * @return hex string
     */
    public static String booleanArrayToHexString(boolean[] days) {
        int value = 0;
        int size = days.length;
        // Flag d sets bit d, so {true, false, true} gives 5 and formats as "05".
        for(int d=0; d<size; d++){
            value += (days[d] ? 1 : 0) << d;
        }
        return String.format("%02X", value);
    }

    /**
     * Returns an Integer array of bits that are currently set for a hex string
     * @param hexString - hex string
     * @return array of Integers
     */
    public static Integer[] getCurrentlySetBits(String hexString) {
        ArrayList<Integer> listOfDays = new ArrayList<>();

        int hexNumber = Integer.valueOf(hexString, 16);

        // Only bits 0 to 14 are reported. Higher bits in the value are ignored, and non-hex input
        // throws NumberFormatException.
        for (int i = 0; i < 15; i++) {
            int bit = 1 << i;
            if ((hexNumber & bit) == bit) {
                listOfDays.add(i);
            }
        }

        Integer[] arrayOfDays = new Integer[listOfDays.size()];
        return listOfDays.toArray(arrayOfDays);
    }

    /**
     * Returns array of booleans that represent which days are currently set for a hex string
     * @param hexString - hex string
     * @return bool array
     */
    public static boolean[] getDaysSetBoolArrayFromHex(String hexString) {
        Integer[] arrayOfCurrentlySetBits = getCurrentlySetBits(hexString);
        // Every set bit must be below 7, since a higher index falls outside this seven-day array.
        boolean[] arrayOfDays = new boolean[7];

        for (int index : arrayOfCurrentlySetBits) {
            arrayOfDays[index] = true;
        }
        return arrayOfDays;
    }

    /**
     * Convert a hex bitmask into an arraylist of the 1-based indices of the set bits
     * @param bitString - String of hex data
     * @return bits list
     */
    public static ArrayList<Integer> parseBitMask(String bitString) {
        ArrayList<Integer> arrSetIndices = new ArrayList<>();

        long bits = 0;
        long index = 0;
        // Hex pairs are read least significant byte first, so "0301" gives 0x0103 and indices 1, 2
        // and 9. A trailing odd character is ignored.
        for (int i = 0; i < bitString.length() - 1; i += 2) {
            long value = Byte.valueOf(bitString.substring(i, i + 1), 16);
            byte value2 = Byte.valueOf(bitString.substring(i + 1, i + 2), 16);
            bits += (((value << 4) & 0xf0) | (value2 & 0xf)) << index;
            index += 8;
        }
        // Only the first four bytes can contribute to the result.
        for (int i = 0; i < 32; i++) {
            long mask = (long) 1 << (long) i;
            if ((bits & mask) == mask) {
                arrSetIndices.add(i + 1);
            }
        }
        return arrSetIndices;
    }


}
