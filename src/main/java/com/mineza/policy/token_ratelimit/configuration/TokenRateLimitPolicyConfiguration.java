/*
 * Holds the token rate-limit settings (strategy, header flag and rate definition), with Lombok
 * generating accessors, builder and constructors.
 */
package com.mineza.policy.token_ratelimit.configuration;

import com.mineza.policy.usageratelimit.core.UsageRateLimitConfigurable;
import com.mineza.policy.usageratelimit.core.configuration.RateLimitConfiguration;
import com.mineza.policy.usageratelimit.core.configuration.Strategy;

import io.gravitee.policy.api.PolicyConfiguration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TokenRateLimitPolicyConfiguration implements PolicyConfiguration, UsageRateLimitConfigurable {

    @Builder.Default
    private Strategy strategy = Strategy.ASYNC_MODE;

    private boolean addHeaders;

    private RateLimitConfiguration rate;

    @Override
    public boolean isAsync() {
        // With the constant on the left, a null strategy gives false.
        return Strategy.ASYNC_MODE == strategy;
    }
}
