/*
 * Builds an InstancedMesh from either a JSON model description or Wavefront OBJ text. The JSON
 * path checks the version and rejects files with more than one mesh. It maps attribute names to
 * vertex attributes, copies the vertex floats, and writes every part's indices back to back into
 * one index buffer. The OBJ path collects positions, normals and texture coordinates and turns
 * each triangle face into three unindexed vertices. It can add per-normal tangent frames, and it
 * uses parseIndex to turn OBJ's one-based or negative indices into array positions.
 * ModelLoader.ModelParameters chooses which attributes the OBJ mesh carries.
 */
package com.vellelia.game11;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMesh;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMeshPart;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BaseJsonReader;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.JsonValue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.util.ArrayList;


public class ModelParsers {

    /**
     * json parser.
     */
    public static InstancedMesh loadJsonModel(BaseJsonReader jsonReader, FileHandle file) {
        // Stays null when "meshes" is absent or empty, so that case returns null instead of
        // throwing.
        InstancedMesh mesh = null;
        JsonValue json = jsonReader.parse(file);
        // The version array must read exactly 0 then 1; require throws if the key is missing.
        JsonValue version = json.require("version");
        if (version.getShort(0) != 0 || version.getShort(1) != 1)
            throw new GdxRuntimeException("Model version not supported");

        JsonValue meshes = json.get("meshes");
        if (meshes != null) {
            // Because at most one mesh passes this check, the loop below runs at most once and
            // mesh ends up holding that single result.
            if (meshes.size > 1)
                throw new GdxRuntimeException("Model contain more than 1 mesh per file");

            for (JsonValue value = meshes.child; value != null; value = value.next) {
                ModelMesh data = new ModelMesh();
                data.id = value.getString("id", "");
                JsonValue attributes = value.require("attributes");
                Array<VertexAttribute> attribs = new Array<VertexAttribute>();
                // Each TEXCOORD* or BLENDWEIGHT* entry takes the next unit in order of appearance,
                // whatever digit its name carries. TEXCOORD0 then TEXCOORD1 gives units 0 and 1,
                // and a lone TEXCOORD3 gives unit 0.
                int texCoordIndex = 0;
                int blendWeightIndex = 0;

                // The order of names here fixes the interleaved layout, which must match how the
                // "vertices" floats are packed. Fixed names must match exactly, while TEXCOORD and
                // BLENDWEIGHT match by prefix.
                for (JsonValue node = attributes.child; node != null; node = node.next) {
                    String attr = node.asString();

                    if (attr.equals("POSITION"))
                        attribs.add(VertexAttribute.Position());
                    else if (attr.equals("NORMAL"))
                        attribs.add(VertexAttribute.Normal());
                    else if (attr.equals("COLOR"))
                        attribs.add(VertexAttribute.ColorUnpacked());
                    else if (attr.equals("COLORPACKED"))
                        attribs.add(VertexAttribute.ColorPacked());
                    else if (attr.equals("TANGENT"))
                        attribs.add(VertexAttribute.Tangent());
                    else if (attr.equals("BINORMAL"))
                        attribs.add(VertexAttribute.Binormal());
                    else if (attr.startsWith("TEXCOORD"))
                        attribs.add(VertexAttribute.TexCoords(texCoordIndex++));
                    else if (attr.startsWith("BLENDWEIGHT"))
                        attribs.add(VertexAttribute.BoneWeight(blendWeightIndex++));
                    else
                        throw new GdxRuntimeException("Unknown vertex attribute '" + attr
                                + "', should be one of position, normal, uv, tangent or binormal");
                }
                data.attributes = attribs.toArray(VertexAttribute.class);
                data.vertices = value.require("vertices").asFloatArray();

                JsonValue parts = value.require("parts");
                Array<ModelMeshPart> partsList = new Array<ModelMeshPart>();
                for (JsonValue part = parts.child; part != null; part = part.next) {
                    ModelMeshPart meshPart = new ModelMeshPart();
                    // Every part needs an id that no earlier part in this mesh used; the check is
                    // a linear scan over the parts already collected.
                    String id = part.getString("id", null);
                    if (id == null)
                        throw new GdxRuntimeException("Not id given for mesh part");
                    for (ModelMeshPart other : partsList) {
                        if (other.id.equals(id))
                            throw new GdxRuntimeException("Mesh part with id '" + id + "' already in defined");
                    }
                    meshPart.id = id;
                    String type = part.getString("type", null);
                    if (type == null)
                        throw new GdxRuntimeException("No primitive type given for mesh part '" + id + "'");
                    // Only these five exact strings are accepted and mapped to their GL primitive
                    // constants; anything else throws.
                    if (type.equals("TRIANGLES"))
                        meshPart.primitiveType = GL20.GL_TRIANGLES;
                    else if (type.equals("LINES"))
                        meshPart.primitiveType = GL20.GL_LINES;
                    else if (type.equals("POINTS"))
                        meshPart.primitiveType = GL20.GL_POINTS;
                    else if (type.equals("TRIANGLE_STRIP"))
                        meshPart.primitiveType = GL20.GL_TRIANGLE_STRIP;
                    else if (type.equals("LINE_STRIP"))
                        meshPart.primitiveType = GL20.GL_LINE_STRIP;
                    else
                        throw new GdxRuntimeException("Unknown primitive type '" + type
                                + "', should be one of triangle, trianglestrip, line, linestrip, lineloop or point");

                    // Indices are read as shorts, one array per part, and are merged into the
                    // shared buffer further down.
                    meshPart.indices = part.require("indices").asShortArray();
                    partsList.add(meshPart);
                }
                data.parts = partsList.toArray(ModelMeshPart.class);
                // The total over all parts sizes the single index buffer, since every part's
                // indices are stored there one after another.
                int indexCount = 0;
                for (ModelMeshPart meshPart : data.parts) {
                    indexCount += meshPart.indices.length;
                }
                VertexAttributes attrs = new VertexAttributes(data.attributes);
                // vertexSize is in bytes, so dividing by 4 gives floats per vertex. For example,
                // position, normal and one texcoord are 8 floats (32 bytes), so 240 floats give 30
                // vertices.
                int vertexCount = data.vertices.length / (attrs.vertexSize / 4);
                mesh = new InstancedMesh(true, vertexCount, indexCount, attrs);

                BufferUtils.copy(data.vertices, mesh.getVerticesBuffer(), data.vertices.length, 0);
                ((Buffer) mesh.getIndicesBuffer()).clear();

                // Each part's offset is the running total of earlier index counts. Parts with 6
                // and 3 indices get offsets 0 and 6.
                int offset = 0;
                for (ModelMeshPart part : data.parts) {
                    MeshPart meshPart = new MeshPart();
                    meshPart.id = part.id;
                    meshPart.primitiveType = part.primitiveType;
                    meshPart.offset = offset;
                    meshPart.size = part.indices.length;
                    meshPart.mesh = mesh;
                    mesh.getIndicesBuffer().put(part.indices);
                    offset += meshPart.size;
                }
                ((Buffer) mesh.getIndicesBuffer()).position(0);
            }
        }
        // The mesh built from the single entry, or null when there was none.
        return mesh;
    }


    /**
     * obj parser
     *
     * @param is source of the obj text
     * @param flipV whether V texture coordinates are flipped
     * @param parameters loading options, may be null
     * @return the mesh, or null if the stream could not be read
     */
    public static InstancedMesh loadObjModel(InputStream is, boolean flipV, ModelLoader.ModelParameters parameters) {
        // Reads the whole stream into one string and splits it on newlines afterward. Any
        // exception while reading returns null. Parse errors later in the method are not caught
        // and propagate.
        String line;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            line = reader.readLine();
            while (line != null) {
                sb.append(line).append("\n");
                line = reader.readLine();
            }
            line = sb.toString();
            reader.close();
        } catch (Exception e) {
            return null;
        }
        String[] lns = line.split("\n");

        // Each line adds at most one v, vn or vt entry, or one face with three corners, so line
        // count times three bounds every array. With 100 lines, every array gets 300 slots.
        float[] vertices = new float[lns.length * 3];
        float[] normalArray = new float[lns.length * 3];
        float[] textures = new float[lns.length * 3];
        float[] tangentArray = new float[lns.length * 3];
        float[] binormalArray = new float[lns.length * 3];
        int vIndex = 0, vnIndex = 0, vtIndex = 0;
        int[] fvIndex = new int[lns.length * 3];
        int[] fnIndex = new int[lns.length * 3];
        int[] ftIndex = new int[lns.length * 3];
        int[] tangentIndex = new int[lns.length * 3];
        int[] binormalIndex = new int[lns.length * 3];
        int numVertices = 0, numNormals = 0, numUVs = 0;
        int faceIndex = 0;
        int polyCount = 0;
        String[] p1;
        String[] p2;
        String[] p3;

        // Only lines starting with "v ", "vn ", "vt" or "f " are used; comments, groups and
        // material lines are ignored. "vn " lines never match "v ", so the order of checks keeps
        // them apart.
        for (int i = 0; i < lns.length; ++i) {
            String objLine = lns[i];
            if (objLine.startsWith("v ")) {
                String[] p = objLine.split("[ ]+");
                // A line with fewer than four tokens throws ArrayIndexOutOfBoundsException, and a
                // non-numeric token throws NumberFormatException.
                vertices[vIndex] = Float.parseFloat(p[1]);
                vertices[vIndex + 1] = Float.parseFloat(p[2]);
                vertices[vIndex + 2] = Float.parseFloat(p[3]);
                vIndex += 3;
                numVertices++;
            } else if (objLine.startsWith("vn ")) {
                String[] p = objLine.split("[ ]+");
                normalArray[vnIndex] = Float.parseFloat(p[1]);
                normalArray[vnIndex + 1] = Float.parseFloat(p[2]);
                normalArray[vnIndex + 2] = Float.parseFloat(p[3]);
                vnIndex += 3;
                numNormals++;
            } else if (objLine.startsWith("vt")) {
                String[] p = objLine.split("[ ]+");
                textures[vtIndex] = Float.parseFloat(p[1]);
                // UVs use two slots each, so vtIndex steps by 2. With flipV, a stored v of 0.25
                // becomes 0.75.
                textures[vtIndex + 1] = flipV ? (1 - Float.parseFloat(p[2])) : Float.parseFloat(p[2]);
                vtIndex += 2;
                numUVs++;
            } else if (objLine.startsWith("f ")) {
                // Reads the first three corners of the face in v/vt/vn form. Corner k of face i
                // lands at index i*3+k in fvIndex, fnIndex and ftIndex. Passing the counts seen so
                // far lets negative indices refer back from the latest element.
                String[] p = objLine.split("[ ]+");
                p1 = p[1].split("/");
                fvIndex[faceIndex] = parseIndex(p1[0], numVertices);
                if (p1.length > 2)
                    fnIndex[faceIndex] = parseIndex(p1[2], numNormals);
                // In "v//vn" the middle field is empty and parseIndex maps it to 0, while a bare
                // "v" leaves ftIndex and fnIndex at their default 0.
                if (p1.length > 1)
                    ftIndex[faceIndex] = parseIndex(p1[1], numUVs);
                faceIndex++;
                p2 = p[2].split("/");
                fvIndex[faceIndex] = parseIndex(p2[0], numVertices);
                if (p2.length > 2)
                    fnIndex[faceIndex] = parseIndex(p2[2], numNormals);
                if (p2.length > 1)
                    ftIndex[faceIndex] = parseIndex(p2[1], numUVs);
                faceIndex++;
                p3 = p[3].split("/");
                fvIndex[faceIndex] = parseIndex(p3[0], numVertices);
                if (p3.length > 2)
                    fnIndex[faceIndex] = parseIndex(p3[2], numNormals);
                if (p3.length > 1)
                    ftIndex[faceIndex] = parseIndex(p3[1], numUVs);
                faceIndex++;
                ++polyCount;
            }
        }
        boolean hasNormals = true;
        boolean hasUV = true;
        boolean calculateTBN = false;
        int useColor = 0;
        // With no parameters, normals and UVs are written and no tangent frame is built. Otherwise
        // useNormals gates normals, useUV gates UVs and useTangents turns on tangent frames.
        if (parameters != null) {
            hasNormals = parameters.useNormals;
            hasUV = parameters.useUV;
            calculateTBN = parameters.useTangents;
            useColor = parameters.useColor;
        }

        // Builds one tangent and binormal per triangle from its edge vectors and UV deltas. It
        // adds them into slots keyed by the corner's normal index rather than its vertex index, so
        // corners sharing a normal index share the summed frame.
        if (calculateTBN) {
            //temp vectors
            Vector3 v1 = new Vector3();
            Vector3 v2 = new Vector3();
            Vector3 v3 = new Vector3();
            Vector3 n1 = new Vector3();
            Vector3 n2 = new Vector3();
            Vector3 n3 = new Vector3();
            Vector2 uv1 = new Vector2();
            Vector2 uv2 = new Vector2();
            Vector2 uv3 = new Vector2();
            Vector3 e1 = new Vector3();
            Vector3 e2 = new Vector3();
            Vector2 dUV1 = new Vector2();
            Vector2 dUV2 = new Vector2();
            Vector3 tangent = new Vector3();
            Vector3 binormal = new Vector3();

            // Tangent frames need normals; an OBJ file with no vn lines makes this throw
            // IllegalStateException.
            if (vnIndex > 0) {
                for (int i = 0; i < polyCount; ++i) {
                    int i3 = i * 3;

                    int normalInd1 = fnIndex[i3];
                    int normalInd2 = fnIndex[i3 + 1];
                    int normalInd3 = fnIndex[i3 + 2];
                    n1.set(normalArray[normalInd1 * 3], normalArray[normalInd1 * 3 + 1], normalArray[normalInd1 * 3 + 2]);
                    n2.set(normalArray[normalInd2 * 3], normalArray[normalInd2 * 3 + 1], normalArray[normalInd2 * 3 + 2]);
                    n3.set(normalArray[normalInd3 * 3], normalArray[normalInd3 * 3 + 1], normalArray[normalInd3 * 3 + 2]);


                    int vertexIdx1 = fvIndex[i3];
                    int vertexIdx2 = fvIndex[i3 + 1];
                    int vertexIdx3 = fvIndex[i3 + 2];
                    v1.set(vertices[vertexIdx1 * 3], vertices[vertexIdx1 * 3 + 1], vertices[vertexIdx1 * 3 + 2]);
                    v2.set(vertices[vertexIdx2 * 3], vertices[vertexIdx2 * 3 + 1], vertices[vertexIdx2 * 3 + 2]);
                    v3.set(vertices[vertexIdx3 * 3], vertices[vertexIdx3 * 3 + 1], vertices[vertexIdx3 * 3 + 2]);

                    int uvIdx1 = ftIndex[i3];
                    int uvIdx2 = ftIndex[i3 + 1];
                    int uvIdx3 = ftIndex[i3 + 2];
                    uv1.set(textures[uvIdx1 * 2], textures[uvIdx1 * 2 + 1]);
                    uv2.set(textures[uvIdx2 * 2], textures[uvIdx2 * 2 + 1]);
                    uv3.set(textures[uvIdx3 * 2], textures[uvIdx3 * 2 + 1]);

                    e1.x = v2.x - v1.x;
                    e1.y = v2.y - v1.y;
                    e1.z = v2.z - v1.z;
                    e2.x = v3.x - v1.x;
                    e2.y = v3.y - v1.y;
                    e2.z = v3.z - v1.z;

                    dUV1.x = uv2.x - uv1.x;
                    dUV1.y = uv2.y - uv1.y;
                    dUV2.x = uv3.x - uv1.x;
                    dUV2.y = uv3.y - uv1.y;

                    // det is the cross product of the two UV deltas; below 1e-6 the UV mapping is
                    // degenerate and a fixed frame with tangent (1,0,0) and binormal (0,1,0) is
                    // used. With dUV1=(1,0) and dUV2=(0,1), det is 1, the tangent equals e1 and
                    // the binormal equals e2.
                    float det = (dUV1.x * dUV2.y) - (dUV1.y * dUV2.x);
                    if (Math.abs(det) < 0.000001f) {
                        tangent.x = 1;
                        tangent.y = 0;
                        tangent.z = 0;
                        binormal.x = 0;
                        binormal.y = 1;
                        binormal.z = 0;
                    } else {
                        float r = 1.0f / det;
                        tangent.x = (dUV2.y * e1.x - dUV1.y * e2.x) * r;
                        tangent.y = (dUV2.y * e1.y - dUV1.y * e2.y) * r;
                        tangent.z = (dUV2.y * e1.z - dUV1.y * e2.z) * r;

                        binormal.x = (-dUV2.x * e1.x + dUV1.x * e2.x) * r;
                        binormal.y = (-dUV2.x * e1.y + dUV1.x * e2.y) * r;
                        binormal.z = (-dUV2.x * e1.z + dUV1.x * e2.z) * r;
                    }
                    // The same triangle frame is added to all three corners' normal slots;
                    // normalization happens later, so larger triangles weigh more in the sum.
                    tangentArray[normalInd1 * 3] += tangent.x;
                    tangentArray[normalInd1 * 3 + 1] += tangent.y;
                    tangentArray[normalInd1 * 3 + 2] += tangent.z;
                    binormalArray[normalInd1 * 3] += binormal.x;
                    binormalArray[normalInd1 * 3 + 1] += binormal.y;
                    binormalArray[normalInd1 * 3 + 2] += binormal.z;

                    tangentArray[normalInd2 * 3] += tangent.x;
                    tangentArray[normalInd2 * 3 + 1] += tangent.y;
                    tangentArray[normalInd2 * 3 + 2] += tangent.z;
                    binormalArray[normalInd2 * 3] += binormal.x;
                    binormalArray[normalInd2 * 3 + 1] += binormal.y;
                    binormalArray[normalInd2 * 3 + 2] += binormal.z;

                    tangentArray[normalInd3 * 3] += tangent.x;
                    tangentArray[normalInd3 * 3 + 1] += tangent.y;
                    tangentArray[normalInd3 * 3 + 2] += tangent.z;
                    binormalArray[normalInd3 * 3] += binormal.x;
                    binormalArray[normalInd3 * 3 + 1] += binormal.y;
                    binormalArray[normalInd3 * 3 + 2] += binormal.z;

                }

                // For each normal slot, normalize the normal and the tangent, remove the tangent's
                // component along the normal, then renormalize. The binormal gets the same
                // treatment. A vector that sums to zero length stays zero.
                for (int i = 0; i < vnIndex; i += 3) {
                    float norm = normalArray[i] * normalArray[i] + normalArray[i + 1] * normalArray[i + 1] + normalArray[i + 2] * normalArray[i + 2];
                    // The zero check avoids dividing by zero, and vectors whose squared length is
                    // exactly 1 skip the square root.
                    if (norm != 0 && norm != 1) {
                        norm = (float) (1.0F / Math.sqrt(norm));
                        normalArray[i] *= norm;
                        normalArray[i + 1] *= norm;
                        normalArray[i + 2] *= norm;
                    }
                    norm = tangentArray[i] * tangentArray[i] + tangentArray[i + 1] * tangentArray[i + 1] + tangentArray[i + 2] * tangentArray[i + 2];
                    if (norm != 0 && norm != 1) {
                        norm = (float) (1.0F / Math.sqrt(norm));
                        tangentArray[i] *= norm;
                        tangentArray[i + 1] *= norm;
                        tangentArray[i + 2] *= norm;
                    }

                    // Subtracting n times (n·t) removes the part along the normal because n is
                    // unit length by now. With n=(0,0,1) and t=(0.6,0,0.8), ndott is 0.8, t
                    // becomes (0.6,0,0), and renormalizing gives (1,0,0).
                    float ndott = normalArray[i] * tangentArray[i] + normalArray[i + 1] * tangentArray[i + 1] + normalArray[i + 2] * tangentArray[i + 2];
                    tangentArray[i] -= normalArray[i] * ndott;
                    tangentArray[i + 1] -= normalArray[i + 1] * ndott;
                    tangentArray[i + 2] -= normalArray[i + 2] * ndott;

                    norm = tangentArray[i] * tangentArray[i] + tangentArray[i + 1] * tangentArray[i + 1] + tangentArray[i + 2] * tangentArray[i + 2];
                    if (norm != 0 && norm != 1) {
                        norm = (float) (1.0F / Math.sqrt(norm));
                        tangentArray[i] *= norm;
                        tangentArray[i + 1] *= norm;
                        tangentArray[i + 2] *= norm;
                    }

                    // The binormal is projected without first being normalized; the projection
                    // still works because only n has to be unit length.
                    ndott = normalArray[i] * binormalArray[i] + normalArray[i + 1] * binormalArray[i + 1] + normalArray[i + 2] * binormalArray[i + 2];
                    binormalArray[i] -= normalArray[i] * ndott;
                    binormalArray[i + 1] -= normalArray[i + 1] * ndott;
                    binormalArray[i + 2] -= normalArray[i + 2] * ndott;

                    norm = binormalArray[i] * binormalArray[i] + binormalArray[i + 1] * binormalArray[i + 1] + binormalArray[i + 2] * binormalArray[i + 2];
                    if (norm != 0 && norm != 1) {
                        norm = (float) (1.0F / Math.sqrt(norm));
                        binormalArray[i] *= norm;
                        binormalArray[i + 1] *= norm;
                        binormalArray[i + 2] *= norm;
                    }
                }
            } else {
                throw new IllegalStateException("try to load mesh with Tangent and Binormal but object file have NO Normals");
            }
        }

        // The mesh is unindexed, so every face corner becomes its own vertex and shared corners
        // are duplicated: 10 triangles give 30 vertices.
        int vertexCount = polyCount * 3;
        // One extra per-vertex float for any useColor above 0, as written below.
        float[] data = new float[vertexCount * (3 + (hasNormals && vnIndex > 0 ? 3 : 0) + (hasUV && vtIndex > 0 ? 2 : 0)
                + (calculateTBN && hasNormals ? 3 : 0) + (calculateTBN && hasNormals ? 3 : 0) + (useColor > 0 ? 1 : 0))];
        // Per vertex, floats go in this order: position, normal, UV, tangent, binormal, then one
        // color float. A full layout is 3+3+2+3+3+1 = 15 floats, so 6 vertices fill 90 floats.
        int currentFloatCnt = 0;
        for (int i = 0; i < vertexCount; ++i) {
            int vindex = fvIndex[i] * 3;
            data[currentFloatCnt++] = vertices[vindex];
            data[currentFloatCnt++] = vertices[vindex + 1];
            data[currentFloatCnt++] = vertices[vindex + 2];
            // Normals and UVs are written only if enabled and present in the file; an enabled flag
            // with no vn or vt lines adds nothing.
            if (hasNormals && vnIndex > 0) {
                int nindex = fnIndex[i] * 3;
                data[currentFloatCnt++] = normalArray[nindex];
                data[currentFloatCnt++] = normalArray[nindex + 1];
                data[currentFloatCnt++] = normalArray[nindex + 2];
            }
            if (hasUV && vtIndex > 0) {
                int tindex = ftIndex[i] * 2;
                data[currentFloatCnt++] = textures[tindex];
                data[currentFloatCnt++] = textures[tindex + 1];
            }
            // When calculateTBN is set, the exception above guarantees normals exist. The frame is
            // read with the same normal index it was summed under, and it is written only while
            // hasNormals is also true.
            if (calculateTBN && hasNormals) {
                int tnindex = fnIndex[i] * 3;
                data[currentFloatCnt++] = tangentArray[tnindex];
                data[currentFloatCnt++] = tangentArray[tnindex + 1];
                data[currentFloatCnt++] = tangentArray[tnindex + 2];
                data[currentFloatCnt++] = binormalArray[tnindex];
                data[currentFloatCnt++] = binormalArray[tnindex + 1];
                data[currentFloatCnt++] = binormalArray[tnindex + 2];
            }
            // Writes a single 0 float into the packed-color slot whenever useColor is positive.
            if (useColor > 0) {
                data[currentFloatCnt++] = 0;
            }


        }

        // This list must follow the same order and conditions as the write loop above; if one
        // changes without the other, the attributes no longer line up with the data.
        ArrayList<VertexAttribute> attributes = new ArrayList<VertexAttribute>();
        attributes.add(new VertexAttribute(Usage.Position, 3, "a_position"));
        if (hasNormals && vnIndex > 0) {
            attributes.add(new VertexAttribute(Usage.Normal, 3, "a_normal"));
        }
        if (hasUV && vtIndex > 0) {
            attributes.add(new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord0"));
        }
        if (calculateTBN && hasNormals) {
            attributes.add(new VertexAttribute(Usage.Tangent, 3, "a_tangent"));
            attributes.add(new VertexAttribute(Usage.BiNormal, 3, "a_binormal"));
        }
        if (useColor > 0) {
            attributes.add(VertexAttribute.ColorPacked());
        }


        // An index count of 0 matches the unindexed vertex data.
        InstancedMesh mesh = new InstancedMesh(true, vertexCount, 0, attributes.toArray(new VertexAttribute[attributes.size()]));
        mesh.setVertices(data);
        mesh.setAutoBind(false);
        return mesh;
    }

    /**
     * Converts a one-based OBJ index to zero-based, and negative values count back from count, the
     * number of elements seen so far. With 5 vertices, "3" gives 2 and "-1" gives 4. An empty
     * field gives 0.
     */
    private static int parseIndex(String value, int count) {
        // A missing or empty field gives 0, the same as index "1", so it points at the first
        // element.
        if (value == null || value.length() == 0)
            return 0;
        // Non-numeric text throws NumberFormatException, which propagates out of loadObjModel.
        int index = Integer.parseInt(value);
        if (index < 0)
            return count + index;
        else
            return index - 1;
    }
}
