package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.graphics.HslColor;
import app.graphics.PieSprite;
import app.graphics.PointSpriteBatch;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Array;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 9 items 5, 6 and 7, issue 14 items 1 and 17: each test fails on the first commit's line and passes on the mended one. */
public class WorldSlipsMendedTest {
	@BeforeClass
	public static void setUp() throws Exception {
		AssetRulesTest.stubGdx();
	}

	/** Item 5: the ball's second part keeps the accent hue; lightness under 0.5 is lifted, saturation 0.5 or more halved. */
	@Test
	public void secondBallPartKeepsTheAccentHue() {
		BobbingActor ball = new BobbingActor();
		ball.parts = new ShadedModelInstance[] {new ShadedModelInstance(), new ShadedModelInstance()};
		ball.skinIndex = 0;
		FogSettings.m_baseColor.set(0.6f, 0.3f, 0f, 1f); // hue 30, lightness 0.3, saturation 1
		ball.applyPalette();
		// Both hues come from HslColor's own conversion, so the test does not depend on its hue
		// scale.
		HslColor second = new HslColor();
		second.setRgb(ball.parts[1].diffuseColor.x, ball.parts[1].diffuseColor.y, ball.parts[1].diffuseColor.z);
		second.rgbToHsl();
		HslColor accent = new HslColor();
		accent.setRgb(0.6f, 0.3f, 0f);
		accent.rgbToHsl();
		assertEquals(accent.hue, second.hue, 1e-3f);
		// 0.65 is halfway from 0.3 to 1, and saturation 1 halved gives 0.5.
		assertEquals(0.65f, second.lightness, 1e-3f);
		assertEquals(0.5f, second.hsl_sat, 1e-3f);
	}

	/** Item 6: a score popup removed in updateWorld's loop does not make the next one skip its frame. */
	@Test
	public void removingAPopupDoesNotSkipTheNext() {
		FogSettings.m3DObjects.clear();
		FogSettings.m_particles.clear();
		FogSettings.m_gamePhase = 4;
		FogSettings.m_popupTargetX = 600f;
		FogSettings.m_popupTargetY = 1700f;
		ScorePopup expiring = new ScorePopup(3, 250f, 1090f, 1.5f);
		ScorePopup next = new ScorePopup(4, 250f, 1090f, 1.5f);
		// Below the 0.1 s step, so this popup expires during the update and is removed from the
		// list being iterated.
		expiring.lifeLeft = 0.001f;
		FogSettings.m_particles.add(expiring);
		FogSettings.m_particles.add(next);
		FogSettings.updateWorld(0.1f, null);
		assertFalse(FogSettings.m_particles.contains(expiring));
		// The next popup is expected to move a tenth of the way to the target in x: 250 + 350 *
		// 0.1 = 285.
		assertEquals(250f + (600f - 250f) * 0.1f, next.x, 1e-3f);
		// Cleared because the list is static and shared with other tests.
		FogSettings.m_particles.clear();
	}

	/** Item 7: a full pie (progress 1) covers the whole square, either way round. */
	@Test
	public void fullPieCoversTheSquare() {
		assertEquals(1.0, pieArea(true), 0.01);
		assertEquals(1.0, pieArea(false), 0.01);
	}

	/** Issue 14 item 17: the pie's top edge takes the region's top v, as SpriteBatch draws a region. */
	@Test
	public void pieTopEdgeTakesTheRegionsTopV() {
		float[][] drawn = new float[1][];
		// Keeps a copy of the vertices of the single draw call.
		SpriteBatch batch = new SpriteBatch(1) {
			@Override
			public void draw(Texture texture, float[] v, int offset, int count) {
				drawn[0] = v.clone();
			}
		};
		TextureRegion region = new TextureRegion() {
			@Override
			public float getV() { return 0.25f; }

			@Override
			public float getV2() { return 0.75f; }
		};
		PieSprite pie = new PieSprite(region, 0, 0, 1, 1, true);
		pie.setProgress(0.25f);
		pie.draw(batch, 0, 0, 1, 1);
		assertEquals(1f, drawn[0][6], 0f); // the second vertex is the top middle
		// Vertex 1 starts at float 5, so its y is float 6 and its v is float 9, here the region's
		// getV of 0.25.
		assertEquals(0.25f, drawn[0][9], 1e-6f);
	}

	/** Issue 14 item 1: a texture's second shader gets its own pack beside the first, and both are found again. */
	@Test(timeout = 10000)
	public void pointPacksOfOneTextureWithTwoShaders() {
		// One null texture with shader a, then b, then a and b again; two packs, read through
		// reflection, show that the repeat calls reuse them.
		PointSpriteBatch batch = new PointSpriteBatch(new PerspectiveCamera());
		ShaderProgram a = new ShaderProgram("a", "a"), b = new ShaderProgram("b", "b");
		batch.startPack(4, null, a);
		batch.startPack(4, null, b);
		batch.startPack(4, null, a);
		batch.startPack(4, null, b);
		assertEquals(2, JobRun.<Array<?>>get(PointSpriteBatch.class, batch, "packs").size);
	}

	static double pieArea(boolean clockwise) {
		double[] area = {0};
		// Sums each quad's area with the shoelace formula: a quad is 20 floats, four vertices of
		// five, with x at offset 0 and y at 1.
		SpriteBatch batch = new SpriteBatch(1) {
			@Override
			public void draw(Texture texture, float[] v, int offset, int count) {
				for (int q = offset; q < offset + count; q += 20) {
					double a = 0;
					for (int k = 0; k < 4; k++) {
						int l = (k + 1) % 4;
						a += v[q + k * 5] * v[q + l * 5 + 1] - v[q + l * 5] * v[q + k * 5 + 1];
					}
					// The signed sum is twice the area, and abs makes both windings count alike;
					// the unit square gives 2 / 2 = 1.
					area[0] += Math.abs(a) / 2;
				}
			}
		};
		PieSprite pie = new PieSprite(new TextureRegion(), 0, 0, 1, 1, clockwise);
		// Starting at 90 degrees with full progress, the quads should cover the 1 × 1 square
		// exactly once, for a total of 1.0.
		pie.setStartAngle(90f);
		pie.setProgress(1f);
		pie.draw(batch, 0, 0, 1, 1);
		return area[0];
	}
}
