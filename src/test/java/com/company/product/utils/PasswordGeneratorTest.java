/*
 * Calls both password generators 200 times each and checks every result for its length, at least
 * one uppercase letter and one digit, and characters taken only from ALLOWED. The expected length
 * is 10 for generatePassword and 32 for generateActiveDcAppPassword.
 */
package com.company.product.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PasswordGeneratorTest {

    private static final String ALLOWED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@#$%^&*()-_=+[{]}";

    private static void assertStrong(String password, int length) {
        assertEquals(length, password.length(), password);
        assertTrue(password.chars().anyMatch(Character::isUpperCase), password);
        assertTrue(password.chars().anyMatch(Character::isDigit), password);
        // Any character outside ALLOWED, such as a space, fails the check.
        assertTrue(password.chars().allMatch(c -> ALLOWED.indexOf(c) >= 0), password);
    }

    @Test
    void everyPasswordHasItsLengthAnUppercaseLetterAndADigit() {
        for (int i = 0; i < 200; i++) {
            assertStrong(PasswordGenerator.generatePassword(), 10);
            assertStrong(PasswordGenerator.generateActiveDcAppPassword(), 32);
        }
    }
}
