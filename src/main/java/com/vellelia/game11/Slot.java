package com.vellelia.game11;

import com.vellelia.game11.MaskedValues.MaskedInt;
import com.vellelia.game11.MaskedValues.MaskedLong;

public class Slot {
	MaskedLong progress = new MaskedLong();
	MaskedInt goal = new MaskedInt();
	MaskedInt ready = new MaskedInt();
	MaskedInt frozen = new MaskedInt();
	MaskedLong waitStartTime = new MaskedLong();
	int mode = -1;		
	
	/**
	 * The delay depends on progress: 1, 2 or more than 2 select a stage, and base seconds are
	 * added. For example, stage 30 plus base 10 gives 40000 ms. Zero or less gives 0.
	 */
	private long getDelayMillis () {
		int count = (int)progress.getValue();
		if (count == 1) {
			return (App.firstWaitSeconds + App.waitBaseSeconds)*1000L;
		} else if (count == 2) {
			return (App.secondWaitSeconds + App.waitBaseSeconds)*1000L;
		} else if (count > 2) {
			return (App.laterWaitSeconds + App.waitBaseSeconds)*1000L;
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns true only when ready changed. The value is recomputed only while ready is
	 * zero, so once set it stays until setMode.
	 */
	public boolean update () {
		boolean isUpdated; int oldReady = ready.getValue();
		isUpdated = true;
		if (ready.isZero()) {
			if (mode == 0) {
				// Early in a series, modes 0 and 1 count one less and mode 3 does not add one.
				if (App.seriesCount <= 0 && App.seriesStep <= 2) {
					progress.setValue(GameState.daysCounter.getValue()-1);
				} else {
					progress.setValue(GameState.daysCounter.getValue());
				}
			} else if (mode == 1) {
				if (App.seriesCount <= 0 && App.seriesStep <= 2) {
					progress.setValue(GameState.dayInRowCounter.getValue()-1);
				} else {
					progress.setValue(GameState.dayInRowCounter.getValue());
				}
			} else if (mode == 2) {
				progress.setValue(GameState.stage.getValue());
			} else if (mode == 3) {
				if (App.seriesCount <= 0 && App.seriesStep <= 2) {
					progress.setValue(GameState.runCount);
				} else {
					progress.setValue(GameState.runCount+1L);
				}
			} else if (mode == 4) {
				progress.setValue(Math.max(GameState.score.getValue(), GameState.bestScore.getValue()));
			} else if (mode == 5) {
				progress.setValue(GameState.winStreak.getValue());
			} else if (mode == 6) {
				progress.setValue(GameState.coins.getValue());
			}
			// Once getGoal has set frozen, the ready decision no longer changes.
			if (frozen.isZero()) {
				// goal is 47 minus itemCount, so itemCount 40 becomes ready once the
				// metric reaches 7.
				if (goal.getValue() <= progress.getValue()) {
					ready.setOne();
				} else {
					ready.reset();
				}
			}
		}
		if (oldReady == ready.getValue()) {
			isUpdated = false;
		}
		return isUpdated;
	}
	
	/**
	 * Has a side effect: it sets frozen, which stops later updates from changing ready.
	 */
	public int getGoal () {
		frozen.setOne();
		return goal.getValue();
	}
	
	/**
	 * Marks an owned slot: ready, and frozen so later updates keep it ready.
	 */
	public void unlock () {
		ready.setOne();
		frozen.setOne();
	}
	
	public boolean isReady () {
		return !ready.isZero();
	}
	
	public boolean isFrozen () {
		return !frozen.isZero();
	}
	
	/**
	 * Expired once more than the delay has passed since waitStartTime.
	 */
	public boolean isExpired () {
		return getDelayMillis() < System.currentTimeMillis()-waitStartTime.getValue();
	}
	
	public long getNextTime () {
		return getDelayMillis()+waitStartTime.getValue();
	}
	
	public void setMode (int mode, int itemCount) {
		this.mode = mode;
		// Setting 74 and then adding -74 leaves progress at zero.
		progress.setValue(74L);
		progress.add(-74L);
		goal.setValue(47-itemCount);
		ready.reset();
		frozen.reset();
	}
}
