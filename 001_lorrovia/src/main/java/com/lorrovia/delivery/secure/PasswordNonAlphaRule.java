/*
 * Requires minimum counts of digits and of characters that are neither letters nor digits; letters
 * count toward neither.
 */
package com.lorrovia.delivery.secure;

public class PasswordNonAlphaRule implements PasswordRule {

    private int minNumeric = 0;
    private int minNonAlphanumeric = 0;

    public PasswordNonAlphaRule(int minNumeric, int minNonAlphanumeric) {
        this.minNumeric = minNumeric;
        this.minNonAlphanumeric = minNonAlphanumeric;
    }

    public PasswordNonAlphaRule() {
    }

    @Override
    public boolean validate(String password) {
        int num = 0;
        int non = 0;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (Character.isDigit(c)) {
                ++num;
            }
            else if (!Character.isLetterOrDigit(c)) {
                ++non;
            }
            // Checked after each character, so the scan stops once both counts are met; with
            // minimums 1 and 1, "ab1!" passes at the "!".
            if (num >= minNumeric && non >= minNonAlphanumeric) {
                return true;
            }
        }
        // Reached when the end of the password comes before both minimums are met.
        return false;
    }

    @Override
    public String describe() {
        return String.format("At least %d numeric and %d non-alphanumeric", minNumeric, minNonAlphanumeric);
    }

}
