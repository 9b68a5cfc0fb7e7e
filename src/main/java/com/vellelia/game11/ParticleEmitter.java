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

/**
 * Fixed pool of particles reused in place. A slot is free when its life is at or below zero.
 * update() ages live slots and refills free ones at emissionRate per second, carrying fractions of
 * a particle from frame to frame.
 */
public class ParticleEmitter {
  /**
   * Shared by every emitter, so update and spawn calls on different emitters must not run at the
   * same time on different threads.
   */
  private static Vector3 scratch = new Vector3();
  public Particle[] particles;
  public int motionType;
  float emissionRate;
  float gravityX;
  float gravityY;
  float[] weights;
  int particleCount;
  float duration;
  float remainingTime;
  boolean randomDirection;
  boolean complete;
  Vector3 wander;
  Vector3 spread;
  Vector3 minOffset;
  Vector3 velocity;
  Vector3 position;
  Vector3 initialDirection;
  Vector3 randomVelocity;
  Vector3 targetPoint;
  private float emitAccumulator;
  private int aliveCount;
  float lifeMin;
  float lifeRange;
  float speedMin;
  float speedRange;
  boolean clampedSpread;
  Color[] colorRanges;
  Color[] endColors;
  float rotationSpeedRange;
  Color[] startColors;
  float endScale;
  int colorCount;
  boolean delayedStart;
  int trailLength;
  public boolean screenSpace;
  int frameCounter;
  public boolean useTextureRegion;

  static {
    new Vector3();
    new Vector3();
  }

  /**
   * The third argument sizes the weight and colour tables. lifeCount becomes colorCount and must
   * not exceed it, since spawnParticle reads weights up to colorCount. All weights start at 1, so
   * every colour entry is equally likely.
   */
  ParticleEmitter(int trailLength, int lifeCount, int difficulty) {
    this.emissionRate = 1.0f;
    this.gravityX = 0.0f;
    this.gravityY = 0.0f;
    this.weights = null;
    this.particleCount = 0;
    this.duration = 1.0f;
    // update() runs the countdown only while this is not exactly -1000, so any other value counts
    // as a time limit.
    this.remainingTime = -1000.0f;
    this.randomDirection = true;
    this.complete = false;
    this.useTextureRegion = false;
    this.emitAccumulator = 0.0f;
    this.aliveCount = 0;
    this.lifeMin = 1.0f;
    this.lifeRange = 0.0f;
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
    this.targetPoint = new Vector3(0.0f, 0.0f, 0.0f);
    this.colorCount = lifeCount;
    this.weights = new float[difficulty];
    this.startColors = new Color[difficulty];
    this.colorRanges = new Color[difficulty];
    this.endColors = new Color[difficulty];
    for (int i = 0; i < difficulty; i++) {
      this.weights[i] = 1.0f;
      this.startColors[i] = new Color();
      this.colorRanges[i] = new Color();
      this.endColors[i] = new Color();
    }
  }

  /**
   * No trail and a single colour entry.
   */
  ParticleEmitter() {
    this(0, 1, 1);
  }

  public void start(float duration, TextureRegion[] images) {
    // Pool size is duration times rate plus one. For example, duration 1.5 and rate 10 give 16
    // slots.
    this.particleCount = (int) ((this.duration + 0.0f) * this.emissionRate) + 1;
    this.particles = null;
    this.particles = new Particle[this.particleCount];
    // The direction from emitter to camera is taken once here. Decals keep this rotation, and
    // update() never turns them again.
    Vector3 dir = scratch;
    Vector3 cameraPosition = App.perspCamera.position;
    dir.x = cameraPosition.x - this.position.x;
    dir.y = cameraPosition.y - this.position.y;
    dir.z = cameraPosition.z - this.position.z;
    dir.nor();
    for (int i = 0; i < this.particleCount; i++) {
      this.particles[i] = new Particle(this.trailLength);

      if (this.particles[i].decal != null) {
        this.particles[i].decal.setBlending(770, GL20.GL_ONE);
        this.particles[i].decal.setRotation(dir, App.perspCamera.up);
      }
    }
    // Unless delayedStart is set, one particle appears at once instead of waiting for the
    // accumulator.
    if (this.particleCount > 0 && !this.delayedStart) {
      spawnParticle(0);
    }
  }

  /**
   * Reinitialises slot i. All per-second rates are scaled by ifl = 1/life, so colour, scale and
   * vertical velocity reach their end values just as life runs out.
   */
  void spawnParticle(int i) {
    this.particles[i].life = RandomUtils.nextScaledFloat(RandomSource.random, 0.0f, this.duration);
    float ifl = 1.0f / this.particles[i].life;
    float totalWeight = 0.0f;
    // Weighted pick. With weights {1,3}, total 4 and a roll of 2.5, the running sums are 1 then 4,
    // so index 1 wins. Setting w2 to colorCount ends the loop. If nothing wins, index 0 is used.
    for (int w = 0; w < this.colorCount; w++) {
      totalWeight += this.weights[w];
    }
    float weight = MathUtils.random(totalWeight);
    int ind = 0;
    float currentWeight = 0.0f;
    int w2 = 0;
    while (w2 < this.colorCount) {
      currentWeight += this.weights[w2];
      if (weight < currentWeight) {
        ind = w2;
        w2 = this.colorCount;
      }
      w2++;
    }
    Particle p = this.particles[i];
    Color particularColor = p.color;
    particularColor.a = this.startColors[ind].a + (RandomSource.random.nextFloat() * this.colorRanges[ind].a);
    particularColor.r = this.startColors[ind].r + (RandomSource.random.nextFloat() * this.colorRanges[ind].r);
    particularColor.g = this.startColors[ind].g + (RandomSource.random.nextFloat() * this.colorRanges[ind].g);
    particularColor.b = this.startColors[ind].b + (RandomSource.random.nextFloat() * this.colorRanges[ind].b);
    // The delta is taken from the clamped start colour, so the end colour is reached exactly.
    this.particles[i].color.clamp();
    Particle p2 = this.particles[i];
    Color particularStartColor = p2.colorDelta;
    // Rate per second. For example, alpha 1 fading to 0 over a life of 2 gives -0.5.
    particularStartColor.a = (this.endColors[ind].a - p2.color.a) * ifl;
    particularStartColor.r = (this.endColors[ind].r - p2.color.r) * ifl;
    particularStartColor.g = (this.endColors[ind].g - p2.color.g) * ifl;
    particularStartColor.b = (this.endColors[ind].b - p2.color.b) * ifl;
    Particle p3 = this.particles[i];
    p3.scale = this.lifeMin + (RandomSource.random.nextFloat() * this.lifeRange);
    Particle p4 = this.particles[i];
    p4.scaleRate = (this.endScale - p4.scale) * ifl;
    Particle p5 = this.particles[i];
    // acceleration moves verticalVelocity toward gravityY*9.8 by the end of life.
    p5.verticalVelocity = RandomUtils.nextScaledFloat(RandomSource.random, 0.0f, this.gravityX * 9.8f);
    Particle p6 = this.particles[i];
    p6.acceleration = ((this.gravityY * 9.8f) - p6.verticalVelocity) * ifl;
    this.particles[i].position.x = this.position.x;
    this.particles[i].position.y = this.position.y;
    this.particles[i].position.z = this.position.z;
    // Offsets use (0.5 - r), so spread is the full width centred on the emitter. With
    // randomDirection each axis is also scaled by a unit-vector component.
    if (!this.clampedSpread) {
      if (this.randomDirection) {
        scratch.setToRandomDirection().nor();
        Particle p7 = this.particles[i];
        p7.position.x += (0.5f - RandomSource.random.nextFloat()) * this.spread.x * scratch.x;
        Particle p8 = this.particles[i];
        p8.position.y += (0.5f - RandomSource.random.nextFloat()) * this.spread.y * scratch.y;
        Particle p9 = this.particles[i];
        p9.position.z += (0.5f - RandomSource.random.nextFloat()) * this.spread.z * scratch.z;
      } else {
        Particle p10 = this.particles[i];
        p10.position.x += this.spread.x * (0.5f - RandomSource.random.nextFloat());
        Particle p11 = this.particles[i];
        p11.position.y += this.spread.y * (0.5f - RandomSource.random.nextFloat());
        Particle p12 = this.particles[i];
        p12.position.z += this.spread.z * (0.5f - RandomSource.random.nextFloat());
      }
    } else if (this.randomDirection) {
      scratch.setToRandomDirection().nor();
      Particle p13 = this.particles[i];
      p13.position.x += (0.5f - RandomSource.random.nextFloat()) * this.spread.x * this.minOffset.x * scratch.x;
      Particle p14 = this.particles[i];
      p14.position.y += (0.5f - RandomSource.random.nextFloat()) * this.spread.y * this.minOffset.y * scratch.y;
      Particle p15 = this.particles[i];
      p15.position.z += (0.5f - RandomSource.random.nextFloat()) * this.spread.z * this.minOffset.z * scratch.z;
    } else {
      // minOffset leaves a gap around the emitter on each axis. With spread 4 and minOffset 1, x
      // lands in (-3,-1] or (1,3]. An exact 0 goes to the negative side.
      float x1 = ((0.5f - RandomSource.random.nextFloat()) * this.spread.x);
      float y1 = ((0.5f - RandomSource.random.nextFloat()) * this.spread.y);
      float z1 = ((0.5f - RandomSource.random.nextFloat()) * this.spread.z);
      Particle p16 = this.particles[i];
      p16.position.x += x1 > 0.0f ? x1 + this.minOffset.x : x1 - this.minOffset.x;
      Particle p17 = this.particles[i];
      p17.position.y += y1 > 0.0f ? y1 + this.minOffset.y : y1 - this.minOffset.y;
      Particle p18 = this.particles[i];
      p18.position.z += z1 > 0.0f ? z1 + this.minOffset.z : z1 - this.minOffset.z;
    }
    // One random factor for all axes, so the shift lies along the wander vector.
    float w3 = 0.5f - RandomSource.random.nextFloat();
    Particle p19 = this.particles[i];
    p19.position.x += this.wander.x * w3;
    Particle p20 = this.particles[i];
    p20.position.y += this.wander.y * w3;
    Particle p21 = this.particles[i];
    p21.position.z += this.wander.z * w3;
    // Type 0: initialDirection plus jitter, normalised, then scaled to a random speed. A
    // zero-length vector is left as is, which avoids dividing by zero. Length 1 needs no work.
    if (this.motionType == 0) {
      this.particles[i].velocity.x = this.initialDirection.x;
      this.particles[i].velocity.y = this.initialDirection.y;
      this.particles[i].velocity.z = this.initialDirection.z;
      Particle p22 = this.particles[i];
      p22.velocity.x += this.randomVelocity.x * (0.5f - RandomSource.random.nextFloat());
      Particle p23 = this.particles[i];
      p23.velocity.y += this.randomVelocity.y * (0.5f - RandomSource.random.nextFloat());
      Particle p24 = this.particles[i];
      p24.velocity.z += this.randomVelocity.z * (0.5f - RandomSource.random.nextFloat());
      float sqr = this.particles[i].velocity.x * this.particles[i].velocity.x;
      Particle p25 = this.particles[i];
      float sqr2 = sqr + (p25.velocity.y * p25.velocity.y);
      float sqr3 = sqr2 + (p25.velocity.z * p25.velocity.z);
      if (sqr3 != 0.0f && sqr3 != 1.0f) {
        float invDist = 1.0f / (float) Math.sqrt((double) sqr3);
        Particle p26 = this.particles[i];
        p26.velocity.x *= invDist;
        p26.velocity.y *= invDist;
        p26.velocity.z *= invDist;
      }
      float targetVelocity = this.speedMin + (RandomSource.random.nextFloat() * this.speedRange);
      Particle p27 = this.particles[i];
      p27.velocity.x *= targetVelocity;
      p27.velocity.y *= targetVelocity;
      p27.velocity.z *= targetVelocity;
    } else if (this.motionType == 2) {
      this.particles[i].velocity.x = this.particles[i].position.x - this.position.x;
      this.particles[i].velocity.y = this.particles[i].position.y - this.position.y;
      this.particles[i].velocity.z = this.particles[i].position.z - this.position.z;
      float sqr4 = this.particles[i].velocity.x * this.particles[i].velocity.x;
      Particle p28 = this.particles[i];
      float sqr5 = sqr4 + (p28.velocity.y * p28.velocity.y);
      float sqr6 = sqr5 + (p28.velocity.z * p28.velocity.z);
      if (sqr6 != 0.0f && sqr6 != 1.0f) {
        float invDist2 = 1.0f / (float) Math.sqrt((double) sqr6);
        Particle p29 = this.particles[i];
        p29.velocity.x *= invDist2;
        p29.velocity.y *= invDist2;
        p29.velocity.z *= invDist2;
      }
      float targetVelocity2 = this.speedMin + (RandomSource.random.nextFloat() * this.speedRange);
      Particle p30 = this.particles[i];
      p30.velocity.x *= targetVelocity2;
      p30.velocity.y *= targetVelocity2;
      p30.velocity.z *= targetVelocity2;
    } else if (this.motionType == 3) {
      Particle p31 = this.particles[i];
      p31.velocity.x = (this.particles[i].position.x - this.position.x) * 0.2f + this.initialDirection.x;
      this.particles[i].velocity.y = this.particles[i].position.y - this.position.y + this.initialDirection.y;
      this.particles[i].velocity.z = this.particles[i].position.z - this.position.z + this.initialDirection.z;
      float sqr7 = this.particles[i].velocity.x * this.particles[i].velocity.x;
      Particle p32 = this.particles[i];
      float sqr8 = sqr7 + (p32.velocity.y * p32.velocity.y);
      float sqr9 = sqr8 + (p32.velocity.z * p32.velocity.z);
      if (sqr9 != 0.0f && sqr9 != 1.0f) {
        float invDist3 = 1.0f / (float) Math.sqrt((double) sqr9);
        Particle p33 = this.particles[i];
        p33.velocity.x *= invDist3;
        p33.velocity.y *= invDist3;
        p33.velocity.z *= invDist3;
      }
      float targetVelocity3 = this.speedMin + (RandomSource.random.nextFloat() * this.speedRange);
      Particle p34 = this.particles[i];
      p34.velocity.x *= targetVelocity3;
      p34.velocity.y *= targetVelocity3;
      p34.velocity.z *= targetVelocity3;
    } else {
      this.particles[i].velocity.x = this.position.x - this.particles[i].position.x;
      this.particles[i].velocity.y = this.position.y - this.particles[i].position.y;
      this.particles[i].velocity.z = this.position.z - this.particles[i].position.z;
      Particle p35 = this.particles[i];
      p35.velocity.x *= ifl;
      p35.velocity.y *= ifl;
      p35.velocity.z *= ifl;
    }
    // Rotation always starts at 0. Spin lies within ±rotationSpeedRange/2.
    this.particles[i].rotation = 0.0f + ((RandomSource.random.nextFloat() - 0.5f) * 0.0f);
    this.particles[i].rotationSpeed = 0.0f + ((RandomSource.random.nextFloat() - 0.5f) * this.rotationSpeedRange);
    // Frame 0 is applied now so the UVs are valid before the first update.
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
   * Sets emissionRate and grows the pool to duration*rate+1 when that is larger. The pool never
   * shrinks, and existing particles keep their slots. Before start() only the rate changes, and
   * start() then sizes the pool from it.
   */
  public void setScale(int difficulty) {
    int newCount = (int) ((this.duration + 0.0f) * difficulty) + 1;
    if (newCount > this.particleCount && this.particles != null) {
      int oldLength = Array.getLength(this.particles);
      Object newArray = Array.newInstance(this.particles.getClass().getComponentType(), newCount);
      int minCount = Math.min(oldLength, newCount);
      if (minCount > 0) {
        System.arraycopy(this.particles, 0, newArray, 0, minCount);
      }
      this.particles = (Particle[]) newArray;
      for (int i = this.particleCount; i < this.particles.length; i++) {
        this.particles[i] = new Particle(this.trailLength);
      }
      this.particleCount = newCount;
    }
    this.emissionRate = difficulty;
  }

  /**
   * Returns false only after the countdown has expired and no particle is alive.
   */
  public boolean update(float delta) {
    this.aliveCount = 0;
    this.position.x += this.velocity.x * delta;
    this.position.y += this.velocity.y * delta;
    if (this.screenSpace) {
      this.position.z += this.velocity.z * delta;
      scratch.x = this.position.x;
      scratch.y = this.position.y;
      scratch.z = this.position.z;
      App.perspCamera.project(scratch, 0.0f, 0.0f, 1200.0f, 1920.0f);
      float w = scratch.z;
    } else {
      float w2 = this.position.x;
      if (w2 > 0.0f) {
        w2 = this.position.x < 1200.0f ? -1.0f : this.position.x == 1200.0f ? 0.0f : 1.0f;
      }
      float w3 = w2;
    }
    // Cycles through 0..10.
    this.frameCounter++;
    if (this.frameCounter > 10) {
      this.frameCounter = 0;
    }
    for (int i = 0; i < this.particleCount; i++) {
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
        // Ring buffer. The index advances before writing, so trailIndex always points at the
        // newest sample.
        if (this.particles[i].trailLength > 0) {
          Particle p = this.particles[i];
          p.trailIndex++;
          if (this.particles[i].trailIndex >= this.particles[i].trailLength) {
            this.particles[i].trailIndex = 0;
          }
          Particle p2 = this.particles[i];
          p2.trail[p2.trailIndex].set(this.particles[i].position);
        }
        Particle p3 = this.particles[i];
        p3.position.x += p3.velocity.x * delta;
        Particle p4 = this.particles[i];
        p4.position.y += p4.velocity.y * delta;

        Particle p5 = this.particles[i];
        p5.position.z += p5.velocity.z * delta;
        p5.velocity.x += this.targetPoint.x * this.particles[i].verticalVelocity * delta;
        this.particles[i].velocity.y += this.targetPoint.y * this.particles[i].verticalVelocity * delta;
        this.particles[i].velocity.z += this.targetPoint.z * this.particles[i].verticalVelocity * delta;
        Particle p6 = this.particles[i];
        p6.verticalVelocity += p6.acceleration * delta;
        Particle p7 = this.particles[i];
        p7.color.a += p7.colorDelta.a * delta;
        Particle p8 = this.particles[i];
        p8.color.r += p8.colorDelta.r * delta;
        Particle p9 = this.particles[i];
        p9.color.g += p9.colorDelta.g * delta;
        Particle p10 = this.particles[i];
        p10.color.b += p10.colorDelta.b * delta;
        Particle p11 = this.particles[i];
        p11.scale += p11.scaleRate * delta;
        Particle p12 = this.particles[i];
        p12.rotation += p12.rotationSpeed * delta;
        this.aliveCount++;
      } else if (this.particles[i].trailLength > 0) {
        Particle p13 = this.particles[i];
        int len = p13.trail.length;
        for (int j = 0; j < len; j++) {
          p13.trail[j].set(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
        }
      }
    }
    // Fractional carry. At rate 30 and delta 0.016 each frame adds 0.48. After 0.48 and 0.96, the
    // total reaches 1.44, giving one spawn with 0.44 carried.
    float deltaMillis = this.complete ? 0.0f : (this.emissionRate * delta) + this.emitAccumulator;
    boolean active = true;
    if (this.remainingTime != -1000.0f) {
      this.remainingTime -= delta;
      // Once expired, emission stops and the carry is cleared through emitCount.
      if (this.remainingTime < 0.0f) {
        deltaMillis = 0.0f;
        active = this.aliveCount != 0;
      }
    }
    int emitCount = (int) deltaMillis;
    this.emitAccumulator = deltaMillis - emitCount;
    // Fills the first free slots. When the pool is full the remainder is dropped, since only the
    // fraction is carried over.
    if (emitCount > 0) {
      for (int i2 = 0; i2 < this.particleCount; i2++) {
        if (this.particles[i2].life <= 0.0f) {
          this.aliveCount++;
          this.particles[i2].stateTime = 0.0f;
          spawnParticle(i2);
          emitCount--;
          if (emitCount == 0) {
            i2 = this.particleCount;
          }
        }
      }
    }
    return active;
  }

  /**
   * Trails are not cleared here. The next update() clears them because every life is then zero.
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
   * Burst of up to count particles, limited by free slots. The extras are dropped.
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
   * Per-slot state. life at or below zero marks the slot free for reuse.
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
    float verticalVelocity;
    float acceleration;
    float stateTime;
    Vector3[] trail;
    int trailIndex;
    int trailLength;
    float scaleRate;

    /**
     * trail stays null when trailLength is 0, so callers must check trailLength before reading
     * points.
     */
    Particle(int trailLength) {
      this.trailIndex = 0;
      this.animation = null;
      this.decal = null;
      this.regionU = 0.0f;
      this.regionV = 0.0f;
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
     * ago is relative to the newest sample, and negative values are older. A single wrap covers
     * ago in [-trailLength, trailLength]. For example, length 5, index 1 and ago -2 give -1 + 5 =
     * 4.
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
