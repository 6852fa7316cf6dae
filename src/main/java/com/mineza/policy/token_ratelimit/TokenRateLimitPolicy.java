/*
 * Builds a Gravitee HTTP rate-limiting policy whose work is done by a UsageRateLimitEngine,
 * combining the token usage extractor, the supplied configuration and the TOKEN profile. Request
 * handling and the later usage commit both go through that one engine, so they share whatever
 * state it holds. The public constants name context attributes, error keys and additional metric
 * keys, and none of them is read in this class.
 */
package com.mineza.policy.token_ratelimit;

import com.mineza.policy.token_ratelimit.configuration.TokenRateLimitPolicyConfiguration;
import com.mineza.policy.usageratelimit.core.TokenUsageExtractor;
import com.mineza.policy.usageratelimit.core.UsageRateLimitEngine;
import com.mineza.policy.usageratelimit.core.UsageRateLimitProfiles;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.repository.ratelimit.api.RateLimitService;
import io.reactivex.rxjava3.core.Completable;

import org.slf4j.Logger;

public class TokenRateLimitPolicy implements HttpPolicy {

    private static final Logger log = NodeLoggerFactory.getLogger(TokenRateLimitPolicy.class);

    public static final String ATTR_TOKENS_SENT = "llmproxy.usage.sent.token";
    public static final String ATTR_TOKENS_RECEIVED = "llmproxy.usage.received.token";

    public static final String TOKEN_RATE_LIMIT_TOO_MANY_REQUESTS = "TOKEN_RATE_LIMIT_TOO_MANY_REQUESTS";
    public static final String TOKEN_RATE_LIMIT_SERVER_ERROR = "TOKEN_RATE_LIMIT_SERVER_ERROR";
    public static final String TOKEN_RATE_LIMIT_NOT_APPLIED = "TOKEN_RATE_LIMIT_NOT_APPLIED";
    public static final String TOKEN_RATE_LIMIT_BLOCK_ON_INTERNAL_ERROR = "TOKEN_RATE_LIMIT_BLOCK_ON_INTERNAL_ERROR";

    public static final String ADDITIONAL_METRIC_QUOTA = "long_llm-proxy_current-quota";
    public static final String ADDITIONAL_METRIC_MAX_TOKEN = "long_llm-proxy_max-tokens";

    private final UsageRateLimitEngine engine;

    /**
     * Each policy instance builds its own engine from its configuration, while the extractor
     * singleton and the TOKEN profile stay fixed.
     */
    public TokenRateLimitPolicy(TokenRateLimitPolicyConfiguration configuration) {
        this.engine = new UsageRateLimitEngine(
                TokenUsageExtractor.INSTANCE,
                configuration,
                UsageRateLimitProfiles.TOKEN);
    }

    @Override
    public String id() {
        return "token-ratelimit";
    }

    @Override
    public Completable onRequest(HttpPlainExecutionContext ctx) {
        // The policy passes itself to the engine along with the context and returns the engine's
        // Completable unchanged.
        return engine.onRequest(ctx, this);
    }

    /**
     * This method is package-private and commits token usage through the same engine, using
     * whatever RateLimitService the caller supplies.
     */
    Completable incrementTokens(HttpPlainExecutionContext ctx, RateLimitService rateLimitService) {
        return engine.commitUsage(ctx, rateLimitService);
    }
}
