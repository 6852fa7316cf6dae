// Plays the gateway, with a map in place of its rate-limit repository.
package com.mineza.policy.token_ratelimit;

import static org.junit.Assert.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.policy.token_ratelimit.configuration.TokenRateLimitPolicyConfiguration;

import io.gravitee.gateway.core.component.CustomComponentProvider;
import io.gravitee.gateway.reactive.core.context.AbstractRequest;
import io.gravitee.gateway.reactive.core.context.AbstractResponse;
import io.gravitee.gateway.reactive.core.context.DefaultExecutionContext;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionFailureException;
import io.gravitee.reporter.api.v4.metric.Metrics;
import io.gravitee.repository.ratelimit.api.RateLimitService;
import io.gravitee.repository.ratelimit.model.RateLimit;
import io.reactivex.rxjava3.core.Single;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TokenRateLimitPolicyTest {

    /**
     * Shared by every call in a test, so all calls reach the same counter map.
     */
    private final CustomComponentProvider components = new CustomComponentProvider();

    @Test
    public void refusesCallsOnceThePeriodTokensAreUsed() throws Exception {
        // Sets a limit of 100 tokens per one-hour window.
        TokenRateLimitPolicy policy = new TokenRateLimitPolicy(new ObjectMapper().readValue(
                "{\"rate\":{\"limit\":100,\"periodTime\":1,\"periodTimeUnit\":\"HOURS\"}}",
                TokenRateLimitPolicyConfiguration.class));
        Map<String, RateLimit> counters = new HashMap<>();
        components.add(RateLimitService.class, (key, weight, async, supplier) -> {
            // The first increment on a key takes its counter from the engine's supplier; the test
            // never expires that reset time.
            RateLimit rateLimit = counters.computeIfAbsent(key, k -> supplier.get());
            // Adds the weight and returns the updated counter, as incrementAndGet does, and
            // ignores the async flag.
            rateLimit.setCounter(rateLimit.getCounter() + weight);
            return Single.just(rateLimit);
        });
        // Each completed call adds 60: the first checks 0 and leaves 60, the second checks 60 and
        // leaves 120.
        call(policy);
        call(policy);
        // The third call finds 120 >= 100, and blockingAwait rethrows the interruption.
        assertThrows(InterruptionFailureException.class, () -> call(policy));
    }

    private void call(TokenRateLimitPolicy policy) {
        // Builds a fresh context for each call, as a new request would have, holding only the
        // shared components and a metrics object.
        var ctx = new DefaultExecutionContext(new AbstractRequest() {}, new AbstractResponse() {})
                .componentProvider(components)
                .metrics(new Metrics());
        policy.onRequest(ctx).blockingAwait();
        // Sets the tokens this call reports, 60 sent and none received, so its commit weighs 60.
        ctx.setAttribute(TokenRateLimitPolicy.ATTR_TOKENS_SENT, 60);
        // Runs the response action registered during onRequest, which commits the tokens.
        ctx.getOnResponseAction(policy).apply(ctx).blockingAwait();
    }
}
