/**
 * Lists texture image resource paths; the first two name the same file.
 */
public class TextureTable {

    public static final String[] textures = { "/roadtexture.png", "/roadtexture.png", "/hilltexture.png" };
}
