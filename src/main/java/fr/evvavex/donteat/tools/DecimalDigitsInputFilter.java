/*
 * Input filter limiting a number field to a set count of integer and decimal digits, accepting
 * either '.' or ',' as the separator and only one of them.
 */
package fr.evvavex.donteat.tools;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalDigitsInputFilter implements InputFilter {
    private final int mIntegerPartDigits;
    private final int mDecimalPartDigits;

    public DecimalDigitsInputFilter(int integerPartDigits, int decimalPartDigits) {
        mIntegerPartDigits = integerPartDigits;
        mDecimalPartDigits = decimalPartDigits;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int destLength = dest.length();
        int dotIndex = -1;

        for (int i = 0; i < destLength; i++) {
            char c = dest.charAt(i);
            if (c == '.' || c == ',') {
                dotIndex = i;
                break;
            }
        }

        if (dotIndex >= 0) {
            if (source.equals(".")||source.equals(",")) {
                return "";
            }

            // Edit before the separator: rejected once the integer part is full.
            if (dend <= dotIndex) {
                if (dotIndex >= mIntegerPartDigits) {
                    return "";
                }

                return null;
            }

            // destLength - dotIndex is the decimal count plus one, so with two decimals "12.3"
            // gives 2 and is still accepted.
            if (destLength - dotIndex <= mDecimalPartDigits) {
                return null;
            }

            // Decimal part is full; only a replacement of the whole text gets through.
            if (!(dstart == 0 && dend == destLength)) {
                return "";
            }
        } else {
            // With no separator, a full integer part accepts only '.' or ','.
            if (destLength >= mIntegerPartDigits) {
                if (!source.equals(".") && !source.equals(",")) {
                    return "";
                }
            }
        }

        return null;
    }
}
