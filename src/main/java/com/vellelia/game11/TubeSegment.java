/*
 * Runs one ring of slotCount parts cloned from a single template part and spaced evenly about the
 * Y axis; a part breaks when hit unless solidSlots lists it, in which case it only swings.
 * checkHit turns the ball side into a target angle, findHitSlot finds the part over that angle and
 * registerHit hides it or starts a swing, and the particle burst is left to the next
 * animateAndRender. animateAndRender grows the ring in, follows the global rotation, and once
 * remainingHits reaches zero shatters the solid parts and advances FogSettings.playerSegmentBase.
 * Glow emitters and spark pieces come from shared pools under their locks and go back through
 * updateBuffers or dispose. While this is the player's ring, ParticleThread workers share the
 * per-slot effect update with the calling thread by stride and meet it at the syncGroup barrier
 * each frame.
 */
package com.vellelia.game11;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;

import app.graphics.RandomUtils;
import app.graphics.RenderContext;

import java.util.ArrayList;

public class TubeSegment extends SceneModelBase {
	/**
	 * Ring index relative to FogSettings.playerSegmentBase; updateBounds refreshes it and
	 * applyPalette uses it as the colour shift level.
	 */
	int segmentOffset;
	/**
	 * Ring colour worked out by applyPalette and reused by layoutSlot for bursts of breakable
	 * slots.
	 */
	float colorR;
	float colorG;
	float colorB;

	/**
	 * Set by the first updateBounds, so the parts are cloned, marked and counted only once per
	 * segment.
	 */
	boolean initialized = false;
	/**
	 * Ring angle recorded when growing starts and added to FogSettings.m_rotation every frame.
	 */
	float angleOffset = 0f;
	/**
	 * Number of parts with solidFlag 1, counted once in updateBounds.
	 */
	int solidCount = 0;
	/**
	 * Number of parts in the ring; at 18 parts they sit 360 / 18 = 20 degrees apart, the same as
	 * angleStep.
	 */
	int slotCount = 18;
	/**
	 * Degrees between slot starts, used by the hit tests, effect placement, coin placement and
	 * swing split; the parts themselves are turned by 360 / slotCount.
	 */
	float angleStep = 20f;
	/**
	 * Breakable parts still standing; checkHit lowers it on each break, and at zero state 3
	 * shatters the ring and drops it to -1 so that happens once.
	 */
	int remainingHits = 18;
	
	/**
	 * -1 until the next animateAndRender decides, 1 while this is the player's ring and 0
	 * otherwise; workers read it as their mode.
	 */
	int phase = -1;
	/**
	 * Slot hidden by registerHit whose burst layoutSlot sets up in the next state-3 frame, or -1;
	 * a second break before then replaces it.
	 */
	int pendingSlot = -1;
	float pendingAngle = 0f;
	
	/**
	 * Solid part now swinging, or -1.
	 */
	int swingIndex = -1;
	/**
	 * Offset speed of the swing, signed by the lead actor's waiting flag.
	 */
	float swingDirection = 0f;
	/**
	 * Seconds of swing left, counted down in state 3.
	 */
	float swingTimer = 0f;
	
	/**
	 * Per-slot emitters from diskParticlePoolA; a null entry means no effect, and an entry with
	 * delayedStart set is skipped by updateBuffers.
	 */
	ParticleEmitter[] glowLarge = null;
	/**
	 * Per-slot emitters from diskParticlePoolB, handled the same way as glowLarge.
	 */
	ParticleEmitter[] glowSmall = null;
	/**
	 * Per-slot arrays of pooled spark pieces; updateBuffers drops an array once every entry in it
	 * has been freed.
	 */
	BlockPiece[][] sparkSlots = null;
	/**
	 * Optional per-slot coins; customParam 0 means still on the ring and 1 means taken by a hit or
	 * the shatter.
	 */
	Coin[] coins = null;
	/**
	 * Slot indices made solid on the first updateBounds.
	 */
	int[] solidSlots = null;
	
	/**
	 * Countdowns for solid slots set by assignTimerOrder; -111 marks a slot already handled.
	 */
	float[] slotTimers = null;
	/**
	 * Becomes 1 once every solid slot's countdown has run out, which stops the countdown scan.
	 */
	int finishedFlag = 0;
	
	/**
	 * Barrier shared by the calling thread and the workers, built with the worker count.
	 */
	RandomSource.TraceLogger syncGroup = null;
	/**
	 * Worker count, cpuCores - 1; set to 0 after a barrier failure, which makes the stride 1 so
	 * the calling thread updates every slot.
	 */
	private int threadCount = 0;
	private ParticleThread[] threads = null;
	
	// Returns 0 for no hit, 1 for a breakable slot hit, 2 for a solid slot hit.
	private int findHitSlot(int slot, float target, float window) {
		// The slot's start angle is slot * step plus the ring angle, brought into the range the
		// target test uses: 400 becomes 40, -30 becomes 330 and 0 becomes 360.
		float base = this.angles[FogSettings.parity];
		float step = this.angleStep;
		float slotAngle = (float) slot * step + base;
		float normalized = slotAngle;
		if (normalized > 360f) {
			normalized %= 360f;
		} else if (normalized <= 0f) {
			normalized = normalized % 360f + 360f;
		}
		
		// The slot counts only if its start lies no more than one step below the target, so that
		// its span covers the target; with ring angle 10 and step 20, slot 17 starts at 350 and
		// covers 360.
		if (normalized >= target - step && normalized <= target) {
			if (!this.parts[slot].visible) {
				float predicted = normalized;
				// About one frame of turn, signed with the turn: it widens the window of the
				// neighbour turning towards the target and narrows the other one.
				float margin = FogSettings.m_rotationSpeed * 0.015f;
				// The slot under the target is already broken, so a neighbour whose edge lies
				// within window (shifted by margin) of the target still counts. With step 20, target
				// 360, window 5 and margin 0, a broken slot starting at 357 hands the hit to the
				// previous slot (337..357). One starting at 342 ends at 362, under 365, so it
				// hands the hit to the next slot (362..382).
				if (predicted > target - window - margin) {
					int prev = slot - 1;
					if (prev < 0) {
						prev = this.parts.length - 1;
					}
					if (this.parts[prev].visible) {
						// The neighbour starts one step before this slot, and that angle is passed
						// on for its burst.
						return registerHit(prev, predicted - step);
					}
				} else if (predicted + step < target + window - margin) {
					int next = slot + 1;
					if (next >= this.parts.length) {
						next = 0;
					}
					if (this.parts[next].visible) {
						return registerHit(next, predicted + step);
					}
				}
				
				// The slot under the target is broken and no standing neighbour is in reach, so
				// this counts as a miss.
				return 0;
			}
			
			return registerHit(slot, normalized);
		} else {
			return 0;
		}
	}
	
	/**
	 * Applies a hit to slot: first the coin there is taken, then a solid part swings (returns 2)
	 * or a breakable part is hidden and its burst at angle is queued (returns 1).
	 */
	private int registerHit(int slot, float angle) {
		// The first scene object's waiting flag chooses both the coin outcome and the sign of the
		// swing.
		boolean waiting = ((BobbingActor) FogSettings.m3DObjects.get(0)).waiting;
		// customParam 0 keeps the same coin from being taken twice.
		if (this.coins != null && this.coins[slot] != null && this.coins[slot].customParam == 0) {
			this.coins[slot].customParam = 1;
			if (waiting) {
				this.coins[slot].pickUp();
			} else {
				this.coins[slot].drop();
			}
		}
		
		// A non-zero solidFlag marks a solid slot. It is not hidden; it swings and returns 2.
		if (this.parts[slot].solidFlag != 0) {
			App.vibrateMedium();
			// Only one part swings at a time; a swing still running is snapped back to rest before
			// the new one starts.
			if (this.swingIndex >= 0) {
				this.parts[this.swingIndex].offset.x = 0f;
				this.parts[this.swingIndex].offset.z = 0f;
			}
			
			this.swingIndex = slot;
			// 0.24 s in all: outward for the first 0.12 s and back for the rest, driven by state 3
			// in animateAndRender.
			this.swingTimer = 0.24f;
			if (waiting) {
				this.swingDirection = -0.3f;
			} else {
				this.swingDirection = 0.3f;
			}
			
			return 2;
		} else {
			App.vibrateShort();
			// Hiding the part is what later makes findHitSlot treat this slot as broken.
			this.parts[slot].visible = false;
			// The burst is set up in the next state-3 frame rather than here.
			this.pendingSlot = slot;
			this.pendingAngle = angle;
			return 1;
		}
	}
	
	/**
	 * Gives the solid slots, in index order, countdowns of 0, 1, 2, ... seconds; with solids at
	 * slots 3 and 9, slot 3 fires at once and slot 9 a second later. Breakable slots keep their
	 * old values, which the countdown ignores, and finishedFlag is cleared so the countdown runs
	 * again.
	 */
	private void assignTimerOrder() {
		this.finishedFlag = 0;
		int count = this.slotTimers.length;
		int sequence = 0;
		
		for (int i = 0; i < count; ++i) {
			if (this.parts[i].solidFlag == 1) {
				this.slotTimers[i] = (float) sequence * 1.0f;
				++sequence;
			}
		}
	}
	
	/**
	 * Starts the break effect for slot at ring angle angle: two glow emitters and a spread of
	 * spark pieces, in the ring colour for a breakable slot and in dark grey for a solid one.
	 */
	private void layoutSlot(int slot, float angle) {
		if (this.glowLarge != null) {
			// Reuses an emitter taken earlier by the solid-slot countdown, or else takes one from
			// the pool under its lock, since worker threads free into the same pool.
			if (this.glowLarge[slot] == null) {
				synchronized (FogSettings.diskParticlePoolA) {
					this.glowLarge[slot] = FogSettings.diskParticlePoolA.obtain();
				}
			}
			
			// delayedStart keeps updateBuffers off this emitter while it is being set up; it is
			// cleared near the end of this method.
			this.glowLarge[slot].delayedStart = true;
			this.glowLarge[slot].remainingTime = 0.15f;
			this.glowLarge[slot].duration = 0.425f;
			if (this.parts[slot].solidFlag == 0) {
				this.glowLarge[slot].startColors[0].set(this.colorR, this.colorG, this.colorB, 0.8f);
				this.glowLarge[slot].colorRanges[0].set(this.colorR * 0.25f, this.colorG * 0.25f, this.colorB * 0.25f, 0.2f);
				this.glowLarge[slot].endColors[0].set(this.glowLarge[slot].startColors[0].r, this.glowLarge[slot].startColors[0].g, this.glowLarge[slot].startColors[0].b, 0.0f);
			} else {
				this.glowLarge[slot].startColors[0].set(0.039215688f, 0.039215688f, 0.039215688f, 0.7f);
				this.glowLarge[slot].colorRanges[0].set(0.023529412f, 0.023529412f, 0.023529412f, 0.2f);
				this.glowLarge[slot].endColors[0].set(this.glowLarge[slot].startColors[0].r, this.glowLarge[slot].startColors[0].g, this.glowLarge[slot].startColors[0].b, 0.0f);
			}
			
			// Scales the effect to slot width: 1 at 20 degrees, 0.5 at 10.
			float sizeFactor = this.angleStep / 20.0f;
			this.glowLarge[slot].emissionRate = 1450.0f * sizeFactor;
			this.glowLarge[slot].wander.set(-sizeFactor * 0.15f, 0.0f, 0.0f);
			// Both vectors are turned about Y to the slot: the wander to its middle, half a step
			// past angle, and the position slightly past the middle, at 0.55 of a step.
			this.glowLarge[slot].wander.rotate(this.angleStep * 0.5f + angle, 0.0f, 1.0f, 0.0f);
			// The emitter starts at the ring's position, raised 0.035 and moved 0.45 towards -z
			// before being turned.
			this.glowLarge[slot].position.x = positions[FogSettings.inverseParity].x;
			this.glowLarge[slot].position.y = positions[FogSettings.inverseParity].y + 0.035f;
			this.glowLarge[slot].position.z = positions[FogSettings.inverseParity].z - 0.45f;
			this.glowLarge[slot].position.rotate(this.angleStep * 0.55f + angle, 0.0f, 1.0f, 0.0f);
		}
		
		if (this.glowSmall != null) {
			if (this.glowSmall[slot] == null) {
				synchronized (FogSettings.diskParticlePoolB) {
					this.glowSmall[slot] = FogSettings.diskParticlePoolB.obtain();
				}
			}
			
			this.glowSmall[slot].delayedStart = true;
			this.glowSmall[slot].remainingTime = 0.15f;
			this.glowSmall[slot].duration = 0.425f;
			if (this.parts[slot].solidFlag == 0) {
				this.glowSmall[slot].startColors[0].set(this.colorR, this.colorG, this.colorB, 0.45f);
				this.glowSmall[slot].colorRanges[0].set(0.0f, 0.0f, 0.0f, 0.05f);
				this.glowSmall[slot].endColors[0].set(this.glowSmall[slot].startColors[0].r, this.glowSmall[slot].startColors[0].g, this.glowSmall[slot].startColors[0].b, 0.0f);
			} else {
				this.glowSmall[slot].startColors[0].set(0.09411765f, 0.09411765f, 0.09411765f, 0.45f);
				this.glowSmall[slot].colorRanges[0].set(0.03137255f, 0.03137255f, 0.03137255f, 0.05f);
				this.glowSmall[slot].endColors[0].set(this.glowSmall[slot].startColors[0].r, this.glowSmall[slot].startColors[0].g, this.glowSmall[slot].startColors[0].b, 0.0f);
			}
			
			float sizeFactor = this.angleStep / 20.0f;
			this.glowSmall[slot].emissionRate = 60.0f * sizeFactor;
			this.glowSmall[slot].wander.set(-sizeFactor * 0.18f, 0.0f, 0.0f);
			this.glowSmall[slot].wander.rotate(this.angleStep * 0.5f + angle, 0.0f, 1.0f, 0.0f);
			this.glowSmall[slot].position.x = positions[FogSettings.inverseParity].x;
			this.glowSmall[slot].position.y = positions[FogSettings.inverseParity].y + 0.035f;
			this.glowSmall[slot].position.z = positions[FogSettings.inverseParity].z - 0.45f;
			this.glowSmall[slot].position.rotate(this.angleStep * 0.55f + angle, 0.0f, 1.0f, 0.0f);
		}
		
		if (this.sparkSlots != null) {
			this.ensureSparks(slot);
			int count = this.sparkSlots[slot].length;
			
			for (int i = 0; i < count; ++i) {
				BlockPiece piece = this.sparkSlots[slot][i];
				piece.inUse = true;
				// Each spark starts at the ring position, and xOffset, in (-0.5, 0.5], spreads it
				// across the slot width and sets its sideways speed.
				piece.getPosition().set(this.positions[FogSettings.parity]);
				float xOffset = 0.5f - RandomSource.random.nextFloat();
				float xFactor = RandomUtils.nextScaledFloat(RandomSource.random, 0.6f, 0.1f);
				float rise = RandomUtils.nextScaledFloat(RandomSource.random, 0.7f, 0.6f);
				float zFactor = RandomUtils.nextScaledFloat(RandomSource.random, 0.1f, 0.1f);
				if (xOffset <= 0.0f) {
					// Both branches give the same vector: y = rise - 0.6 * |xOffset| and
					// z = -zFactor * |xOffset| - 0.5. Sparks near the edges rise less.
					piece.velocities[0].set(xFactor * xOffset, rise - -xOffset * 0.6f, zFactor * xOffset + -0.5f);
				} else {
					piece.velocities[0].set(xFactor * xOffset, rise - 0.6f * xOffset, zFactor * -xOffset + -0.5f);
				}
				
				// The velocity is cut to 0.8 of itself and then turned with the position, so the
				// burst leaves from the slot's own face.
				piece.velocities[0].scl(0.8f);
				float sizeFactor = this.angleStep / 20.0f;
				piece.getPosition().x = sizeFactor * 0.1f * xOffset;
				piece.getPosition().y += 0.135f;
				piece.getPosition().z -= 0.425f;
				piece.getPosition().rotate(this.angleStep * 0.5f + angle, 0.0f, 1.0f, 0.0f);
				piece.positions[FogSettings.inverseParity].set(piece.getPosition());
				piece.velocities[0].rotate(this.angleStep * 0.5f + angle, 0.0f, 1.0f, 0.0f);
				piece.velocities[1].set(piece.velocities[0]);
				float scaleX = RandomUtils.nextScaledFloat(RandomSource.random, 0.2f, 0.085f);
				float scaleY = RandomUtils.nextScaledFloat(RandomSource.random, 0.2f, 0.085f);
				float scaleZ = RandomUtils.nextScaledFloat(RandomSource.random, 0.2f, 0.085f);
				// Gdx.gl30 is non-null only when OpenGL ES 3.0 is available, and only then are the
				// pieces' parts set to instanced drawing.
				if (Gdx.gl30 != null) {
					for (int j = 0; j < piece.parts.length; ++j) {
						if (piece.parts[j] != null) {
							piece.parts[j].enableInstancing();
						}
					}
				}
				
				piece.elapsed = 0f;
				piece.speed = RandomSource.random.nextFloat() + 0.5f;
				piece.scale.set(scaleX, scaleY, scaleZ);
				// Random spin rate in [0, 432) on each axis.
				piece.spinRateX = RandomSource.random.nextFloat() * 432.00003f;
				piece.spinRateY = RandomSource.random.nextFloat() * 432.00003f;
				piece.spinRateZ = RandomSource.random.nextFloat() * 432.00003f;
				piece.fallSpeed = 0f;
				piece.gravity = -1.6333334f;
				piece.setState(3);
				if (this.parts[slot].solidFlag == 0) {
					piece.parts[0].ambientColor.set(this.colorR * 0.71f, this.colorG * 0.71f, this.colorB * 0.71f);
					piece.parts[0].diffuseColor.set(this.colorR, this.colorG, this.colorB);
					piece.parts[0].specularColor.set(0.9f, 0.9f, 0.9f);
				} else {
					piece.parts[0].ambientColor.set(0.039215688f, 0.039215688f, 0.039215688f);
					piece.parts[0].diffuseColor.set(0.0627451f, 0.0627451f, 0.0627451f);
					piece.parts[0].specularColor.set(0.9f, 0.9f, 0.9f);
				}
			}
		}
		
		// Fewer glow particles on slower devices
		int maxAdditional;
		float fps = App.fpsSmoother.getValue();
		if (fps > 55.0f) {
			maxAdditional = 1500;
		} else if (fps > 50.0f) {
			maxAdditional = 900;
		} else if (fps > 45.0f) {
			maxAdditional = 650;
		} else if (fps > 40.0f) {
			maxAdditional = 450;
		} else if (fps > 35.0f) {
			maxAdditional = 300;
		} else {
			maxAdditional = 200;
		}
		
		// Clearing delayedStart hands both emitters over to updateBuffers, and a single 0.1 s
		// update advances them at once; on the large emitter the rate is replaced by the
		// frame-rate limit, so with a smoothed 52 fps it becomes 900.
		if (this.glowLarge[slot] != null) {
			this.glowLarge[slot].delayedStart = false;
			this.glowLarge[slot].setEmissionRate(maxAdditional);
			this.glowLarge[slot].update(0.1f);
		}
		
		if (this.glowSmall[slot] != null) {
			this.glowSmall[slot].delayedStart = false;
			this.glowSmall[slot].update(0.1f);
		}
	}
	
	/**
	 * Fills slot with a full array of pooled spark pieces: 18 per 20 degrees of slot plus 6, so 24
	 * at angleStep 20, and with OpenGL ES 3.0 24 × 1.35 = 32.4, truncated to 32. An existing array
	 * keeps its length and only its freed entries are refilled.
	 */
	private void ensureSparks(int slot) {
		if (this.sparkSlots[slot] == null) {
			int required = (int) (this.angleStep / 20.0f * 18.0f) + 6;
			if (Gdx.gl30 != null) {
				required = (int) ((float) required * 1.35f);
			}
			
			this.sparkSlots[slot] = new BlockPiece[required];
		}
		
		int count = this.sparkSlots[slot].length;
		
		for (int i = 0; i < count; ++i) {
			if (this.sparkSlots[slot][i] == null) {
				synchronized (FogSettings.m_blockPiecesPool) {
					this.sparkSlots[slot][i] = FogSettings.m_blockPiecesPool.obtain();
					// Marked unused until layoutSlot launches it.
					this.sparkSlots[slot][i].inUse = false;
				}
			}
		}
	}
	
	/**
	 * Interrupts each worker and waits at most 40 ms for it before dropping the reference, so with
	 * three workers this can block for up to 120 ms.
	 */
	private void stopThreads() {
		if (this.threads != null) {
			for (int i = 0; i < this.threads.length; ++i) {
				if (this.threads[i] != null) {
					this.threads[i].interrupt();
					
					try {
						this.threads[i].join(40L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					this.threads[i] = null;
				}
			}
			
			this.threads = null;
		}
		
	}
	
	// Updates every numWorkers-th slot starting at startIdx; returns how many effects are still alive.
	private int updateBuffers(int threadIndex, float delta, Camera cam, int startIdx, int numWorkers) {
		// The count includes effects that ended in this call and were freed, while emitters still
		// in delayedStart are left out; a worker exits once this returns 0 for its slots and the
		// ring is no longer the player's.
		int updatedCount = 0;
		int n;
		if (this.glowLarge != null) {
			n = this.glowLarge.length;
			
			// Visits slots startIdx, startIdx + numWorkers and so on, so the threads work on
			// disjoint slots; with 4 cores the stride is 4, the caller takes 0, 4, 8, 12, 16 and
			// worker 0 takes 1, 5, 9, 13, 17.
			for (int j = startIdx; j < n; j += numWorkers) {
				if (this.glowLarge[j] != null && !this.glowLarge[j].delayedStart) {
					++updatedCount;
					if (!this.glowLarge[j].update(delta)) {
						// Frees under the pool lock, since other threads obtain from and free into
						// the same pool.
						synchronized (FogSettings.diskParticlePoolA) {
							FogSettings.diskParticlePoolA.free(this.glowLarge[j]);
							this.glowLarge[j] = null;
						}
					}
				}
			}
		}
		
		if (this.glowSmall != null) {
			n = this.glowSmall.length;
			
			for (int j = startIdx; j < n; j += numWorkers) {
				if (this.glowSmall[j] != null && !this.glowSmall[j].delayedStart) {
					++updatedCount;
					if (!this.glowSmall[j].update(delta)) {
						synchronized (FogSettings.diskParticlePoolB) {
							FogSettings.diskParticlePoolB.free(this.glowSmall[j]);
							this.glowSmall[j] = null;
						}
					}
				}
			}
		}
		
		if (this.sparkSlots != null) {
			n = this.sparkSlots.length;
			
			for (int j = startIdx; j < n; j += numWorkers) {
				if (this.sparkSlots[j] != null) {
					int totalSpots = this.sparkSlots[j].length;
					int freeCount = 0;
					
					for (int k = 0; k < totalSpots; ++k) {
						if (this.sparkSlots[j][k] != null) {
							++updatedCount;
							// threadIndex is passed through to the piece; workers pass 0.
							if (!this.sparkSlots[j][k].animateAndRender(threadIndex, delta, cam)) {
								synchronized (FogSettings.m_blockPiecesPool) {
									FogSettings.m_blockPiecesPool.free(this.sparkSlots[j][k]);
									this.sparkSlots[j][k] = null;
								}
							}
						} else {
							++freeCount;
						}
					}
					
					// When every spark of a slot has been freed the array goes too, and
					// ensureSparks will build a fresh one.
					if (freeCount == this.sparkSlots[j].length) {
						this.sparkSlots[j] = null;
					}
				}
			}
		}
		
		return updatedCount;
	}
	
	/**
	 * Every call links the ring to the player's position again, sets both velocity slots to y = 1
	 * and resets phase and the solid countdowns. The first call also builds the ring: it clones
	 * the template part slotCount times, turns the copies apart, resets coins, colours the parts,
	 * marks solids and adds this ring's breakable count to FogSettings.m_breakableCount, which
	 * happens once per segment.
	 */
	@Override
	public void updateBounds() {
		this.segmentOffset = this.index - FogSettings.playerSegmentBase;
		int numberOfParts;
		if (!this.initialized) {
			this.initialized = true;
			numberOfParts = this.slotCount;
			// On entry parts holds only the template; slotCount copies of it replace it.
			ShadedModelInstance template = this.parts[0];
			this.parts = new ShadedModelInstance[numberOfParts];
			
			int n;
			for (n = 0; n < numberOfParts; ++n) {
				this.parts[n] = new ShadedModelInstance();
				this.parts[n].keepAssets = true;
				this.parts[n].modelMatrix.set(template.modelMatrix);
				this.parts[n].localMatrix.set(template.localMatrix);
				this.parts[n].inverseModelMatrix.set(template.inverseModelMatrix);
				this.parts[n].boundsLocal.set(template.boundsLocal);
				this.parts[n].boundsWorld.set(template.boundsWorld);
				this.parts[n].orientedBox.copyFrom(template.orientedBox);
				this.parts[n].visible = template.visible;
				this.parts[n].dirty = template.dirty;
				this.parts[n].lightingEnabled = template.lightingEnabled;
				this.parts[n].fogEnabled = template.fogEnabled;
				this.parts[n].colorMultState = template.colorMultState;
				this.parts[n].useColorVec = template.useColorVec;
				this.parts[n].useTextureShift = template.useTextureShift;
				this.parts[n].outlineState = template.outlineState;
				this.parts[n].outlineDotFactor = template.outlineDotFactor;
				this.parts[n].boundingRadius = template.boundingRadius;
				this.parts[n].radiusOffset = template.radiusOffset;
				this.parts[n].cameraDistSq = template.cameraDistSq;
				this.parts[n].rotationY = template.rotationY;
				this.parts[n].rotationX = template.rotationX;
				this.parts[n].rotationZ = template.rotationZ;
				this.parts[n].colorMultiplier = template.colorMultiplier;
				this.parts[n].textureShiftU = template.textureShiftU;
				this.parts[n].textureShiftV = template.textureShiftV;
				this.parts[n].textureShiftSpeedU = template.textureShiftSpeedU;
				this.parts[n].textureShiftSpeedV = template.textureShiftSpeedV;
				this.parts[n].node = this;
				this.parts[n].joinedTo = template.joinedTo;
				this.parts[n].translation.set(template.translation);
				this.parts[n].offset.set(template.offset);
				this.parts[n].scale.set(template.scale);
				this.parts[n].scaled = template.scaled;
				this.parts[n].alpha = template.alpha;
				this.parts[n].ambientColor.set(template.ambientColor);
				this.parts[n].diffuseColor.set(template.diffuseColor);
				this.parts[n].specularColor.set(template.specularColor);
				this.parts[n].specularAlpha = template.specularAlpha;
				this.parts[n].outlineColor.set(template.outlineColor);
				this.parts[n].materialMode = template.materialMode;
				this.parts[n].altAmbientColor.set(template.altAmbientColor);
				this.parts[n].altDiffuseColor.set(template.altDiffuseColor);
				this.parts[n].modelPath = template.modelPath;
				this.parts[n].secondaryMeshPath = template.secondaryMeshPath;
				this.parts[n].diffusePath = template.diffusePath;
				this.parts[n].bumpPath = template.bumpPath;
				this.parts[n].skinPath = template.skinPath;
				this.parts[n].shaderPath = template.shaderPath;
				this.parts[n].loaded = template.loaded;
				// Meshes, textures and the shader are taken from the asset manager only if they
				// are already loaded; otherwise the field is left unset.
				if (Assets.assetManager.isLoaded(this.parts[n].modelPath, InstancedMesh.class)) {
					this.parts[n].model = Assets.assetManager.get(this.parts[n].modelPath, InstancedMesh.class);
				}
				
				if (this.parts[n].diffusePath != null && Assets.assetManager.isLoaded(this.parts[n].diffusePath, Texture.class)) {
					this.parts[n].diffuseMap = Assets.assetManager.get(this.parts[n].diffusePath, Texture.class);
				}
				
				if (this.parts[n].bumpPath != null && Assets.assetManager.isLoaded(this.parts[n].bumpPath, Texture.class)) {
					this.parts[n].bumpMap = Assets.assetManager.get(this.parts[n].bumpPath, Texture.class);
				}
				
				if (this.parts[n].skinPath != null && Assets.assetManager.isLoaded(this.parts[n].skinPath, Texture.class)) {
					this.parts[n].skinMap = Assets.assetManager.get(this.parts[n].skinPath, Texture.class);
				}
				
				if (Assets.assetManager.isLoaded(this.parts[n].shaderPath, ShaderProgram.class)) {
					this.parts[n].shader = Assets.assetManager.get(this.parts[n].shaderPath, ShaderProgram.class);
				}
				
				if (this.parts[n].secondaryMeshPath != null && Assets.assetManager.isLoaded(this.parts[n].secondaryMeshPath, InstancedMesh.class)) {
					this.parts[n].secondaryMesh = Assets.assetManager.get(this.parts[n].secondaryMeshPath, InstancedMesh.class);
				}
			}
			
			this.glowLarge = new ParticleEmitter[numberOfParts];
			this.glowSmall = new ParticleEmitter[numberOfParts];
			this.sparkSlots = new BlockPiece[numberOfParts][];
			// Each part is turned lcv × 360 / slotCount further, 20 degrees apart at 18 slots.
			float angle = 360.0f / (float) this.slotCount;
			
			for (int lcv = 0; lcv < this.slotCount; ++lcv) {
				this.parts[lcv].solidFlag = 0;
				this.parts[lcv].rotationY += (float) lcv * angle;
			}
			
			super.updateBounds();
			if (this.coins != null) {
				// Coins are reset from the scene's coin model and marked as not taken.
				Coin coinTemplate = (Coin) FogSettings.m3DObjects.get(FogSettings.m_model_coin_idx);
				
				for (int i = 0; i < this.slotCount; ++i) {
					if (this.coins[i] != null) {
						this.coins[i].copyFrom(coinTemplate);
						this.coins[i].customParam = 0;
					}
				}
			}
			
			// applyPalette colours every part while all solidFlags are still 0. Solid slots are
			// then marked and set to grey, overriding that colour.
			this.applyPalette();
			if (this.solidSlots != null) {
				n = this.solidSlots.length;
				
				for (int j = 0; j < n; ++j) {
					// A repeated index is harmless, since solidCount counts parts, not entries.
					int hit = this.solidSlots[j];
					this.parts[hit].solidFlag = 1;
					this.parts[hit].ambientColor.x = 0.047058824f;
					this.parts[hit].ambientColor.y = 0.047058824f;
					this.parts[hit].ambientColor.z = 0.047058824f;
					this.parts[hit].diffuseColor.x = 0.1254902f;
					this.parts[hit].diffuseColor.y = 0.1254902f;
					this.parts[hit].diffuseColor.z = 0.1254902f;
					this.parts[hit].specularColor.x = 0.1882353f;
					this.parts[hit].specularColor.y = 0.1882353f;
					this.parts[hit].specularColor.z = 0.1882353f;
				}
			}
			
			this.solidCount = 0;
			n = this.parts.length;
			
			for (int i = 0; i < n; ++i) {
				if (this.parts[i].solidFlag == 1) {
					++this.solidCount;
				}
			}
			
			// With 18 slots and 3 distinct solid indices, 15 breaks are needed, and those 15 are
			// also added to the game-wide breakable total.
			this.remainingHits = this.slotCount - this.solidCount;
			FogSettings.m_breakableCount += this.remainingHits;
			this.slotTimers = new float[this.slotCount];
			if (Gdx.gl30 != null) {
				for (numberOfParts = 0; numberOfParts < this.parts.length; ++numberOfParts) {
					this.parts[numberOfParts].enableInstancing();
				}
			}
		}
		
		this.velocities[0].y = 1.0f;
		this.velocities[1].y = 1.0f;
		// With phase at -1, the next animateAndRender decides again whether this is the player's
		// ring.
		this.phase = -1;
		this.assignTimerOrder();
	}
	
	/**
	 * Hands the ring to the DecalManager only when the last animateAndRender marked it as drawn,
	 * then flushes every live spark and coin; always returns true.
	 */
	@Override
	public boolean flushDecals(float delta, RenderContext ctx) {
		int n;
		if (this.decalsPending) {
			((DecalManager) ctx).addDecals(this);
			this.decalsPending = false;
		}
		
		int spark;
		if (this.sparkSlots != null) {
			n = this.sparkSlots.length;
			
			for (int slot = 0; slot < n; ++slot) {
				if (this.sparkSlots[slot] != null) {
					int count = this.sparkSlots[slot].length;
					
					for (spark = 0; spark < count; ++spark) {
						if (this.sparkSlots[slot][spark] != null) {
							this.sparkSlots[slot][spark].flushDecals(delta, ctx);
						}
					}
				}
			}
		}
		
		if (this.coins != null) {
			n = this.coins.length;
			
			for (int i = 0; i < n; ++i) {
				if (this.coins[i] != null) {
					this.coins[i].flushDecals(delta, ctx);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Per-frame step: it settles phase and workers, runs the solid-slot countdown, wraps the
	 * angles, advances the grow and play states, follows the global rotation, updates effects
	 * across threads, carries coins round and rebuilds the transform. Always returns true.
	 */
	@Override
	public boolean animateAndRender(int threadIndex, float delta, Camera cam) {
		int lcv;
		
		// On becoming the player's ring, cpuCores - 1 daemon workers are started if none exist; on
		// a single core every update stays on this thread.
		if (this.index == FogSettings.playerSegmentBase && this.phase != 1) {
			this.phase = 1;
			if (App.cpuCores > 1 && this.threads == null) {
				Gdx.app.log("Game#011", "Prepare UpdateParticlesThread for objectID=" + this.index);
				this.threadCount = App.cpuCores - 1;
				this.syncGroup = new RandomSource.TraceLogger(this.threadCount);
				this.threads = new ParticleThread[this.threadCount];
				
				for (lcv = 0; lcv < this.threadCount; ++lcv) {
					this.threads[lcv] = new ParticleThread(lcv, this.syncGroup);
					this.threads[lcv].setDaemon(true);
					this.threads[lcv].start();
				}
			}
		} else if (this.index != FogSettings.playerSegmentBase && this.phase != 0) {
			// The workers are left running; each exits on its own once its slots are empty, and
			// the prune below drops the ones that have ended.
			this.phase = 0;
		}
		
		int n;
		if (this.phase == 1) {
			// Each second of countdown takes one solid slot's emitters and sparks from the pools
			// ahead of the final shatter, and layoutSlot later reuses them.
			if (this.finishedFlag == 0) {
				n = this.parts.length;
				int finishedCount = 0;
				
				for (int i = 0; i < n; ++i) {
					if (this.parts[i].solidFlag == 1) {
						++finishedCount;
						this.slotTimers[i] -= delta;
						if (this.slotTimers[i] < 0.0f && this.slotTimers[i] > -100.0f) {
							// -111 is below -100, so this slot never enters the window again.
							this.slotTimers[i] = -111.0f;
							// finishedCount reaches solidCount only at the last solid slot, whose
							// timer is the largest. Setting finishedFlag stops this scan for good.
							if (finishedCount == this.solidCount) {
								this.finishedFlag = 1;
							}
							
							if (this.glowLarge != null && this.glowLarge[i] == null) {
								synchronized (FogSettings.diskParticlePoolA) {
									this.glowLarge[i] = FogSettings.diskParticlePoolA.obtain();
									this.glowLarge[i].delayedStart = true;
								}
							}
							
							if (this.glowSmall != null && this.glowSmall[i] == null) {
								synchronized (FogSettings.diskParticlePoolB) {
									this.glowSmall[i] = FogSettings.diskParticlePoolB.obtain();
									this.glowSmall[i].delayedStart = true;
								}
							}
							
							this.ensureSparks(i);
						}
					}
				}
			}
		} else if (this.threads != null) {
			// Counts the workers still alive and forgets the ring's thread array once none is.
			n = 0;
			
			for (int i = 0; i < this.threads.length; ++i) {
				if (this.threads[i] != null) {
					if (!this.threads[i].isAlive()) {
						this.threads[i] = null;
					} else {
						++n;
					}
				}
			}
			
			if (n == 0) {
				this.threads = null;
			}
		}
		
		this.savePrevious(delta);
		// turns and angles are pulled back into (-360, 360) by one step, then both parity slots
		// are made equal.
		if (this.turns[FogSettings.parity] >= 360f) {
			this.turns[FogSettings.parity] -= 360f;
		} else if (this.turns[FogSettings.parity] <= -360f) {
			this.turns[FogSettings.parity] += 360f;
		}
		
		if (this.angles[FogSettings.parity] >= 360f) {
			this.angles[FogSettings.parity] -= 360f;
		} else if (this.angles[FogSettings.parity] <= -360f) {
			this.angles[FogSettings.parity] += 360f;
		}
		
		this.turns[FogSettings.inverseParity] = this.turns[FogSettings.parity];
		this.angles[FogSettings.inverseParity] = this.angles[FogSettings.parity];
		switch (this.state) {
			case 0:
			case 1:
				this.active = true;
				this.state = 2;
				// A new ring starts at 1% scale and records its angle, so it keeps its own offset
				// from the global rotation.
				this.scale.set(0.01f, 0.01f, 0.01f);
				this.angleOffset = this.angles[FogSettings.parity];
				break;
			case 2:
				// Grows by 1.5 per second, going from 0.01 to full size in about 0.66 s.
				this.scale.add(delta * 1.5f, delta * 1.5f, delta * 1.5f);
				if (this.scale.x >= 1.0f) {
					this.scale.set(1.0f, 1.0f, 1.0f);
					this.state = 3;
					// A random horizontal unit direction; (0.3, 0, -0.4), for example, becomes
					// (0.6, 0, -0.8).
					this.velocities[FogSettings.inverseParity].x = 0.5f - RandomSource.random.nextFloat();
					this.velocities[FogSettings.inverseParity].y = 0.0f;
					this.velocities[FogSettings.inverseParity].z = 0.5f - RandomSource.random.nextFloat();
					this.velocities[FogSettings.inverseParity].nor();
					n = this.coins == null ? 0 : this.coins.length;
					
					for (lcv = 0; lcv < n; ++lcv) {
						if (this.coins[lcv] != null) {
							// Coins sit 0.34 from the axis at the middle of their slot; slot 2
							// with ring angle 0 and step 20 is at 2 × 20 + 10 = 50 degrees.
							this.coins[lcv].positions[FogSettings.parity].set(0.0f, this.positions[FogSettings.inverseParity].y + this.bounds.getCenterY(), -0.34f);
							this.coins[lcv].positions[FogSettings.parity].rotate(this.angles[FogSettings.parity] + (float) lcv * this.angleStep + this.angleStep * 0.5f, 0.0f, 1.0f, 0.0f);
							this.coins[lcv].positions[FogSettings.inverseParity].set(this.coins[lcv].positions[FogSettings.parity]);
							this.coins[lcv].setState(2);
						}
					}
				}
				break;
			case 3:
				if (this.remainingHits == 0) {
					// Moving to -1 makes this block run only once; reset restores the count.
					--this.remainingHits;
					n = this.parts.length;
					int shatteredCount = 0;
					
					for (lcv = 0; lcv < n; ++lcv) {
						// Hits never hide solid parts, so they are shattered here together with
						// their bursts and coins.
						if (this.parts[lcv].solidFlag == 1) {
							++shatteredCount;
							this.parts[lcv].visible = false;
							this.layoutSlot(lcv, this.angles[FogSettings.parity] + (float) lcv * this.angleStep);
							if (this.coins != null && this.coins[lcv] != null && this.coins[lcv].customParam == 0) {
								this.coins[lcv].customParam = 1;
								this.coins[lcv].pickUp();
							}
						}
					}
					
					if (shatteredCount != 0) {
						Assets.playBlockBreak(-1);
						App.vibrateLong();
					}
					
					ArrayList<SceneModelBase> scene = FogSettings.m3DObjects;
					((TubeObject) scene.get(FogSettings.m_model_tube_idx)).startPulse();
					// Raising the base passes the player phase on to the next ring from the next
					// frame.
					++FogSettings.playerSegmentBase;
					if (GameState.soundOn) {
						Sound sound = Assets.tubePassedSound;
						if (sound != null) {
							// libGDX Sound.play with volume 1, pitch 0.5 and pan 0.
							sound.play(1.0f, 0.5f, 0.0f);
						}
					}
					
					// An interstitial is requested when exactly one scene object lies past the new
					// base.
					if (scene.size() - FogSettings.playerSegmentBase == 1) {
						App.requestInterstitial(5);
					}
				}
				
				// Runs the burst that registerHit queued.
				if (this.pendingSlot >= 0) {
					this.layoutSlot(this.pendingSlot, this.pendingAngle);
					this.pendingSlot = -1;
				}
				
				if (this.swingIndex >= 0) {
					this.swingTimer -= delta;
					// The swing splits its motion between x and z by angleStep / 90; at 20 degrees
					// x gets 0.22 of it and z 0.78, so at speed 0.3 the part moves about 0.008 in
					// x and 0.028 in z over the outward 0.12 s.
					float xShare = this.angleStep / 90.0f;
					float zShare = 1.0f - xShare;
					if (this.swingTimer > 0.12f) {
						this.parts[this.swingIndex].offset.x = xShare * this.swingDirection * delta + this.parts[this.swingIndex].offset.x;
						this.parts[this.swingIndex].offset.z = zShare * this.swingDirection * delta + this.parts[this.swingIndex].offset.z;
					} else {
						this.parts[this.swingIndex].offset.x -= xShare * this.swingDirection * delta;
						this.parts[this.swingIndex].offset.z -= zShare * this.swingDirection * delta;
						// At the end the offset is set to exactly 0, so uneven frame steps leave
						// no drift.
						if (this.swingTimer <= 0f) {
							this.parts[this.swingIndex].offset.x = 0f;
							this.parts[this.swingIndex].offset.z = 0f;
							this.swingIndex = -1;
						}
					}
				}
		}
		
		// The ring angle follows FogSettings.m_rotation, plus the offset recorded when growing
		// began.
		float angle = FogSettings.m_rotation + this.angleOffset;
		if (angle >= 360f) {
			angle -= 360f;
		} else if (angle <= -360f) {
			angle += 360f;
		}
		
		this.angles[FogSettings.inverseParity] = angle;
		// The main thread and each worker thread update every (threadCount + 1)-th slot
		n = this.threadCount + 1;
		if (this.threads != null) {
			for (lcv = 0; lcv < this.threadCount; ++lcv) {
				if (this.threads[lcv] != null) {
					this.threads[lcv].deltaTime = delta;
					this.threads[lcv].stride = n;
					this.threads[lcv].mode = this.phase;
				}
			}
			
			// Workers are given delta, stride and phase before being woken; this thread takes the
			// first slot of each stride.
			this.syncGroup.sendWakeup();
		}
		
		this.updateBuffers(threadIndex, delta, cam, 0, n);
		if (this.threads != null) {
			// Waits up to 200 ms for the workers; on failure the barrier log is reported, the
			// workers are stopped and every slot goes back to this thread.
			int errorCode = this.syncGroup.waitDone(200L);
			if (errorCode != 0) {
				App.logEvent("deadlock2", new String[]{"thread_count", "synchronizer"}, new Object[]{this.threadCount, this.syncGroup.dumpMessages("[Particles.m_synchro]\r\n")});
				this.threadCount = 0;
				this.stopThreads();
			}
		}
		
		if (this.coins != null) {
			n = this.coins.length;
			
			for (lcv = 0; lcv < n; ++lcv) {
				if (this.coins[lcv] != null) {
					// Only coins not yet taken are carried round with the ring, 0.33 from the
					// axis.
					if (this.coins[lcv].customParam == 0) {
						this.coins[lcv].positions[FogSettings.parity].x = 0f;
						this.coins[lcv].positions[FogSettings.parity].z = -0.33f;
						this.coins[lcv].positions[FogSettings.parity].rotate(this.angles[FogSettings.parity] + (float) lcv * this.angleStep + this.angleStep * 0.5f, 0f, 1f, 0f);
						this.coins[lcv].positions[FogSettings.inverseParity].set(this.coins[lcv].positions[FogSettings.parity]);
					}
					
					this.coins[lcv].animateAndRender(threadIndex, delta, cam);
				}
			}
		}
		
		// The transform is built in order: a rotation about Y by the ring angle, then the
		// translation, then the scale.
		this.transform.idt();
		this.transform.rotateRad(0.0F, 1.0F, 0.0F, this.angles[FogSettings.inverseParity] * MathUtils.degreesToRadians);
		this.transform.translate(this.positions[FogSettings.inverseParity].x, this.positions[FogSettings.inverseParity].y, this.positions[FogSettings.inverseParity].z);
		this.transform.scale(this.scale.x, this.scale.y, this.scale.z);
		this.updateParts(delta);
		// Only segments in states 2 to 6 whose reduced bounding sphere is in view are drawn.
		// Drawing also queues decals for the next flushDecals.
		if (this.state < 7 && App.perspCamera.frustum.sphereInFrustumWithoutNearFar(this.positions[FogSettings.inverseParity], this.radius * 0.3f) && this.state >= 2) {
			this.decalsPending = true;
			n = this.parts.length;
			
			for (lcv = 0; lcv < n; ++lcv) {
				this.parts[lcv].updateLightDirection(cam);
			}
		}
		
		return true;
	}
	
	/**
	 * Copies the parity slot of position and velocity into the inverse-parity slot and stores the
	 * same velocity in prevVelocities, as the starting point for this frame; delta is not used.
	 */
	@Override
	public void savePrevious(float delta) {
		this.positions[FogSettings.inverseParity].x = this.positions[FogSettings.parity].x;
		this.positions[FogSettings.inverseParity].y = this.positions[FogSettings.parity].y;
		this.positions[FogSettings.inverseParity].z = this.positions[FogSettings.parity].z;
		this.velocities[FogSettings.inverseParity].x = this.velocities[FogSettings.parity].x;
		this.velocities[FogSettings.inverseParity].y = this.velocities[FogSettings.parity].y;
		this.velocities[FogSettings.inverseParity].z = this.velocities[FogSettings.parity].z;
		this.prevVelocities[FogSettings.inverseParity].x = this.velocities[FogSettings.parity].x;
		this.prevVelocities[FogSettings.inverseParity].y = this.velocities[FogSettings.parity].y;
		this.prevVelocities[FogSettings.inverseParity].z = this.velocities[FogSettings.parity].z;
	}
	
	/**
	 * Interrupts and briefly joins the workers first, then returns every emitter and spark to its
	 * pool and clears the references.
	 */
	@Override
	public void dispose() {
		super.dispose();
		this.stopThreads();
		int count;
		if (this.glowLarge != null) {
			count = this.glowLarge.length;
			
			for (int i = 0; i < count; ++i) {
				if (this.glowLarge[i] != null) {
					synchronized (FogSettings.diskParticlePoolA) {
						FogSettings.diskParticlePoolA.free(this.glowLarge[i]);
						this.glowLarge[i] = null;
					}
				}
			}
		}
		
		if (this.glowSmall != null) {
			count = this.glowSmall.length;
			
			for (int i = 0; i < count; ++i) {
				if (this.glowSmall[i] != null) {
					synchronized (FogSettings.diskParticlePoolB) {
						FogSettings.diskParticlePoolB.free(this.glowSmall[i]);
						this.glowSmall[i] = null;
					}
				}
			}
		}
		
		if (this.sparkSlots != null) {
			int n;
			// The pool lock is held for the whole loop rather than once per piece.
			synchronized (FogSettings.m_blockPiecesPool) {
				n = this.sparkSlots.length;
				
				for (int slot = 0; slot < n; ++slot) {
					if (this.sparkSlots[slot] != null) {
						int sparkCount = this.sparkSlots[slot].length;
						
						for (int spark = 0; spark < sparkCount; ++spark) {
							if (this.sparkSlots[slot][spark] != null) {
								FogSettings.m_blockPiecesPool.free(this.sparkSlots[slot][spark]);
								this.sparkSlots[slot][spark] = null;
							}
						}
						
						this.sparkSlots[slot] = null;
					}
				}
			}
			
			this.sparkSlots = null;
		}
		
	}
	
	/**
	 * Works out the ring colour from FogSettings.m_mainColor and the ring's offset from the
	 * player, then recolours the breakable parts and every live emitter and spark. Per level the
	 * smallest channel shifts by r, the middle one by g and the largest by b: main (0.2, 0.4, 0.8)
	 * with variant 1 at level 2 gives (0.21, 0.7, 0.81).
	 */
	@Override
	public void applyPalette() {
		// Under variant 1 the level is the raw offset from the player, so it grows with distance.
		int level = this.segmentOffset;
		this.colorR = FogSettings.m_mainColor.r;
		this.colorG = FogSettings.m_mainColor.g;
		this.colorB = FogSettings.m_mainColor.b;
		if (FogSettings.m_tubeVariant != 0) {
			float r;
			float g;
			float b;
			if (FogSettings.m_tubeVariant == 1) {
				g = 0.15f;
				b = 0.005f;
				r = 0.005f;
			} else {
				// Other variants only alternate between offset 0 and 1. Java's % keeps the sign,
				// so a negative segmentOffset gives -1 and reverses the shift.
				level %= 2;
				g = 0.21f;
				b = -0.05f;
				r = 0.05f;
			}
			
			if (this.colorR < this.colorG) {
				if (this.colorR < this.colorB) {
					if (this.colorG < this.colorB) {
						this.colorR += r * (float) level;
						this.colorG += g * (float) level;
						this.colorB += b * (float) level;
					} else {
						this.colorR += r * (float) level;
						this.colorB += g * (float) level;
						this.colorG += b * (float) level;
					}
				} else {
					this.colorB += r * (float) level;
					this.colorR += g * (float) level;
					this.colorG += b * (float) level;
				}
			} else if (this.colorR < this.colorB) {
				this.colorG += r * (float) level;
				this.colorR += g * (float) level;
				this.colorB += b * (float) level;
			} else if (this.colorG < this.colorB) {
				this.colorG += r * (float) level;
				this.colorB += g * (float) level;
				this.colorR += b * (float) level;
			} else {
				this.colorB += r * (float) level;
				this.colorG += g * (float) level;
				this.colorR += b * (float) level;
			}
		}
		
		// Reflect components that left the [0, 1] range back into it
		if (this.colorR > 1.0f) {
			// 1.3 becomes 0.7; 2.3 becomes -0.3 here and then 0.3 in the sign step below.
			this.colorR = 1.0f - (this.colorR - 1.0f);
		}
		
		if (this.colorG > 1.0f) {
			this.colorG = 1.0f - (this.colorG - 1.0f);
		}
		
		if (this.colorB > 1.0f) {
			this.colorB = 1.0f - (this.colorB - 1.0f);
		}
		
		if (this.colorR < 0.0f) {
			this.colorR = -this.colorR;
		}
		
		if (this.colorG < 0.0f) {
			this.colorG = -this.colorG;
		}
		
		if (this.colorB < 0.0f) {
			this.colorB = -this.colorB;
		}
		
		int count = this.parts.length;
		
		int i;
		for (i = 0; i < count; ++i) {
			// Solid parts keep the grey they were given in updateBounds.
			if (this.parts[i].solidFlag == 0) {
				// Ambient is the diffuse colour at 0.58 for red and blue and 0.5 for green.
				this.parts[i].ambientColor.set(this.colorR * 0.58f, this.colorG * 0.5f, this.colorB * 0.58f);
				this.parts[i].diffuseColor.set(this.colorR, this.colorG, this.colorB);
				this.parts[i].specularColor.set(0.7f, 0.7f, 0.7f);
			}
		}
		
		if (this.glowLarge != null) {
			count = this.glowLarge.length;
			
			for (i = 0; i < count; ++i) {
				if (this.glowLarge[i] != null) {
					this.glowLarge[i].startColors[0].set(this.colorR, this.colorG, this.colorB, 0.7f);
					this.glowLarge[i].colorRanges[0].set(this.colorR * 0.25f, this.colorG * 0.25f, this.colorB * 0.25f, 0.3f);
					this.glowLarge[i].endColors[0].set(this.glowLarge[i].startColors[0].r, this.glowLarge[i].startColors[0].g, this.glowLarge[i].startColors[0].b, 0f);
				}
			}
		}
		
		if (this.glowSmall != null) {
			count = this.glowSmall.length;
			
			for (i = 0; i < count; ++i) {
				if (this.glowSmall[i] != null) {
					this.glowSmall[i].startColors[0].set(this.colorR, this.colorG, this.colorB, 0.45f);
					this.glowSmall[i].colorRanges[0].set(0.0F, 0.0F, 0.0F, 0.05f);
					this.glowSmall[i].endColors[0].set(this.glowSmall[i].startColors[0].r, this.glowSmall[i].startColors[0].g, this.glowSmall[i].startColors[0].b, 0.0f);
				}
			}
		}
		
		int j;
		if (this.sparkSlots != null) {
			count = this.sparkSlots.length;
			
			for (i = 0; i < count; ++i) {
				if (this.sparkSlots[i] != null) {
					j = this.sparkSlots[i].length;
					
					for (int lcv = 0; lcv < j; ++lcv) {
						if (this.sparkSlots[i][lcv] != null) {
							this.sparkSlots[i][lcv].parts[0].ambientColor.set(this.colorR * 0.71f, this.colorG * 0.71f, this.colorB * 0.71f);
							this.sparkSlots[i][lcv].parts[0].diffuseColor.set(this.colorR, this.colorG, this.colorB);
							this.sparkSlots[i][lcv].parts[0].specularColor.set(0.9f, 0.9f, 0.9f);
						}
					}
				}
			}
		}
		
		// With phase at -1, the next animateAndRender checks again for the player phase and the
		// worker setup.
		this.phase = -1;
	}
	
	/**
	 * Tests the slot at 360 degrees when ballZ is negative and at 180 otherwise. It returns 0/1 for
	 * a break, 4/5 for a solid hit and 2/3 for a miss. The first slot that yields a hit decides.
	 */
	public int checkHit(float ballZ) {
		int n;
		int slot;
		if (ballZ < 0f) {
			n = this.parts.length;
			
			for (slot = 0; slot < n; ++slot) {
				int verdict = this.findHitSlot(slot, 360.0F, 5.0F);
				if (verdict == 1) {
					// Only breaks lower remainingHits; solid hits and misses leave it as it is.
					--this.remainingHits;
					return 0;
				}
				
				if (verdict == 2) {
					return 4;
				}
			}
			
			return 2;
		} else {
			n = this.parts.length;
			
			for (slot = 0; slot < n; ++slot) {
				int verdict = this.findHitSlot(slot, 180.0F, 5.0F);
				if (verdict == 1) {
					--this.remainingHits;
					return 1;
				}
				
				if (verdict == 2) {
					return 5;
				}
			}
			
			return 3;
		}
	}
	
	/**
	 * Makes the ring ready for another try: every part is shown again, coins are put back as not
	 * taken, the break count and countdowns are restored, and state 2 is set.
	 */
	public void reset() {
		int count = this.parts.length;
		
		for (int i = 0; i < count; ++i) {
			this.parts[i].visible = true;
			if (this.coins != null && this.coins[i] != null) {
				this.coins[i].customParam = 0;
				this.coins[i].state = 2;
			}
		}
		
		this.remainingHits = this.slotCount - this.solidCount;
		this.phase = -1;
		this.assignTimerOrder();
		// At full scale, state 2 passes to state 3 on the next frame, which picks a new drift
		// direction and places the coins again.
		this.state = 2;
	}
	
	/**
	 * Worker thread: each time the barrier wakes it, it updates its own stride of slots with the
	 * delta the ring left for it.
	 */
	private class ParticleThread extends Thread {
		/**
		 * Written by the ring's thread before each wakeup and read here, hence volatile.
		 */
		volatile RandomSource.TraceLogger syncGroup;
		volatile int threadIndex = -1;
		volatile float deltaTime;
		volatile int stride;
		volatile int mode;
		
		public ParticleThread(int index, RandomSource.TraceLogger coord) {
			this.threadIndex = index;
			this.syncGroup = coord;
			this.deltaTime = 0.0F;
		}
		
		@Override
		public void run() {
			try {
				do {
					this.syncGroup.addMessage("*** start working ***");
					// Exits when a real update finds nothing alive in its slots and the ring is no
					// longer the player's; a zero delta skips the update altogether.
					if (this.deltaTime > 0.0F && TubeSegment.this.updateBuffers(0, this.deltaTime, App.perspCamera, this.threadIndex + 1, this.stride) == 0 && this.mode != 1) {
						this.syncGroup.sendDone();
						break;
					}
					
					// Cleared so that a later wakeup with no new delta does no update.
					this.deltaTime = 0.0F;
				} while (this.syncGroup.sendDoneAndWait() == 0);
			} catch (Exception ex) {
				String trace = ex.toString() + "\n";
				
				StackTraceElement[] stackTrace = ex.getStackTrace();
				if (stackTrace != null) {
					for (int i = 0; i < stackTrace.length; ++i) {
						trace += stackTrace[i] + "\n";
					}
				}
				
				ex.printStackTrace();
				// The trace goes into the barrier's message log, which the main thread dumps when
				// waitDone reports a failure.
				this.syncGroup.addMessage("Extra ParticlesThread [" + this.threadIndex + "]: Got Exception: " + trace);
			}
			
			// Reached both after the exit break and after an exception, so the barrier's wait
			// counter is lowered on either path.
			this.syncGroup.decrementWaitCounter();
			this.syncGroup.addMessage("Extra ParticlesThread [" + this.threadIndex + "]: exit");
		}
	}
}
