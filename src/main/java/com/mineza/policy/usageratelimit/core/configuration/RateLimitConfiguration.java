/*
 * Holds the token limit and the window length, periodTime measured in periodTimeUnit; Lombok
 * generates the accessors.
 */
package com.mineza.policy.usageratelimit.core.configuration;

import java.util.concurrent.TimeUnit;

import lombok.Data;

@Data
public class RateLimitConfiguration {

    private long limit;

    private long periodTime;

    private TimeUnit periodTimeUnit;
}
