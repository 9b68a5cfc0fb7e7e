/*
 * Holds the game's shared world state as static fields and drives it. buildWorld seeds the random
 * source per stage, rolls a colour palette, lays out the fixed objects and a stack of slotted tube
 * segments in m3DObjects, and starts one worker thread per extra CPU core. Each frame, updateWorld
 * advances the disk spin and splits animateAndRender between the main thread and the workers by
 * index stride. It then waits on the shared TraceLogger barrier, flushes decals, ages score
 * popups, decays camera shake and flips parity. restartWorld only rerolls palette and fog and
 * pushes them to every object, scoreBreak feeds the streak and score, and clearWorld stops the
 * workers before disposing objects and emptying the pools. Everything is static and shared, so
 * buildWorld must run before updateWorld, and workers read m3DObjects, m_lastTimeStep and
 * m_lastRenderContext while the main thread owns them.
 */
package com.vellelia.game11;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Pool;
import app.GameApp;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector3;
import app.graphics.HslColor;
import app.graphics.RandomUtils;
import app.graphics.RenderContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class FogSettings {

    /**
     * Below 4, updateWorld runs with a zero time step, so spin, popups and shake stand still;
     * buildWorld sets it back to 0.
     */
    public static int m_gamePhase = 0;
    /**
     * Index into each segment's angles array; buildWorld writes segment angles at the current
     * parity, which is 0 right after its reset.
     */
    public static int parity = 0;
    public static int inverseParity = 1;
    public static float m_popupTargetX;
    public static float m_popupTargetY;
    public static float powerLevel;
    /**
     * Normalised at start, so (1,1,1) becomes about (0.577, 0.577, 0.577); buildWorld later
     * replaces it with the normalised (1.11, 1.55, -1).
     */
    public static Vector3 m_lightDirection = new Vector3(1.0f, 1.0f, 1.0f).nor();
    public static Vector3 m_ambientLight = new Vector3(1.0f, 1.0f, 1.0f);
    /**
     * Before the first buildWorld or restartWorld the fog factor is 0 and fog starts and ends at
     * 1000; both calls set factor 1, start 2.25, end 81 and copy the colour from m_bgBottomLeft.
     */
    public static float m_fogFactor = 0;
    public static Vector3 m_fogColor = new Vector3(0,0,0);
    public static float m_fog_start = 1000;
    public static float m_fog_end = 1000;
    public static int m_tubeVariant = 0;
    public static float m_camera_shakeIntensity = 0;
    public static float m_camera_shakeDecay = 0.15f;
    public static float m_camera_shakeMp = 0.3f;
    /**
     * Holds the size of m3DObjects just before segments are appended, 4 after a full build, so
     * segment k sits at index playerSegmentBase + k.
     */
    public static int playerSegmentBase = 0;
    /**
     * Carried across builds: on a win streak buildWorld derives the new count from the previous
     * value instead of rolling one.
     */
    public static int m_segmentCount = 0;
    /**
     * Raised by scoreBreak and zeroed by buildWorld together with m_breakableCount.
     */
    public static int m_breakCount = 0;
    public static int m_breakableCount = 0;
    public static int m_firstSegmentIdx = 0;
    public static int m_model_tube_idx = 0;
    public static int m_model_coin_idx = 0;
    /**
     * scoreBreak reads it before incrementing it; resetBreakStreak and buildWorld restart it.
     */
    public static MaskedValues.MaskedInt m_breakStreak = new MaskedValues.MaskedInt();
    public static MaskedValues.MaskedInt m_earnedCoins = new MaskedValues.MaskedInt();
    /**
     * Ordered list of everything animated and rendered: the stage, afterburner, tube plane and
     * coin at 0 to 3 after a full build, then tube segments. Workers index into it concurrently,
     * and in this class only buildWorld and clearWorld change its size.
     */
    public static final ArrayList<SceneModelBase> m3DObjects = new ArrayList<>();
    /**
     * Score popups added by scoreBreak; updateWorld moves and fades them and removes each once its
     * lifeLeft drops below 0.
     */
    public static final ArrayList<ScorePopup> m_particles = new ArrayList<>();
    private static final HashMap<String, SceneModelBase> m_objects_idx = new HashMap<>();
    public static float m_level_timescale = 1.0f;
    /**
     * When false, updateWorld leaves m_rotation and its speed and deceleration untouched.
     */
    public static boolean m_diskSpin = true; // Disk Spin
    /**
     * m_rotation integrates m_rotationSpeed, which m_rotationDecel pulls toward zero; updateWorld
     * rolls a fresh signed speed when the speed nears or crosses zero.
     */
    public static float m_rotation = 0.0f;
    public static float m_rotationDecel = 0.0f;
    public static float m_rotationSpeed = 0.0f;
    /**
     * Set by buildWorld as (difficulty + 2) / 4; it scales the tube weight centre, the spin limit
     * and the spin speed range.
     */
    public static float m_difficultyFactor = 0.0f;
    public static float m_difficulty_brn_bias = 1.0f;
    /**
     * Per-channel complement of m_bgBottomLeft, refreshed by updateInvertedSky.
     */
    public static Color m_invertedSkyColor = new Color();
    /**
     * These corner colours and the base, main and contrast colours are overwritten in place by
     * randomizePalette with alpha 1, so anyone holding these references sees each new palette.
     */
    public static Color m_bgBottomLeft = new Color();
    public static Color m_bgBottomRight = new Color();
    public static Color m_bgTopLeft = new Color();
    public static Color m_baseColor = new Color();
    public static Color m_contrastColor = new Color();
    public static Color m_mainColor = new Color();
    public static Color m_bgTopRight = new Color();
    /**
     * Starts with room for 5 free emitters. newObject runs only when obtain finds none free and
     * builds a dense, fast emitter whose particles shrink to 5 percent of scaleMin and fade to
     * alpha 0 while keeping their start hue.
     */
    public static final Pool<ParticleEmitter> diskParticlePoolA = new Pool<ParticleEmitter>(5) {
        @Override
        protected ParticleEmitter newObject () {
            ParticleEmitter particle = new ParticleEmitter(3, 1, 1);
            particle.remainingTime = 0.15f;
            particle.duration = 1.05f;
            particle.complete = false;
            particle.emissionRate = 1450f;
            particle.delayedStart = true;
            particle.randomDirection = false;
            particle.motionType = 3;

            particle.position.x = 0f;
            particle.position.y = 0f;
            particle.position.z = 0f;
            particle.initialDirection.set(0f, 0f, 0f);
            particle.velocity.set(0f, 0f, 0f);
            particle.clampedSpread = false;
            particle.spread.set(0.25f, 0.10f, 0.12f);     // initial x,y,z spread
            particle.randomVelocity.set(1.0f, 0f, 4f);
            particle.speedMin = 0.2975f;
            particle.speedRange = 0.53f;
            // Sizes follow App.gameScale; at a scale of 1 scaleMin is 21 and endScale 1.05.
            particle.scaleMin = 21.0f * App.gameScale;
            particle.scaleRange = 18.0f * App.gameScale;
            particle.endScale = particle.scaleMin * 0.05f;
            particle.gravityDirection.y = -1.0f;
            particle.gravityStart = 0.2f;
            particle.gravityEnd = 0.35f;
            particle.weights[0] = 1.0f;
            // Colours are read from m_mainColor only when the pool creates an object, so objects
            // made before a palette change keep the older colour here.
            particle.startColors[0].set(m_mainColor.r, m_mainColor.g, m_mainColor.b, 0.7f);
            // Colour variation is a quarter of each main channel, with 0.3 on alpha.
            particle.colorRanges[0].set(
                    m_mainColor.r * 0.25f,
                    m_mainColor.g * 0.25f,
                    m_mainColor.b * 0.25f,
                    0.3f);
            // The end colour repeats the start RGB with alpha 0, so particles fade out without a
            // hue shift.
            particle.endColors[0].set(
                    particle.startColors[0].r,
                    particle.startColors[0].g,
                    particle.startColors[0].b,
                    0f);

            particle.rotationSpeedRange = 0f;

            // start runs on every newly built emitter before the pool returns it; reused emitters
            // don't pass through here again.
            particle.start(0,null);
            return particle;
        }
    };
    /**
     * Same pattern as the first pool, but slow and large: 68 emission per second, tiny speeds,
     * scaleMin 225 times App.gameScale growing to 1.3 times that, and low alpha.
     */
    public static final Pool<ParticleEmitter> diskParticlePoolB = new Pool<ParticleEmitter>(5) {
        @Override
        protected ParticleEmitter newObject () {
            ParticleEmitter particle = new ParticleEmitter(0, 1, 1);
            particle.remainingTime = 0.15f;
            particle.duration = 0.38f;
            particle.complete = false;
            particle.emissionRate = 68f;
            particle.delayedStart = true;
            particle.randomDirection = false;
            particle.motionType = 3;

            particle.position.x = 0f;
            particle.position.y = 0f;
            particle.position.z = 0f;
            particle.initialDirection.set(0f, 0f, 0f);
            particle.velocity.set(0f, 0f, 0f);
            particle.clampedSpread = false;
            particle.spread.set(0.15f, 0.00f, 0.05f);     // initial x,y,z spread
            particle.randomVelocity.set(0.15f, 0f, 0.15f);
            particle.speedMin = 0.01f;
            particle.speedRange = 0.01f;
            particle.scaleMin = 225.0f * App.gameScale;
            particle.scaleRange = 40.0f * App.gameScale;
            particle.endScale = particle.scaleMin * 1.3f;
            particle.gravityDirection.y = -1.0f;
            particle.gravityStart = 0.0f;
            particle.gravityEnd = 0.3f;
            particle.weights[0] = 1.0f;
            particle.startColors[0].set(m_mainColor.r, m_mainColor.g, m_mainColor.b, 0.155f);
            // Only alpha varies here; the RGB range is 0, so every particle starts at exactly the
            // main colour captured when the emitter was made.
            particle.colorRanges[0].set(0, 0, 0, 0.05f);
            particle.endColors[0].set(
                    particle.startColors[0].r,
                    particle.startColors[0].g,
                    particle.startColors[0].b,
                    0f);

            particle.rotationSpeedRange = 0f;

            particle.start(0,null);
            return particle;
        }
    };
    /**
     * Room for 850 free pieces at start. Each new piece copies Assets.pieceTemplate, so a template
     * change affects only pieces made afterwards.
     */
    public static final Pool<BlockPiece> m_blockPiecesPool = new Pool<BlockPiece>(850) {
        @Override
        protected BlockPiece newObject () {
            BlockPiece blockPiece = new BlockPiece();
            blockPiece.copyFrom(Assets.pieceTemplate);
            return blockPiece;
        }
    };
    /**
     * Worker threads beyond the main one; updateWorld strides by this plus 1. It drops to 0 after
     * a barrier timeout and is set again by the next buildWorld on a multi-core device.
     */
    private static int m_extraThreadCount = 0;
    private static Thread[] m_updateThreads = null;
    /**
     * Volatile because the main thread writes these just before waking the workers, which read
     * them from their own threads; a null context tells a woken worker to skip its update.
     */
    private static volatile float m_lastTimeStep = 0;
    private static volatile RenderContext m_lastRenderContext = null;
    /**
     * Barrier and message log shared by the main thread and the workers; replaced by every
     * buildWorld that starts workers.
     */
    private static RandomSource.TraceLogger m_synchro = null;
    /**
     * Indexed by the same tubeIdx as slotCounts in buildWorld, so both tables must keep the same
     * length and order.
     */
    static String[] m_tubeModels = new String[] {
            "objects/tube-a45-s08-001.object",    // 0
            "objects/tube-a40-s09-001.object",    // 1
            "objects/tube-a36-s10-001.object",    // 2
            "objects/tube-a30-s12-001.object",    // 3
            "objects/tube-a24-s15-001.object",    // 4
            "objects/tube-a20-s18-001.object"     // 5
    };

    /**
     * Scores one break. The points equal the current streak for kind 0 and one more for any other
     * kind, so a streak of 3 adds 3 for kind 0 and 4 for kind 2. It then increments the streak,
     * queues a popup showing the points, counts the break and returns the streak from before the
     * increment.
     */
    public static int scoreBreak(int kind)
    {
        int bonus = 0;
        int value = 0;
        int previous = 0;

        if(kind == 0) bonus = 1;
        else
        {
            bonus = 2;
        }

        previous = m_breakStreak.getValue();
        value = previous-1;
        value = bonus+value;
        m_breakStreak.increment();
        GameState.score.add(value);

        m_particles.add( new ScorePopup(value, 250.0f, 1090.0f, 1.5f) );
        m_breakCount++;
        return previous;
    }

    /**
     * setValue(-6) followed by add(7) comes to 1 when add sums, so the next break scores just its
     * bonus of 1 or 2.
     */
    public static void resetBreakStreak()
    {
        m_breakStreak.setValue(-6);
        m_breakStreak.add(7);
    }

    /**
     * Stops the workers first, so none of them is inside animateAndRender while objects are
     * disposed. It logs how many free objects each pool holds, then disposes and drops every world
     * object.
     */
    public static void clearWorld() {

        terminateUpdateThreads();
        Gdx.app.log("POOL", "m_diskParticlePool0 after mission size : " + diskParticlePoolA.getFree());
        Gdx.app.log("POOL", "m_diskParticlePool1 after mission size : " + diskParticlePoolB.getFree());
        Gdx.app.log("POOL", "m_blockPiecesPool1 after mission size : " + m_blockPiecesPool.getFree());

        // removeObjects
        for (int i = 0; i < m3DObjects.size(); i++)
            m3DObjects.get(i).dispose();

        // Cleanup objects lists.
        m3DObjects.clear();

        // getFree is read once, so the loop obtains exactly the free pieces and disposes them
        // without making new ones. Pieces currently held outside the pool are not touched, and
        // clear then empties the free list.
        synchronized (m_blockPiecesPool)
        {
            int freeObjects = m_blockPiecesPool.getFree();
            for (int i = 0; i < freeObjects; i++)
            {
                BlockPiece blockPiece = m_blockPiecesPool.obtain();
                blockPiece.dispose();
            }
            m_blockPiecesPool.clear();
        }
        // Emptying the emitter pools means the next obtain builds emitters from whatever palette
        // is current then.
        synchronized (diskParticlePoolA)
        {
            diskParticlePoolA.clear();
        }
        synchronized (diskParticlePoolB)
        {
            diskParticlePoolB.clear();
        }
    }

    /**
     * Sets a grey ambient from the main colour's mean channel (held in minColor) and its brightest
     * channel. A colour that is dark on average, has a bright channel and has green under 200/255
     * gets a random ambient from nextScaledFloat. Otherwise ambient is 1.27 minus the mean, capped
     * at 1 and raised to 0.75 when below 0.7: a mean of 0.4 gives 0.87, and a mean of 0.6 gives
     * 0.67 and so 0.75.
     */
    private static void updateAmbientLight() {
        float redC = m_mainColor.r;
        float greenC = m_mainColor.g;
        float blueC = m_mainColor.b;

        float maxColor = Math.max(Math.max(redC, greenC), blueC);

        float minColor = redC + greenC + blueC;
        minColor /= 3.0f;
        float ambient = 0;
        if(minColor < 0.55f && maxColor > 0.65f && greenC < 200f/255f)
        {
            // test dark and colorfull
            ambient = RandomUtils.nextScaledFloat(RandomSource.random, 0.3f, 0.7f);
        }
        else
        {
            ambient = 1.27f - minColor;
            if(ambient > 1.0f) ambient = 1.0f;
            else if(ambient < 0.7f) ambient = 0.75f;

            // Dull colours are brightened in place: (0.5, 0.3, 0.1) has mean 0.3 and max 0.5, so
            // it becomes (0.725, 0.435, 0.145) with ambient 0.97. Because m_mainColor itself
            // changes, later readers, including newly built pool emitters, see the brighter
            // colour.
            if(minColor < 0.4f && maxColor < 0.65f) m_mainColor.mul(1.45f);
        }
        m_ambientLight.set(ambient, ambient, ambient);
    }

    /**
     * Builds the whole palette from one random base hue in 0..360 and a direction of plus or minus
     * 1. From these come a main colour offset by one of four schemes, a contrast colour set in
     * HSL, and four background corner tints from two hue families. Every draw uses
     * RandomSource.random, so a fixed seed gives the same palette, and the static Colors are
     * written only at the end.
     */
    private static void randomizePalette() {
        float hue = RandomSource.random.nextInt(361);
        float saturation = RandomUtils.nextScaledFloat(RandomSource.random, 0.6f, 0.4f);
        float brightness = RandomUtils.nextScaledFloat(RandomSource.random, 0.8f, 0.2f);
        HslColor baseColor = new HslColor();
        HslColor mainColor = new HslColor();
        HslColor contrastColor = new HslColor();
        HslColor tintA = new HslColor();
        HslColor tintB = new HslColor();
        HslColor tintC = new HslColor();
        HslColor tintD = new HslColor();
        baseColor.setHsv(hue, saturation, brightness);
        baseColor.hsvToRgb();
        float direction = 1.0F;
        if (!RandomSource.random.nextBoolean()) {
            direction = -1.0F;
        }

        // Scheme 1 keeps this +120 offset; schemes 0, 2 and 3 use +180, 90 times direction, and
        // 180 plus 30 times direction. Every scheme re-rolls saturation and sets brightness to
        // 0.55 up to just under 1. Base hue 60 with direction +1 and scheme 3 gives 270.
        float mainHue = direction * 120.0F + hue;
        int scheme = RandomSource.random.nextInt(4);
        if (scheme != 0) {
            if (scheme != 1) {
                if (scheme != 2) {
                    if (scheme == 3) {
                        mainHue = hue + 180.0F + 30.0F * direction;
                        saturation = RandomUtils.nextScaledFloat(RandomSource.random, 0.45F, 0.55F);
                        brightness = 0.55F + 0.45F * RandomSource.random.nextFloat();
                    }
                } else {
                    mainHue = hue + 90.0F * direction;
                    saturation = RandomUtils.nextScaledFloat(RandomSource.random, 0.45F, 0.55F);
                    brightness = 0.55F + 0.45F * RandomSource.random.nextFloat();
                }
            } else {
                saturation = RandomUtils.nextScaledFloat(RandomSource.random, 0.45F, 0.55F);
                brightness = 0.55F + 0.45F * RandomSource.random.nextFloat();
            }
        } else {
            mainHue = hue + 180.0F;
            saturation = RandomUtils.nextScaledFloat(RandomSource.random, 0.45F, 0.55F);
            brightness = 0.55F + 0.45F * RandomSource.random.nextFloat();
        }

        // After wrapping, a main hue in (155, 175] with brightness over 0.75 is re-rolled into
        // 0.5..0.75, and one in (175, 200) over 0.7 into 0.45..0.7.
        mainHue = GameApp.floatMod(mainHue, 360.0F);
        if (mainHue > 155.0F && mainHue <= 175.0F) {
            if (brightness > 0.75F) {
                brightness = 0.75F - 0.25F * RandomSource.random.nextFloat();
            }
        } else if (mainHue > 175.0F && mainHue < 200.0F && brightness > 0.7F) {
            brightness = 0.7F - 0.25F * RandomSource.random.nextFloat();
        }

        mainColor.setHsv(mainHue, saturation, brightness);
        mainColor.hsvToRgb();
        float contrastSaturation = RandomUtils.nextScaledFloat(RandomSource.random, 0.2F, 0.1F);
        float contrastLightness = baseColor.lightness;
        // The contrast hue sits 90 degrees from the base in the palette direction, jittered by 28
        // - nextInt(57), that is -28..+28, and is brought back by one 360 step.
        float contrastHue = hue + 90.0f * direction + (float) (28 - RandomSource.random.nextInt(57));
        if (contrastHue > 360.0f) contrastHue -= 360.0f;
        if (contrastHue < 0.0f) contrastHue +=  360.0f;
        // Lightness moves to the other half of 0..1, then high values are pulled down in steps and
        // very low ones lifted: a base lightness of 0.48 becomes 0.98 and then 0.78.
        if (contrastLightness > 0.5f) contrastLightness -= 0.5f;
        else contrastLightness += 0.5f;
        if(contrastLightness > 0.95f) contrastLightness -= 0.2d;
        else if(contrastLightness > 0.90f) contrastLightness -= 0.15d;
        else if(contrastLightness > 0.85f) contrastLightness -= 0.1d;
        else if(contrastLightness > 0.80f) contrastLightness -= 0.05d;
        else if(contrastLightness < 0.1f) contrastLightness += 0.10d;
        if(contrastHue > 360.0f || contrastHue < 0f) contrastHue = GameApp.floatMod(contrastHue, 360.0f);
        if(contrastSaturation > 1f || contrastSaturation < 0f) contrastSaturation = GameApp.floatMod(contrastSaturation, 1.0f);
        if(contrastLightness > 1f || contrastLightness < 0f) contrastLightness = GameApp.floatMod(contrastLightness, 1.0f);
        // The HSL hue is stored as a fraction of a turn, while setHsv elsewhere is given degrees.
        contrastColor.hue = contrastHue / 360.0F;
        contrastColor.hsl_sat = contrastSaturation;
        contrastColor.lightness = contrastLightness;
        contrastColor.hslToRgb();

        float tintHue;
        float pairHue;
        float tintSaturation;
        float tintBrightness;
        float pairSaturation;
        float pairBrightness;
        // Main hues in (180, 280) get tintHue 44..79 and a partner hue 10..60 degrees away in the
        // palette direction. Other main hues get tintHue 185..220, with saturation and brightness
        // bands picked by hue.
        if (mainHue > 180.0F && mainHue < 280.0F) {
            tintHue = 44.0F + (float) RandomSource.random.nextInt(36);
            pairHue = (10.0F + 50.0F * RandomSource.random.nextFloat()) * direction + tintHue;
            tintSaturation = RandomUtils.nextScaledFloat(RandomSource.random, 0.15F, 0.45F);
            tintBrightness = RandomUtils.nextScaledFloat(RandomSource.random, 0.1F, 0.9F);
            pairSaturation = RandomUtils.nextScaledFloat(RandomSource.random, 0.15F, 0.45F);
            pairBrightness = RandomUtils.nextScaledFloat(RandomSource.random, 0.1F, 0.9F);
        } else {
            tintHue = 185.0F + (float) RandomSource.random.nextInt(36);
            // Above 198 the partner lands 10..60 below the tint; otherwise it comes from
            // nextScaledFloat with 50 and tintHue + 10.
            if (tintHue > 198.0F) {
                pairHue = tintHue - 10.0F - 50.0F * RandomSource.random.nextFloat();
            } else {
                pairHue = RandomUtils.nextScaledFloat(RandomSource.random, 50.0F, tintHue + 10.0F);
            }

            if (tintHue > 209.0F) {
                tintSaturation = RandomUtils.nextScaledFloat(RandomSource.random, 0.15F, 0.5F);
                tintBrightness = RandomUtils.nextScaledFloat(RandomSource.random, 0.1F, 0.9F);
            } else if (tintHue > 195.0F) {
                tintSaturation = RandomUtils.nextScaledFloat(RandomSource.random, 0.2F, 0.5F);
                tintBrightness = RandomUtils.nextScaledFloat(RandomSource.random, 0.15F, 0.85F);
            } else if (tintHue > 185.0F) {
                tintSaturation = RandomUtils.nextScaledFloat(RandomSource.random, 0.2F, 0.8F);
                tintBrightness = RandomUtils.nextScaledFloat(RandomSource.random, 0.15F, 0.8F);
            } else {
                tintSaturation = RandomUtils.nextScaledFloat(RandomSource.random, 0.15F, 0.85F);
                tintBrightness = RandomUtils.nextScaledFloat(RandomSource.random, 0.15F, 0.85F);
            }

            // The partner uses the same hue bands, but in its 195..209 band and its lowest band
            // brightness is forced to 0.85 up to 1.
            if (pairHue > 209.0F) {
                pairSaturation = RandomUtils.nextScaledFloat(RandomSource.random, 0.15F, 0.5F);
                pairBrightness = RandomUtils.nextScaledFloat(RandomSource.random, 0.1F, 0.9F);
            } else if (pairHue > 195.0F) {
                pairSaturation = RandomUtils.nextScaledFloat(RandomSource.random, 0.2F, 0.5F);
                pairBrightness = 0.85F + 0.15F * RandomSource.random.nextFloat();
            } else if (pairHue > 185.0F) {
                pairSaturation = RandomUtils.nextScaledFloat(RandomSource.random, 0.2F, 0.8F);
                pairBrightness = RandomUtils.nextScaledFloat(RandomSource.random, 0.15F, 0.8F);
            } else {
                pairSaturation = RandomUtils.nextScaledFloat(RandomSource.random, 0.15F, 0.85F);
                pairBrightness = 0.85F + 0.15F * RandomSource.random.nextFloat();
            }
        }

        // The layout decides which pair of tints lands in the bottom corners and which in
        // the top corners, with small hue offsets around each.
        int layout = RandomSource.random.nextInt(4);
        // Only layout 0 puts the tint family in the bottom corners; layouts 1 to 3 put the partner
        // family there. Fog and the inverted sky come from the bottom-left corner, so they follow
        // the partner family three times in four.
        if (layout == 0) {
            tintA.setHsv(tintHue - 11.0F, tintSaturation, tintBrightness);
            tintB.setHsv(tintHue + 15.0F, tintSaturation * 0.8F, tintBrightness);
            tintC.setHsv(pairHue - 10.0F, pairSaturation * 0.9F, pairBrightness);
            tintD.setHsv(pairHue + 15.0F, pairSaturation * 0.8F, pairBrightness);
        } else if (layout == 1) {
            tintA.setHsv(pairHue - 15.0F, pairSaturation * 0.9F, pairBrightness);
            tintB.setHsv(pairHue + 12.0F, pairSaturation * 0.9F, pairBrightness);
            tintC.setHsv(tintHue - 15.0F, tintSaturation, tintBrightness);
            tintD.setHsv(tintHue + 10.0F, tintSaturation * 0.9F, tintBrightness);
        } else if (layout == 2) {
            tintA.setHsv(pairHue - 8.0F, pairSaturation * 0.9F, pairBrightness);
            tintB.setHsv(pairHue + 19.0F, pairSaturation * 0.9F, pairBrightness);
            tintC.setHsv(tintHue - 8.0F, tintSaturation, tintBrightness);
            tintD.setHsv(tintHue + 12.0F, tintSaturation * 0.9F, tintBrightness);
        } else {
            tintA.setHsv(pairHue - 18.0F, pairSaturation, pairBrightness);
            tintB.setHsv(pairHue + 9.0F, pairSaturation, pairBrightness);
            tintC.setHsv(tintHue - 12.0F, tintSaturation * 0.85F, tintBrightness);
            tintD.setHsv(tintHue + 9.0F, tintSaturation * 0.9F, tintBrightness);
        }

        tintA.hsvToRgb();
        tintB.hsvToRgb();
        tintC.hsvToRgb();
        tintD.hsvToRgb();
        m_baseColor.set(baseColor.red, baseColor.green, baseColor.blue, 1.0F);
        m_mainColor.set(mainColor.red, mainColor.green, mainColor.blue, 1.0F);
        m_contrastColor.set(contrastColor.red, contrastColor.green, contrastColor.blue, 1.0F);
        m_bgBottomLeft.set(tintA.red, tintA.green, tintA.blue, 1.0F);
        m_bgBottomRight.set(tintB.red, tintB.green, tintB.blue, 1.0F);
        m_bgTopLeft.set(tintC.red, tintC.green, tintC.blue, 1.0F);
        m_bgTopRight.set(tintD.red, tintD.green, tintD.blue, 1.0F);
    }

    /**
     * Per-channel complement of the bottom-left corner: (0.2, 0.6, 0.9) gives (0.8, 0.4, 0.1). It
     * must run after randomizePalette to match the new palette.
     */
    private static void updateInvertedSky() {
        m_invertedSkyColor.set(1.0F - m_bgBottomLeft.r, 1.0F - m_bgBottomLeft.g, 1.0F - m_bgBottomLeft.b, 1.0F);
    }

    /**
     * Resets per-run state, restarts the workers, trims or rebuilds m3DObjects and rolls a
     * stage-seeded palette and fog. It then appends tube segments whose count, model and slot
     * contents depend on stage number, difficulty, win streak and fpsMean, and returns the new
     * stage object or null.
     */
    public static SceneModelBase buildWorld(boolean removeObjects)
    {
        m_gamePhase = 0;
        parity = 0;
        inverseParity = 1;

        resetBreakStreak();
        // The same two-step reset as the break streak; coins come to 0 when add sums.
        m_earnedCoins.setValue(-6);
        m_earnedCoins.add(6);

        m_lastTimeStep = 0;
        // terminateUpdateThreads always leaves m_updateThreads null, so the check below passes on
        // every multi-core build. Fresh workers get a fresh barrier, which also turns threading
        // back on after a timeout switched it off.
        terminateUpdateThreads();

        if (App.cpuCores >  1 && m_updateThreads == null) {
            Gdx.app.log("Game#011", "Prepare multithreading [" + App.cpuCores + "]");
            // With 4 cores this makes 3 daemon workers and updateWorld strides by 4; daemon
            // threads don't keep the JVM alive.
            m_extraThreadCount = App.cpuCores - 1;
            m_synchro = new RandomSource.TraceLogger(m_extraThreadCount);
            m_updateThreads = new Thread[m_extraThreadCount];
            for (int i = 0; i < m_extraThreadCount; i++) {
                m_updateThreads[i] = new Thread(new UpdateThread(i), "UpdateThread #" + i);
                m_updateThreads[i].setDaemon(true);
                m_updateThreads[i].start();
            }
            Gdx.app.log("Game#011", "Multithreading Prepared");
        }

        boolean needToBuildStage = false;
        SceneModelBase stage = null;
        // The first m_firstSegmentIdx objects survive a rebuild. Later ones are removed and
        // disposed; i-- keeps the index on the slot that shifted down. The stage is returned only
        // when it is rebuilt, otherwise the result is null.
        if(m3DObjects.size() > m_firstSegmentIdx && removeObjects)
        {
            // keep the persistent objects, remove everything after them
            for(int i = m_firstSegmentIdx; i < m3DObjects.size(); i++)
            {
                m3DObjects.remove(i).dispose();
                i--;
            }
        }
        else
        {
            // remove all!
            needToBuildStage = true;
            m3DObjects.clear();
        }

        m_objects_idx.clear();
        m_lightDirection.set(1.11F, 1.55F, -1.0F).nor();
        m_ambientLight.set(0.5F, 0.5F, 0.5F);

        // randomness
        int seedIdx = GameState.stage.getValue();
        // When App.stageSeeds has an entry for this stage, the palette is seeded from it and
        // repeats for that stage; otherwise the clock seeds it.
        if (App.stageSeeds != null && seedIdx < App.stageSeeds.length) {
            RandomSource.random.setSeed(App.stageSeeds[seedIdx]);
        } else {
            RandomSource.random.setSeed(System.currentTimeMillis());
        }
        randomizePalette();

        m_fogFactor = 1.00f;
        // The fog colour and the inverted sky both derive from m_bgBottomLeft, so they must follow
        // randomizePalette.
        m_fogColor.set(m_bgBottomLeft.r, m_bgBottomLeft.g, m_bgBottomLeft.b);
        m_fog_start = 2.25f;
        m_fog_end = 81.0f;
        updateInvertedSky();
        // updateAmbientLight may still draw from this seed and may brighten m_mainColor, so the
        // clock reseed comes after it.
        updateAmbientLight();
        RandomSource.random.setSeed(System.currentTimeMillis());

        if(needToBuildStage)
        {
            // The four fixed objects go to indices 0 to 3 with matching index fields;
            // m_model_tube_idx and m_model_coin_idx record where the tube plane and the coin live.
            stage = new BobbingActor();
            stage.loadConfig(GameState.getCurrentSkinPath());
            stage.setPosition(0.0f,0.0f,-1.35f);
            stage.index = 0;
            stage.setState(0);
            stage.advanceAngle(0.0f);
            m3DObjects.add(0, stage);

            SceneModelBase afterburnObject = new AfterburnerObject();
            afterburnObject.loadConfig("objects/player-afterburn.object");
            afterburnObject.setPosition(0.0f,0.0f,0.0f);
            afterburnObject.index = 1;
            m3DObjects.add(1, afterburnObject);

            SceneModelBase tubePlane = new TubeObject();
            tubePlane.loadConfig("objects/tube-plane.object");
            tubePlane.setPosition(0.0f,0.0f,0.0f);
            tubePlane.index = 2;
            m_model_tube_idx = 2;
            m3DObjects.add(2, tubePlane);

            SceneModelBase coin = new Coin();
            coin.loadConfig("objects/coin-001.object");
            coin.setPosition(0.0f,0.0f,0.0f);
            coin.index = 3;
            m_model_coin_idx = 3;
            coin.setState(0);
            m3DObjects.add(3, coin);
        }

        // segments
        int stageNum = GameState.stage.getValue();
        // Segment layout draws from seed stageNum * 4, so stage 3 always uses seed 12 and gets the
        // same layout, including m_tubeVariant from stage 2 up.
        RandomSource.random.setSeed(stageNum*4);
        m_firstSegmentIdx = m3DObjects.size();
        playerSegmentBase = m3DObjects.size();
        m_breakableCount = 0;
        m_breakCount = 0;
        float difficulty = GameState.diskDifficulty.getValue();
        int difficultyLevel = Math.round(difficulty) + 2;
        // Difficulty 2 gives a difficulty factor of 1 and level 4. Difficulty 0 gives 0.5 and level 2.
        m_difficultyFactor = (difficulty + 2.0f) / 4.0f;

        if(stageNum == 0) m_tubeVariant = 1;
        else if(stageNum == 1) m_tubeVariant = 1;
        else m_tubeVariant = RandomSource.random.nextInt(3);

        // On a positive win streak the count comes from the previous build: 2 when fpsMean's mean
        // is under 0.2, otherwise one less, except that 2 stays 2. Without a streak it is 2 plus
        // nextInt(level + 3), so level 4 gives 2..8. The stage block below overrides this for
        // stages under 5 and caps it at 4 for stages 5 to 9.
        if(GameState.winStreak.isPositive())
        {
            if( GameState.fpsMean.getMean() < 0.2f ) m_segmentCount = 2;
            else if( m_segmentCount != 2 ) m_segmentCount--;
            else m_segmentCount = 2 ;
        }
        else
        {
            m_segmentCount = RandomSource.random.nextInt(difficultyLevel + 3) + 2;
        }


        // weighted choice of the tube model around the difficulty
        int[] tubeWeights = new int[]{0, 0, 0, 0, 0, 0};
        // The center sits in 0..6 while the factor is in 0..1. Factor 0.5 gives center 3 and
        // weights [3,5,10,18,1,0], sum 37. nextInt throws if the sum is 0, which happens when the
        // center is 10 or more or -2 or less.
        int weightCenter = Math.round( m_difficultyFactor * 6);

        for(int idx = 0; idx < 6; idx++)
        {
            if(idx == weightCenter+1) tubeWeights[idx] = 1;
            else if(idx == weightCenter) tubeWeights[idx] = 18;
            else if(idx == weightCenter-1) tubeWeights[idx] = 10;
            else if(idx == weightCenter-2) tubeWeights[idx] = 5;
            else if(idx == weightCenter-3) tubeWeights[idx] = 3;
            else if(idx == weightCenter-4) tubeWeights[idx] = 1;
        }

        int weightSum = 0;
        for(int idx = 0; idx < 6; idx++) weightSum += tubeWeights[idx];

        // pick runs 1..weightSum, and weights are subtracted in turn until pick reaches 0 or
        // below. With [3,5,10,18,1,0] a pick of 9 leaves 6, then 1, then -9, so index 2 is chosen;
        // each index's chance is its weight over the sum.
        int pick = RandomSource.random.nextInt(weightSum) + 1;
        int tubeIdx = 0;

        for(int idx = 0; idx < 6; idx++)
        {
            pick -= tubeWeights[idx];
            if(pick <= 0) { tubeIdx = idx; break; }
            tubeIdx = -1;
        }

        // Keeps tubeIdx inside the model table before it indexes slotCounts.
        if(tubeIdx >= m_tubeModels.length) tubeIdx = m_tubeModels.length - 1;
        else if(tubeIdx < 0) tubeIdx = 0;

        int[] slotCounts = new int[] { 8, 9, 10, 12, 15, 18 };
        int blackCount;

        // Levels 0 and 1 need difficulty to round to -2 or -1. With 12 slots, level 4 gives 4
        // solid draws and levels 2, 3 or above 4 give 6.
        switch (difficultyLevel) {
            case 0:
            case 1:
                blackCount = slotCounts[tubeIdx] - 3;
                break;
            case 4:
                blackCount = slotCounts[tubeIdx] / 3;
                break;
            default:
                blackCount = slotCounts[tubeIdx] / 2;
                break;
        }

        // stageMod is stageNum % 5 and raises both counts. Stage 7 (stageMod 2) on 12 slots gives
        // round(0.82 + 3.84) = 5 coin draws below.
        float stageMod = stageNum % 5;
        // Stage 7 with an fpsMean mean of 0.3 subtracts round(0.3 + 0.98) = 1, and a win streak
        // above 2 subtracts one more. The count may reach 0 or below, which leaves segments
        // without solid slots.
        blackCount = blackCount - Math.round(GameState.fpsMean.getMean() + 0.49f * stageMod);
        if(GameState.winStreak.getValue() > 2) blackCount--;

        // white count
        int freeToPassCount = Math.round(stageMod * 0.41f + (float)slotCounts[tubeIdx] * 0.32f);

        // Only stages from 5 on keep the computed values, with stages 5 to 9 capped at 4 segments.
        // Stage 4 outside a new session gets fixed values. Any stage below 4, and the first build
        // of a new session, gets 2 segments on tube 0 with 5 solid and 4 coin draws, and
        // newSession is cleared.
        if(stageNum >= 4 && !GameState.newSession)
        {
            if(stageNum < 5)
            {
                m_segmentCount = 3;
                tubeIdx = 0;
                blackCount = 5;
                freeToPassCount = 3;
            }
            else
            {
                if(stageNum >= 10 || m_segmentCount <= 4) {}
                else
                {
                    m_segmentCount = 4;
                }
            }
        }
        else
        {
            GameState.newSession = false;
            m_segmentCount = 2;
            blackCount = 5;
            tubeIdx = 0;
            freeToPassCount = 4;
        }

        // These stage overrides come after the random m_tubeVariant pick, so they win.
        if(stageNum == 8) m_tubeVariant = 1;
        if(stageNum == 11) m_tubeVariant = 0;

        // angle offset between neighbouring segments
        float segmentAngle = RandomSource.random.nextInt(5) * 5 + 10.0f;
        TubeSegment tubeSegmentCopy = null;
        int segmentIdx = 0;

        // segmentAngle is 10, 15, 20, 25 or 30. Segment k is turned k times that and sits 0.14 * k
        // below y -0.05, so with 20 the third segment (k 2) is at 40 and y -0.33.
        for(int segment = 0; segment < m_segmentCount; ++segment) {
            TubeSegment tube = new TubeSegment();
            // Only the first segment loads the model file; later ones copy from it.
            if(tubeSegmentCopy != null) tube.copyFrom(tubeSegmentCopy);
            else {
                tube.loadConfig(m_tubeModels[tubeIdx]);
                tubeSegmentCopy = tube;
            }
            tube.setPosition(0.0f, -0.05f - 0.14f * (float)segment, 0.0f);
            tube.angles[parity] = (float)segment * segmentAngle;
            tube.slotCount = slotCounts[tubeIdx];
            // 12 slots give a step of 30.
            tube.angleStep = 360.0f / (float)tube.slotCount;

            tube.solidSlots = null;
            // Slots are drawn with repetition, so fewer distinct slots may be marked. solidSlots
            // stays null when blackCount is 0 or below, or not below slotCount.
            if(blackCount >= tube.slotCount)
            {
                Gdx.app.log("WARNING", "black count > segment count");
            }
            else if(blackCount > 0)
            {
                tube.solidSlots = new int[blackCount];
                for (int i = 0; i < blackCount; i++)
                    tube.solidSlots[i] = RandomSource.random.nextInt(tube.slotCount);
            }

            if(freeToPassCount >= tube.slotCount)
            {
                Gdx.app.log("WARNING", "black count > segment count");
                tube.coins = null;
            }
            // Coins go into a slot-sized array at random slots. A slot hit twice keeps its one
            // coin, so fewer than freeToPassCount coins can appear, and unused slots stay null.
            tube.coins = new Coin[tube.slotCount];
            for(int i = 0; i < freeToPassCount; i++)
            {
                int slot = RandomSource.random.nextInt(tube.slotCount);
                if(tube.coins[slot] == null)  tube.coins[slot] = new Coin();
            }

            // The index puts the segment after the fixed objects, matching its position in
            // m3DObjects.
            tube.index = playerSegmentBase + segmentIdx;
            tube.setState(0);
            m3DObjects.add(tube);
            segmentIdx++;
        }

        // Reseeding from the clock keeps later draws, such as the spin in updateWorld, from
        // repeating per stage.
        RandomSource.random.setSeed(System.currentTimeMillis());
        return stage;
    }

    /**
     * Clears the shared render context first, so a worker that wakes skips its update, then
     * interrupts each worker and waits up to 40 ms for it. References are dropped whether or not
     * the thread ended in time.
     */
    private static void terminateUpdateThreads() {
        m_lastRenderContext = null;
        if (m_updateThreads != null) {
            Gdx.app.log("Game#011", "Terminate Multithreading");
            for (int i = 0; i < m_updateThreads.length; i++) {
                if (m_updateThreads[i] != null) {
                    m_updateThreads[i].interrupt();
                    try {
                        m_updateThreads[i].join(40L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    m_updateThreads[i] = null;
                }
            }
            m_updateThreads = null;
        }
    }

    /**
     * Runs one frame. Below phase 4 the step is forced to 0, so spin, popups and shake stand still
     * while objects are still animated and rendered with a zero step.
     */
    public static void updateWorld(float timeStep, RenderContext renderContext) {

        if (m_gamePhase < 4) {
            timeStep = 0.0F;
        } else if (m_gamePhase == 5 && m_gamePhase == 6) {
        }

        if (m_diskSpin) {
            float rotationSpeed = m_rotationSpeed;
            float rotationDecel = m_rotationDecel;
            // Deceleration has the same sign as the speed, so nextSpeed moves toward zero.
            float nextSpeed = rotationSpeed - rotationDecel * timeStep;
            float limit = 75.0F - 55.0F * m_difficultyFactor;
            // Deceleration is cut by 0.35 + 0.4 * factor when the speed first drops inside
            // ±limit. Factor 0.5 gives limit 47.5 and a cut to 0.55.
            if (nextSpeed < limit && nextSpeed > -limit && (rotationSpeed >= limit || rotationSpeed <= -limit)) {
                m_rotationDecel = rotationDecel * (0.35F + m_difficultyFactor * 0.4F);
            }

            // new random spin once it almost stopped or changed direction
            if (rotationSpeed < 1.0F && rotationSpeed > -1.0F || rotationSpeed > 0.0F && nextSpeed < 0.0F || rotationSpeed < 0.0F && nextSpeed > 0.0F) {
                // Factor 0.5 gives nextInt(285) + 60, that is 60..344, and then 10 more is added
                // below.
                float baseSpeed = RandomSource.random.nextInt((int)(m_difficultyFactor * 50.0F) + 260) + 60;
                m_rotationSpeed = m_difficultyFactor * 20.0F + baseSpeed;
                if (RandomSource.random.nextBoolean()) {
                    m_rotationSpeed *= -1.0F;
                }

                // Deceleration is 0.2 up to 0.75 of the new speed, with the same sign: a speed of
                // 200 and a draw giving 0.5 loses 100 per second until the cut inside the limit
                // slows that.
                m_rotationDecel = m_rotationSpeed * (RandomSource.random.nextFloat() * 0.55F + 0.2F);
            } else {
                m_rotationSpeed = nextSpeed;
            }

            m_rotation += m_rotationSpeed * timeStep;
        }

        // Work is split by stride: the main thread takes indices 0, stride, 2 * stride and so on,
        // and worker k starts at k + 1. With 2 workers and 10 objects the main thread does 0, 3,
        // 6, 9 and the workers 1, 4, 7 and 2, 5, 8.
        int stride = m_extraThreadCount + 1;
        ArrayList<SceneModelBase> objects = m3DObjects;
        int objectCount = objects.size();
        if (m_extraThreadCount > 0) {
            // Step and context are published before sendWakeup, so the workers read this frame's
            // values.
            m_lastTimeStep = timeStep;
            m_lastRenderContext = renderContext;
            m_synchro.sendWakeup();
        }

        // A null object throws here, before any of the main thread's share is animated.
        for(int i = 0; i < objectCount; i += stride) {
            SceneModelBase obj = objects.get(i);
            Objects.requireNonNull(obj);
        }

        for(int i = 0; i < objectCount; i += stride) {
            objects.get(i).animateAndRender(0, timeStep, App.perspCamera);
        }

        if (m_extraThreadCount > 0) {
            // A nonzero result from waitDone within 1500 ms counts as a stall. The barrier's
            // messages are logged as a deadlock event, split into two or three parts or dumped
            // whole, and threading stays off until the next buildWorld.
            if (m_synchro.waitDone(1500L) != 0) {
                ArrayList<?> messages = (ArrayList<?>) m_synchro.splitMessages("[World.m_synch]\n", 960);
                if(messages.size() == 2) App.logEvent("deadlock", new String[]{"thread_count", "thread_alive", "thread_interrupted", "synch0", "synch1"},
                        new Object[]{m_extraThreadCount, m_updateThreads[0].isAlive(), m_updateThreads[0].isInterrupted(), messages.get(0), messages.get(1)});
                else if(messages.size() == 3) App.logEvent("deadlock", new String[]{"thread_count", "thread_alive", "thread_interrupted", "synch0", "synch1", "synch2"},
                        new Object[]{m_extraThreadCount, m_updateThreads[0].isAlive(), m_updateThreads[0].isInterrupted(), messages.get(0), messages.get(1), messages.get(2)});
                else App.logEvent("deadlock", new String[]{"thread_count", "thread_alive", "thread_interrupted", "synchX"},
                        new Object[]{m_extraThreadCount, m_updateThreads[0].isAlive(), m_updateThreads[0].isInterrupted(), m_synchro.dumpMessages("[World.m_synchro]\r\n")});

                Gdx.app.log("Game#011", "===== Wait was interrupted. Wait timer (1500ms). Disable multithreading work =====");
                m_extraThreadCount = 0;
                terminateUpdateThreads();
            }

            // Clearing these after the wait means a late worker pass sees no context and skips its
            // work.
            m_lastTimeStep = 0.0F;
            m_lastRenderContext = null;
        }

        // Decals are flushed for every object serially on the main thread, only after the workers
        // have finished or been stopped.
        for(int i = 0; i < objectCount; i++) {
            objects.get(i).flushDecals(timeStep, renderContext);
        }

        int particleCount = m_particles.size();
        for(int i = 0; i < particleCount; i++) {
            ScorePopup particle = m_particles.get(i);
            particle.x += particle.velocityX * timeStep ;
            particle.y += particle.velocityY * timeStep ;
            particle.alpha -= particle.fadeRate * timeStep ;
            if (particle.alpha < 0.0F) {
                particle.alpha = 0.0F;
            }

            particle.lifeLeft -= timeStep ;
            if (particle.lifeLeft < 0.0F) {
                // A particle is removed once lifeLeft falls below 0; alpha is clamped at 0 before
                // that.
                m_particles.remove(i);
                particleCount--;
                i--;
            }
        }

        m_camera_shakeIntensity -= m_camera_shakeDecay * timeStep ;
        if (m_camera_shakeIntensity < 0.0F) {
            m_camera_shakeIntensity = 0.0F;
        }

        // parity and inverseParity are always opposite and swap once per frame; buildWorld resets
        // them to 0 and 1.
        if (parity == 0) {
            parity = 1;
            inverseParity = 0;
        } else {
            parity = 0;
            inverseParity = 1;
        }
    }

    /**
     * Rerolls only the look of the current world from a logged clock seed: palette, inverted sky,
     * ambient light and fog, then applyPalette on every object. Segments, threads, the light
     * direction and already pooled emitters stay as they are.
     */
    public static void restartWorld()
    {
        long seed = System.currentTimeMillis();
        Gdx.app.log("Seed", "Seed : " + seed);
        RandomSource.random.setSeed(seed);

        randomizePalette();
        updateInvertedSky();
        updateAmbientLight();

        m_fogFactor = 1.0f;
        m_fogColor.set(m_bgBottomLeft.r, m_bgBottomLeft.g, m_bgBottomLeft.b);
        m_fog_start = 2.25f;
        m_fog_end = 81.0f;

        int objectCount = m3DObjects.size();

        for(int i = 0; i < objectCount; ++i) {
            m3DObjects.get(i).applyPalette();
        }
    }

    /**
     * Worker body: each pass animates its stride of m3DObjects with the volatile step and context,
     * then reports done on the barrier and waits; the loop goes on while sendDoneAndWait returns
     * 0.
     */
    public static class UpdateThread implements Runnable {
        /**
         * Worker k handles indices k + 1, k + 1 + stride and so on, and passes k + 1 to
         * animateAndRender.
         */
        int threadIndex = -1;
        // The barrier of the build that started this worker, so one that outlives its 40 ms join
        // never counts on the next build's barrier.
        private final RandomSource.TraceLogger m_synchro = FogSettings.m_synchro;

        public UpdateThread(int threadIndex) {
            this.threadIndex = threadIndex;
        }

        @Override
        public void run() {
            try {
                do {
                    m_synchro.addMessage("*** start working ***");
                    // A null context means no frame is pending or the world is being rebuilt; an
                    // interrupted thread also skips the work.
                    if (m_lastRenderContext != null && !Thread.currentThread().isInterrupted()) {
                        m_synchro.addMessage("[beforeUpdate]");
                        int startIndex = this.threadIndex + 1;
                        // Read each pass, so it matches the stride updateWorld used as long as
                        // m_extraThreadCount hasn't changed in between.
                        int stride = m_extraThreadCount + 1;
                        ArrayList<SceneModelBase> objects = m3DObjects;
                        int objectCount = objects.size();

                        for (int i = startIndex; i < objectCount; i += stride) {
                            SceneModelBase obj = objects.get(i);
                            Objects.requireNonNull(obj);
                        }

                        m_synchro.addMessage("[Update]");

                        for (int i = startIndex; i < objectCount; i += stride) {
                            objects.get(i).animateAndRender(startIndex, m_lastTimeStep, App.perspCamera);
                        }
                        m_synchro.addMessage("[afterUpdate]");
                    }
                } while (m_synchro.sendDoneAndWait() == 0);
            } catch (Exception exc) {
                // Any exception ends this worker's loop; its full trace goes into the barrier log,
                // where a later stall report in updateWorld can pick it up.
                String trace = exc.toString() + "\n";
                StackTraceElement[] stackTrace = exc.getStackTrace();
                if (stackTrace != null) {

                    for(int i = 0; i < stackTrace.length; ++i) {
                        trace += stackTrace[i] + "\n";
                    }
                }

                exc.printStackTrace();
                m_synchro.addMessage("Extra Thread [" + this.threadIndex + "]: Got Exception: " + trace);
            }

            // Runs after both a normal exit and an exception, followed by an exit message in the
            // log.
            m_synchro.decrementWaitCounter();
            m_synchro.addMessage("Extra Thread [" + this.threadIndex + "]: exit");
        }
    }
}
