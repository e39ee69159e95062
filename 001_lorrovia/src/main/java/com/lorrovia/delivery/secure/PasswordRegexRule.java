package com.lorrovia.delivery.secure;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks for a match based on a regular expression provided in a Java-compatible <code>Pattern</code>.
 * The test is satisfied if any portion of the supplied String matches the regexp (i.e. "find" semantics).
 *
 */
public class PasswordRegexRule implements PasswordRule {

    private Pattern pattern;
    private String description = null;

    public PasswordRegexRule(Pattern pattern) {
        this.pattern = pattern;
    }

    public PasswordRegexRule(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    public PasswordRegexRule(Pattern pattern, String description) {
        this.pattern = pattern;
        this.description = description;
    }

    public PasswordRegexRule(String pattern, String description) {
        this.pattern = Pattern.compile(pattern);
        this.description = description;
    }


    @Override
    public boolean validate(String password) {
        // find() matches anywhere in the string, e.g. "\\d" accepts "abc1". Anchor the pattern
        // with ^ and $ to require a whole-string match.
        Matcher matcher = pattern.matcher(password);
        return matcher.find();
    }

    @Override
    public String describe() {
        // Without a description, users see the raw pattern text.
        if (description == null) {
            return String.format("Match regexp \"%s\"", pattern.toString());
        }
        else {
            return description;
        }
    }

}
