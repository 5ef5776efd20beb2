package com.company.product.lib.nimble.dto;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * The NimbleOS version, e.g. 5.0.2 out of "5.0.2.0-123456-opt".
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
public class HpeNimbleOsVersionDto {

    private final int major;

    private final int minor;

    private final int patch;

    /**
     * Reads the first three numbers of a version text (the part before any '-'); missing or
     * non-numeric ones count as 0.
     */
    public static HpeNimbleOsVersionDto parse(String version) {
        int[] parts = new int[3];
        if (version != null) {
            String[] numbers = version.split("-", 2)[0].trim().split("\\.");
            for (int i = 0; i < parts.length && i < numbers.length; i++) {
                try {
                    parts[i] = Integer.parseInt(numbers[i].trim());
                } catch (NumberFormatException e) {
                    parts[i] = 0;
                }
            }
        }
        return new HpeNimbleOsVersionDto(parts[0], parts[1], parts[2]);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
