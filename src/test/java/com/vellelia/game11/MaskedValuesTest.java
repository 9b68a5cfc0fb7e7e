/*
 * Checks MaskedValues' counters directly, without a running game. The stored field differs from
 * the value, while every getter gives the plain value back and copyFrom carries it over.
 * Arithmetic steps and wraps as the plain type does. The predicates split -1, 0, 1 and 2 as the
 * table says, and setBits ORs bits in.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/** The masked counters every save value, skin bit and spare ball is kept in. */
public class MaskedValuesTest {
	/**
	 * Reads the private stored field by reflection; JobRun snapshots and resets this same field.
	 */
	private static Object raw(Object masked) throws Exception {
		Field f = masked.getClass().getDeclaredField("value");
		f.setAccessible(true);
		return f.get(masked);
	}

	@Test
	public void valuesSitMaskedAndReadBackPlain() throws Exception {
		MaskedValues.MaskedInt i = new MaskedValues.MaskedInt(1234567);
		MaskedValues.MaskedLong l = new MaskedValues.MaskedLong(1234567890123L);
		MaskedValues.MaskedFloat f = new MaskedValues.MaskedFloat(-0.0f);
		assertNotEquals(1234567, raw(i));
		assertNotEquals(1234567890123L, raw(l));
		// The value -0.0f is used because its bits are not all zero, and the read-back compares
		// raw bits, so a plain 0.0f coming back would fail.
		assertNotEquals(Float.floatToRawIntBits(-0.0f), raw(f));
		assertEquals(1234567, i.getValue());
		assertEquals(1234567890123L, l.getValue());
		assertEquals(Float.floatToRawIntBits(-0.0f), Float.floatToRawIntBits(f.getValue()));
		MaskedValues.MaskedInt copy = new MaskedValues.MaskedInt();
		copy.copyFrom(i);
		assertEquals(1234567, copy.getValue());
		MaskedValues.MaskedLong copyL = new MaskedValues.MaskedLong();
		copyL.copyFrom(l);
		assertEquals(1234567890123L, copyL.getValue());
	}

	@Test
	public void countersStepWrapAndReset() {
		MaskedValues.MaskedInt i = new MaskedValues.MaskedInt(-4);
		i.add(4);
		assertTrue(i.isZero());
		i.increment();
		i.increment();
		i.decrement();
		assertTrue(i.isOne());
		i.setValue(Integer.MAX_VALUE);
		i.add(1);
		// The masked add wraps as Java int addition does: MAX_VALUE plus 1 gives MIN_VALUE.
		assertEquals(Integer.MIN_VALUE, i.getValue());
		i.setOne();
		assertEquals(1, i.getValue());
		i.reset();
		assertEquals(0, i.getValue());
		MaskedValues.MaskedLong l = new MaskedValues.MaskedLong(-3);
		l.add(5);
		l.increment();
		// -3 plus 5 is 2, and the increment makes it 3.
		assertEquals(3L, l.getValue());
		l.reset();
		assertEquals(0L, l.getValue());
		MaskedValues.MaskedFloat f = new MaskedValues.MaskedFloat(-2f);
		// add returns the new value: -2 plus 1.5 is -0.5, which negate turns into 0.5.
		assertEquals(-0.5f, f.add(1.5f), 0f);
		f.negate();
		assertEquals(0.5f, f.getValue(), 0f);
	}

	@Test
	public void predicatesSplitAtZeroAndOne() {
		MaskedValues.MaskedInt i = new MaskedValues.MaskedInt();
		int[] values = {-1, 0, 1, 2};
		boolean[][] expect = { // isZero, isOne, isPositive, isAboveOne, isBelowOne
				{false, false, false, false, true},
				{true, false, false, false, true},
				{false, true, true, false, false},
				{false, false, true, true, false}};
		for (int k = 0; k < values.length; k++) {
			i.setValue(values[k]);
			boolean[] got = {i.isZero(), i.isOne(), i.isPositive(), i.isAboveOne(), i.isBelowOne()};
			for (int p = 0; p < got.length; p++) assertEquals("value " + values[k] + " predicate " + p, expect[k][p], got[p]);
		}
	}

	@Test
	public void bitsAccumulateAndSelect() {
		MaskedValues.MaskedInt bits = new MaskedValues.MaskedInt();
		bits.setBits(1 << 3);
		bits.setBits(1 << 1);
		bits.setBits(1 << 3);
		// Bits 3 and 1 give 8 plus 2, which is 10, and setting bit 3 twice changes nothing;
		// bitAnd(6) keeps only bit 1, giving 2, and bit 11 is unset, giving 0.
		assertEquals(10, bits.getValue());
		assertEquals(2, bits.bitAnd(2 | 4));
		assertEquals(0, bits.bitAnd(1 << 11));
		assertFalse(bits.isZero());
	}
}
