// Stand-in for the app's bus server (a remote service): the plain placeholder pictures it serves (one
// solid shape each) and the drawn image code, encoded as PNG with java.awt headless.
package busserver;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

class Png {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    private static byte[] encode(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** One solid shape ("rect" fills the picture, "oval" on a transparent ground). */
    static byte[] shape(int w, int h, String color, String shape) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(color));
        if ("oval".equals(shape)) g.fillOval(0, 0, w, h);
        else g.fillRect(0, 0, w, h);
        g.dispose();
        return encode(img);
    }

    /** The text drawn dark on a light ground, as an image code. */
    static byte[] text(String text) {
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xEEEEEE));
        g.fillRect(0, 0, 100, 40);
        g.setColor(new Color(0x1A237E));
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
        g.drawString(text, 12, 30);
        g.dispose();
        return encode(img);
    }
}
