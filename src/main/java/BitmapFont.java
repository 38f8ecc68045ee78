import javax.microedition.lcdui.Image;

/**
 * A font drawn from an image: one glyph for each character of the character map, side by side.
 */
public class BitmapFont {
    private Image image;
    private String characters;
    private int spacing;

    public BitmapFont(Image image, String characters, int spacing) {
        this.image = image;
        this.characters = characters;
        this.spacing = spacing;
    }
}
