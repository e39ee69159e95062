/*
 * Accepts a passkey whose length lies within inclusive bounds; new PasswordLengthRule(8, 20)
 * accepts 8 to 20 characters and describes itself as "Length between 8 and 20".
 */
package com.lorrovia.delivery.secure;

public class PasswordLengthRule implements PasswordRule {

    private int minLength = Integer.MIN_VALUE;
    /**
     * Integer.MAX_VALUE means no upper limit; the one-argument constructor keeps it, and describe
     * then says "Length at least 8".
     */
    private int maxLength = Integer.MAX_VALUE;

    public PasswordLengthRule(int minLength, int maxLength) {
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    public PasswordLengthRule(int minLength) {
        this.minLength = minLength;
    }

    @Override
    public boolean validate(String password) {
        int l = password.length();
        return (l >= minLength && l <= maxLength);
    }

    @Override
    public String describe() {
        if (maxLength == Integer.MAX_VALUE) {
            return String.format("Length at least %d", minLength);
        }
        return String.format("Length between %d and %d", minLength, maxLength);
    }

}
