/*
 * Holds the game's shared graphics and sound resources as static fields. loadAssets loads them all
 * and disposeAll releases them; loadAssets calls disposeAll first, so a second load replaces the
 * earlier set rather than stacking on it. Atlas regions and nine-patches point into the atlas
 * textures, so they live and die with the atlas. The play methods read GameState.soundOn and, for
 * some, the flag set by suppressSound and cleared by resumeSounds. They skip any sound whose field
 * is null.
 */
package com.vellelia.game11;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import com.badlogic.gdx.Gdx;

public class Assets {
    /**
     * Owner of the textures behind every region and patch field below. Once it is disposed those
     * fields point at freed textures, which is why disposeAll nulls them alongside it.
     */
    public static TextureAtlas atlas;

    /**
     * Rebuilt on each load with loaders for ShaderProgram and InstancedMesh registered. The
     * resources in this class are created directly instead, so disposeAll frees them through their
     * own fields, not through this manager.
     */
    public static AssetManager assetManager;
    public static Sound dropSound;
    public static com.badlogic.gdx.audio.Sound playerTouchSound;
    public static com.badlogic.gdx.audio.Sound playerDeadSound;
    public static com.badlogic.gdx.audio.Sound playerRestartSound;
    public static com.badlogic.gdx.audio.Sound coinFallSound;
    public static com.badlogic.gdx.audio.Sound coinFallAltSound;
    /**
     * Five Sound instances of the same file, used in turn through soundIndex, so several block
     * breaks close together each have their own instance to play.
     */
    public static com.badlogic.gdx.audio.Sound[] blockBreakSounds;
    public static com.badlogic.gdx.audio.Sound magicSound;
    public static com.badlogic.gdx.audio.Sound dingSound;
    public static Sound tubePassedSound;
    public static Sound tickSound;

    public static BitmapFont boldFont;
    public static BitmapFont regularFont;

    public static ShaderProgram particleShader;

    public static Texture particle01Texture;
    public static Texture particle04Texture;
    public static Texture particle05Texture;
    public static Texture particle06Texture;
    public static Texture particle07Texture;
    public static Texture particle08Texture;
    public static Texture particle09Texture;
    public static Texture particle10Texture;
    public static Texture starsTexture;
    public static Texture coronaFlareTexture;
    public static Texture game004IconTexture;
    public static Texture game007IconTexture;
    public static Texture game009IconTexture;
    public static Texture game010IconTexture;
    public static Texture warlockIconTexture;

    public static int defaultSize = 64;

    public static TextureAtlas.AtlasRegion whiteSquareRegion;
    public static TextureAtlas.AtlasRegion whiteCircleFilledRegion;
    public static TextureAtlas.AtlasRegion whiteCircleOutlinedRegion;

    public static TextureAtlas.AtlasRegion aboutRegion;
    public static TextureAtlas.AtlasRegion shareRegion;
    public static TextureAtlas.AtlasRegion soundOnRegion;
    public static TextureAtlas.AtlasRegion soundOffRegion;
    public static TextureAtlas.AtlasRegion vibroOnRegion;
    public static TextureAtlas.AtlasRegion vibroOffRegion;
    public static TextureAtlas.AtlasRegion adsRewardedRegion;
    public static TextureAtlas.AtlasRegion warningIconRegion;
    public static TextureAtlas.AtlasRegion loadingRingRegion;
    public static TextureAtlas.AtlasRegion noAdsRegion;
    public static TextureAtlas.AtlasRegion restoreRegion;
    public static TextureAtlas.AtlasRegion facebookRegion;
    public static TextureAtlas.AtlasRegion twitterRegion;
    public static TextureAtlas.AtlasRegion settingsRegion;
    public static TextureAtlas.AtlasRegion menuExitRegion;
    public static TextureAtlas.AtlasRegion backRegion;
    public static TextureAtlas.AtlasRegion coinRegion;

    public static NinePatch whiteRoundedPatch;
    public static NinePatch whiteQuadPatch;

    /**
     * Declared as the base type but filled with a BlockPiece configured from a file; disposeAll
     * disposes it before anything else.
     */
    public static SceneModelBase pieceTemplate;

    /**
     * While true, playDrop and playTouch return without playing; playTick and playBlockBreak do
     * not consult it.
     */
    private static boolean soundSuppressed;

    public static boolean assetsReady;

    /**
     * Slot of blockBreakSounds to play next; playBlockBreak keeps it within 0..4 and each load
     * sets it back to 0.
     */
    private static int soundIndex;

    /**
     * Not created here, yet disposeAll frees and nulls it, so whatever assigns it passes its
     * disposal to this class.
     */
    public static FrameBuffer frameBuffer;

    /**
     * Needs a current GL context, since it queries Gdx.gl and builds textures, fonts and shaders
     * on the spot. Everything loads synchronously, so a file that cannot be read surfaces as an
     * exception from the matching constructor or call.
     */
    public static void loadAssets() {
        disposeAll();

        String extensions = Gdx.gl.glGetString(GL20.GL_EXTENSIONS);
        if (extensions.contains("OES_depth_texture")) {
        }

        // The manager is created anew after disposeAll nulled the old one, and its custom loaders
        // resolve paths against internal files.
        assetManager = new AssetManager();
        assetManager.setLoader(ShaderProgram.class, new ShaderLoader(new InternalFileHandleResolver()));
        assetManager.setLoader(InstancedMesh.class, new ModelLoader(new InternalFileHandleResolver()));

        // Loaded directly rather than through assetManager, so this class owns it and disposes it
        // in disposeAll.
        atlas = new TextureAtlas(Gdx.files.internal("textures/atlas.atlas"));
        // Region names are matched verbatim against the atlas; a name that is not found leaves the
        // field null instead of throwing.
        whiteSquareRegion = atlas.findRegion("white-squre");
        whiteCircleFilledRegion = atlas.findRegion("white-circle-filled");
        whiteCircleOutlinedRegion = atlas.findRegion("white-circle-outlined");

        aboutRegion = atlas.findRegion("about-01");
        // iOS gets its own share icon; every other platform uses the default one.
        if (!App.isIos())
            shareRegion = atlas.findRegion("share-01");
        else
            shareRegion = atlas.findRegion("share-01-ios");

        atlas.findRegion("leaders");
        atlas.findRegion("moregames-01");
        restoreRegion = atlas.findRegion("restore-04");
        noAdsRegion = atlas.findRegion("no-ads-01");
        soundOnRegion = atlas.findRegion("sound-on");
        soundOffRegion = atlas.findRegion("sound-off");
        vibroOnRegion = atlas.findRegion("vibro-on");
        vibroOffRegion = atlas.findRegion("vibro-off");
        atlas.findRegion("skins-02");
        adsRewardedRegion = atlas.findRegion("ads-rewarded-01");
        warningIconRegion = atlas.findRegion("warning-icon");
        loadingRingRegion = atlas.findRegion("loading-ring-02");
        atlas.findRegion("locked-01");
        facebookRegion = atlas.findRegion("facebook");
        twitterRegion = atlas.findRegion("twitter");
        settingsRegion = atlas.findRegion("settings");
        menuExitRegion = atlas.findRegion("menu-exit");
        backRegion = atlas.findRegion("back-02");
        coinRegion = atlas.findRegion("coin-002");

        // Unlike findRegion, createPatch throws if the named region is missing, so a renamed patch
        // stops the whole load.
        whiteRoundedPatch = atlas.createPatch("white-rounded-1");
        whiteQuadPatch = atlas.createPatch("white-quad");

        // Each texture is decoded as RGBA8888, with the final true asking for mipmaps to be
        // generated.
        particle01Texture = new Texture(Gdx.files.internal("textures/particle-01.png"), Pixmap.Format.RGBA8888, true);
        particle04Texture = new Texture(Gdx.files.internal("textures/particle-04.png"), Pixmap.Format.RGBA8888, true);
        particle05Texture = new Texture(Gdx.files.internal("textures/particle-05.png"), Pixmap.Format.RGBA8888, true);
        particle06Texture = new Texture(Gdx.files.internal("textures/particle-06.png"), Pixmap.Format.RGBA8888, true);
        particle07Texture = new Texture(Gdx.files.internal("textures/particle-07.png"), Pixmap.Format.RGBA8888, true);
        particle08Texture = new Texture(Gdx.files.internal("textures/particle-08.png"), Pixmap.Format.RGBA8888, true);
        particle09Texture = new Texture(Gdx.files.internal("textures/particle-09.png"), Pixmap.Format.RGBA8888, true);
        particle10Texture = new Texture(Gdx.files.internal("textures/particle-10.png"), Pixmap.Format.RGBA8888, true);
        starsTexture = new Texture(Gdx.files.internal("textures/stars.png"), Pixmap.Format.RGBA8888, true);
        coronaFlareTexture = new Texture(Gdx.files.internal("textures/corona-flare-small-001.png"), Pixmap.Format.RGBA8888, true);
        game004IconTexture = new Texture(Gdx.files.internal("textures/game004icon.png"), Pixmap.Format.RGBA8888, true);
        game007IconTexture = new Texture(Gdx.files.internal("textures/game007icon.png"), Pixmap.Format.RGBA8888, true);
        game009IconTexture = new Texture(Gdx.files.internal("textures/game009icon.png"), Pixmap.Format.RGBA8888, true);
        game010IconTexture = new Texture(Gdx.files.internal("textures/game010icon.png"), Pixmap.Format.RGBA8888, true);
        warlockIconTexture = new Texture(Gdx.files.internal("textures/warlock-icon.png"), Pixmap.Format.RGBA8888, true);

        // Linear filtering for both minification and magnification keeps these images smooth when
        // drawn at other sizes.
        particle01Texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        particle04Texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        particle05Texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        particle06Texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        particle07Texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        particle08Texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        particle09Texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        particle10Texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        starsTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        coronaFlareTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        game004IconTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        game007IconTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        game009IconTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        game010IconTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        warlockIconTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        // Only the particle, star and flare textures repeat. The five icon textures keep the
        // default wrap, so their coordinates outside 0..1 clamp to the edge.
        particle01Texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        particle04Texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        particle05Texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        particle06Texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        particle07Texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        particle08Texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        particle09Texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        particle10Texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        starsTexture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        coronaFlareTexture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);

        // The final false keeps the font in y-up coordinates. Each font's page texture is then
        // switched to linear filtering like the textures above.
        boldFont = new BitmapFont(Gdx.files.internal("font/centyry-gothic-60b.fnt"), Gdx.files.internal("font/centyry-gothic-60b_0.png"), false);
        boldFont.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        regularFont = new BitmapFont(Gdx.files.internal("font/centyry-gothic-60.fnt"), Gdx.files.internal("font/centyry-gothic-60_0.png"), false);
        regularFont.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        // Vertex and fragment sources are read as strings and compiled at once. isCompiled reports
        // whether that succeeded; on failure the alternative pair below is compiled in its place.
        particleShader = new ShaderProgram(Gdx.files.internal("shaders/patricle-point-sprite-3d.vert").readString(), Gdx.files.internal("shaders/patricle-point-sprite-2d.frag").readString());
        if (!particleShader.isCompiled()) {
            particleShader.getLog();
            // Fall back to the shader variant without the extra precision features
            particleShader = new ShaderProgram(Gdx.files.internal("shaders/patricle-point-sprite-3d-nozr.vert").readString(), Gdx.files.internal("shaders/patricle-point-sprite-2d-nozr.frag").readString());
        }

        // Each sound is decoded into its own Sound instance. coinFallAltSound reads the same file
        // as coinFallSound, giving a second independent instance of it.
        tickSound = Gdx.audio.newSound(Gdx.files.internal("sounds/tick-02m.mp3"));
        dropSound = Gdx.audio.newSound(Gdx.files.internal("sounds/drop-006.mp3"));
        playerTouchSound = Gdx.audio.newSound(Gdx.files.internal("sounds/player-touch.mp3"));
        playerDeadSound = Gdx.audio.newSound(Gdx.files.internal("sounds/player-dead.mp3"));
        playerRestartSound = Gdx.audio.newSound(Gdx.files.internal("sounds/player-restart.mp3"));
        coinFallSound = Gdx.audio.newSound(Gdx.files.internal("sounds/coin-fall.mp3"));
        coinFallAltSound = Gdx.audio.newSound(Gdx.files.internal("sounds/coin-fall.mp3"));
        tubePassedSound = Gdx.audio.newSound(Gdx.files.internal("sounds/tube-passed.mp3"));

        // The index is reset before the array is rebuilt, so the next playBlockBreak starts at
        // slot 0 of the new array.
        soundIndex = 0;
        blockBreakSounds = new com.badlogic.gdx.audio.Sound[5];
        blockBreakSounds[0] = Gdx.audio.newSound(Gdx.files.internal("sounds/block-break-003.mp3"));
        blockBreakSounds[1] = Gdx.audio.newSound(Gdx.files.internal("sounds/block-break-003.mp3"));
        blockBreakSounds[2] = Gdx.audio.newSound(Gdx.files.internal("sounds/block-break-003.mp3"));
        blockBreakSounds[3] = Gdx.audio.newSound(Gdx.files.internal("sounds/block-break-003.mp3"));
        blockBreakSounds[4] = Gdx.audio.newSound(Gdx.files.internal("sounds/block-break-003.mp3"));
        magicSound = Gdx.audio.newSound(Gdx.files.internal("sounds/magic-02.mp3"));
        dingSound = Gdx.audio.newSound(Gdx.files.internal("sounds/ding-01.mp3"));

        // The piece template is recreated on every load; disposeAll releases the previous one.
        pieceTemplate = new BlockPiece();
        ((BlockPiece) pieceTemplate).loadConfig("objects/piece-001.object");
    }

    /**
     * Plays at full volume whenever sound is on, without checking soundSuppressed. The null test
     * lets it run before the first load or after disposeAll.
     */
    public static void playTick() {
        if (GameState.soundOn) {
            if (tickSound != null)
                tickSound.play(1.0f);
        }
    }

    /**
     * Every resource is disposed only when its field is non-null, and the field is nulled
     * afterwards, so a repeated call, or the call at the start of the first loadAssets, does no
     * work. The piece template goes first, and the asset manager is cleared of its loaded assets
     * before being disposed itself.
     */
    public static void disposeAll() {
        if (pieceTemplate != null) {
            pieceTemplate.dispose();
            pieceTemplate = null;
        }

        if (assetManager != null) {
            assetManager.clear();
            assetManager.dispose();
            assetManager = null;
        }

        if (atlas != null) {
            atlas.dispose();
            atlas = null;
        }

        // Regions and patches hold no GL resource of their own, so they are only dropped here;
        // their textures went away with the atlas.
        whiteSquareRegion = null;
        whiteCircleFilledRegion = null;
        whiteCircleOutlinedRegion = null;
        aboutRegion = null;
        shareRegion = null;
        noAdsRegion = null;
        restoreRegion = null;
        soundOnRegion = null;
        soundOffRegion = null;
        vibroOnRegion = null;
        vibroOffRegion = null;
        adsRewardedRegion = null;
        warningIconRegion = null;
        loadingRingRegion = null;
        facebookRegion = null;
        twitterRegion = null;
        settingsRegion = null;
        menuExitRegion = null;
        backRegion = null;
        coinRegion = null;
        whiteRoundedPatch = null;
        whiteQuadPatch = null;

        if (particle01Texture != null) {
            particle01Texture.dispose();
            particle01Texture = null;
        }
        if (particle04Texture != null) {
            particle04Texture.dispose();
            particle04Texture = null;
        }
        if (particle05Texture != null) {
            particle05Texture.dispose();
            particle05Texture = null;
        }
        if (particle06Texture != null) {
            particle06Texture.dispose();
            particle06Texture = null;
        }
        if (particle07Texture != null) {
            particle07Texture.dispose();
            particle07Texture = null;
        }
        if (particle08Texture != null) {
            particle08Texture.dispose();
            particle08Texture = null;
        }
        if (particle09Texture != null) {
            particle09Texture.dispose();
            particle09Texture = null;
        }
        if (particle10Texture != null) {
            particle10Texture.dispose();
            particle10Texture = null;
        }
        if (starsTexture != null) {
            starsTexture.dispose();
            starsTexture = null;
        }
        if (coronaFlareTexture != null) {
            coronaFlareTexture.dispose();
            coronaFlareTexture = null;
        }
        if (game004IconTexture != null) {
            game004IconTexture.dispose();
            game004IconTexture = null;
        }
        if (game007IconTexture != null) {
            game007IconTexture.dispose();
            game007IconTexture = null;
        }
        if (game009IconTexture != null) {
            game009IconTexture.dispose();
            game009IconTexture = null;
        }
        if (game010IconTexture != null) {
            game010IconTexture.dispose();
            game010IconTexture = null;
        }
        if (warlockIconTexture != null) {
            warlockIconTexture.dispose();
            warlockIconTexture = null;
        }

        if (boldFont != null) {
            boldFont.dispose();
            boldFont = null;
        }
        if (regularFont != null) {
            regularFont.dispose();
            regularFont = null;
        }
        if (particleShader != null) {
            particleShader.dispose();
            particleShader = null;
        }

        if (tickSound != null) {
            tickSound.dispose();
            tickSound = null;
        }

        if (dropSound != null) {
            dropSound.dispose();
            dropSound = null;
        }

        if (playerTouchSound != null) {
            playerTouchSound.dispose();
            playerTouchSound = null;
        }

        if (playerDeadSound != null) {
            playerDeadSound.dispose();
            playerDeadSound = null;
        }

        if (playerRestartSound != null) {
            playerRestartSound.dispose();
            playerRestartSound = null;
        }

        if (coinFallSound != null) {
            coinFallSound.dispose();
            coinFallSound = null;
        }

        if (coinFallAltSound != null) {
            coinFallAltSound.dispose();
            coinFallAltSound = null;
        }

        if (tubePassedSound != null) {
            tubePassedSound.dispose();
            tubePassedSound = null;
        }

        // Each slot is disposed on its own before the array itself is dropped.
        if (blockBreakSounds != null) {
            int length = blockBreakSounds.length;
            for (int i = 0; i < length; i++)
                if (blockBreakSounds[i] != null) {
                    blockBreakSounds[i].dispose();
                    blockBreakSounds[i] = null;
                }
            blockBreakSounds = null;
        }

        if (magicSound != null) {
            magicSound.dispose();
            magicSound = null;
        }

        if (dingSound != null) {
            dingSound.dispose();
            dingSound = null;
        }

        if (frameBuffer != null) {
            frameBuffer.dispose();
            frameBuffer = null;
        }
    }

    /**
     * Volume is 0.5 times ratio, or 0.35 times ratio on iOS, and pitch rises 0.1 per multiplier
     * step from 1.2. For example, multiplier 1 gives pitch 1.2 and multiplier 3 gives 1.4, while
     * ratio 1 plays at volume 0.5 off iOS. Pan is always centred.
     */
    public static void playDrop(float ratio, int multiplier) {
        if (!GameState.soundOn || soundSuppressed)
            return;

        if (dropSound != null) {
            float pitch = 1.2f + ((multiplier - 1) * 0.1f);
            if (!App.isIos())
                dropSound.play(0.5f * ratio, pitch, 0f);
            else
                dropSound.play(0.35f * ratio, pitch, 0f);
        }
    }

    /**
     * Fixed volume 0.35 and pitch 0.8, centred; silent when sound is off, suppressed or not
     * loaded.
     */
    public static void playTouch() {
        if (!GameState.soundOn || soundSuppressed)
            return;

        if (playerTouchSound != null)
            playerTouchSound.play(0.35f, 0.8f, 0f);
    }

    /**
     * Pitch starts at 0.5 and rises 0.08 per multiplier step, capped at 3: multiplier 1 gives 0.5,
     * 11 gives 1.3, 32 gives 2.98, and 33 would give 3.06, so 3. It indexes blockBreakSounds
     * without a null check on the array, so it must only run between loadAssets and disposeAll.
     */
    public static void playBlockBreak(int multiplier) {
        if (!GameState.soundOn)
            return;

        if (blockBreakSounds[soundIndex] != null) {
            float pitch = 0.5f + ((multiplier - 1) * 0.08f);
            if (pitch > 3f) pitch = 3f;
            // play returns -1 when the sound could not start; the same instance is then tried once
            // more at pitch 2.
            if (blockBreakSounds[soundIndex].play(0.4f, pitch, 0f) == -1) {
                blockBreakSounds[soundIndex].play(0.4f, 2f, 0f);
            }

            // The slot advances only after a non-null slot was used, wrapping from 4 back to 0.
            soundIndex++;
            if (soundIndex >= blockBreakSounds.length)
                soundIndex = 0;
        }
    }

    /**
     * Sets suppression and returns its previous state, so a caller can tell whether sound was
     * already suppressed: the first call returns false, a second one true. resumeSounds clears the
     * flag however many calls came before.
     */
    public static boolean suppressSound() {
        boolean suppressed = soundSuppressed;
        soundSuppressed = true;

        return suppressed;
    }

    public static void resumeSounds() {
        soundSuppressed = false;
    }

    public static void refreshState() {
        if (GameState.musicOn) {
        }
    }
}
