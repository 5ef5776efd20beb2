package com.company.product.lib.nimble.api.accessor;

import com.company.product.lib.nimble.dto.HpeNimbleServerDto;
import com.company.product.lib.nimble.dto.HpeNimbleUserDto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Hands out one accessor per array address and user, so the callers share its session.
 */
@Component
public class NimbleApiAccessorFactory {

    private final Map<String, NimbleApiAccessor> accessors = new ConcurrentHashMap<>();

    public NimbleApiAccessor getNimbleApiAccessor(HpeNimbleServerDto server, HpeNimbleUserDto user) {
        String key = server.getHost() + ":" + server.getPort() + ":" + user.getUserName() + ":" + user.getPassword();
        return accessors.computeIfAbsent(key, k -> new NimbleApiAccessor(server, user));
    }
}
