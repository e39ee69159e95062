package com.lorrovia.delivery.test;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A very simplistic generator of junk text lines.
 *
 */
public class JunkGenerator {

    /**
     * The generator is seeded from the clock, so the output differs between runs.
     */
    private static Random rand = new Random(System.currentTimeMillis());
    
    private static final List<String> terminators = Arrays.asList(new String[]{ ".", "!" });
    
    /**
     * This table gives weighted word lengths. It has 29 slots, so length 3 is picked 7 times in 29
     * and length 10 once in 29.
     */
    private static final int [] lengthLookup = { 
        1, 1, 
        2, 2, 2, 2, 
        3, 3, 3, 3, 3, 3, 3, 
        4, 4, 4, 4,
        5, 5, 5, 5,
        6, 6,
        7, 7, 7,
        8, 9, 
        10
    };
    
    /**
     * A line always starts with a capitalised word and always ends with "." or "!".
     */
    public static String generateLine () {
        StringBuilder buffer = new StringBuilder();
        buffer.append(generateWord(true));
        while (true) {
            String sep = generateSeparator();
            buffer.append(sep);
            if (isTerminator(sep)) break;
            buffer.append(generateWord(false));
        }
        return buffer.toString();
    }

    /**
     * Tells whether the separator ends a line.
     * 
     * @param s The separator
     * @return true if s is a terminator
     */
    private static boolean isTerminator (String s) {
        return terminators.contains(s);
    }

    /**
     * Generates a random lower-case word of weighted random length.
     * 
     * @param capitalizeFirst whether the first letter is upper case
     * @return The generated word
     */
    private static String generateWord (boolean capitalizeFirst) {
        int length = lengthLookup[rand.nextInt(lengthLookup.length)];
        byte []  word = new byte[length];
        for (int i = 0; i < length; i++) {
            int val = rand.nextInt(26);
            // Letters are built as ASCII codes: 'a' + 0..25, or 'A' + 0..25 for a capitalised
            // first letter.
            int offset = (byte) (i == 0 && capitalizeFirst ? 'A' : 'a');
            byte b = (byte) (val + offset);
            word[i] = b;
        }
        return new String(word);
    }

    /**
     * Picks a random separator or terminator.
     * 
     * @return The separator
     */
    private static String generateSeparator () {
        // Two outcomes in ten end the line, so a line holds five words on average. Two outcomes
        // give a comma and six give a space.
        switch (rand.nextInt(10)) {
            case 0 : return ".";
            case 1 : return "!";
            case 2 : return ", ";
            case 3 : return ", ";
            default: return " ";
        }
    }
    
    /**
     * Prints ten generated lines.
     * 
     * @param args unused
     */
    public static void main (String [] args) {
        for (int i = 0; i < 10; i++) {
            System.out.println(generateLine());
        }
    }
}
