/*
 * Wraps the first GIF ImageReader that the platform's ImageIO registry offers. Frames are read one
 * at a time by index after an input has been set, and dispose frees the reader once reading is
 * done.
 */
package com.company.product.utils.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * Reads the frames of a GIF image with the GIF reader of the platform.
 */
public class GifReader {

    private final ImageReader reader;

    /**
     * @param provider unused; the platform's GIF reader is taken
     */
    public GifReader(Object provider) {
        // Takes the first reader ImageIO lists for the format name; a platform without one fails
        // at construction rather than on the first read.
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (!readers.hasNext()) {
            throw new IllegalStateException("No GIF reader available");
        }
        this.reader = readers.next();
    }

    /**
     * The image stream to read from.
     */
    public void setInput(Object input) {
        // seekForwardOnly is false, so frames can be read in any order and read again;
        // ignoreMetadata is false, so frame metadata stays available.
        reader.setInput(input, false, false);
    }

    public int getNumImages(boolean allowSearch) throws IOException {
        // With allowSearch false the reader may return -1 when the count is not yet known without
        // scanning the stream.
        return reader.getNumImages(allowSearch);
    }

    public BufferedImage read(int index) throws IOException {
        return reader.read(index);
    }

    /**
     * Releases the reader once all frames have been read.
     */
    public void dispose() {
        // The reader cannot be used after this call.
        reader.dispose();
    }
}
