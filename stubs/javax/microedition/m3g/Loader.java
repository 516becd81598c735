// Stand-in for the phone's M3G (JSR 184) implementation, which no registry serves:
// only the members the game calls; it keeps the scene's numbers and draws no 3D.
package javax.microedition.m3g;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a placeholder model from the class path: plain text, one node a line,
 * "Group" or "Mesh", its depth in the tree (0 for the root) and an optional user ID.
 */
public class Loader {

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("Resource not found: " + name);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
        Group[] parents = new Group[64];
        Node root = null;
        String line;
        while ((line = reader.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].length() == 0) {
                continue;
            }
            Node node;
            if (words[0].equals("Group")) {
                node = new Group();
            } else if (words[0].equals("Mesh")) {
                node = new Mesh();
            } else {
                throw new IOException("Unknown node " + words[0] + " in " + name);
            }
            int depth = Integer.parseInt(words[1]);
            if (words.length > 2) {
                node.setUserID(Integer.parseInt(words[2]));
            }
            if (depth == 0) {
                root = node;
            } else {
                parents[depth - 1].addChild(node);
            }
            if (node instanceof Group) {
                parents[depth] = (Group) node;
            }
        }
        reader.close();
        if (root == null) {
            throw new IOException("Empty model " + name);
        }
        return new Object3D[] {root};
    }
}
