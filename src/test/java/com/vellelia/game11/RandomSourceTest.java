/*
 * Unit checks of three small helpers with no game running. An Oscillator clamps at its bounds,
 * turns back and counts its repeats. A SmoothedValue takes its first sample as is and eases after
 * that. A RunningAverage is the mean of all its samples.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The game screen's tweens (Oscillator), the fps smoother (SmoothedValue) and the mesh centre mean (RunningAverage). */
public class RandomSourceTest {
	@Test
	public void oscillatorBouncesAtItsBoundsAndStopsWhenItsRepeatsAreUsed() {
		RandomSource.Oscillator flash = new RandomSource.Oscillator(0f, 0.4f, 1f, 0f, 2);
		assertEquals(0.3f, flash.advance(0.3f), 1e-6f);
		assertEquals(0.4f, flash.advance(0.3f), 1e-6f); // clamped, turns back, 1 repeat left
		assertEquals(0.2f, flash.advance(0.2f), 1e-6f);
		assertEquals(0f, flash.advance(0.5f), 1e-6f); // clamped at the bottom, no repeat left
		assertEquals(0f, flash.advance(0.3f), 1e-6f);

		RandomSource.Oscillator bounce = new RandomSource.Oscillator(0f, 10f, 25f, -1);
		for (int i = 0; i < 10; i++) bounce.advance(1f); // -1 repeats: bounces for ever
		// Each 1 s step moves 25, past a bound 10 apart, so it clamps and turns each time. After
		// ten steps it is back at 0 heading up, and 0.1 s more gives 2.5.
		assertEquals(2.5f, bounce.advance(0.1f), 1e-5f);
	}

	@Test
	public void smoothedValueStartsAtTheFirstSampleThenEases() {
		RandomSource.SmoothedValue fps = new RandomSource.SmoothedValue(0.035f);
		assertEquals(0f, fps.getValue(), 0f);
		assertEquals(60f, fps.smooth(60f, 0.25f), 0f);
		// 60 + (30 - 60) * 0.25 = 52.5, so the second sample moves the value a quarter of the way.
		assertEquals(52.5f, fps.smooth(30f, 0.25f), 1e-5f);
		fps.reset();
		assertEquals(0f, fps.getValue(), 0f);
		assertEquals(20f, fps.smooth(20f, 0.25f), 0f);
	}

	@Test
	public void runningAverageIsTheMeanOfAllSamples() {
		RandomSource.RunningAverage mean = new RandomSource.RunningAverage();
		mean.addSample(2f);
		mean.addSample(4f);
		// (2 + 4 + 9) / 3 = 5, returned by the third addSample.
		assertEquals(5f, mean.addSample(9f), 1e-6f);
	}
}
