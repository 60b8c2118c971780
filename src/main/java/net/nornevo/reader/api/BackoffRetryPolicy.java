package net.nornevo.reader.api;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

public class BackoffRetryPolicy implements RetryPolicy {
    public static final int DEFAULT_MAX_RETRIES = 2;
    public static final int DEFAULT_TIMEOUT_MS = 1200;
    /**
     * With multiplier 1, each retry doubles the timeout.
     */
    public static final float DEFAULT_BACKOFF_MULTIPLIER = 1;

    /**
     * Current timeout in milliseconds.
     */
    private int currentTimeoutMs;

    /**
     * Number of retries made so far.
     */
    private int attemptCount;

    /**
     * Backoff multiplier for the policy.
     */
    private final float backoffMultiplier;

    /**
     * Maximum number of retries.
     */
    private final int maxRetries;

    /**
     * @param initialTimeoutMs The initial timeout for the policy.
     * @param maxRetries The maximum number of retries.
     * @param backoffMultiplier Backoff multiplier for the policy.
     */
    public BackoffRetryPolicy(int initialTimeoutMs, int maxRetries, float backoffMultiplier) {
        currentTimeoutMs = initialTimeoutMs;
        this.maxRetries = maxRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    public BackoffRetryPolicy() {
        this(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULTIPLIER);
    }

    /**
     * Returns the current timeout.
     */
    @Override
    public int getCurrentTimeout() {
        return currentTimeoutMs;
    }

    /**
     * Returns the current retry count.
     */
    @Override
    public int getCurrentRetryCount() {
        return attemptCount;
    }

    /**
     * Returns the backoff multiplier for the policy.
     */
    public float getBackoffMultiplier() {
        return backoffMultiplier;
    }

    /**
     * Prepares for the next retry by applying a backoff to the timeout.
     * @param error The error of the last attempt.
     */
    @Override
    public void retry(VolleyError error) throws VolleyError {
        attemptCount++;
        // The compound assignment narrows the float result back to int, truncating any fraction.
        // The timeout grows even on the failure that ends up rethrowing.
        currentTimeoutMs += (currentTimeoutMs * backoffMultiplier);
        if (!hasAttemptsLeft()) {
            throw error;
        }
    }

    /**
     * Returns true if this policy has attempts remaining, false otherwise.
     */
    protected boolean hasAttemptsLeft() {
        // Uses <= so that maxRetries counts retries after the first attempt, not total attempts.
        return attemptCount <= maxRetries;
    }
}
