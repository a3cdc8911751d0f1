import javax.microedition.lcdui.Image;

/**
 * A font drawn from an image: the glyph strip, the characters it holds in order, and the
 * spacing between them.
 */
final class BitmapFont {
    private final Image image;
    private final String characters;
    private final int spacing;

    BitmapFont(Image image, String characters, int spacing) {
        this.image = image;
        this.characters = characters;
        this.spacing = spacing;
    }
}
