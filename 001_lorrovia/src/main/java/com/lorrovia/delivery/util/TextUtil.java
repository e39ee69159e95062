package com.lorrovia.delivery.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {
    /**
     * pads out a line with trailing spaces to the given length, truncating longer lines.
     *
     * @param line
     * @param length
     * @return
     */
    public static String pad(String line, int length) {
        // Pads or cuts to exactly length characters: pad("ab", 4) gives "ab  " and pad("abcdef",
        // 3) gives "abc". A negative length throws.
        StringBuilder buff = new StringBuilder(line);
        while (buff.length() < length) {
            buff.append(' ');
        }
        return buff.substring(0, length);
    }

    /**
     * Compared against the lower-cased word, so entries must stay lower case.
     */
    private static final Set<String> excludedCapWords = new HashSet<String>();
    static {
        excludedCapWords.add("and");
        excludedCapWords.add("it");
        excludedCapWords.add("the");
        excludedCapWords.add("or");
        excludedCapWords.add("a");
        excludedCapWords.add("for");
        excludedCapWords.add("by");
    }

    /**
     * capitalize each word in a sentence or phrase.
     *
     * if the word is one of "and", "it", "the", "or", "a", "for" or "by" it is not capitalized,
     * unless it is the first word.
     *
     * @param str
     * @return
     */
    public static String capWords(String str) {
        // A word is a run of letters, digits or underscores. So "rock-and-roll" becomes
        // "Rock-and-Roll" and "USA" becomes "Usa".
        Matcher wordMatcher = Pattern.compile("(\\w+)").matcher(str);
        StringBuffer resultBuffer = new StringBuffer(str.length());
        StringBuffer replacementBuffer = new StringBuffer(str.length());
        boolean firstWord = true;
        while (wordMatcher.find()) {
            String word = wordMatcher.group().toLowerCase();
            replacementBuffer.replace(0, replacementBuffer.length(), word);
            if (firstWord || !excludedCapWords.contains(word)) {
                replacementBuffer.setCharAt(0, Character.toUpperCase(replacementBuffer.charAt(0)));
            }
            // \w+ never matches '$' or '\', so appendReplacement inserts the word literally.
            wordMatcher.appendReplacement(resultBuffer, replacementBuffer.toString());
            firstWord = false;
        }
        wordMatcher.appendTail(resultBuffer);
        return resultBuffer.toString();
    }

    /**
     * @return the current date and time as a string.
     */
    public static String timeStamp() {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. The zone is
        // fixed, so the trailing z always prints UTC.
        SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss.SSS z");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /**
     * @return the current date and time as a string without spaces, or punctuation.
     */
    public static String compactTimeStamp() {
        // Same fields as timeStamp with no separators; it still ends with the zone name UTC.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssSSSz");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /**
     * Concatenate the elements of the supplied array of strings, separated by the supplied delimiter
     *
     * @param delimiter
     * @param array
     * @return
     */
    public static String join(String delimiter, String[] array) {
        // Null and empty input both give an empty string; a null element is appended as "null".
        if (null == array || array.length == 0)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0)
                sb.append(delimiter);
            sb.append(array[i]);
        }
        return sb.toString();
    }

    /**
     * Concatenate the elements of the supplied list of strings, separated by the supplied delimiter
     *
     * @param delimeter
     * @param list
     * @return
     */
    public static String join(String delimeter, List<String> list) {
        if (null == list || list.isEmpty())
            return "";
        return join(delimeter, list.toArray(new String[] {}));
    }

    /**
     * Positive when otherVersion is newer, negative when older, 0 when equal. Only the text before
     * the first space counts, so "1.2 beta" compares as "1.2". ("1.9", "1.10") gives 1, and
     * ("1.2", "1.2.1") gives 1.
     */
    public static int compareVersions(String currentVersion, String otherVersion) {
        String[] currentVersionParts = currentVersion.split(" ");
        String[] otherVersionParts = otherVersion.split(" ");
        String[] currentVersionElems = currentVersionParts[0].split( "[. ]" );
        String[] otherVersionElems = otherVersionParts[0].split( "[. ]" );
        int r = 0;
        for (int i = 0; r == 0 && i < otherVersionElems.length && i < currentVersionElems.length; i++) {
            if (currentVersionElems[i].matches("^[0-9]+$") && otherVersionElems[i].matches("^[0-9]+$")) {
                // Both values are non-negative, so the difference cannot overflow. A part too
                // large for a long throws NumberFormatException.
                long l = Long.parseLong(otherVersionElems[i]) - Long.parseLong(currentVersionElems[i]);
                if (l < 0) {
                    r = -1;
                }
                else if (l > 0) {
                    r = 1;
                }
            }
            else {
                // A non-numeric part compares as text, and the result keeps compareTo's magnitude
                // rather than just -1 or 1.
                r = otherVersionElems[i].compareTo(currentVersionElems[i]);
            }
        }
        if (r == 0) {
            // When the shared parts are equal, the version with more parts wins; the result is the
            // part-count difference.
            r = otherVersionElems.length - currentVersionElems.length;
        }
        return r;
    }

    /**
     * Encodes the string so it it displays in a browser
     *
     * @param text
     * @return HTML encoded string
     */
    public static String encodeToHTML(String text) {
        StringBuilder sb = new StringBuilder();
        int spaceCount = 0;
        // Input is trimmed first, so leading and trailing spaces and line breaks vanish.
        for (char c : text.trim().toCharArray()) {
            if (c == ' ') {
                spaceCount++;
            }
            else {
                spaceCount = 0;
            }
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\t':
                    sb.append("&nbsp;");
                    break;
                // Dropping \r makes "\r\n" yield a single <br>.
                case '\r':
                    break;
                case '\n':
                    sb.append("<br>");
                    break;
                // Only the first space of a run is written, so "a   b" becomes "a b"; a tab resets
                // the run.
                case ' ':
                    if (spaceCount == 1) { // to maximize the compatibility of fixed with proportional fonts
                        // force additional spaces to wrap. The first extra space will wrap too
                        sb.append(" ");
                    }
                    break;
                default:
                    // Characters from 128 up become decimal references, so 'é' gives "&#233;".
                    if ((int) c >= 128) {
                        sb.append("&#").append((int) c).append(";");
                    }
                    else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }
}
