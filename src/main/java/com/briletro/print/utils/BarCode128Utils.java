/*
 * Builds the byte sequence of a GS k 73 CODE128 barcode print command from a text and a code set
 * letter. Each branch writes a length byte and the data bytes after the three header values, then
 * a line feed is appended and the integer list is narrowed to bytes.
 */
package com.briletro.print.utils;

import java.util.ArrayList;
import java.util.List;

public class BarCode128Utils {
    /**
     * Code "C" switches between set C for digit pairs and set B for everything else; "A" and "B"
     * prefix the whole text with one code set marker; any other code sends the characters with no
     * marker.
     */
    public static byte[] gainBarCode128(String barStr, String code) {
        List<Integer> mCmd = new ArrayList<>();
        // GS k 73: CODE128 barcode command header, followed by the data length
        mCmd.add(0x1d);
        mCmd.add(0x6b);
        mCmd.add(73);

        switch (code) {
            case "C":
            case "c":
                // Digit pairs are packed in code set C ("{C"), other characters use code set B ("{B")
                Boolean isCType = !(barStr.length() > 1 && isNumber(barStr.charAt(0), barStr.charAt(1)));
                // Only a placeholder, since markers and digit pairing make the real byte count
                // differ from the text length.
                mCmd.add(barStr.length());

                for (int i = 0; i < barStr.length(); i++) {
                    if (i < barStr.length() - 1 && isNumber(barStr.charAt(i), barStr.charAt(i + 1))) {
                        if (!isCType) {
                            mCmd.add(0x7b);
                            mCmd.add(0x43);
                        }
                        // Two digits collapse into one value from 0 to 99, so "07" is sent as 7.
                        mCmd.add(Integer.parseInt(String.valueOf(barStr.charAt(i)) + barStr.charAt(i + 1)));
                        isCType = true;
                        // Skips the second digit of the pair just consumed.
                        i++;
                    } else {
                        if (isCType) {
                            mCmd.add(0x7b);
                            mCmd.add(0x42);
                        }
                        // Only the low 8 bits of the char are kept.
                        mCmd.add(barStr.charAt(i) & 0xff);
                        isCType = false;
                    }
                }
                // Replace the length byte with the actual number of data bytes
                mCmd.set(3, mCmd.size() - 4);
                break;
            case "B":
            case "b":
                // The extra 2 counts the two-byte {B marker written next.
                mCmd.add(barStr.length() + 2);
                mCmd.add(0x7b);
                mCmd.add(0x42);
                for (int i = 0; i < barStr.length(); i++) {
                    mCmd.add(barStr.charAt(i) & 0xff);
                }
                break;
            case "A":
            case "a":
                // As in set B, the 2 covers the {A marker bytes.
                mCmd.add(barStr.length() + 2);
                mCmd.add(0x7b);
                mCmd.add(0x41);
                for (int i = 0; i < barStr.length(); i++) {
                    mCmd.add(barStr.charAt(i) & 0xff);
                }
                break;
            default:
                // Here the length is exactly the character count, because no marker is added.
                mCmd.add(barStr.length());
                for (int i = 0; i < barStr.length(); i++) {
                    mCmd.add(barStr.charAt(i) & 0xff);
                }
                break;
        }

        mCmd.add(0xa);
        byte[] barBytes = new byte[mCmd.size()];
        for (int i = 0; i < mCmd.size(); i++) {
            // Every value is reduced to its low 8 bits, so any length above 255 wraps.
            barBytes[i] = (byte) (mCmd.get(i) & 0xff);
        }

        return barBytes;
    }

    /**
     * True only when both chars are ASCII digits 48 to 57; the loop stops as soon as both have
     * matched.
     */
    private static Boolean isNumber(char c1, char c2) {
        Boolean isEqualC1, isEqualC2;
        isEqualC1 = false;
        isEqualC2 = false;

        for (int i = 48; i <= 57; i++) {
            if (i == c1) {
                isEqualC1 = true;
            }

            if (i == c2) {
                isEqualC2 = true;
            }

            if (isEqualC1 && isEqualC2) {
                break;
            }
        }

        if (isEqualC1 && isEqualC2) {
            return true;
        }

        return false;
    }
}
