/*
 * Meters token use per subscription in fixed windows. On a request it reads the counter by adding
 * a weight of zero and refuses with 429 once the counter has reached the limit. Otherwise it
 * registers a response action that adds the call's sent plus received tokens. A call is only
 * checked against tokens already committed, so a single call can take the counter past the limit.
 * Counters are keyed by subscription id and profile.
 */
package com.mineza.policy.usageratelimit.core;

import com.mineza.policy.token_ratelimit.TokenRateLimitPolicy;

import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.ContextAttributes;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
import io.gravitee.repository.ratelimit.api.RateLimitService;
import io.gravitee.repository.ratelimit.model.RateLimit;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class UsageRateLimitEngine {

    private final TokenUsageExtractor extractor;

    private final UsageRateLimitConfigurable configuration;

    private final UsageRateLimitProfiles profile;

    public Completable onRequest(HttpPlainExecutionContext ctx, HttpPolicy policy) {
        RateLimitService rateLimitService = ctx.getComponent(RateLimitService.class);
        return increment(ctx, rateLimitService, 0).flatMapCompletable(rateLimit -> {
            // The comparison is >=, so a counter exactly at the limit is refused too. Example:
            // with limit 100 and two committed 60-token calls, the counter is 120 and the third
            // call is refused.
            if (rateLimit.getCounter() >= configuration.getRate().getLimit()) {
                return ctx.interruptWith(new ExecutionFailure(429).key(TokenRateLimitPolicy.TOKEN_RATE_LIMIT_TOO_MANY_REQUESTS));
            }
            // Runs after the response, when the token attributes have been set, and commits them
            // with the same service.
            ctx.addActionOnResponse(policy, response -> commitUsage(response, rateLimitService));
            return Completable.complete();
        });
    }

    public Completable commitUsage(HttpPlainExecutionContext ctx, RateLimitService rateLimitService) {
        return increment(ctx, rateLimitService, extractor.extract(ctx)).ignoreElement();
    }

    private Single<RateLimit> increment(HttpPlainExecutionContext ctx, RateLimitService rateLimitService, long weight) {
        // String concatenation turns a missing subscription id into the text null, so all such
        // calls share one key.
        String key = ctx.getAttribute(ContextAttributes.ATTR_SUBSCRIPTION_ID) + ":" + profile;
        var rate = configuration.getRate();
        return rateLimitService.incrementAndGet(key, weight, configuration.isAsync(), () -> {
            RateLimit rateLimit = new RateLimit(key);
            // The supplier only sets the window end on a counter the repository creates. Example:
            // periodTime 1 in HOURS gives now + 3,600,000 ms.
            rateLimit.setResetTime(System.currentTimeMillis() + rate.getPeriodTimeUnit().toMillis(rate.getPeriodTime()));
            return rateLimit;
        });
    }
}
