import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Sprite
{

    private static Vector images = new Vector();
    private static Hashtable imageIndex = new Hashtable();
    private int posX;
    private int posY;
    private int frame;
    public int sequence;
    private int nextSequence;
    private boolean finished;
    private boolean looping;
    private boolean restart;
    private boolean chained;
    private short regions[][][];
    private short sequences[][][][];
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;
    private boolean hasFill;
    private int fillWidth;
    private int fillHeight;
    private int fillColor;
    private static ConfigFile resourceList = null;
    private static String assetNames[][] = null;


    public Sprite(String s)
    {
        finished = true;
        looping = false;
        restart = false;
        chained = false;
        hasFill = false;

        // The type is picked by a substring of the name, and .fgm is checked first. A name with
        // neither suffix loads nothing.
        if(s.indexOf(".fgm") != -1)
        {
            loadFragment(s);
            return;
        }
        if(s.indexOf(".spr") != -1) loadSprite(s);
    }

    public final void setPosition(int i, int j)
    {
        posX = i;
        posY = j;
    }

    public final void draw()
    {
        drawAt(posX, posY);
    }

    public final void drawAt(int i, int j)
    {
        if(hasFill)
        {
            GameCanvas.currentGraphics.setColor(fillColor);
            // The clip is narrowed to the fill rectangle and restored afterwards, so the caller's
            // clip is unchanged.
            saveClip();
            GameCanvas.currentGraphics.clipRect(i, j, fillWidth, fillHeight);
            GameCanvas.currentGraphics.fillRect(i, j, fillWidth, fillHeight);
            restoreClip();
        }
        // A sprite that didn't load draws at most its fill.
        if(regions == null) return;
        for(int k = 0; k < sequences[sequence][frame].length; k++) drawPiece(sequences[sequence][frame][k][0], sequences[sequence][frame][k][1], sequences[sequence][frame][k][2] + i, sequences[sequence][frame][k][3] + j);

    }

    public final void setSequence(int i, boolean flag)
    {
        frame = 0;
        sequence = i;
        finished = false;
        looping = flag;
        // Starting a sequence by hand cancels any pending chain.
        chained = false;
    }

    public final void advance()
    {
        // The else pairs with the inner if, so a finished sprite never moves. A non-looping run
        // stops on its last frame, and only then starts the chained sequence.
        if(!finished) if(!looping && sequences[sequence].length <= frame + 1)
        {
            finished = true;
            if(chained) setSequence(nextSequence, restart);
        } else
        {
            // Looping wraps: with 3 frames the order is 0, 1, 2, 0, 1…
            frame = (frame + 1) % sequences[sequence].length;
        }
    }

    /**
     * Each region holds {x, y, width, height, image index}, grouped by image. Each frame part
     * holds {group, region, offsetX, offsetY}, which drawAt passes to drawPiece. Read errors are
     * swallowed, and regions stays null if the stream can't be opened.
     */
    private void loadSprite(String s)
    {
        DataInputStream stream = null;
        try
        {
            stream = new DataInputStream(openSprite(s));
            short count = stream.readShort();
            regions = new short[count][][];
            for(int j = 0; j < count; j++)
            {
                String s1 = stream.readUTF();
                int k = registerImage(s1);
                short regionCount = stream.readShort();
                regions[j] = new short[regionCount][5];
                for(int j1 = 0; j1 < regionCount; j1++)
                {
                    regions[j][j1][0] = stream.readShort();
                    regions[j][j1][1] = stream.readShort();
                    regions[j][j1][2] = stream.readShort();
                    regions[j][j1][3] = stream.readShort();
                    regions[j][j1][4] = (short)k;
                }

            }

            count = stream.readShort();
            sequences = new short[count][][][];
            for(int k = 0; k < count; k++)
            {
                short frameCount = stream.readShort();
                sequences[k] = new short[frameCount][][];
                for(int k1 = 0; k1 < frameCount; k1++)
                {
                    short partCount = stream.readShort();
                    sequences[k][k1] = new short[partCount][4];
                    for(int j2 = 0; j2 < partCount; j2++)
                    {
                        sequences[k][k1][j2][0] = stream.readShort();
                        sequences[k][k1][j2][1] = stream.readShort();
                        sequences[k][k1][j2][2] = stream.readShort();
                        sequences[k][k1][j2][3] = stream.readShort();
                    }

                }

            }
        }
        catch(Exception exception) { }
        finally
        {
            try
            {
                if(stream != null) stream.close();
            }
            catch(Exception closeException) { }
        }
    }

    /**
     * A fragment has a single region group and no sequences, so it is drawn with drawFrame, not
     * draw or drawAt.
     */
    private void loadFragment(String s)
    {
        DataInputStream stream = null;
        try
        {
            stream = new DataInputStream(openFragment(s));
            String s1 = stream.readUTF();
            int i = registerImage(s1);
            short count = stream.readShort();
            regions = new short[1][count][5];
            for(int j = 0; j < count; j++)
            {
                regions[0][j][0] = stream.readShort();
                regions[0][j][1] = stream.readShort();
                regions[0][j][2] = stream.readShort();
                regions[0][j][3] = stream.readShort();
                regions[0][j][4] = (short)i;
            }
        }
        catch(Exception exception) { }
        finally
        {
            try
            {
                if(stream != null) stream.close();
            }
            catch(Exception closeException) { }
        }
    }

    /**
     * Images are shared by all sprites and cached by name, so each is loaded once. Returns -1 when
     * loading throws.
     */
    private static int registerImage(String s)
    {
        try
        {
            int i;
            if(imageIndex.get(s) == null)
            {
                Image image = loadImage("/" + s + ".png");
                images.addElement(image);
                i = images.indexOf(image);
                imageIndex.put(s, new Integer(i));
            } else
            {
                i = ((Integer)imageIndex.get(s)).intValue();
            }
            return i;
        }
        catch(Exception exception)
        {
            return -1;
        }
    }

    /**
     * Only one clip is saved at a time. Each fill and each piece saves it and restores it before
     * the next one.
     */
    private void saveClip()
    {
        savedClipX = GameCanvas.currentGraphics.getClipX();
        savedClipY = GameCanvas.currentGraphics.getClipY();
        savedClipWidth = GameCanvas.currentGraphics.getClipWidth();
        savedClipHeight = GameCanvas.currentGraphics.getClipHeight();
    }

    private void restoreClip()
    {
        GameCanvas.currentGraphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private void drawImagePart(Image image, int i, int j, int k, int l, int i1, int j1)
    {
        saveClip();
        GameCanvas.currentGraphics.clipRect(i, j, i1, j1);
        // Anchor 20 is TOP|LEFT. The whole image is shifted so the region's corner lands on (i,
        // j), and the clip shows only that region. For example, source (16, 0) drawn at (100, 50)
        // puts the image at (84, 50).
        GameCanvas.currentGraphics.drawImage(image, i - k, j - l, 20);
        restoreClip();
    }

    public final void drawFrame(int i, int j, int k)
    {
        drawPiece(0, i, j, k);
    }

    private void drawPiece(int i, int j, int k, int l)
    {
        short imageId = regions[i][j][4];
        drawImagePart((Image)images.elementAt(imageId), k, l, regions[i][j][0], regions[i][j][1], regions[i][j][2], regions[i][j][3]);
    }

    public static void initResources()
    {
        try
        {
            resourceList = new ConfigFile("/res-list.txt");
        }
        catch(Exception exception) { }
    }

    public static void releaseResources()
    {
        try
        {
            resourceList.clear();
            resourceList = null;
        }
        catch(Exception exception) { }
    }

    /**
     * Needs initResources to have run; after releaseResources this throws. An entry's position in
     * its package list is its index in that package's .pak file. Returns null for a name not
     * listed in any package.
     */
    public static Image loadImage(String s)
    {
        String packages[] = resourceList.getValues("package");
        for(int i = 0; i < packages.length; i++)
        {
            String entries[] = resourceList.getValues(packages[i]);
            for(int j = 0; j < entries.length; j++) if(0 == s.compareTo("/" + entries[j] + ".png"))
            {
                Image image = loadPakImage("/" + packages[i] + ".pak", j);
                if(null == image) System.out.println(" ------------- error1 createImage " + s);
                return image;
            }

        }

        return null;
    }

    private static Image loadPakImage(String s, int i)
    {
        Image result[] = new Image[1];
        loadPakImages(s, result, i, i + 1, 0, true);
        return result[0];
    }

    /**
     * A pak is one header int, then entries, each an int size followed by that many bytes. Entries
     * i to j-1 go into target starting at k. Earlier entries are skipped and later ones are never
     * read. An entry with size zero leaves its slot unchanged but still uses up the slot.
     */
    private static void loadPakImages(String s, Image target[], int i, int j, int k, boolean force)
    {
        try
        {
            if(!force)
            {
                boolean allLoaded = true;
                for(int i1 = i; i1 < j; i1++) if(target[k + i1] == null) allLoaded = false;

                if(allLoaded) return;
            }
            DataInputStream stream = new DataInputStream(GMIDlet.instance.getClass().getResourceAsStream(s));
            // skip the pak header, then walk the size-prefixed entries
            stream.readInt();
            int l = 0;
            for(int j1 = 0; j1 < j; j1++)
            {
                int l1 = stream.readInt();
                if(j1 >= i)
                {
                    if(l1 > 0)
                    {
                        byte data[] = new byte[l1];
                        stream.readFully(data);
                        target[k + l] = null;
                        target[k + l] = Image.createImage(data, 0, l1);
                    }
                    l++;
                } else
                {
                    stream.skipBytes(l1);
                }
            }

            stream.close();
        }
        catch(Exception exception) { }
    }

    private static InputStream openSprite(String s)
            throws IOException
    {
        return openAsset(s, 0);
    }

    private static InputStream openFragment(String s)
            throws IOException
    {
        return openAsset(s, 1);
    }

    /**
     * The sprite and fragment name lists are read once and kept. Kind 0 is sprite, 1 is fragment.
     * Returns null when the name is unlisted or its entry is empty.
     */
    private static InputStream openAsset(String s, int i)
            throws IOException
    {
        if(null == assetNames)
        {
            assetNames = new String[2][];
            ConfigFile config = new ConfigFile("/res-list.txt");
            assetNames[0] = config.getValues("sprite");
            assetNames[1] = config.getValues("fragment");
            config.clear();
        }
        int j = -1;
        String s1 = 0 == i ? ".spr" : ".fgm";
        for(int k = 0; k < assetNames[i].length; k++) if(0 == s.compareTo("/" + assetNames[i][k] + s1))
        {
            j = k;
            break;
        }

        if(-1 == j) return null;
        String s2 = 0 == i ? "/sprite.pak" : "/fragment.pak";
        byte data[] = null;
        DataInputStream stream = new DataInputStream(GMIDlet.instance.getClass().getResourceAsStream(s2));
        // skip the pak header, then walk the size-prefixed entries
        stream.readInt();
        for(int i1 = 0; i1 < assetNames[i].length; i1++)
        {
            int j1 = stream.readInt();
            if(j == i1)
            {
                if(j1 > 0)
                {
                    data = new byte[j1];
                    stream.readFully(data);
                }
            } else
            {
                stream.skipBytes(j1);
            }
        }

        stream.close();
        if(null == data) return null; else
        return new ByteArrayInputStream(data);
    }

}
