/*
 * Draws a text watermark on screenshots and writes images as JPEG files. The watermark is scaled
 * to the image height and drawn on a half-transparent dark band. JPEG writing first converts any
 * image that is not plain RGB to TYPE_INT_RGB, with transparent parts filled white. It then writes
 * with an explicit compression quality.
 */
package com.company.product.utils.image;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Image helpers for screenshots.
 */
public final class ImageUtils {

    /**
     * Compression quality on the 0 to 1 scale, where higher keeps more detail and makes larger
     * files.
     */
    private static final float JPEG_QUALITY = 0.9f;

    private ImageUtils() {
    }

    /**
     * Writes the lines of text in the image's lower left corner, white on a dark band.
     */
    public static void addWatermark(BufferedImage image, String... lines) {
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // The font grows with the image; an 800 pixel tall image gets size 20, and anything
            // under 480 pixels stays at 12.
            int size = Math.max(12, image.getHeight() / 40);
            graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
            FontMetrics metrics = graphics.getFontMetrics();
            int lineHeight = metrics.getHeight();
            int count = lines == null ? 0 : lines.length;
            // Half a line of padding is added, so with a line height of 24 and two lines the band
            // is 60 pixels tall; with no lines only the 12 pixel padding strip is drawn.
            int bandHeight = lineHeight * count + lineHeight / 2;
            // The band is black at half opacity, so the picture stays visible beneath the text.
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            graphics.setColor(Color.BLACK);
            graphics.fillRect(0, image.getHeight() - bandHeight, image.getWidth(), bandHeight);
            // Opacity goes back to full so the text itself is drawn solid.
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
            graphics.setColor(Color.WHITE);
            for (int i = 0; i < count; i++) {
                // Line i's baseline sits its descent above the bottom of its slot, so descenders
                // stay inside the band; the text starts half a line height in from the left edge.
                int y = image.getHeight() - bandHeight + lineHeight * (i + 1) - metrics.getDescent();
                // A null line leaves its slot empty rather than failing.
                graphics.drawString(lines[i] == null ? "" : lines[i], lineHeight / 2, y);
            }
        } finally {
            // Disposed in finally so the graphics context is released even if drawing throws.
            graphics.dispose();
        }
    }

    /**
     * Writes the image to the file as a JPEG.
     */
    public static void writeJpegImage(BufferedImage image, File file) throws IOException {
        BufferedImage rgb = image;
        // JPEG has no alpha channel, so other image types are redrawn into RGB first.
        if (image.getType() != BufferedImage.TYPE_INT_RGB) {
            rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = rgb.createGraphics();
            // The white background fills transparent pixels, so they do not turn black in the
            // JPEG.
            graphics.drawImage(image, 0, 0, Color.WHITE, null);
            graphics.dispose();
        }
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        if (!writers.hasNext()) {
            throw new IOException("No JPEG writer available");
        }
        ImageWriter writer = writers.next();
        // try-with-resources closes the file stream, and finally disposes the writer even when
        // writing fails.
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            ImageWriteParam param = writer.getDefaultWriteParam();
            // The mode must be explicit before setCompressionQuality is accepted; otherwise the
            // write param throws.
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(JPEG_QUALITY);
            writer.write(null, new IIOImage(rgb, null, null), param);
        } finally {
            writer.dispose();
        }
    }
}
