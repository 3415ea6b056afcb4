package app;

import app.form.DefaultImageWriter;
import app.form.JpegWriter;
import app.form.PngWriter;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class ImageExporter
{
    public static MapEditorCanvas image;
    public static OutputStream out;
    public static int jpegQuality = 8;
    public static int pngColorType = 2;
    /**
     * Created on the first JPEG export and reused after that.
     */
    private static JpegWriter jpegWriter;

    /**
     * Writes the canvas to the given file path. Index 0 uses DefaultImageWriter, 1 writes PNG and
     * 2 uses JpegWriter. Returns false when the file cannot be opened or written.
     */
    public static final boolean export(String filename, int formatIndex)
    {
        MapEditorCanvas.clearUndo();
        if (image == null)
        {
            image = MapEditorCanvas.getInstance();
        }

        boolean alpha = false;

        // The scan stops at the first pixel whose alpha byte is not 0xff, and a fully opaque image
        // leaves alpha false.
        for (int i = 0; i < image.mapWidth * image.mapHeight; i++)
        {
            if (Noise.alphaOf(image.pixels[i]) != 0xff)
            {
                alpha = true;
                break;
            }
        }

        FileConnection filecon = null;
        out = null;
        try
        {
            filecon = (FileConnection) Connector.open("file:///" + filename, Connector.READ_WRITE);

            // Deleting and then creating the file means no earlier content survives.
            if (filecon.exists())
            {
                filecon.delete();
            }

            filecon.create();
            out = filecon.openOutputStream();

            switch (formatIndex)
            {
                case 0:
                    DefaultImageWriter.write();
                    break;
                case 1:
                    // With alpha, 4 is added to the colour type, so truecolour 2 becomes 6.
                    PngWriter.write(image.pixels, image.mapWidth, image.mapHeight, out, (alpha) ? pngColorType + 4 : pngColorType, 0);
                    break;
                case 2:
                    if (jpegWriter == null)
                    {
                        jpegWriter = new JpegWriter();
                    }
                    jpegWriter.write();
                    break;
            }

            out.close();
            filecon.close();
        }
        catch (IOException e)
        {
            // Only IOException is handled here: both handles are closed quietly and the method
            // returns false.
            try
            {
                if (out != null)
                {
                    out.close();
                }
                if (filecon != null)
                {
                    filecon.close();
                }
            }
            catch (IOException e2)
            {
            }
            return false;
        }
        return true;
    }

    public static final void writeInt(int value) throws IOException
    {
        // The unsigned shift leaves only the top byte, so no mask is needed; 0x12345678 is written
        // as 0x12, 0x34, 0x56, 0x78.
        out.write(value >>> 24);
        out.write((value >> 16) & 0xff);
        out.write((value >> 8) & 0xff);
        out.write(value & 0xff);
    }

    public static final void writeShort(short value) throws IOException
    {
        // The high byte goes first, so 0x0102 is written as 0x01 then 0x02.
        out.write((value >> 8) & 0xff);
        out.write(value & 0xff);
    }
}
