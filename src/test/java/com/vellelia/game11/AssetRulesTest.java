/*
 * Checks asset loading on the plain JVM. Before any test runs, stubGdx replaces Gdx's GL,
 * application, graphics and files with reflection proxies and gives Assets.assetManager the game's
 * ShaderLoader and ModelLoader. Mesh tests parse OBJ text directly with ModelParsers.loadObjModel
 * and read back the attribute aliases and raw vertex floats. Config tests write .object files into
 * a temp directory whose files take precedence over the real assets, and the shader test reads the
 * real shader files to check what the loader puts in front of them. The temp directory and
 * SceneModelBase's key buffer persist from one test to the next.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.GdxNativesLoader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.BeforeClass;
import org.junit.Test;

/** Loading rules of the world's data: OBJ meshes, .object configs, shaders (plain JVM, a GL that compiles all). */
public class AssetRulesTest {
	/**
	 * Created once by stubGdx; files written here win over those in src/main/assets.
	 */
	static File dir;

	/** Gdx on the plain JVM: a GL that hands out ids and compiles every shader; internal files from dir, else the assets. */
	static void stubGdx() throws IOException {
		// Loads the natives first, before any libGDX class that needs them is used.
		GdxNativesLoader.load();
		GL30 gl = (GL30) Proxy.newProxyInstance(GL30.class.getClassLoader(), new Class<?>[] {GL30.class}, (p, m, a) -> {
			// Every glGetString query gets the same one-extension string.
			if (m.getName().equals("glGetString")) return "GL_OES_depth_texture";
			// For glGetShaderiv and glGetProgramiv, a query for compile or link status writes 1
			// and any other parameter writes 0, so every shader compiles and links.
			if (m.getName().matches("glGet(Shader|Program)iv")) ((IntBuffer) a[2]).put(0, (Integer) a[1] == GL20.GL_COMPILE_STATUS || (Integer) a[1] == GL20.GL_LINK_STATUS ? 1 : 0);
			return plain(p, m, a);
		});
		// One proxy serves as both GL20 and GL30, since GL30 extends GL20.
		Gdx.gl = Gdx.gl20 = Gdx.gl30 = gl;
		Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[] {Application.class},
				(p, m, a) -> m.getName().equals("getType") ? Application.ApplicationType.Desktop : plain(p, m, a));
		Gdx.graphics = (com.badlogic.gdx.Graphics) Proxy.newProxyInstance(Gdx.class.getClassLoader(), new Class<?>[] {com.badlogic.gdx.Graphics.class}, AssetRulesTest::plain);
		if (dir == null) dir = Files.createTempDirectory("r1").toFile();
		// Every Files method takes the path from its first argument, so internal, local and
		// absolute paths all resolve the same way.
		Gdx.files = (com.badlogic.gdx.Files) Proxy.newProxyInstance(Gdx.class.getClassLoader(), new Class<?>[] {com.badlogic.gdx.Files.class}, (p, m, a) -> {
			File f = new File(dir, (String) a[0]);
			// A file under dir wins; otherwise the path is resolved under src/main/assets,
			// relative to the working directory.
			return new FileHandle(f.exists() ? f : new File("src/main/assets", (String) a[0]));
		});
		// A fresh AssetManager is made each time stubGdx runs.
		Assets.assetManager = new AssetManager();
		Assets.assetManager.setLoader(ShaderProgram.class, new ShaderLoader(new InternalFileHandleResolver()));
		Assets.assetManager.setLoader(InstancedMesh.class, new ModelLoader(new InternalFileHandleResolver()));
	}

	/** Ids 1, false, nothing; identity for equals. */
	static Object plain(Object p, java.lang.reflect.Method m, Object[] a) {
		// equals holds only for the same proxy.
		if (m.getName().equals("equals")) return p == a[0];
		// int methods answer 1, so every GL object that is created gets id 1.
		return m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? false : null;
	}

	@BeforeClass
	public static void setUp() throws IOException {
		stubGdx();
	}

	static void write(String name, String text) throws IOException {
		// getBytes uses the platform charset; the test texts are plain ASCII.
		Files.write(new File(dir, name).toPath(), text.getBytes());
	}

	static InstancedMesh obj(String text, boolean flipV, ModelLoader.ModelParameters p) {
		// Parses from memory, going around both the asset manager and the proxied file system.
		return ModelParsers.loadObjModel(new ByteArrayInputStream(text.getBytes()), flipV, p);
	}

	static String aliases(InstancedMesh m) {
		StringBuilder sb = new StringBuilder();
		for (VertexAttribute va : m.getVertexAttributes()) sb.append(va.alias).append(' ');
		return sb.toString().trim();
	}

	static float[] vertices(InstancedMesh m) {
		// getVertexSize is in bytes, so dividing by 4 gives floats per vertex: 3 vertices of 8
		// floats give 24.
		return m.getVertices(new float[m.getNumVertices() * m.getVertexSize() / 4]);
	}

	/**
	 * Three positions and three UVs, the base that every OBJ test appends its faces to.
	 */
	static final String TRI = "v 0 0 0\nv 1 0 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 0 1\n";

	@Test
	public void objFacesUnrollWithNegativeIndicesAndFlippedV() {
		// Negative indices count back from the end: with four vertices, -3 is 4 - 3 + 1 = 2; with
		// three UVs, -2 is 2; -1 is the only normal.
		InstancedMesh m = obj(TRI + "v 1 1 0\nvn 0 0 1\nf 1/1/1 2/2/1 3/3/1\nf -3/-2/-1 -1/-3/-1 -2/-1/-1\n", true, null);
		assertEquals("a_position a_normal a_texCoord0", aliases(m));
		float[] v = vertices(m);
		// Two triangles unroll into six vertices of 8 floats each: position 3, normal 3, UV 2.
		assertEquals(6, v.length / 8);
		// second face, counted back from 4 vertices and 3 UVs: (1,0,0) uv 2, (1,1,0) uv 1, (0,1,0) uv 3; v flipped
		float[] face2 = {1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 0, 1, 0, 1, 0, 0, 0, 1, 0, 0};
		// Face 2 starts at float 24, after face 1's three vertices of 8 floats.
		for (int i = 0; i < face2.length; i++) assertEquals("float " + i, face2[i], v[24 + i], 1e-6f);
	}

	@Test
	public void objWithoutNormalsDropsNormalsAndRefusesTangents() {
		// Faces without a normal index give no a_normal, and faces without UVs give no a_texCoord0
		// either.
		assertEquals("a_position a_texCoord0", aliases(obj(TRI + "f 1/1 2/2 3/3\n", true, null)));
		assertEquals("a_position", aliases(obj("v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n", true, null)));
		ModelLoader.ModelParameters tangents = new ModelLoader.ModelParameters();
		// A default ModelParameters asks for tangents, which this mesh cannot supply without
		// normals.
		assertThrows(IllegalStateException.class, () -> obj(TRI + "f 1/1 2/2 3/3\n", true, tangents));
	}

	@Test
	public void tangentFrameFollowsTheUvAxes() {
		float[] v = vertices(obj(TRI + "vn 0 0 2\nf 1/1/1 2/2/1 3/3/1\n", false, new ModelLoader.ModelParameters()));
		// 14 floats per vertex: position 3, normal 3, UV 2, tangent 3 and binormal 3.
		assertEquals(3 * 14, v.length);
		// position, normal (normalised), uv, tangent = +u axis, binormal = +v axis
		float[] first = {0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0};
		for (int i = 0; i < 14; i++) assertEquals("float " + i, first[i], v[i], 1e-6f);
	}

	/** Issue 14 items 4 and 13: a useColor above 1 adds one colour float; tangents that sum to zero stay zero. */
	@Test
	public void objColourSlotIsOneFloatAndCancelledTangentsStayZero() {
		ModelLoader.ModelParameters colour = new ModelLoader.ModelParameters();
		colour.useTangents = false;
		colour.useColor = 2;
		// 3 + 3 + 2 + 1 = 9 floats per vertex, 27 for the triangle.
		InstancedMesh m = obj(TRI + "vn 0 0 1\nf 1/1/1 2/2/1 3/3/1\n", false, colour);
		assertEquals("a_position a_normal a_texCoord0 a_color", aliases(m));
		assertEquals(3 * 9, vertices(m).length);
		// the second face runs u the other way round on the shared normal
		float[] v = vertices(obj(TRI + "vt -1 0\nvn 0 0 1\nf 1/1/1 2/2/1 3/3/1\nf 1/1/1 2/4/1 3/3/1\n", false, new ModelLoader.ModelParameters()));
		for (int i = 0; i < v.length; i++) assertEquals("float " + i, false, Float.isNaN(v[i]));
		// Float 8 is the first vertex's tangent x, right after its position, normal and UV.
		assertEquals(0f, v[8], 0f); // the tangent
	}

	/** Issue 9 item 8: .use_normals switches the normals and .use_uv the UVs, each its own. */
	@Test
	public void useNormalsAndUseUvKeysSwitchTheirOwnAttribute() throws IOException {
		String mesh = TRI + "vn 0 0 1\nf 1/1/1 2/2/1 3/3/1\n";
		write("n.obj", mesh);
		write("u.obj", mesh);
		// part writes the name, shader and position keys; the extra keys turn off tangents and one
		// attribute in each part.
		write("keys.object", "Mesh.count=2\n" + part(0, "n.obj") + "Mesh.0.use_tangent=0\nMesh.0.use_normals=0\n"
				+ part(1, "u.obj") + "Mesh.1.use_tangent=0\nMesh.1.use_uv=0\n");
		// finishLoadingAsset then blocks until each mesh named in the config has loaded, and
		// returns it.
		new SceneModelBase().loadConfig("keys.object");
		assertEquals("a_position a_texCoord0", aliases(Assets.assetManager.finishLoadingAsset("n.obj")));
		assertEquals("a_position a_normal", aliases(Assets.assetManager.finishLoadingAsset("u.obj")));
	}

	static String part(int i, String model) {
		String k = "Mesh." + i;
		// Every part gets the same shader and the position (0, 1, 0), so only the model name
		// varies.
		return k + ".name=" + model + "\n" + k + ".shader=shaders/model-lit\n" + k + ".pos.x=0\n" + k + ".pos.y=1\n" + k + ".pos.z=0\n";
	}

	static void assertVec(float x, float y, float z, com.badlogic.gdx.math.Vector3 v) {
		assertEquals(x, v.x, 1e-4f);
		assertEquals(y, v.y, 1e-4f);
		assertEquals(z, v.z, 1e-4f);
	}

	@Test
	public void loadConfigKeysDefaultsAndColourScaling() throws Exception {
		// a real asset: no object material (white, power 1), its own ambient and diffuse, the GL3 shader
		SceneModelBase coin = new SceneModelBase();
		coin.loadConfig("objects/coin-001.object");
		ShadedModelInstance p = coin.parts[0];
		assertVec(0.6f, 0.45f, 0.05f, p.ambientColor);
		assertVec(1f, 0.8f, 0.1f, p.diffuseColor);
		assertVec(1f, 1f, 1f, p.specularColor);
		assertEquals(1f, p.specularAlpha, 0f);
		assertEquals("shaders/model-lit-inst-v300", p.shaderPath);
		assertEquals(new com.badlogic.gdx.graphics.Color(0, 0, 0, 1), p.outlineColor);
		assertEquals(-1, p.joinedTo);
		assertEquals(-1, coin.customParam);

		// object material in 0..255 is scaled per colour when any channel is above 1; a mesh's own keys win;
		// a shield without material keys takes the object's; Alpha below 1 makes the part blended
		write("m.object", "Object.Material.Ambient.r=255\nObject.Material.Ambient.g=128\nObject.Material.Ambient.b=0\n"
				+ "Object.Material.Diffuse.r=0.5\nObject.Material.Diffuse.g=0.5\nObject.Material.Diffuse.b=0.5\n"
				+ "Object.Material.Specular.r=0.5\nObject.Material.Specular.g=200\nObject.Material.Specular.b=0\n"
				+ "Object.Material.SpecularPower=8\nObject.customParam.0=3\nMesh.count=1\n" + part(0, "models/coin.obj")
				+ "Mesh.0.Material.Diffuse.r=0\nMesh.0.Material.Diffuse.g=51\nMesh.0.Material.Diffuse.b=255\n"
				+ "Mesh.0.Outline.Color.r=255\nMesh.0.Outline.Color.g=0\nMesh.0.Outline.Color.b=0\nMesh.0.Outline.Color.a=1\n"
				+ "Mesh.0.Alpha=0.5\nMesh.0.joined_to=0\n" + part(0, "models/coin.obj").replace("Mesh.0", "EnergyShield"));
		SceneModelBase m = new SceneModelBase();
		m.loadConfig("m.object");
		p = m.parts[0];
		// Ambient has a channel above 1, so all three channels are divided by 255: 128 becomes
		// about 0.502.
		assertVec(1f, 128 / 255f, 0f, p.ambientColor);
		// The mesh's own diffuse replaces the object's, and 51 / 255 = 0.2.
		assertVec(0f, 0.2f, 1f, p.diffuseColor);
		// One channel (200) above 1 scales the whole colour, so 0.5 becomes 0.5 / 255 as well.
		assertVec(0.5f / 255, 200 / 255f, 0f, p.specularColor);
		assertEquals(8f, p.specularAlpha, 0f);
		// Outline alpha is scaled with the rest because red is 255, so 1 becomes 1 / 255.
		assertEquals(new com.badlogic.gdx.graphics.Color(1, 0, 0, 1 / 255f), p.outlineColor);
		assertTrue(p.dirty);
		assertEquals(0, p.joinedTo);
		assertEquals(3, m.customParam);
		// The shield takes the object's 0.5 grey diffuse, left unscaled because no channel is
		// above 1.
		assertVec(0.5f, 0.5f, 0.5f, m.shield.diffuseColor);
		assertEquals(8f, m.shield.specularAlpha, 0f);

		// required keys: Mesh.count, then each part's .name
		write("bad1.object", part(0, "models/coin.obj"));
		// With no Mesh.count, a NumberFormatException is expected.
		assertThrows(NumberFormatException.class, () -> new SceneModelBase().loadConfig("bad1.object"));
		write("bad2.object", "Mesh.count=1\n" + part(0, "models/coin.obj").replace("Mesh.0.name", "Mesh.0.nam"));
		// The misspelt name key leaves the part's name unread, and a NullPointerException is
		// expected.
		assertThrows(NullPointerException.class, () -> new SceneModelBase().loadConfig("bad2.object"));
		// the failed key stays in the shared key buffer, as in the game; cleared for the loads after this one
		Field kb = SceneModelBase.class.getDeclaredField("keyBuffer");
		// keyBuffer is private and static, so reflection is needed to reach it and clear it for
		// the later loads.
		kb.setAccessible(true);
		((StringBuilder) kb.get(null)).setLength(0);
	}

	@Test
	public void shaderLoaderPutsTheDefinesAfterAVersionLine() {
		ShaderLoader loader = new ShaderLoader(new InternalFileHandleResolver());
		// With null parameters, HAS_DEPTH_TEXTURE_EXTENSION is the only define added.
		ShaderProgram v300 = loader.load(null, "shaders/model-lit-inst-v300", null, null);
		// The version line must stay first, with the defines right after it.
		String head = "#version 300 es\r\n#define HAS_DEPTH_TEXTURE_EXTENSION\n\r\n//#version 300 es";
		assertTrue(v300.getVertexShaderSource().startsWith(head));
		assertTrue(v300.getFragmentShaderSource().startsWith(head));
		ShaderProgram plain = loader.load(null, "shaders/model-lit", null, new ShaderLoader.ShaderParameters());
		// Without a version line the defines open the source, and a default ShaderParameters puts
		// USE_SHADWOMAP before the depth define.
		assertTrue(plain.getVertexShaderSource().startsWith("#define USE_SHADWOMAP\n#define HAS_DEPTH_TEXTURE_EXTENSION\nattribute vec3 a_position;"));
	}
}
