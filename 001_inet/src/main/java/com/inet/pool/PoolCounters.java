package com.inet.pool;

/**
 * Holds a count and a timeout value.
 */
final class PoolCounters {
	int count;

	long timeout;
}
