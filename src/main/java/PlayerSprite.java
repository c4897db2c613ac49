import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class PlayerSprite extends Sprite
{
    /**
     * Sprite subclass that cuts the image into w by h frames.
     */
    public PlayerSprite(Image img, int w, int h)
    {
        super(img, w, h);
    }
}
