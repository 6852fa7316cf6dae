/*
 * Names two counter modes, asynchronous and synchronous, available as configuration values.
 */
package com.mineza.policy.usageratelimit.core.configuration;

public enum Strategy {
    ASYNC_MODE,
    SYNC_MODE
}
