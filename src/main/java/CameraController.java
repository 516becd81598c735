import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

/**
 * Camera behavior controller (Third-person follow-style camera).
 */
public final class CameraController {

  private Camera camera = null;
  private Transform transform = null;
  private float[] matrix = null;

  public final void setPosition(float x, float y, float z) {
    // The matrix is row-major, as Transform.set expects, so indices 3, 7 and 11 hold the
    // translation. Nothing reaches the camera until apply, translate, lookAt or rotate pushes it.
    matrix[3] = x;
    matrix[7] = y;
    matrix[11] = z;
  }

  
  //@param s Distance from target
  //@param dx Player direction X (matrix[2])
   //@param dz Player direction Z (matrix[10])
  public final void followTarget(float tx, float ty, float tz, float dx, float dz, float s) {
    // Moves the camera's Z axis 40% of the way toward the player's direction each call; with
    // matrix[2]=0 and dx=1, cdx is 0.4.
    float cdx = matrix[2] + (dx - matrix[2]) * 0.4f;
    float cdz = matrix[10] + (dz - matrix[10]) * 0.4f;

    matrix[3] = tx + cdx * s;
    matrix[7] = ty;
    matrix[11] = tz + cdz * s;

  }

  
  //@param tx Target X position
    // @param ty Target Y position
  //@param tz Target Z position
  public final void lookAt(float tx, float ty, float tz) {
    float dx = tx - matrix[3];
    // The +3 aims the view 3 units above the given target height.
    float dy = ty - matrix[7] + 3;
    float dz = tz - matrix[11];

    // The camera must not sit on the aim point, and the view must not be straight up or down;
    // either would make a length zero.
    float invLen = 1.0f / (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    dx *= invLen;
    dy *= invLen;
    dz *= invLen;

    // side vector lies in the horizontal plane, of unit length
    float sLen = (float) Math.sqrt(dx * dx + dz * dz);
    float sX = -dz / sLen;
    float sZ = dx / sLen;

    // Column 1 (up) is the cross product of the side vector (sX, 0, sZ) with the view direction;
    // the 0.0f terms are the side vector's Y.
    matrix[1] = 0.0f * dz - sZ * dy;
    matrix[5] = sZ * dx - sX * dz;
    matrix[9] = sX * dy - 0.0f * dx;
    matrix[0] = sX;
    matrix[4] = 0.0f;
    matrix[8] = sZ;
    // An M3G camera looks down its local -Z axis, so column 2 holds the negated view direction.
    matrix[2] = -dx;
    matrix[6] = -dy;
    matrix[10] = -dz;
    transform.set(matrix);
    GameScene.graphics3D.setCamera(camera, transform);


  }

  public CameraController() {
    camera = new Camera();
    transform = new Transform();
    matrix = new float[16];
    // Starts as the identity matrix.
    matrix[15] = 1.0f;
    matrix[10] = 1.0f;
    matrix[5] = 1.0f;
    matrix[0] = 1.0f;
  }



  public final void followMatrix(float[] m) {

    // Copies m.length elements, so m must not be longer than 16.
    System.arraycopy( m, 0, matrix, 0, m.length );
    matrix[3] += m[2] * 7.0f;
    matrix[7] += m[5] * 6.0f;
    matrix[11] += m[10] * 7.0f;


    transform.set(matrix);
    // Tilts down 25 degrees about local X. rotate also reads the result back into matrix and
    // pushes it to the camera.
    rotate(-25.0f, 1, 0, 0);
  }

  public final void setPerspective(float fovY, float near, float far) {
    camera.setPerspective(fovY, (float) ModelCache.screenWidth / ModelCache.screenHeight, near, far);
    apply();
  }

  public final void teleport(float x, float y, float z) {
    matrix[3] = x;
    matrix[7] = y;
    matrix[11] = z;
  }

  // rotate the camera
  //@param rY theta to rotate, 
  //@param cX axis x
  // @param cY axis y
  //@param cZ axis z
  public final void rotate(float rY, float cX, float cY, float cZ) {

    transform.postRotate(rY, cX, cY, cZ);
    // Keeps the local matrix in step with the transform, so later translations build on the
    // rotated result.
    transform.get(matrix);

    GameScene.graphics3D.setCamera(camera, transform);

  }


  public final void translate(float tx, float ty, float tz) {
    matrix[3] += tx;
    matrix[7] += ty;
    matrix[11] += tz;
    transform.set(matrix);
    GameScene.graphics3D.setCamera(camera, transform);

   }

   // @param index the index into the matrix (0-15)
    //@return the value at the specified position
  public final float getElement( int index ) { 
    return matrix[ index ];
  }

   // Pushes the local matrix to the camera.
  public final void apply() {

    transform.set(matrix);
    GameScene.graphics3D.setCamera(camera, transform);
  }

    //Resets the camera matrix to identity.
  public final void reset() {
    // Only the rotation part is reset; the translation in 3, 7 and 11 is kept. The camera sees the
    // change only after the next push.
    matrix[0] = 1.0f;
    matrix[5] = 1.0f;
    matrix[10] = 1.0f;
    matrix[1] = 0.0f;
    matrix[2] = 0.0f;
    matrix[4] = 0.0f;
    matrix[6] = 0.0f;
    matrix[8] = 0.0f;
    matrix[9] = 0.0f;
    transform.set(matrix);
  }

  //Move camera backward relative to its current orientation.
 //@param speed
  public final void moveBack(float speed) {
    matrix[3] -= matrix[2] * speed;
    matrix[11] -= matrix[10] * speed;
    
    transform.set(matrix);
    GameScene.graphics3D.setCamera(camera, transform);
  }
}
