/*
 * Produces a repeatable number sequence from a seed. Each call replaces the stored value with one
 * computed from the previous one. Seed 0 is replaced by a fixed nonzero start.
 */
package com.talmezo.cdiengage.numbers;

import com.google.common.primitives.UnsignedInteger;

public class NumberPool {

	private UnsignedInteger last;

	private final UnsignedInteger multiplier = UnsignedInteger.valueOf(784588716);
	private final UnsignedInteger modulus = UnsignedInteger.valueOf(2147483647);
	private final UnsignedInteger quotient = UnsignedInteger.valueOf(2);
	private final UnsignedInteger remainder = UnsignedInteger.valueOf(578306215);

	public NumberPool(int seed) {
		if (seed == 0) {
			last = UnsignedInteger.valueOf(93186752);
		} else {
			last = UnsignedInteger.valueOf(seed);
		}
	}

	public UnsignedInteger getNextNumber() {
		UnsignedInteger lastModQuotient = UnsignedInteger.valueOf(last.longValue());
		UnsignedInteger lastDivQuotient = UnsignedInteger.valueOf(last.longValue());
		// With last = 3: 784588716 × 1 − 578306215 × 1 = 206282501, then mod 2147483647 leaves
		// 206282501.
		last = multiplier.times(lastModQuotient.mod(quotient)).minus(
				remainder.times(lastDivQuotient.dividedBy(quotient))).mod(
				modulus);
		return last;
	}
}
