/*
 * Simulates a reusable pool of libGDX 3D particles with optional decals, animations and position
 * trails. start sizes the pool from duration and emission rate and turns each decal toward
 * App.perspCamera. update then ages live particles, moves them and steps their gravity, colour,
 * scale and rotation, and refills dead slots at the emission rate through spawnParticle, which
 * rolls each particle's starting state from the emitter's ranges. Slots are never freed: a
 * particle counts as dead once its life is zero or below, and spawn and reset work on the same
 * pool. A static scratch vector is shared by every instance for temporary direction and projection
 * math.
 */
package com.vellelia.game11;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

import app.graphics.RandomUtils;

import java.lang.reflect.Array;

public class ParticleEmitter {
  private static Vector3 scratch = new Vector3();
  public Particle[] particles;
  public int motionType;
  /**
   * Particles emitted per second; together with duration it also fixes the pool size.
   */
  float emissionRate;
  float gravityStart;
  float gravityEnd;
  float[] weights;
  int particleCount;
  /**
   * Upper bound passed with 0 to RandomUtils.nextScaledFloat to draw each particle's life in
   * seconds.
   */
  float duration;
  /**
   * -1000 means no time limit. Any other value counts down in update, and once it drops below 0
   * emission stops.
   */
  float remainingTime;
  boolean randomDirection;
  /**
   * When set, update emits nothing new, but live particles keep moving.
   */
  boolean complete;
  Vector3 wander;
  Vector3 spread;
  Vector3 minOffset;
  Vector3 velocity;
  Vector3 position;
  Vector3 initialDirection;
  Vector3 randomVelocity;
  Vector3 gravityDirection;
  /**
   * Carries fractional emissions between frames. At rate 30 and delta 0.016 each frame adds 0.48:
   * 0.48, 0.96, then 1.44 emits one particle and keeps 0.44.
   */
  private float emitAccumulator;
  /**
   * Reset at the start of each update, then counts live particles plus any spawned during that
   * call.
   */
  private int aliveCount;
  float scaleMin;
  float scaleRange;
  float speedMin;
  float speedRange;
  /**
   * Selects the spawn offset mode that pushes particles at least minOffset away from the emitter.
   */
  boolean clampedSpread;
  Color[] colorRanges;
  Color[] endColors;
  float rotationSpeedRange;
  Color[] startColors;
  float endScale;
  int colorCount;
  /**
   * When set, start leaves slot 0 dead instead of spawning it at once.
   */
  boolean delayedStart;
  int trailLength;
  public boolean screenSpace;
  /**
   * Cycles through 0..10, incremented once per update.
   */
  int frameCounter;
  /**
   * When set, each animation frame is also pushed into the particle's decal.
   */
  public boolean useTextureRegion;

  static {
    new Vector3();
    new Vector3();
  }

  /**
   * The third argument sizes the weight and colour tables. colorCount is stored as is and must
   * not exceed it, since spawnParticle reads weights up to colorCount. All weights start at 1, so
   * every colour entry is equally likely.
   */
  ParticleEmitter(int trailLength, int colorCount, int tableSize) {
    this.emissionRate = 1.0f;
    this.gravityStart = 0.0f;
    this.gravityEnd = 0.0f;
    this.weights = null;
    this.particleCount = 0;
    this.duration = 1.0f;
    this.remainingTime = -1000.0f;
    this.randomDirection = true;
    this.complete = false;
    this.useTextureRegion = false;
    this.emitAccumulator = 0.0f;
    this.aliveCount = 0;
    this.scaleMin = 1.0f;
    this.scaleRange = 0.0f;
    this.speedMin = 0.0f;
    this.speedRange = 0.0f;
    this.clampedSpread = false;
    this.colorRanges = null;
    this.endColors = null;
    this.endScale = 1.0f;
    this.frameCounter = 0;
    this.trailLength = 0;
    this.motionType = 0;
    this.screenSpace = true;
    this.delayedStart = false;
    this.particles = null;
    this.rotationSpeedRange = 0.0f;
    this.trailLength = trailLength;
    this.position = new Vector3(0.0f, 0.0f, 0.0f);
    this.spread = new Vector3(0.0f, 0.0f, 0.0f);
    this.wander = new Vector3(0.0f, 0.0f, 0.0f);
    this.minOffset = new Vector3(0.0f, 0.0f, 0.0f);
    this.velocity = new Vector3(0.0f, 0.0f, 0.0f);
    this.initialDirection = new Vector3(0.0f, 0.0f, 0.0f);
    this.randomVelocity = new Vector3(0.0f, 0.0f, 0.0f);
    this.gravityDirection = new Vector3(0.0f, 0.0f, 0.0f);
    this.colorCount = colorCount;
    this.weights = new float[tableSize];
    this.startColors = new Color[tableSize];
    this.colorRanges = new Color[tableSize];
    this.endColors = new Color[tableSize];
    for (int i = 0; i < tableSize; i++) {
      this.weights[i] = 1.0f;
      this.startColors[i] = new Color();
      this.colorRanges[i] = new Color();
      this.endColors[i] = new Color();
    }
  }

  ParticleEmitter() {
    this(0, 1, 1);
  }

  public void start(float duration, TextureRegion[] images) {
    // Enough slots for every particle alive at full rate, plus one. Duration 2 and rate 10 give 21
    // slots.
    this.particleCount = (int) ((this.duration + 0.0f) * this.emissionRate) + 1;
    this.particles = null;
    this.particles = new Particle[this.particleCount];
    // Unit vector from the emitter to the camera, used with the camera's up vector to orient each
    // decal.
    Vector3 dir = scratch;
    Vector3 cameraPosition = App.perspCamera.position;
    dir.x = cameraPosition.x - this.position.x;
    dir.y = cameraPosition.y - this.position.y;
    dir.z = cameraPosition.z - this.position.z;
    dir.nor();
    for (int i = 0; i < this.particleCount; i++) {
      this.particles[i] = new Particle(this.trailLength);

      if (this.particles[i].decal != null) {
        this.particles[i].decal.setBlending(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        this.particles[i].decal.setRotation(dir, App.perspCamera.up);
      }
    }
    // The first particle appears on the same frame unless delayedStart holds it back.
    if (this.particleCount > 0 && !this.delayedStart) {
      spawnParticle(0);
    }
  }

  /**
   * Reinitialises slot i. All per-second rates are scaled by ifl = 1/life, so colour, scale and
   * gravity reach their end values just as life runs out.
   */
  void spawnParticle(int i) {
    this.particles[i].life = RandomUtils.nextScaledFloat(RandomSource.random, 0.0f, this.duration);
    // With life 0.5, ifl is 2, so an alpha going from 1 to 0 gets a delta of -2 per second and
    // reaches 0 after 0.5 seconds.
    float ifl = 1.0f / this.particles[i].life;
    float totalWeight = 0.0f;
    // Weighted pick. With weights {1,3}, total 4 and a roll of 2.5, the running sums are 1 then 4,
    // so index 1 wins. Setting w to colorCount ends the loop. If nothing wins, index 0 is used.
    for (int w = 0; w < this.colorCount; w++) {
      totalWeight += this.weights[w];
    }
    float weight = MathUtils.random(totalWeight);
    int ind = 0;
    float currentWeight = 0.0f;
    int w = 0;
    while (w < this.colorCount) {
      currentWeight += this.weights[w];
      if (weight < currentWeight) {
        ind = w;
        w = this.colorCount;
      }
      w++;
    }
    Particle p = this.particles[i];
    Color color = p.color;
    // Each channel is its start value plus a random fraction of its range, then clamped, so the
    // deltas below start from the clamped colour.
    color.a = this.startColors[ind].a + (RandomSource.random.nextFloat() * this.colorRanges[ind].a);
    color.r = this.startColors[ind].r + (RandomSource.random.nextFloat() * this.colorRanges[ind].r);
    color.g = this.startColors[ind].g + (RandomSource.random.nextFloat() * this.colorRanges[ind].g);
    color.b = this.startColors[ind].b + (RandomSource.random.nextFloat() * this.colorRanges[ind].b);
    this.particles[i].color.clamp();
    Color colorDelta = p.colorDelta;
    colorDelta.a = (this.endColors[ind].a - p.color.a) * ifl;
    colorDelta.r = (this.endColors[ind].r - p.color.r) * ifl;
    colorDelta.g = (this.endColors[ind].g - p.color.g) * ifl;
    colorDelta.b = (this.endColors[ind].b - p.color.b) * ifl;
    p.scale = this.scaleMin + (RandomSource.random.nextFloat() * this.scaleRange);
    p.scaleRate = (this.endScale - p.scale) * ifl;
    // gravityRate moves gravity toward gravityEnd*9.8 by the end of life.
    p.gravity = RandomUtils.nextScaledFloat(RandomSource.random, 0.0f, this.gravityStart * 9.8f);
    p.gravityRate = ((this.gravityEnd * 9.8f) - p.gravity) * ifl;
    // Every particle starts at the emitter, then gets a spawn offset.
    this.particles[i].position.x = this.position.x;
    this.particles[i].position.y = this.position.y;
    this.particles[i].position.z = this.position.z;
    // Unclamped offsets are at most half of spread on each axis. In random-direction mode they are
    // also scaled by one component of a random unit vector.
    if (!this.clampedSpread) {
      if (this.randomDirection) {
        scratch.setToRandomDirection().nor();
        p.position.x += (0.5f - RandomSource.random.nextFloat()) * this.spread.x * scratch.x;
        p.position.y += (0.5f - RandomSource.random.nextFloat()) * this.spread.y * scratch.y;
        p.position.z += (0.5f - RandomSource.random.nextFloat()) * this.spread.z * scratch.z;
      } else {
        p.position.x += this.spread.x * (0.5f - RandomSource.random.nextFloat());
        p.position.y += this.spread.y * (0.5f - RandomSource.random.nextFloat());
        p.position.z += this.spread.z * (0.5f - RandomSource.random.nextFloat());
      }
    } else if (this.randomDirection) {
      scratch.setToRandomDirection().nor();
      p.position.x += (0.5f - RandomSource.random.nextFloat()) * this.spread.x * this.minOffset.x * scratch.x;
      p.position.y += (0.5f - RandomSource.random.nextFloat()) * this.spread.y * this.minOffset.y * scratch.y;
      p.position.z += (0.5f - RandomSource.random.nextFloat()) * this.spread.z * this.minOffset.z * scratch.z;
    } else {
      // Pushes each axis outward by minOffset. With spread.x 2 and a roll of 0.2, x1 is 0.6, and
      // minOffset.x 0.5 gives 1.1. An x1 of -0.6 gives -1.1, and an x1 of exactly 0 goes to the
      // negative side.
      float x1 = ((0.5f - RandomSource.random.nextFloat()) * this.spread.x);
      float y1 = ((0.5f - RandomSource.random.nextFloat()) * this.spread.y);
      float z1 = ((0.5f - RandomSource.random.nextFloat()) * this.spread.z);
      p.position.x += x1 > 0.0f ? x1 + this.minOffset.x : x1 - this.minOffset.x;
      p.position.y += y1 > 0.0f ? y1 + this.minOffset.y : y1 - this.minOffset.y;
      p.position.z += z1 > 0.0f ? z1 + this.minOffset.z : z1 - this.minOffset.z;
    }
    // One factor is shared by all axes, so this shift always lies along the line of the wander
    // vector.
    float wanderFactor = 0.5f - RandomSource.random.nextFloat();
    p.position.x += this.wander.x * wanderFactor;
    p.position.y += this.wander.y * wanderFactor;
    p.position.z += this.wander.z * wanderFactor;
    // Mode 0 jitters initialDirection by randomVelocity, normalises it and scales it to a speed in
    // [speedMin, speedMin + speedRange).
    if (this.motionType == 0) {
      this.particles[i].velocity.x = this.initialDirection.x;
      this.particles[i].velocity.y = this.initialDirection.y;
      this.particles[i].velocity.z = this.initialDirection.z;
      p.velocity.x += this.randomVelocity.x * (0.5f - RandomSource.random.nextFloat());
      p.velocity.y += this.randomVelocity.y * (0.5f - RandomSource.random.nextFloat());
      p.velocity.z += this.randomVelocity.z * (0.5f - RandomSource.random.nextFloat());
      float xSq = this.particles[i].velocity.x * this.particles[i].velocity.x;
      float xySq = xSq + (p.velocity.y * p.velocity.y);
      float lenSq = xySq + (p.velocity.z * p.velocity.z);
      // A zero vector is left as is to avoid dividing by zero, so the particle gets no velocity. A
      // unit vector needs no change.
      if (lenSq != 0.0f && lenSq != 1.0f) {
        float invDist = 1.0f / (float) Math.sqrt(lenSq);
        p.velocity.x *= invDist;
        p.velocity.y *= invDist;
        p.velocity.z *= invDist;
      }
      float targetVelocity = this.speedMin + (RandomSource.random.nextFloat() * this.speedRange);
      p.velocity.x *= targetVelocity;
      p.velocity.y *= targetVelocity;
      p.velocity.z *= targetVelocity;
    } else if (this.motionType == 2) {
      // Mode 2 sends the particle straight outward from the emitter centre along its spawn offset.
      this.particles[i].velocity.x = this.particles[i].position.x - this.position.x;
      this.particles[i].velocity.y = this.particles[i].position.y - this.position.y;
      this.particles[i].velocity.z = this.particles[i].position.z - this.position.z;
      float xSq = this.particles[i].velocity.x * this.particles[i].velocity.x;
      float xySq = xSq + (p.velocity.y * p.velocity.y);
      float lenSq = xySq + (p.velocity.z * p.velocity.z);
      if (lenSq != 0.0f && lenSq != 1.0f) {
        float invDist = 1.0f / (float) Math.sqrt(lenSq);
        p.velocity.x *= invDist;
        p.velocity.y *= invDist;
        p.velocity.z *= invDist;
      }
      float targetVelocity = this.speedMin + (RandomSource.random.nextFloat() * this.speedRange);
      p.velocity.x *= targetVelocity;
      p.velocity.y *= targetVelocity;
      p.velocity.z *= targetVelocity;
    } else if (this.motionType == 3) {
      // Mode 3 points outward from the emitter with the x offset scaled by 0.2, then adds
      // initialDirection before normalising.
      p.velocity.x = (this.particles[i].position.x - this.position.x) * 0.2f + this.initialDirection.x;
      this.particles[i].velocity.y = this.particles[i].position.y - this.position.y + this.initialDirection.y;
      this.particles[i].velocity.z = this.particles[i].position.z - this.position.z + this.initialDirection.z;
      float xSq = this.particles[i].velocity.x * this.particles[i].velocity.x;
      float xySq = xSq + (p.velocity.y * p.velocity.y);
      float lenSq = xySq + (p.velocity.z * p.velocity.z);
      if (lenSq != 0.0f && lenSq != 1.0f) {
        float invDist = 1.0f / (float) Math.sqrt(lenSq);
        p.velocity.x *= invDist;
        p.velocity.y *= invDist;
        p.velocity.z *= invDist;
      }
      float targetVelocity = this.speedMin + (RandomSource.random.nextFloat() * this.speedRange);
      p.velocity.x *= targetVelocity;
      p.velocity.y *= targetVelocity;
      p.velocity.z *= targetVelocity;
    } else {
      // Any other mode aims at the emitter and scales by ifl, so without gravity the particle
      // reaches the emitter's spawn-time position just as its life ends.
      this.particles[i].velocity.x = this.position.x - this.particles[i].position.x;
      this.particles[i].velocity.y = this.position.y - this.particles[i].position.y;
      this.particles[i].velocity.z = this.position.z - this.particles[i].position.z;
      p.velocity.x *= ifl;
      p.velocity.y *= ifl;
      p.velocity.z *= ifl;
    }
    // The range factor is 0, so rotation always starts at 0. Only rotationSpeed varies.
    this.particles[i].rotation = 0.0f + ((RandomSource.random.nextFloat() - 0.5f) * 0.0f);
    this.particles[i].rotationSpeed = 0.0f + ((RandomSource.random.nextFloat() - 0.5f) * this.rotationSpeedRange);
    // The first animation frame's U, V and U span are cached on the particle. update refreshes
    // them as stateTime advances.
    if (this.particles[i].animation != null) {
      TextureRegion frame = (TextureRegion) this.particles[i].animation.getKeyFrame(0.0f, false);
      if (this.useTextureRegion) {
        this.particles[i].decal.setTextureRegion(frame);
      }
      this.particles[i].regionU = frame.getU();
      this.particles[i].regionV = frame.getV();
      this.particles[i].regionSpanU = frame.getU2() - frame.getU();
    }
  }

  /**
   * The pool only grows: a lower rate keeps the current slots. Before start, particles is null and
   * only the rate is stored. With duration 1 and rate 20 the pool grows to 21 slots.
   */
  public void setEmissionRate(int rate) {
    int newCount = (int) ((this.duration + 0.0f) * rate) + 1;
    if (newCount > this.particleCount && this.particles != null) {
      int oldLength = Array.getLength(this.particles);
      Object newArray = Array.newInstance(this.particles.getClass().getComponentType(), newCount);
      int minCount = Math.min(oldLength, newCount);
      if (minCount > 0) {
        // Existing particles are copied over, so live ones keep running after the resize.
        System.arraycopy(this.particles, 0, newArray, 0, minCount);
      }
      this.particles = (Particle[]) newArray;
      // New slots start with life 0, so they stay dead until an emission fills them.
      for (int i = this.particleCount; i < this.particles.length; i++) {
        this.particles[i] = new Particle(this.trailLength);
      }
      this.particleCount = newCount;
    }
    this.emissionRate = rate;
  }

  public boolean update(float delta) {
    this.aliveCount = 0;
    // The emitter drifts by its own velocity. z changes only in screenSpace mode.
    this.position.x += this.velocity.x * delta;
    this.position.y += this.velocity.y * delta;
    if (this.screenSpace) {
      this.position.z += this.velocity.z * delta;
      scratch.x = this.position.x;
      scratch.y = this.position.y;
      scratch.z = this.position.z;
      // Projects a copy in scratch onto a 1200 by 1920 viewport. The emitter's own position is not
      // changed.
      App.perspCamera.project(scratch, 0.0f, 0.0f, 1200.0f, 1920.0f);
    }
    this.frameCounter++;
    if (this.frameCounter > 10) {
      this.frameCounter = 0;
    }
    for (int i = 0; i < this.particleCount; i++) {
      // Life is reduced before the test, so a particle whose life reaches zero this frame takes
      // the dead branch.
      this.particles[i].life -= delta;
      if (this.particles[i].life > 0.0f) {
        if (this.particles[i].animation != null) {
          this.particles[i].stateTime += delta;
          TextureRegion frame = (TextureRegion) this.particles[i].animation.getKeyFrame(this.particles[i].stateTime, false);
          if (this.useTextureRegion) {
            this.particles[i].decal.setTextureRegion(frame);
          }
          this.particles[i].regionU = frame.getU();
          this.particles[i].regionV = frame.getV();
          this.particles[i].regionSpanU = frame.getU2() - frame.getU();
        }
        if (this.particles[i].trailLength > 0) {
          Particle p = this.particles[i];
          // The trail is a ring buffer. The index advances and wraps, then stores the position
          // from before this frame's move.
          p.trailIndex++;
          if (this.particles[i].trailIndex >= this.particles[i].trailLength) {
            this.particles[i].trailIndex = 0;
          }
          p.trail[p.trailIndex].set(this.particles[i].position);
        }
        Particle p = this.particles[i];
        p.position.x += p.velocity.x * delta;
        p.position.y += p.velocity.y * delta;

        p.position.z += p.velocity.z * delta;
        // Gravity changes velocity after the move, so this frame's move uses the velocity from
        // before gravity is added.
        p.velocity.x += this.gravityDirection.x * this.particles[i].gravity * delta;
        this.particles[i].velocity.y += this.gravityDirection.y * this.particles[i].gravity * delta;
        this.particles[i].velocity.z += this.gravityDirection.z * this.particles[i].gravity * delta;
        p.gravity += p.gravityRate * delta;
        p.color.a += p.colorDelta.a * delta;
        p.color.r += p.colorDelta.r * delta;
        p.color.g += p.colorDelta.g * delta;
        p.color.b += p.colorDelta.b * delta;
        p.scale += p.scaleRate * delta;
        p.rotation += p.rotationSpeed * delta;
        this.aliveCount++;
      } else if (this.particles[i].trailLength > 0) {
        Particle p = this.particles[i];
        int len = p.trail.length;
        for (int j = 0; j < len; j++) {
          // Every trail point of a dead particle is set to Float.MAX_VALUE, so no old position
          // stays in its trail.
          p.trail[j].set(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
        }
      }
    }
    float emitAmount = this.complete ? 0.0f : (this.emissionRate * delta) + this.emitAccumulator;
    boolean active = true;
    if (this.remainingTime != -1000.0f) {
      this.remainingTime -= delta;
      if (this.remainingTime < 0.0f) {
        emitAmount = 0.0f;
        // After the time limit, update keeps returning true only while any particle is still
        // alive, so existing particles can finish.
        active = this.aliveCount != 0;
      }
    }
    int emitCount = (int) emitAmount;
    // Only the fraction is kept. Emissions beyond the free slots below are dropped, not carried
    // over.
    this.emitAccumulator = emitAmount - emitCount;
    if (emitCount > 0) {
      // Dead slots are refilled in index order. Setting i to particleCount ends the loop once
      // emitCount is used up.
      for (int i = 0; i < this.particleCount; i++) {
        if (this.particles[i].life <= 0.0f) {
          this.aliveCount++;
          this.particles[i].stateTime = 0.0f;
          spawnParticle(i);
          emitCount--;
          if (emitCount == 0) {
            i = this.particleCount;
          }
        }
      }
    }
    return active;
  }

  /**
   * Marks every slot dead. Their trails are cleared on the next update, when life is below zero.
   */
  public void reset() {
    for (int i = 0; i < this.particleCount; i++) {
      this.particles[i].life = 0.0f;
    }
    this.aliveCount = 0;
  }

  public int getActiveCount() {
    return this.aliveCount;
  }

  /**
   * Refills up to count dead slots at once, like emission in update but without the rate,
   * accumulator or time limit. Any count beyond the free slots is ignored.
   */
  public void spawn(int count) {
    if (count > 0) {
      for (int i = 0; i < this.particleCount; i++) {
        if (this.particles[i].life <= 0.0f) {
          this.aliveCount++;
          this.particles[i].stateTime = 0.0f;
          spawnParticle(i);
          count--;
          if (count == 0) {
            i = this.particleCount;
          }
        }
      }
    }
  }

  /**
   * One pooled particle. Its start state is set by spawnParticle and stepped each frame by update.
   */
  class Particle {
    public Animation animation;
    public Decal decal;
    float regionU;
    float regionV;
    float regionSpanU;
    Color color;
    Color colorDelta;
    float scale;
    float rotation;
    float rotationSpeed;
    float life;
    Vector3 position;
    Vector3 velocity;
    float gravity;
    float gravityRate;
    float stateTime;
    Vector3[] trail;
    int trailIndex;
    int trailLength;
    float scaleRate;

    Particle(int trailLength) {
      this.trailIndex = 0;
      this.animation = null;
      this.decal = null;
      this.regionU = 0.0f;
      this.regionV = 0.0f;
      // A span of 1 stands for the full texture width until an animation frame sets the region.
      this.regionSpanU = 1.0f;
      this.life = 0.0f;
      this.position = new Vector3();
      this.trailLength = trailLength;
      if (trailLength > 0) {
        this.trail = new Vector3[trailLength];
        for (int i = 0; i < trailLength; i++) {
          this.trail[i] = new Vector3();
        }
      }
      this.velocity = new Vector3();
      this.color = new Color();
      this.colorDelta = new Color();
      this.rotation = 0.0f;
      this.rotationSpeed = 0.0f;
    }

    /**
     * ago is an offset from the newest trail entry and is wrapped at most once, so it must lie
     * strictly between -trailLength and trailLength. With trailLength 4, index 1 and ago -2, point
     * is -1 and wraps to 3. Needs trailLength above 0, or trail is null.
     */
    public Vector3 getTrailPoint(int ago) {
      int point = this.trailIndex + ago;
      if (point >= 0) {
        int length = this.trailLength;
        if (point >= length) {
          point -= length;
        }
      } else {
        point += this.trailLength;
      }
      return this.trail[point];
    }
  }
}
