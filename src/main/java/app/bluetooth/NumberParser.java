/*
 * Parses numbers from text or raw bytes: hexadecimal with uppercase digits, and decimal with an
 * optional sign and fraction. The character tests isHexDigit, isSign and isNumberChar decide where
 * each parse continues or stops.
 */
package app.bluetooth;

public class NumberParser {

    /**
     * Reads digits until the first character that is neither an uppercase hex digit nor a sign,
     * and returns what it has so far; a '-' anywhere before that point negates the result.
     * Example: "-1F;" gives 1*16+15 = 31, then -31. Lowercase a-f stop the scan.
     */
    public static long parseHex(String hexStr) {
        boolean positive = true;
        long value = 0;
        for(int i = 0; i < hexStr.length(); i++) {

            char ch = hexStr.charAt(i);

            if(isHexDigit(ch) || isSign(ch)) {
                if(isSign(ch)) {
                    if(ch == '-') {
                        positive = false;
                    }
                }
                else {
                    int base = (ch >= '0' && ch <= '9') ? '0' : ('A' - 10);
                    value = value * 16 + ((int) ch - base);
                }
            }
            else {
                break;
            }
        }

        return positive ? value : -value;
    }

    /**
     * Same digit rules over len bytes starting at off, but any other byte makes the whole call
     * return -1 instead of a partial value. Bytes are sign-extended, so values of 0x80 and above
     * count as invalid.
     */
    public static long parseHex(byte[] buffer, int off, int len) {
        boolean positive = true;
        long value = 0;

        for(int i = off; i < (off + len); i++) {

            int ch = buffer[i];

            if(isHexDigit(ch) || isSign(ch)) {
                if(isSign(ch)) {
                    if(ch == '-') {
                        positive = false;
                    }
                }
                else {
                    int base = (ch >= '0' && ch <= '9') ? '0' : ('A' - 10);
                    value = value * 16 + (ch - base);
                }
            }
            else {
                return -1;
            }
        }

        return positive ? value : -value;
    }

    public static boolean isHexDigit(int ch) {
        return (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F');
    }

    public static boolean isNumberChar(int ch) {
        return (ch >= '0' && ch <= '9') || ch == '.' || isSign(ch);
    }

    public static boolean isSign(int ch) {
        return ch == '-' || ch == '+';
    }

    /**
     * Reads an optional leading sign, integer digits, a '.' and fraction digits, stopping at the
     * first other byte or at a sign after any digit or earlier sign. Example: "-12.5" gives whole
     * 12, fraction 5 and divider 10, so 12.5, negated to -12.5.
     */
    public static double parseDecimal(byte[] buffer, int off, int len) {

        boolean intPart = true;

        double whole = 0.0;
        double fraction = 0.0;
        double fdivider = 1.0;

        boolean sign = false;
        boolean sign_neg = false;
        boolean first_sign = true;

        for(int i = off; i < (off + len); i++) {

            int number = buffer[i];

            if(isNumberChar(number)) {

                if(number >= '0' && number <= '9') {
                    if(intPart) {
                        whole = (whole * 10.0) + ((double) (number - '0'));
                    }
                    else {
                        fraction = (fraction * 10.0) + ((double) (number - '0'));
                        fdivider *= 10.0;
                    }
                    first_sign = false;
                }
                else if(isSign(number)) {
                    if(!first_sign) break;
                    sign = true;
                    if(number == '-') sign_neg = true;
                    first_sign = false;
                }
                else if(number == '.') {
                    // A later '.' restarts the fraction digits.
                    intPart = false;
                    fraction = 0.0;
                    fdivider = 1.0;
                }

            }
            else {
                break;
            }
        }

        double value = whole + (fraction / fdivider);

        if(sign && sign_neg) value = -value;

        return value;
    }
}
