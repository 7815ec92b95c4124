/*
 * Static array helpers with no shared state: boxing and unboxing byte arrays so the generic concat
 * can join them, finding the most frequent int, and parsing a bracketed, comma separated list into
 * ints.
 */
package com.zaltatro.rainbirdlib.utilities;

import java.util.Arrays;

/**
 * This class provides functionality to manipulate arrays.
 */

public class ArrayUtilities {

    public static byte[] byteObjectToPrimitives(Byte[] oBytes) {

        byte[] bytes = new byte[oBytes.length];
        for (int i = 0; i < oBytes.length; i++) {
            // Unboxing a null element throws NullPointerException.
            bytes[i] = oBytes[i];
        }
        return bytes;
    }

    public static <T> T[] concat(T[] first, T[] second) {
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static int mode(int[] a) {
        int maxValue = 0, maxCount = 0;

        for (int i = 0; i < a.length; ++i) {
            int count = 0;
            for (int j = 0; j < a.length; ++j) {
                if (a[j] == a[i]) ++count;
            }
            // Strict comparison keeps the first value to reach the top count, so {3,5,5,3} gives
            // 3; an empty array gives 0.
            if (count > maxCount) {
                maxCount = count;
                maxValue = a[i];
            }
        }

        return maxValue;
    }

    public static Byte[] primitiveByteToObject(byte[] bytes) {
        Byte[] oBytes = new Byte[bytes.length];
        int index = 0;
        for (byte primitive : bytes) {
            oBytes[index++] = primitive;
        }
        return oBytes;
    }

    public static int[] stringToIntArray(String str) {
        String[] strNumbers = new String[1];
        boolean doesStringHaveCommas = str.contains(",");
        str = str.replaceAll("\\[", "");
        str = str.replaceAll("\\]", "");
        // Without a comma the whole text is one number, so "[7]" gives {7}.
        if (doesStringHaveCommas) {
            strNumbers = str.split(",");
        } else {
            strNumbers[0] = str;
        }

        int[] intArray = new int[strNumbers.length];

        for (int i = 0; i < strNumbers.length; i++) {
            int number;
            try {
                number = Integer.parseInt(strNumbers[i].trim());
                intArray[i] = number;

            } catch (NumberFormatException nfe) {
                // Any element that fails to parse, including an empty one from "" or "1,,2", makes
                // the whole result an empty array.
                intArray = new int[0];
                break;

            }

        }
        return intArray;
    }

}
