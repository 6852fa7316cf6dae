/*
 * Gives the engine its rate settings and whether counter increments run asynchronously.
 */
package com.mineza.policy.usageratelimit.core;

import com.mineza.policy.usageratelimit.core.configuration.RateLimitConfiguration;

public interface UsageRateLimitConfigurable {

    boolean isAsync();

    RateLimitConfiguration getRate();
}
