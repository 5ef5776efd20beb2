/*
 * Pairs one page of rows with the total count, both fixed at construction. The list is kept as
 * passed.
 */
package com.company.product.services.security.user.mining.call;

import com.company.product.services.security.user.mining.dto.UserInfoDto;

import java.util.List;

import lombok.Getter;

/**
 * One page of users and the count of all users that match.
 */
@Getter
public class GetUserListResponse {
    private final List<UserInfoDto> data;
    private final int total;

    public GetUserListResponse(List<UserInfoDto> data, int total) {
        this.data = data;
        this.total = total;
    }
}
