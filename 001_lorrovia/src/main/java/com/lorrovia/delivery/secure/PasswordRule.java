package com.lorrovia.delivery.secure;

/**
 * Each rule supplies both the check and the text shown to users, so change the two together.
 */
public interface PasswordRule {

    /**
     * Checks to see whether password meets the rule
     *
     * @param password to check
     * @return True if password meets the rule: false otherwise
     */
    public boolean validate(String password);

    /**
     * Provides a textual description of the rule for direction to users
     *
     * @return Textual description of rule
     */
    public String describe();
}
