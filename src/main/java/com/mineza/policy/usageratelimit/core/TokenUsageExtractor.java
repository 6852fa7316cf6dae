/*
 * Adds together the sent and received token counts that are stored as context attributes on the
 * call, giving the weight the engine adds to a subscription's counter once the response is back.
 */
package com.mineza.policy.usageratelimit.core;

import com.mineza.policy.token_ratelimit.TokenRateLimitPolicy;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;

public enum TokenUsageExtractor {
    INSTANCE;

    /**
     * Example: 60 sent and no received attribute gives 60 + 0 = 60.
     */
    public long extract(HttpPlainExecutionContext ctx) {
        return tokens(ctx, TokenRateLimitPolicy.ATTR_TOKENS_SENT) + tokens(ctx, TokenRateLimitPolicy.ATTR_TOKENS_RECEIVED);
    }

    /** A call that failed before the LLM answered reports no tokens. */
    private static long tokens(HttpPlainExecutionContext ctx, String attribute) {
        Number tokens = ctx.getAttribute(attribute);
        // Any Number type is accepted, and longValue drops a fractional part.
        return tokens == null ? 0 : tokens.longValue();
    }
}
