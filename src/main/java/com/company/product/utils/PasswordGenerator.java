/*
 * Builds random passwords from three parts: a run of characters drawn from the possibleCharacters
 * pool, one uppercase letter and one digit, each drawn with a new SecureRandom. Both public
 * methods pass their parts to generateCharacters, which joins them in one of six orders, so the
 * required letter and digit are not at a fixed position.
 */
package com.company.product.utils;

import java.security.SecureRandom;

import org.apache.commons.lang3.RandomStringUtils;
import org.jetbrains.annotations.NotNull;

public class PasswordGenerator {
    private static final int MINIMUM_RANDOM_CHARACTERS = 8;
    private static final int APP_PASSWORD_RANDOM_CHARACTERS = 32;
    private static final char possibleCharacters[] =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@#$%^&*()-_=+[{]}"
                    .toCharArray();

    public static String generatePassword() {
        // The result is always 10 characters long: 8 from the pool, plus one uppercase letter and
        // one digit.
        return generateRandomCharacters(MINIMUM_RANDOM_CHARACTERS);
    }

    public static String generateActiveDcAppPassword() {
        return generateRandomCharactersDcAppPassword(APP_PASSWORD_RANDOM_CHARACTERS);
    }

    private static String generateRandomCharacters(int minimumRandomCharacters) {
        String randomPart = RandomStringUtils.random(
                minimumRandomCharacters,
                0,
                possibleCharacters.length - 1,
                false,
                false,
                possibleCharacters,
                new SecureRandom());
        // With start and end both 0, the library picks its own range, and the letters flag limits
        // the draw to letters; toUpperCase then forces the case, so a drawn 'q' becomes 'Q'.
        String upperPart = RandomStringUtils.random(1, 0, 0, true, false, null, new SecureRandom()).toUpperCase();
        String digitPart = RandomStringUtils.random(1, 0, 0, false, true, null, new SecureRandom());
        return generateCharacters(randomPart, upperPart, digitPart);
    }

    private static String generateRandomCharactersDcAppPassword(int appPasswordRandomCharacters) {
        // Two of the requested characters are kept for the letter and the digit, so 32 gives 30
        // pool characters and a 32-character result.
        int randomPartLength = appPasswordRandomCharacters - 2;
        String randomPart = RandomStringUtils.random(
                randomPartLength,
                0,
                possibleCharacters.length - 1,
                false,
                false,
                possibleCharacters,
                new SecureRandom());
        String upperPart = RandomStringUtils.random(1, 0, 0, true, false, null, new SecureRandom()).toUpperCase();
        String digitPart = RandomStringUtils.random(1, 0, 0, false, true, null, new SecureRandom());
        return generateCharacters(randomPart, upperPart, digitPart);
    }

    @NotNull
    private static String generateCharacters(String randomPart, String upperPart, String digitPart) {
        // nextInt(6) returns 0 to 5, one value for each order of the three parts, and 5 falls
        // through to the last return. For example, random part "abcdefgh", upper "Q", digit "7"
        // and index 3 give "7abcdefghQ".
        int indices = new SecureRandom().nextInt(6);
        if (indices == 0) {
            return randomPart + upperPart + digitPart;
        } else if (indices == 1) {
            return randomPart + digitPart + upperPart;
        } else if (indices == 2) {
            return digitPart + upperPart + randomPart;
        } else if (indices == 3) {
            return digitPart + randomPart + upperPart;
        } else if (indices == 4) {
            return upperPart + randomPart + digitPart;
        }
        return upperPart + digitPart + randomPart;
    }
}
