/*
 * Keeps a row-major 4x4 transform as 16 floats, with the translation in entries 3, 7 and 11, and
 * optionally an M3G node drawn with it. Rotation and scaling load the matrix into one static
 * Transform shared by every instance, apply the operation, and read the result back. Moves and
 * position writes edit the array directly.
 */
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

// A 4x4 matrix with an optional node, plus helpers to move, rotate, animate and render it.
public class MatrixNode {

	/**
	 * Scratch space for every instance; each method reloads it from its own matrix before using
	 * it, so values left by another instance don't carry over.
	 */
	protected static Transform sharedTransform = new Transform();

	public MatrixNode(Node node) {
		matrix[0] = 1;
		matrix[5] = 1;
		matrix[10] = 1;
		matrix[15] = 1;
		this.node = node;
	}

	/**
	 * Leaves node null, so only the matrix helpers apply; setVisible, render, both animation
	 * methods and updateFromNode dereference node.
	 */
	public MatrixNode() {
		matrix[0] = 1;
		matrix[5] = 1;
		matrix[10] = 1;
		matrix[15] = 1;
	}

	public final void applyMatrix(CameraController controller) {
		controller.followMatrix(matrix);
	}

	// Adjusts the orientation part of the matrix to face toward the given point
	// (the height difference is offset by 3 units).
	public final void lookAt(float x1, float y1, float z1) {

		x1 -= matrix[3];
		y1 = y1 - matrix[7] + 3;
		z1 -= matrix[11];

		// Reciprocal of the offset length; a target exactly at the offset point gives length zero,
		// an infinite dist and NaN entries.
		float dist = 1 / (float) Math.sqrt(x1 * x1 + y1 * y1 + z1 * z1);

		float zx = x1 * -dist;
		float zy = y1 * -dist;
		float zz = z1 * -dist;

		// The third column (2, 6, 10) becomes the unit vector toward the target, rows 0 and 1 are
		// built from it, and the translation stays as it was.
		matrix[0] = -zz;
		matrix[1] = 0 * zz - zx * zy;
		matrix[2] = -zx;

		matrix[4] = 0;
		matrix[5] = zx * zx + zz * zz;
		matrix[6] = -zy;

		matrix[8] = zx;
		matrix[9] = -zz * zy - 0 * zx;
		matrix[10] = -zz;

		sharedTransform.set(matrix);

	}
	public final void setVisible(boolean value) {
		node.setRenderingEnable(value);
	}

	public void render() {
		sharedTransform.set(matrix);
		GameScene.graphics3D.render(node, sharedTransform);
	}

	protected float[] matrix = new float[16];
	protected Node node = null;
	int animFrame = 435;

	/**
	 * Adds a tenth of the frame time, e.g. 50 ms adds 5; passing mod restarts at 0 before the node
	 * is animated and drawn.
	 */
	public final void advanceAnimation(int mod) {
		animFrame += GameScene.frameMillis / 10;
		if (animFrame > mod)
			animFrame = 0;
		node.animate(animFrame);
		sharedTransform.set(matrix);
		GameScene.graphics3D.render(node, sharedTransform);
	}

	public final void stepAnimation(int mod) {
		animFrame += 3;
		if (animFrame > mod)
			animFrame = 0;
		node.animate(animFrame);
		sharedTransform.set(matrix);
		GameScene.graphics3D.render(node, sharedTransform);
	}

	/**
	 * Post-multiplies, so scaling acts on local axes and the translation column is kept; e.g.
	 * scale(2, 2, 2) on identity doubles only the diagonal.
	 */
	public final void scale(float x, float y, float z) {
		sharedTransform.set(matrix);
		sharedTransform.postScale(x, y, z);
		sharedTransform.get(matrix);
	}

	public final void setScale(float x, float y, float z) {
		matrix[0] = x;
		matrix[5] = y;
		matrix[10] = z;
	}

	public final void rotate(float a, float x, float y, float z) {
		sharedTransform.set(matrix);
		sharedTransform.postRotate(a, x, y, z);
		sharedTransform.get(matrix);
	}

	public final void setPosition(float x, float y, float z) {
		matrix[3] = x;
		matrix[7] = y;
		matrix[11] = z;
	}

	public final void translate(float x, float y, float z) {
		matrix[3] += x;
		matrix[7] += y;
		matrix[11] += z;
	}

	public final float getPositionX() {
		return matrix[3];
	}

	public final float getPositionY() {
		return matrix[7];
	}

	public final float getPositionZ() {
		return matrix[11];
	}

	public final void setElement(int index, float value) {
		matrix[index] = value;
	}

	public final float getElement(int index) {
		return matrix[index];
	}

	/**
	 * Leaves the bottom row, entries 12 to 15, unchanged.
	 */
	public final void setIdentity() {
		matrix[0] = 1;
		matrix[5] = 1;
		matrix[10] = 1;
		matrix[1] = 0;
		matrix[2] = 0;
		matrix[4] = 0;
		matrix[6] = 0;
		matrix[8] = 0;
		matrix[9] = 0;
		matrix[3] = 0;
		matrix[7] = 0;
		matrix[11] = 0;
	}

	/**
	 * Moves against the x and z of the third column, so height never changes even if that axis is
	 * tilted.
	 */
	public final void moveBackward(float step) {
		matrix[3] += -matrix[2] * step;
		matrix[11] += -matrix[10] * step;
	}

	public final void moveForward(float step) {
		matrix[3] += matrix[2] * step;
		matrix[11] += matrix[10] * step;
	}

	public final void strafeLeft(float stepLR) {
		matrix[3] += -matrix[0] * stepLR;
		matrix[11] += -matrix[8] * stepLR;
	}

	public final void strafeRight(float stepLR) {
		matrix[3] += matrix[0] * stepLR;
		matrix[11] += matrix[8] * stepLR;
	}

	public final void moveUp(float stepUD) {
		matrix[7] += stepUD;
	}

	public final void rotateY(float angle) {
		sharedTransform.set(matrix);
		sharedTransform.postRotate(angle, 0, 1, 0);
		sharedTransform.get(matrix);
	}

	/**
	 * The live array, not a copy; a caller's writes change this node's transform.
	 */
	public final float[] getMatrix() {
		return matrix;
	}

	public final void rotateYInverse(float angle) {
		sharedTransform.set(matrix);
		sharedTransform.postRotate(angle, 0, -1, 0);
		sharedTransform.get(matrix);
	}

	public final void updateFromNode() {
		// Copies the node's composite transform into the matrix.
		sharedTransform.set(matrix);
		node.getCompositeTransform(sharedTransform);
		sharedTransform.get(matrix);
	}
}
