package com.vellelia.game11;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.vellelia.game11.MaskedValues.MaskedInt;
import com.vellelia.game11.MaskedValues.MaskedLong;

public class Slot {
	MaskedLong delayTimer = new MaskedLong();
	MaskedInt cycleCounter = new MaskedInt();
	MaskedInt activeGate = new MaskedInt();
	MaskedInt pauseGate = new MaskedInt();
	MaskedLong offsetTimer = new MaskedLong();
	int mode = -1;		
	
	/**
	 * The delay depends on delayTimer: 1, 2 or more than 2 select a stage, and base seconds are
	 * added. For example, stage 30 plus base 10 gives 40000 ms. Zero or less gives 0.
	 */
	private long getDelayMillis () {
		int count = (int)delayTimer.getValue();
		if (count == 1) {
			return (App.colorMax + App.defaultTimeoutMs)*1000L;
		} else if (count == 2) {
			return (App.layoutY1 + App.defaultTimeoutMs)*1000L;
		} else if (count > 2) {
			return (App.layoutY2 + App.defaultTimeoutMs)*1000L;
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns true only when activeGate changed. The value is recomputed only while activeGate is
	 * zero, so once set it stays until setMode.
	 */
	public boolean update () {
		boolean isUpdated; int oldActiveGateValue = activeGate.getValue();
		isUpdated = true;
		if (activeGate.isZero()) {
			if (mode == 0) {
				long daysCount = GameState.daysCounter.getValue();
				OrthographicCamera camera = App.orthoCamera;
				// Early in a series, modes 0 and 1 count one less and mode 3 does not add one.
				if (App.seriesCount <= 0 && App.seriesStep <= 2) {
					delayTimer.setValue(GameState.daysCounter.getValue()-1);
				} else {
					delayTimer.setValue(GameState.daysCounter.getValue());
				}
			} else if (mode == 1) {
				if (App.seriesCount <= 0 && App.seriesStep <= 2) {
					delayTimer.setValue(GameState.dayInRowCounter.getValue()-1);
				} else {
					delayTimer.setValue(GameState.dayInRowCounter.getValue());
				}
			} else if (mode == 2) {
				delayTimer.setValue(GameState.stage.getValue());
			} else if (mode == 3) {
				if (App.seriesCount <= 0 && App.seriesStep <= 2) {
					delayTimer.setValue(GameState.runCount);
				} else {
					delayTimer.setValue(GameState.runCount+1L);
				}
			} else if (mode == 4) {
				delayTimer.setValue(Math.max(GameState.score.getValue(), GameState.bestScore.getValue()));
			} else if (mode == 5) {
				delayTimer.setValue(GameState.winStreak.getValue());
			} else if (mode == 6) {
				delayTimer.setValue(GameState.coins.getValue());
			}
			// Once getCount has set pauseGate, the ready decision is frozen.
			if (pauseGate.isZero()) {
				// cycleCounter is 47 minus itemCount, so itemCount 40 becomes ready once the
				// metric reaches 7.
				if (cycleCounter.getValue() <= delayTimer.getValue()) {
					activeGate.setOne();
				} else {
					activeGate.reset();
				}
			}
		}
		if (oldActiveGateValue == activeGate.getValue()) {
			isUpdated = false;
		}
		return isUpdated;
	}
	
	/**
	 * Has a side effect: it sets pauseGate, which stops later updates from changing activeGate.
	 */
	public int getCount () {
		pauseGate.setOne();
		return cycleCounter.getValue();
	}
	
	/**
	 * Marks an owned slot: ready, and frozen so later updates keep it ready.
	 */
	public void unlock () {
		activeGate.setOne();
		pauseGate.setOne();
	}
	
	public boolean isReady () {
		return !activeGate.isZero();
	}
	
	public boolean isResumed () {
		return !pauseGate.isZero();
	}
	
	/**
	 * Expired once more than the delay has passed since offsetTimer.
	 */
	public boolean isExpired () {
		return getDelayMillis() < System.currentTimeMillis()-offsetTimer.getValue();
	}
	
	public long getNextTime () {
		return getDelayMillis()+offsetTimer.getValue();
	}
	
	public void setMode (int mode, int itemCount) {
		this.mode = mode;
		// Setting 74 and then adding -74 leaves delayTimer at zero.
		delayTimer.setValue(74L);
		delayTimer.add(-74L);
		cycleCounter.setValue(47-itemCount);
		activeGate.reset();
		pauseGate.reset();
	}
}
