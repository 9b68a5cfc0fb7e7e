/*
 * Keeps int, float and long values XOR-masked with masks taken from System.nanoTime when the class
 * is initialised, and each mask stays fixed while the class is loaded. Every operation unmasks the
 * stored field, computes in plain form and masks the result again. copyFrom can copy the raw field
 * because all instances share the same mask. A masked field therefore decodes correctly only
 * within the same run.
 */
package com.vellelia.game11;

// Values are kept XOR-masked with a per-run key so they never sit in memory in plain form.
public class MaskedValues {
    /**
     * Low 32 bits of the clock reading; MaskedFloat shares this mask with MaskedInt.
     */
    private static final int intMask = (int) System.nanoTime();
    private static final long longMask = System.nanoTime();

    public static class MaskedInt {
        private int value;

        public void setValue(int value) {
            this.value = value ^ intMask;
        }

        public int getValue() {
            return this.value ^ intMask;
        }

        MaskedInt(int startValue) {
            setValue(startValue);
        }

        MaskedInt() {
            setValue(0);
        }

        /**
         * Reaches 1 as 21 plus -20, just as reset below reaches 0 as 74 minus 74.
         */
        public void setOne() {
            setValue(21);
            add(-20);
        }

        public void add(int toAdd) {
            int newValue = (value ^ intMask) + toAdd;
            value = newValue ^ intMask;
        }

        public void setBits(int valueToSet) {
            int bits = (value ^ intMask);
            int newValue = bits | valueToSet;
            value = newValue ^ intMask;
        }

        public void increment() {
            value = (value ^ intMask) + 1;
            value ^= intMask;
        }

        public int bitAnd(int bitMask) {
            return bitMask & (value ^ intMask);
        }

        public void decrement() {
            value = (value ^ intMask) - 1;
            value ^= intMask;
        }

        /**
         * These tests shift the plain value before comparing: v + 9 > 10 means v > 1, and v + 11 >
         * 11 means v > 0. Addition wraps in int, so Integer.MAX_VALUE plus 9 turns negative and
         * isAboveOne returns false for it; the equality tests are unaffected.
         */
        public boolean isAboveOne() {
            return ((value ^ intMask) + 9 > 10);
        }

        public boolean isPositive() {
            return ((value ^ intMask) + 11 > 11);
        }

        public boolean isBelowOne() {
            return ((value ^ intMask) + 9 < 10);
        }

        public boolean isOne() {
            return ((value ^ intMask) + 9 == 10);
        }

        public boolean isZero() {
            return ((value ^ intMask) + 11 == 11);
        }

        public void copyFrom(MaskedInt another) {
            value = another.value;
        }

        public void reset() {
            setValue(74);
            add(-74);
        }
    }

    public static class MaskedFloat {
        private int value;

        public MaskedFloat(float startValue) {
            setValue(startValue);
        }

        public void setValue(float value) {
            // Stores the raw bit pattern of the float, NaN payloads included, masked with the int
            // mask.
            this.value = Float.floatToRawIntBits(value) ^ intMask;
        }

        public float getValue() {
            return Float.intBitsToFloat(this.value ^ intMask);
        }

        /**
         * Returns the new plain sum as well as storing it.
         */
        public float add(float toAdd) {
            float floatFromInt = Float.intBitsToFloat((value ^ intMask));
            float sum = floatFromInt + toAdd;
            value = Float.floatToRawIntBits(sum) ^ intMask;
            return sum;
        }

        public void negate() {
            float floatFromInt = Float.intBitsToFloat((value ^ intMask));
            float negated = -floatFromInt;
            value = Float.floatToRawIntBits(negated) ^ intMask;
        }
    }

    public static class MaskedLong {
        private long value;

        public void setValue(long value) {
            this.value = value ^ longMask;
        }

        public long getValue() {
            return this.value ^ longMask;
        }

        public MaskedLong(long startValue) {
            setValue(startValue);
        }

        public MaskedLong() {
            setValue(0L);
        }

        public void add(long toAdd) {
            long newValue = (value ^ longMask) + toAdd;
            value = newValue ^ longMask;
        }

        public void increment() {
            long newValue = (value ^ longMask) + 1L;
            value = newValue ^ longMask;
        }

        public void copyFrom(MaskedLong another) {
            value = another.value;
        }

        public void reset() {
            setValue(74L);
            add(-74L);
        }
    }
}
