package com.lorrovia.delivery.test;

import java.util.Random;

/**
 * A generator of random lorem ipsum text, used as dummy file content.
 *
 */
public class Lorem {

    /** The opening sentence of every first paragraph. */
    private static final String OPENING = "Lorem ipsum dolor sit amet, consectetur adipiscing elit.";

    /** The words sentences are made of. */
    private static final String[] WORDS = {
        "lorem", "ipsum", "dolor", "sit", "amet", "consectetur", "adipiscing", "elit", "sed", "do",
        "eiusmod", "tempor", "incididunt", "ut", "labore", "et", "dolore", "magna", "aliqua", "enim",
        "ad", "minim", "veniam", "quis", "nostrud", "exercitation", "ullamco", "laboris", "nisi",
        "aliquip", "ex", "ea", "commodo", "consequat", "duis", "aute", "irure", "in", "reprehenderit",
        "voluptate", "velit", "esse", "cillum", "eu", "fugiat", "nulla", "pariatur", "excepteur",
        "sint", "occaecat", "cupidatat", "non", "proident", "sunt", "culpa", "qui", "officia",
        "deserunt", "mollit", "anim", "id", "est", "laborum", "praesent", "luctus", "mauris", "vitae",
        "pellentesque", "habitant", "morbi", "tristique", "senectus", "netus", "fames", "turpis",
    };

    private final Random rand = new Random();

    /**
     * Makes the first paragraph of a text: the classic opening sentence followed by random ones.
     * 
     * @param sentences The number of sentences in the paragraph
     * @return The paragraph, ending with a blank line
     */
    public String getRandomFirstParagraph(int sentences) {
        StringBuilder sb = new StringBuilder(OPENING);
        for (int i = 1; i < sentences; i++) {
            sb.append(' ').append(sentence());
        }
        return sb.append("\n\n").toString();
    }

    /**
     * Makes a random number of random paragraphs.
     * 
     * @param min The least number of paragraphs
     * @param max The greatest number of paragraphs
     * @return The paragraphs, each ending with a blank line
     */
    public String getRandomMultipleRandomParagraphs(int min, int max) {
        StringBuilder sb = new StringBuilder();
        int count = min + rand.nextInt(max - min + 1);
        for (int i = 0; i < count; i++) {
            int sentences = 3 + rand.nextInt(5);
            for (int j = 0; j < sentences; j++) {
                sb.append(j == 0 ? "" : " ").append(sentence());
            }
            sb.append("\n\n");
        }
        return sb.toString();
    }

    /**
     * @return A sentence of 4 to 12 random words, capitalized, with an occasional comma
     */
    private String sentence() {
        StringBuilder sb = new StringBuilder();
        int words = 4 + rand.nextInt(9);
        for (int i = 0; i < words; i++) {
            String word = WORDS[rand.nextInt(WORDS.length)];
            if (i == 0) {
                sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            } else {
                sb.append(i > 2 && i < words - 1 && rand.nextInt(8) == 0 ? ", " : " ").append(word);
            }
        }
        return sb.append('.').toString();
    }
}
