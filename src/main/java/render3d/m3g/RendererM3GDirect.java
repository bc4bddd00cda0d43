/*
 * Renders through M3G immediate mode: Graphics3D draws each node or sprite with an explicit
 * Transform, not as part of a World. Appearances, lights and scene nodes are built from rows of
 * ResourceCache tables read with getPixel(table, row, column), and fixed-point values are in
 * 1/1024 units. Rows that are not built up front are created on first use. A frame is beginFrame
 * (viewport, camera, bind target), then renderNode and renderParticles calls, then endFrame to
 * release the target.
 */
package render3d.m3g;

import java.io.IOException;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

import unnamed.BaseRenderer;
import unnamed.Camera2;
import unnamed.IntMap;
import unnamed.Canvas2;
import unnamed.MathUtil;
import unnamed.Matrix3;
import unnamed.MatrixUtil;
import unnamed.ParticleSource;
import unnamed.ResourceCache;
import unnamed.Vec3;

public class RendererM3GDirect extends BaseRenderer {
	private Graphics3D graphics3D;

	/**
	 * Table whose rows describe scene nodes. loadScene sets it to 209.
	 */
	private int sceneId;
	/**
	 * One node per scene row. Null entries are loaded by renderNode when first drawn.
	 */
	private Node[] nodes;
	/**
	 * Id of the light table now loaded. loadTable skips reloading the same id, and enableLight and
	 * setLightColor compare it with 256.
	 */
	private int lightsId;
	private Light[] lights;
	/**
	 * Transforms passed to addLight. They are filled only for modes 129 and 130 and stay null for
	 * other modes.
	 */
	private Transform[] lightTransforms;
	private int appearanceId;
	private Appearance[] appearances;
	/**
	 * Pools of 32 quad meshes with their vertex arrays and scratch coordinate buffers. They are
	 * static, so every instance shares them, and each constructor rebuilds them.
	 */
	private static Mesh[] spriteMeshes;
	private static VertexArray[] positionArrays;
	private static VertexArray[] texCoordArrays;
	private static short[][] quadPositions;
	private static short[][] quadTexCoords;

	/**
	 * Image2D objects keyed by resource id. loadImage adds to it only when asked to cache.
	 */
	private IntMap imageCache;
	private float aspectRatio;
	private Camera m3gCamera;
	private Background background;
	private Transform cameraTransform;
	private Transform tmpTransform;
	/**
	 * Row-major 4x4 matrices in the layout Transform.set takes. Element 15 is set to 1 here and
	 * never written again.
	 */
	private float[] projectionMatrix;
	private float[] viewMatrix;
	private float[] modelMatrix;
	/**
	 * Palette of the last particle source, six ints per entry.
	 */
	private int[] vertexData;

	public RendererM3GDirect() {
		this.graphics3D = Graphics3D.getInstance();
		this.imageCache = new IntMap(32);
		this.m3gCamera = new Camera();
		this.cameraTransform = new Transform();
		this.tmpTransform = new Transform();
		this.projectionMatrix = new float[16];
		this.viewMatrix = new float[16];
		this.projectionMatrix[15] = 1.0F;
		this.viewMatrix[15] = 1.0F;
		this.background = new Background();
		this.background.setColorClearEnable(true);
		this.background.setDepthClearEnable(true);
		this.modelMatrix = new float[16];
		this.modelMatrix[15] = 1.0F;

		// The corners are laid out around the square as (-,-), (+,-), (+,+), (-,+). Order 0,1,3,2
		// turns that into one four-vertex strip, which makes two triangles covering the quad.
		int[] strip = new int[] { 0, 1, 3, 2 };
		int[] stripLengths = new int[] { 4 };
		TriangleStripArray triangleStripArray = new TriangleStripArray(strip, stripLengths);

		positionArrays = new VertexArray[32];
		texCoordArrays = new VertexArray[32];
		quadPositions = new short[32][12];
		quadTexCoords = new short[32][8];
		spriteMeshes = new Mesh[32];

		// Texture coordinate shorts are decoded as s / 65535 + 0.5000076, and renderParticles
		// encodes with the inverse.
		float[] scale = new float[] { 0.5000076F, 0.5000076F };
		for (int i = 0; i < 32; i++) {
			// Four vertices of three components each, stored as 2-byte shorts.
			positionArrays[i] = new VertexArray(4, 3, 2);
			texCoordArrays[i] = new VertexArray(4, 2, 2);
			VertexBuffer vertexBuffer = new VertexBuffer();
			vertexBuffer.setPositions(positionArrays[i], 1.0F, null);
			vertexBuffer.setTexCoords(0, texCoordArrays[i], 1.5259022E-5F, scale);
			spriteMeshes[i] = new Mesh(vertexBuffer, triangleStripArray, null);
			// Scope 1 matches the scene nodes. Lights keep scope 0 until enableLight, and an M3G
			// light affects a node only when their scopes share a bit.
			spriteMeshes[i].setScope(1);
		}
	}

	/**
	 * Type 0 loads an appearance table: rows whose column 13 is zero are built now, and the rest
	 * stay null for getAppearance to build later. Type 1 loads a light table unless it is already
	 * current, and replaces every light in Graphics3D.
	 */
	public final void loadTable(int type, int index) {
		if (type == 0) {
			int appearanceId = index;
			ResourceCache.ensureLoaded(appearanceId);
			this.appearanceId = appearanceId;
			int appearanceCount = ResourceCache.getHeight(appearanceId);
			this.appearances = new Appearance[appearanceCount];
			for (int i = 0; i < appearanceCount; i++) {
				boolean skipLazyInit = ResourceCache.getPixel(appearanceId, i, 13) != 0;
				if (!skipLazyInit) {
					createAppearance(appearanceId, i);
				}
			}
		} else if (type == 1 && index != this.lightsId) {
			this.lightsId = index;
			ResourceCache.ensureLoaded(index);
			int lightCount = ResourceCache.getHeight(index);
			this.lights = new Light[lightCount];
			this.lightTransforms = new Transform[lightCount];
			// Removes the previous table's lights so a reload does not stack them.
			this.graphics3D.resetLights();
			for (int i = 0; i < lightCount; i++) {
				Light light = new Light();
				int mode = ResourceCache.getPixel(index, i, 0);
				int color = ResourceCache.getPixel(index, i, 2);
				int scope = ResourceCache.getPixel(index, i, 1);
				// 1024 is full intensity and 512 is half.
				float intensity = ResourceCache.getPixel(index, i, 3) * 0.0009765625F;
				light.setMode(mode);
				light.setColor(color);
				light.setIntensity(intensity);
				light.setScope(scope);
				// 129 = directional, 130 = omni
				if (mode == 129 || mode == 130) {
					int px = ResourceCache.getPixel(index, i, 4);
					int py = ResourceCache.getPixel(index, i, 5);
					int pz = ResourceCache.getPixel(index, i, 6);
					if (mode == 130) {
						light.translate(px, py, pz);
						// immediate mode places a light by the transform it is added with
						Transform transform = new Transform();
						Vec3 position = Vec3.obtain();
						position.set(px, py, pz);
						MatrixUtil.applyTransform(transform, null, position);
						Vec3.release();
						this.lightTransforms[i] = transform;
					}
					if (mode == 129) {
						Transform transform = new Transform();
						Matrix3 matrix = Matrix3.obtain();
						matrix.zAxis.set(px, py, pz);
						// zAxis takes the stored direction and yAxis an up hint of 1.0 in 1/1024
						// units, before orthonormalizeFromY is applied.
						matrix.yAxis.set(0, 1024, 0);
						matrix.orthonormalizeFromY();
						MatrixUtil.applyTransform(transform, matrix, Vec3.ZERO);
						Matrix3.release();
						this.lightTransforms[i] = transform;
					}
				}
				if (mode == 130) {
					float a0 = ResourceCache.getPixel(index, i, 7) * 0.0009765625F;
					float a1 = ResourceCache.getPixel(index, i, 8) * 0.0009765625F;
					float a2 = ResourceCache.getPixel(index, i, 9) * 0.0009765625F;
					// Columns 7 to 9 are the constant, linear and quadratic terms, each in 1/1024
					// units.
					light.setAttenuation(a0, a1, a2);
				}
				this.lights[i] = light;
				// Every light starts off with scope 0, so it lights nothing until enableLight
				// switches it on and restores its scope from column 1.
				this.lights[i].setRenderingEnable(false);
				this.lights[i].setScope(0);
				this.graphics3D.addLight(this.lights[i], this.lightTransforms[i]);
			}
		}
	}

	/**
	 * Builds the Appearance for row material of table type. Columns: 0 material present, 1
	 * material color, 2 shininess, 3 vertex-color tracking, 4 shading, 6 culling, 7 blending, 8
	 * alpha threshold, 9 depth test, 10 depth write, 11 and 12 depth offset, 14 and 20 texture
	 * image ids.
	 */
	private void createAppearance(int type, int material) {
		Material mat = null;
		if (ResourceCache.getPixel(type, material, 0) != 0) {
			mat = new Material();
			mat.setColor(3072, ResourceCache.getPixel(type, material, 1));
			mat.setShininess(ResourceCache.getPixel(type, material, 2) * 0.0009765625F);
			mat.setVertexColorTrackingEnable(ResourceCache.getPixel(type, material, 3) == 1);
		}
		PolygonMode poly = new PolygonMode();
		poly.setCulling(ResourceCache.getPixel(type, material, 6));
		poly.setShading(ResourceCache.getPixel(type, material, 4));
		poly.setPerspectiveCorrectionEnable(false);
		CompositingMode comp = new CompositingMode();
		comp.setBlending(ResourceCache.getPixel(type, material, 7));
		comp.setAlphaThreshold(ResourceCache.getPixel(type, material, 8) * 0.0009765625F);
		comp.setDepthWriteEnable(ResourceCache.getPixel(type, material, 10) == 1);
		comp.setDepthTestEnable(ResourceCache.getPixel(type, material, 9) == 1);
		comp.setDepthOffset(ResourceCache.getPixel(type, material, 11) * 0.0009765625F, ResourceCache.getPixel(type, material, 12) * 0.0009765625F);
		Appearance appearance = new Appearance();
		appearance.setMaterial(mat);
		appearance.setPolygonMode(poly);
		appearance.setCompositingMode(comp);
		// A negative image id in column 14 or 20 leaves that texture unit empty.
		if (ResourceCache.getPixel(type, material, 14) >= 0) {
			Texture2D texture0 = createTileLayer(type, material, 0);
			appearance.setTexture(0, texture0);
		}
		if (ResourceCache.getPixel(type, material, 20) >= 0) {
			Texture2D texture1 = createTileLayer(type, material, 1);
			appearance.setTexture(1, texture1);
		}
		// The result is stored by row index, so appearances must already be sized by loadTable.
		this.appearances[material] = appearance;
	}

	/**
	 * Builds the row from the current appearance table on first use. It needs loadTable(0, ...)
	 * first, because appearances is null until then.
	 */
	private Appearance getAppearance(int index) {
		if (this.appearances[index] == null) {
			createAppearance(this.appearanceId, index);
		}
		return this.appearances[index];
	}

	/**
	 * Unit 0 reads columns 14 to 19 and unit 1 reads columns 20 to 25, in the same order: image
	 * id, two filter modes, blend mode, wrap S, wrap T.
	 */
	private Texture2D createTileLayer(int type, int material, int tex) {
		int idIdx = tex == 0 ? 14 : 20;
		int minIdx = tex == 0 ? 15 : 21;
		int magIdx = tex == 0 ? 16 : 22;
		int blendIdx = tex == 0 ? 17 : 23;
		int wrapIdx0 = tex == 0 ? 18 : 24;
		int wrapIdx1 = tex == 0 ? 19 : 25;

		// Rows built up front (column 13 zero) add their images to imageCache. Rows built later
		// reuse a cached image if there is one but add nothing.
		boolean cacheImage = ResourceCache.getPixel(type, material, 13) == 0;
		int imageId = ResourceCache.getPixel(type, material, idIdx);
		Image2D image = loadImage(imageId, cacheImage);
		// A failed image load gives a null texture, and the caller sets that null on the unit.
		if (image == null) {
			return null;
		}
		Texture2D texture = new Texture2D(image);
		texture.setFiltering(ResourceCache.getPixel(type, material, minIdx), ResourceCache.getPixel(type, material, magIdx));
		texture.setBlending(ResourceCache.getPixel(type, material, blendIdx));
		texture.setWrapping(ResourceCache.getPixel(type, material, wrapIdx0), ResourceCache.getPixel(type, material, wrapIdx1));
		return texture;
	}

	/**
	 * Returns the cached Image2D, or parses the first object from the resource bytes with Loader.
	 * When caching, the image is kept and the raw bytes are unloaded; otherwise the bytes stay
	 * loaded. An IOException returns null.
	 */
	private Image2D loadImage(int id, boolean cache) {
		Image2D image;
		if ((image = (Image2D) this.imageCache.get(id)) == null) {
			try {
				ResourceCache.ensureLoaded(id);
				image = (Image2D) Loader.load(ResourceCache.getBytes(id), 0)[0];
				if (cache) {
					this.imageCache.put(id, image);
					ResourceCache.unload(id);
				}
			} catch (IOException ignored) {
				return image;
			}
		}
		return image;
	}

	/**
	 * Scene rows always come from table 209, whatever table is passed. Rows whose column 2 has bit
	 * 0 clear are loaded now, and the others stay null until renderNode needs them.
	 */
	public final void loadScene(int table) {
		this.sceneId = 209;
		int nodeCount = ResourceCache.getHeight(this.sceneId);
		this.nodes = new Node[nodeCount];

		for (int i = 0; i < nodeCount; i++) {
			int flags = ResourceCache.getPixel(this.sceneId, i, 2);
			boolean isInstantiatedNode = (flags & 1) == 0;
			if (isInstantiatedNode) {
				loadNode(this.sceneId, i);
			}
		}
		super.resetState();
	}

	public final void resetState() {
		super.resetState();
	}

	/**
	 * Column 4 is the mesh resource and column 3 the appearance row. Bytes already in the cache
	 * are parsed directly, type 10 is loaded by path, and anything else is loaded, parsed and
	 * unloaded. A failed load stores an empty Group, which renderNode will not try to reload.
	 */
	private void loadNode(int index, int modelIndex) {
		try {
			int meshIndex = ResourceCache.getPixel(index, modelIndex, 4);
			int appearanceIndex = ResourceCache.getPixel(index, modelIndex, 3);
			Node node;
			if (ResourceCache.hasEntry(meshIndex)) {
				node = (Node) Loader.load(ResourceCache.getBytes(meshIndex), 0)[0];
			} else if (ResourceCache.getType(meshIndex) == 10) {
				node = (Node) Loader.load(ResourceCache.getResourcePath(meshIndex))[0];
			} else {
				ResourceCache.ensureLoaded(meshIndex);
				node = (Node) Loader.load(ResourceCache.getBytes(meshIndex), 0)[0];
				ResourceCache.unload(meshIndex);
			}
			applyAppearance(node, getAppearance(appearanceIndex));
			node.setScope(1);
			this.nodes[modelIndex] = node;
		} catch (IOException ignored) {
			this.nodes[modelIndex] = new Group();
		}
	}

	/**
	 * Recurses through Groups and sets submesh 0 of each Mesh. Other node types are left
	 * unchanged.
	 */
	private void applyAppearance(Node node, Appearance appearance) {
		if (node instanceof Mesh) {
			((Mesh) node).setAppearance(0, appearance);
		} else if (node instanceof Group) {
			Group group = (Group) node;
			int childCount = group.getChildCount();
			for (int i = 0; i < childCount; i++) {
				applyAppearance(group.getChild(i), appearance);
			}
		}
	}

	/**
	 * The field of view widens frustumSize by the aspect ratio whichever way the screen is turned.
	 * With frustumSize 1024, a 320x240 viewport (aspect 1.333) and a 240x320 one (0.75) both give
	 * 1365. That is passed to arcTan against 1024, and the angle is scaled by 360/1024 to degrees.
	 */
	public final void setViewport(int x, int y, int width, int height) {
		super.setViewport(x, y, width, height);
		this.aspectRatio = width / (float) height;
		int scaledWidth = this.camera.frustumSize;
		if (this.aspectRatio < 1.0F) {
			scaledWidth = (int) (scaledWidth / this.aspectRatio);
		} else {
			scaledWidth = (int) (scaledWidth * this.aspectRatio);
		}
		int fovAngle = MathUtil.arcTan(scaledWidth, 1024);
		float fovDegrees = fovAngle * 360.0F * 0.0009765625F;
		this.m3gCamera.setPerspective(fovDegrees, this.aspectRatio, this.nearDistance, this.farDistance);
	}

	public final void setCameraTarget(Vec3 eye, Vec3 target) {
		this.camera.lookAt(eye, target);
		onUpdate();
	}

	/**
	 * Recomputes the world eye position, the world-space frustum planes and the M3G camera
	 * transform from the camera's orientation. Call it after any change to the camera.
	 */
	protected final void onUpdate() {
		Camera2 camera = this.camera;
		Vec3 worldEyePos = camera.position;
		Vec3 localEyePos = camera.eye;
		Matrix3 eyeRotationMatrix = camera.orientation;
		localEyePos.copyFrom(camera.offset);
		eyeRotationMatrix.transformPoint(localEyePos, worldEyePos);
		Vec3[] frustumPlanes = camera.planeNormals;
		int[] frustumPlanesDistances = camera.planeOffsets;
		Vec3[] tmpDirection = frustumPlanes;
		Matrix3 tmpEyeRotationMatrix = eyeRotationMatrix;
		Vec3 tmpEyePos = worldEyePos;
		Camera2 localCamera = camera;
		Vec3[] tmpDirections = camera.planes;
		// Rotate the six frustum planes into world space and compute their distances
		int idx = 0;
		while (idx < 6) {
			tmpDirection[idx].copyFrom(tmpDirections[idx]);
			tmpEyeRotationMatrix.transformVector(tmpDirection[idx]);
			frustumPlanesDistances[idx] = tmpEyePos.dot(tmpDirection[idx]);
			++idx;
		}
		// Plane 4 is pushed out by the near distance and plane 5 pulled back by the far distance.
		frustumPlanesDistances[4] += localCamera.nearDistance;
		frustumPlanesDistances[5] -= localCamera.farDistance;

		// Only the orientation's z axis is used, taken from 1/1024 units. The view matrix columns
		// are X = (-z, 0, x), the camera's Z = minus the forward axis, and Y = Z cross X. For
		// example, a forward of (0, 0, 1024) gives X (-1, 0, 0), Y (0, 1, 0) and Z (0, 0, -1).
		float s0 = eyeRotationMatrix.zAxis.x * 0.0009765625F;
		float s1 = eyeRotationMatrix.zAxis.y * 0.0009765625F;
		float s2 = eyeRotationMatrix.zAxis.z * 0.0009765625F;
		float a0 = -s1 * s0;
		float a1 = s0 * s0 - s2 * -s2;
		float a2 = s1 * -s2;
		this.viewMatrix[0] = -s2;
		this.viewMatrix[4] = 0.0F;
		this.viewMatrix[8] = s0;
		this.viewMatrix[1] = a0;
		this.viewMatrix[5] = a1;
		this.viewMatrix[9] = a2;
		this.viewMatrix[2] = -s0;
		this.viewMatrix[6] = -s1;
		this.viewMatrix[10] = -s2;
		this.viewMatrix[3] = worldEyePos.x;
		this.viewMatrix[7] = worldEyePos.y;
		this.viewMatrix[11] = worldEyePos.z;
		// Sprite quads use the camera rotation negated, so each quad's XY plane stays parallel to
		// the camera's. renderParticles overwrites entries 3, 7 and 11 for each particle.
		idx = 0;
		while (idx < 11) {
			this.modelMatrix[idx] = -this.viewMatrix[idx];
			++idx;
		}
		this.cameraTransform.set(this.viewMatrix);
	}

	public final void setMode(int mode, int backgroundStateIdx) {
		// After the XOR the flag is true when currentMode was not 207 or the row differs from the
		// last call. The mode argument itself is not consulted.
		boolean sameMode = 207 == this.currentMode;
		sameMode &= backgroundStateIdx == this.currentState;
		sameMode ^= true;
		if (sameMode) {
			// Background row columns: 0 holds flags (bit 0 clear color, bit 1 image), 1 the color
			// and 2 the image id.
			int flags = ResourceCache.getPixel(207, backgroundStateIdx, 0);
			boolean clearColor = (flags & 1) != 0;
			if (clearColor) {
				this.background.setColor(ResourceCache.getPixel(207, backgroundStateIdx, 1));
				this.background.setColorClearEnable(true);
			} else {
				this.background.setColorClearEnable(false);
			}
			boolean clearImage = (flags & 2) != 0;
			if (clearImage) {
				int imageId = ResourceCache.getPixel(207, backgroundStateIdx, 2);
				// A new Image2D is made from the cached image whenever the row changes, and the
				// crop covers the whole image.
				Image2D image2D = new Image2D(99, ResourceCache.getImage(imageId));
				this.background.setImage(image2D);
				this.background.setImageMode(32, 32);
				this.background.setCrop(0, 0, image2D.getWidth(), image2D.getHeight());
			} else {
				this.background.setImage(null);
			}
		}
		this.currentMode = 207;
		this.currentState = backgroundStateIdx;
	}

	/**
	 * Any exception here is swallowed. If bindTarget fails, super.beginFrame is skipped and the
	 * frame has no bound target.
	 */
	public final void beginFrame(Canvas2 canvas, int clearFlags) {
		try {
			this.graphics3D.setViewport(this.viewportX, this.viewportY, this.viewportWidth, this.viewportHeight);
			this.graphics3D.setCamera(this.m3gCamera, this.cameraTransform);
			this.graphics3D.bindTarget(canvas.getGraphics(), true, 0);
			super.beginFrame(canvas, clearFlags);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Release errors are ignored, so super.endFrame always runs.
	 */
	public final void endFrame(int flags) {
		try {
			this.graphics3D.releaseTarget();
		} catch (Exception ignored) {
		}
		super.endFrame(flags);
	}

	/**
	 * A negative index draws nothing. The node is loaded on first use, then drawn with a Transform
	 * built from rotation, position and the optional scale, using the shared tmpTransform.
	 */
	public final void renderNode(int layerIndex, Matrix3 rotation, Vec3 position, Vec3 scale) {
		if (layerIndex >= 0) {
			Node node = this.nodes[layerIndex];
			if (node == null) {
				loadNode(this.sceneId, layerIndex);
			}

			node = this.nodes[layerIndex];

			MatrixUtil.applyTransform(tmpTransform, rotation, position);
			if (scale != null) {
				MatrixUtil.applyScale(tmpTransform, scale);
			}
			this.graphics3D.render(node, tmpTransform);
		}
	}

	/**
	 * Each particle output is [palette entry, half size, x, y, z]. Palette entries have six ints:
	 * 1 to 4 give the frame x, y, width and height in 1/1024 texture units, and 5 gives the
	 * appearance row. Pool slot 0 is rewritten and drawn for every particle, which works because
	 * each render draws before the next overwrite.
	 */
	public final void renderParticles(ParticleSource source) {
		float frameX;
		float frameY;
		float u0;
		float v0;
		float u1;
		float v1;
		vertexData = source.getPalette();
		source.rewind();
		int[] output;
		while ((output = source.nextOutput()) != null) {
			int vertexIdx = output[0];
			int size = output[1];
			int posX = output[2];
			int posY = output[3];
			int posZ = output[4];

			int meshIdx = 0;
			int baseIdx = 6 * vertexIdx;
			int appearanceIndex = vertexData[baseIdx + 5];
			Appearance appearance = getAppearance(appearanceIndex);

			frameX = vertexData[baseIdx + 1];
			frameY = vertexData[baseIdx + 2];
			float frameWidth = vertexData[baseIdx + 3];
			float frameHeight = vertexData[baseIdx + 4];
			// Size is half the side: size 16 gives corners at plus and minus 16.
			short halfSize0 = (short) size;
			short halfSize1 = (short) -size;

			// Quad corners in the XY plane; Z components stay zero
			short[] positions = quadPositions[meshIdx];
			positions[0] = halfSize1;
			positions[1] = halfSize1;
			positions[3] = halfSize0;
			positions[4] = halfSize1;
			positions[6] = halfSize0;
			positions[7] = halfSize0;
			positions[9] = halfSize1;
			positions[10] = halfSize0;

			// Texture coordinates are stored as biased shorts and rescaled by the vertex buffer
			short[] texCoords = quadTexCoords[meshIdx];
			// This is the inverse of the vertex buffer's bias and scale. Frame coordinates 0 and
			// 1024 become about -32767 and 32767, so they must stay within 0 to 1024 to fit a
			// short.
			u0 = (frameX * 0.0009765625F - 0.5000076F) * 65535.0F;
			v0 = (frameY * 0.0009765625F - 0.5000076F) * 65535.0F;
			u1 = ((frameX + frameWidth) * 0.0009765625F - 0.5000076F) * 65535.0F;
			v1 = ((frameY + frameHeight) * 0.0009765625F - 0.5000076F) * 65535.0F;
			texCoords[0] = (short) (int) u0;
			texCoords[1] = (short) (int) v0;
			texCoords[2] = (short) (int) u1;
			texCoords[3] = (short) (int) v0;
			texCoords[4] = (short) (int) u1;
			texCoords[5] = (short) (int) v1;
			texCoords[6] = (short) (int) u0;
			texCoords[7] = (short) (int) v1;

			positionArrays[meshIdx].set(0, 4, positions);
			texCoordArrays[meshIdx].set(0, 4, texCoords);

			// Translation goes into the camera-aligned rotation that onUpdate left in modelMatrix.
			this.modelMatrix[3] = (float) posX;
			this.modelMatrix[7] = (float) posY;
			this.modelMatrix[11] = (float) posZ;
			this.tmpTransform.set(this.modelMatrix);

			Mesh mesh = spriteMeshes[meshIdx];
			mesh.setAppearance(0, appearance);
			this.graphics3D.render(mesh, tmpTransform);
		}
	}

	/**
	 * Works only while table 256 is the loaded light table; the table argument is not consulted.
	 * It switches the light on, restores its scope from column 1 and returns its index as a
	 * handle, or returns -1, which disableLight ignores.
	 */
	public final int enableLight(int table, int light) {
		if (256 == this.lightsId) {
			this.lights[light].setRenderingEnable(true);
			this.lights[light].setScope(ResourceCache.getPixel(256, light, 1));
			return light;
		}
		return -1;
	}

	public final void disableLight(int id) {
		if (id >= 0) {
			this.lights[id].setRenderingEnable(false);
			this.lights[id].setScope(0);
		}
	}

	public final void clearCanvas() {
	}

	/**
	 * The color is always written to column 2 of table 256, so a later reload of that table uses
	 * it. The live Light changes only while that table is loaded.
	 */
	public final void setLightColor(int table, int light, int color) {
		ResourceCache.setPixel(256, light, 2, color);
		if (256 == this.lightsId) {
			this.lights[light].setColor(color);
		}
	}

	/**
	 * Graphics3D.clear follows the Background's clear flags, as last set by the constructor or
	 * setMode.
	 */
	protected final void clearBackground(int color) {
		this.background.setColor(color);
		this.graphics3D.clear(this.background);
	}
}
