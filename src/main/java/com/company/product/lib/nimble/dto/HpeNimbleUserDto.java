package com.company.product.lib.nimble.dto;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@AllArgsConstructor
@EqualsAndHashCode
@ToString(exclude = "password")
public class HpeNimbleUserDto {

    private final String userName;

    private final String password;
}
