/*
 * Names the kind of usage counted; the engine appends it to every counter key.
 */
package com.mineza.policy.usageratelimit.core;

public enum UsageRateLimitProfiles {
    TOKEN
}
