/*
 * Declares a class holding only the four-byte size of a float.
 */
package jalsanor.hamastars.ebook.opengl.VROpenGL;

public class VRCubeShape {
    private static final int BYTES_PER_FLOAT = 4;
}
