/*
 * Builds filler text from ThreadLocalRandom: each word gets a random length and random lowercase
 * letters, and words are joined by single spaces.
 */
package com.company.product.utils;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Random text made of words of random letters, for emulated content.
 */
public final class RandomSentenceGenerator {

    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz";

    private RandomSentenceGenerator() {
    }

    /**
     * The number of words, each of 2 to 10 letters, separated by spaces.
     */
    public static String giveMeWords(int count) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        StringBuilder text = new StringBuilder();
        // A count of 0 or less gives an empty text; a space goes before every word but the first,
        // so neither end has one.
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                text.append(' ');
            }
            int length = 2 + random.nextInt(9);
            for (int j = 0; j < length; j++) {
                text.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
            }
        }
        return text.toString();
    }
}
