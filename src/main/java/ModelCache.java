/*
 * Caches loaded M3G nodes keyed by an integer id, with the resource chosen by index into a fixed
 * path list, and finds nodes or their children by id. The id and node arrays grow together by one
 * entry per new id and stay index-aligned. It also holds the shared screen size, loader and audio
 * players, and two image-resizing helpers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

public final class ModelCache {
    private static Node[] nodes = null;
    /**
     * Indexed by pathIndex in loadModel; the id a node is stored under comes from the caller, so
     * GameScreen stores index 11 under id 12.
     */
    private static String[] modelPaths = new String[]{"/7s_Riba.m3g", "/7s_Lavaset.m3g", "/7s_Lava.m3g", "/7s_Diamond.m3g", "/7s_Firecave.m3g", "/7s_FireBlako.m3g", "/7s_Predator.m3g", "/7s_Mosca.m3g", "/7s_EyebeamSet.m3g", "/7s_Cage.m3g", "/7s_WaterSet.m3g", "/7s_POT.m3g", "/7s_FinalSet.m3g", "/7s_Devilio.m3g", "/7s_Forest.m3g", "/7s_TwoHeaded.m3g", "/7s_PoisonStick.m3g", "/7s_Blood.m3g"};
    /**
     * Parallel to nodes: modelIds[i] is the id of nodes[i]; null until the first load.
     */
    private static int[] modelIds;
    public static int screenWidth;
    public static int screenHeight;
    public static ResourceLoader loader;
    public static MusicPlayer music;
    public static SoundPlayer sound;

    /**
     * An out-of-range pathIndex returns without loading, and an id already present returns
     * unchanged even with another path, so the first load for an id wins. Otherwise both arrays
     * are copied into ones a slot longer: ids [1, 15] plus loadModel(8, 9) become [1, 15, 9].
     */
    public static final void loadModel(final int pathIndex, final int id) {
        if (pathIndex >= ModelCache.modelPaths.length) {
            return;
        }
        if (ModelCache.modelIds != null) {
            int k;
            for (k = 0; k < ModelCache.modelIds.length; ++k) {
                if (ModelCache.modelIds[k] == id) {
                    return;
                }
            }
            final int[] modelIds = new int[ModelCache.modelIds.length + 1];
            final Node[] nodes = new Node[ModelCache.nodes.length + 1];
            System.arraycopy(ModelCache.nodes, 0, nodes, 0, ModelCache.modelIds.length);
            System.arraycopy(ModelCache.modelIds, 0, modelIds, 0, ModelCache.modelIds.length);
            modelIds[ModelCache.modelIds.length] = id;
            nodes[ModelCache.nodes.length] = ResourceLoader.loadNode(ModelCache.modelPaths[pathIndex]);
            ModelCache.modelIds = modelIds;
            ModelCache.nodes = nodes;
            return;
        }
        ModelCache.modelIds = new int[1];
        ModelCache.nodes = new Node[1];
        ModelCache.modelIds[0] = id;
        ModelCache.nodes[0] = ResourceLoader.loadNode(ModelCache.modelPaths[pathIndex]);
    }

    /**
     * Linear search by id; null when nothing is loaded or the id is absent.
     */
    public static final Node getModel(final int id) {
        if (ModelCache.modelIds != null) {
            for (int i = 0; i < ModelCache.modelIds.length; ++i) {
                if (ModelCache.modelIds[i] == id) {
                    return ModelCache.nodes[i];
                }
            }
        }
        return null;
    }

    /**
     * The node for the id must be a Group, or the cast throws ClassCastException; an unknown id
     * gives null.
     */
    public static final Node getChild(final int id, final int childIndex) {
        if (ModelCache.modelIds != null) {
            for (int i = 0; i < ModelCache.modelIds.length; ++i) {
                if (ModelCache.modelIds[i] == id) {
                    return ((Group) ModelCache.nodes[i]).getChild(childIndex);
                }
            }
        }
        return null;
    }

    public static final Node getGrandchild(final int id, final int childIndex, final int grandchildIndex) {
        if (ModelCache.modelIds != null) {
            for (int i = 0; i < ModelCache.modelIds.length; ++i) {
                if (ModelCache.modelIds[i] == id) {
                    return ((Group) ((Group) ModelCache.nodes[i]).getChild(childIndex)).getChild(grandchildIndex);
                }
            }
        }
        return null;
    }

    // Nearest-neighbour resampling of the pixel data.
    public static Image sampleImage(final Image image, final int width, final int height) {
        final int[] source = new int[image.getHeight() * image.getWidth()];
        image.getRGB(source, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        final int[] target = new int[width * height];
        final int rowSkip = image.getHeight() / height * image.getWidth() - image.getWidth();
        final int rowRemainder = image.getHeight() % height;
        final int colStep = image.getWidth() / width;
        final int colRemainder = image.getWidth() % width;
        int targetIndex = 0;
        int sourceIndex = 0;
        int rowError = 0;
        for (int i = height; i > 0; --i) {
            int colError = 0;
            for (int j = width; j > 0; --j) {
                target[targetIndex++] = source[sourceIndex];
                sourceIndex += colStep;
                colError += colRemainder;
                if (colError >= width) {
                    colError -= width;
                    ++sourceIndex;
                }
            }
            sourceIndex += rowSkip;
            rowError += rowRemainder;
            if (rowError >= height) {
                rowError -= height;
                sourceIndex += image.getWidth();
            }
        }
        return Image.createRGBImage(target, width, height, true);
    }

    /**
     * Resizes by clipping: each target column is drawn alone with the source shifted so column
     * offsetX >> 16 lands there, then the same for rows. Steps are 16.16 fixed point starting at
     * half a step: 100 to 50 wide gives a step of 2 and picks columns 1, 3, 5 and so on. Anchor 20
     * is TOP | LEFT.
     */
    public static Image scaleImage(final Image image, final int targetWidth, final int targetHeight) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final Image image2 = Image.createImage(targetWidth, height);
        final Graphics graphics = image2.getGraphics();
        int stepX = (width << 16) / targetWidth;
        int offsetX = stepX / 2;
        for (int i = 0; i < targetWidth; ++i) {
            graphics.setClip(i, 0, 1, height);
            graphics.drawImage(image, i - (offsetX >> 16), 0, 20);
            offsetX += stepX;
        }
        final Image image3 = Image.createImage(targetWidth, targetHeight);
        final Graphics graphics2 = image3.getGraphics();
        int stepY = (height << 16) / targetHeight;
        int offsetY = stepY / 2;
        for (int j = 0; j < targetHeight; ++j) {
            graphics2.setClip(0, j, targetWidth, 1);
            graphics2.drawImage(image2, 0, j - (offsetY >> 16), 20);
            offsetY += stepY;
        }
        final int[] array = new int[targetWidth * targetHeight];
        image3.getRGB(array, 0, targetWidth, 0, 0, targetWidth, targetHeight);
        // Opaque white pixels become fully transparent white in the returned image.
        for (int k = 0; k < array.length; ++k) {
            if (array[k] == -1) {
                array[k] = 16777215;
            }
        }
        return Image.createRGBImage(array, targetWidth, targetHeight, true);
    }
}
