/*
 * Loads animated sprites and single-image fragments from size-prefixed pak archives listed in
 * /res-list.txt, and draws their pieces as clipped blits on GameCanvas.currentGraphics. The
 * constructor picks a loader by file suffix. Each loader gets the entry's bytes from openAsset and
 * a shared image index from registerImage, which fills the image on first use through loadImage. A
 * sprite keeps source rectangles in regions and frame layouts in sequences, and setSequence,
 * advance and drawAt step through and render the current frame. initResources must run before any
 * image is loaded, and currentGraphics must be set before drawing.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Sprite
{

    /**
     * Images shared by all sprites. A region's fifth short is an index into this vector, and the
     * shown code only appends to it.
     */
    private static Vector images = new Vector();
    /**
     * Maps an image name to its Integer index in images, so a name already registered is not
     * loaded again.
     */
    private static Hashtable imageIndex = new Hashtable();
    private int posX;
    private int posY;
    private int frame;
    /**
     * setSequence also resets frame and finished. Writing this field directly keeps the old frame,
     * which must still be in range for the new sequence.
     */
    public int sequence;
    private int nextSequence;
    private boolean finished;
    private boolean looping;
    private boolean restart;
    /**
     * When chained is true, advance switches to nextSequence, using restart as its loop flag, once
     * a non-looping sequence ends. setSequence clears it.
     */
    private boolean chained;
    /**
     * regions[group][region] holds srcX, srcY, width, height and the image index into images.
     */
    private short regions[][][];
    /**
     * sequences[sequence][frame][part] holds a group, a region within it, and an x, y offset added
     * to the draw position.
     */
    private short sequences[][][][];
    /**
     * A single saved clip per sprite, written by saveClip and read by restoreClip, so save/restore
     * pairs must not nest.
     */
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;
    private boolean hasFill;
    private int fillWidth;
    private int fillHeight;
    private int fillColor;
    /**
     * Parsed resource list used by loadImage. It is set by initResources and dropped by
     * releaseResources.
     */
    private static ConfigFile resourceList = null;
    /**
     * Row 0 lists sprite names and row 1 fragment names. A name's position in its row is its entry
     * index in the matching pak.
     */
    private static String assetNames[][] = null;


    public Sprite(String name)
    {
        finished = true;
        looping = false;
        restart = false;
        chained = false;
        hasFill = false;

        // The suffix may appear anywhere in the name, and .fgm is checked first. A name with
        // neither suffix, or one whose asset is unlisted, leaves regions null, so drawAt draws
        // only the fill.
        if(name.indexOf(".fgm") != -1)
        {
            loadFragment(name);
            return;
        }
        if(name.indexOf(".spr") != -1) loadSprite(name);
    }

    public final void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }

    public final void draw()
    {
        drawAt(posX, posY);
    }

    /**
     * Each part is drawn at its offset from (x, y). For example, a part {0, 3, 4, -2} drawn at
     * (10, 20) blits region 3 of group 0 at (14, 18).
     */
    public final void drawAt(int x, int y)
    {
        if(hasFill)
        {
            GameCanvas.currentGraphics.setColor(fillColor);
            saveClip();
            GameCanvas.currentGraphics.clipRect(x, y, fillWidth, fillHeight);
            GameCanvas.currentGraphics.fillRect(x, y, fillWidth, fillHeight);
            restoreClip();
        }
        if(regions == null) return;
        for(int part = 0; part < sequences[sequence][frame].length; part++) drawPiece(sequences[sequence][frame][part][0], sequences[sequence][frame][part][1], sequences[sequence][frame][part][2] + x, sequences[sequence][frame][part][3] + y);

    }

    /**
     * Starts at frame 0 and clears finished and chained. index must be a valid sequence, since
     * advance and drawAt use it directly.
     */
    public final void setSequence(int index, boolean loop)
    {
        frame = 0;
        sequence = index;
        finished = false;
        looping = loop;
        chained = false;
    }

    public final void advance()
    {
        // The else belongs to the inner if, so a finished sequence does not move. A non-looping
        // 3-frame sequence at frame 2 becomes finished and stays on frame 2; a looping one wraps
        // from 2 to 0.
        if(!finished) if(!looping && sequences[sequence].length <= frame + 1)
        {
            finished = true;
            if(chained) setSequence(nextSequence, restart);
        } else
        {
            frame = (frame + 1) % sequences[sequence].length;
        }
    }

    /**
     * Reads a group count, then for each group an image name and its regions of four shorts each.
     * Next come a sequence count and, for each sequence, its frames, each holding parts of four
     * shorts. Read errors are swallowed, leaving the arrays filled as far as reading got.
     */
    private void loadSprite(String name)
    {
        DataInputStream stream = null;
        try
        {
            stream = new DataInputStream(openSprite(name));
            short count = stream.readShort();
            regions = new short[count][][];
            for(int group = 0; group < count; group++)
            {
                String imageName = stream.readUTF();
                // The image index is resolved once per group and copied into every region, so
                // drawing needs no name lookup.
                int imageId = registerImage(imageName);
                short regionCount = stream.readShort();
                regions[group] = new short[regionCount][5];
                for(int region = 0; region < regionCount; region++)
                {
                    regions[group][region][0] = stream.readShort();
                    regions[group][region][1] = stream.readShort();
                    regions[group][region][2] = stream.readShort();
                    regions[group][region][3] = stream.readShort();
                    regions[group][region][4] = (short)imageId;
                }

            }

            count = stream.readShort();
            sequences = new short[count][][][];
            for(int seq = 0; seq < count; seq++)
            {
                short frameCount = stream.readShort();
                sequences[seq] = new short[frameCount][][];
                for(int frameIndex = 0; frameIndex < frameCount; frameIndex++)
                {
                    short partCount = stream.readShort();
                    sequences[seq][frameIndex] = new short[partCount][4];
                    for(int part = 0; part < partCount; part++)
                    {
                        sequences[seq][frameIndex][part][0] = stream.readShort();
                        sequences[seq][frameIndex][part][1] = stream.readShort();
                        sequences[seq][frameIndex][part][2] = stream.readShort();
                        sequences[seq][frameIndex][part][3] = stream.readShort();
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
     * A fragment is one image name and its region list, stored as group 0 with no sequences, so
     * its regions are reached through drawFrame.
     */
    private void loadFragment(String name)
    {
        DataInputStream stream = null;
        try
        {
            stream = new DataInputStream(openFragment(name));
            String imageName = stream.readUTF();
            int imageId = registerImage(imageName);
            short count = stream.readShort();
            regions = new short[1][count][5];
            for(int region = 0; region < count; region++)
            {
                regions[0][region][0] = stream.readShort();
                regions[0][region][1] = stream.readShort();
                regions[0][region][2] = stream.readShort();
                regions[0][region][3] = stream.readShort();
                regions[0][region][4] = (short)imageId;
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
     * Returns the image's position in images, loading /name.png on the first request. Any
     * exception, such as resourceList still being null, returns -1 and caches nothing.
     */
    private static int registerImage(String name)
    {
        try
        {
            int index;
            if(imageIndex.get(name) == null)
            {
                Image image = loadImage("/" + name + ".png");
                images.addElement(image);
                index = images.indexOf(image);
                imageIndex.put(name, new Integer(index));
            } else
            {
                index = ((Integer)imageIndex.get(name)).intValue();
            }
            return index;
        }
        catch(Exception exception)
        {
            return -1;
        }
    }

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

    private void drawImagePart(Image image, int x, int y, int srcX, int srcY, int width, int height)
    {
        // clipRect intersects with the current clip, so a piece never spills outside it. Restoring
        // afterwards gives the next piece the caller's clip again.
        saveClip();
        GameCanvas.currentGraphics.clipRect(x, y, width, height);
        // Anchor 20 is TOP|LEFT. The whole image is shifted so the region's corner lands on (x,
        // y), and the clip shows only that region. For example, source (16, 0) drawn at (100, 50)
        // puts the image at (84, 50).
        GameCanvas.currentGraphics.drawImage(image, x - srcX, y - srcY, 20);
        restoreClip();
    }

    /**
     * Draws one region of group 0 without touching the current sequence or frame.
     */
    public final void drawFrame(int region, int x, int y)
    {
        drawPiece(0, region, x, y);
    }

    private void drawPiece(int group, int region, int x, int y)
    {
        short imageId = regions[group][region][4];
        drawImagePart((Image)images.elementAt(imageId), x, y, regions[group][region][0], regions[group][region][1], regions[group][region][2], regions[group][region][3]);
    }

    /**
     * A read failure leaves resourceList null, and later image registrations then return -1.
     */
    public static void initResources()
    {
        try
        {
            resourceList = new ConfigFile("/res-list.txt");
        }
        catch(Exception exception) { }
    }

    /**
     * Afterwards image loading fails until initResources runs again, though images already
     * registered stay usable.
     */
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
     * For each package named under the package key, the entry's position j in that package's list
     * is its index in /package.pak. For example, /x.png listed third under package p loads entry 2
     * of /p.pak. Returns null when no package lists the path.
     */
    public static Image loadImage(String path)
    {
        String packages[] = resourceList.getValues("package");
        for(int i = 0; i < packages.length; i++)
        {
            String entries[] = resourceList.getValues(packages[i]);
            for(int j = 0; j < entries.length; j++) if(0 == path.compareTo("/" + entries[j] + ".png"))
            {
                Image image = loadPakImage("/" + packages[i] + ".pak", j);
                if(null == image) System.out.println(" ------------- error1 createImage " + path);
                return image;
            }

        }

        return null;
    }

    /**
     * force skips the already-loaded check, so the single slot is always read.
     */
    private static Image loadPakImage(String pakName, int index)
    {
        Image result[] = new Image[1];
        loadPakImages(pakName, result, index, index + 1, 0, true);
        return result[0];
    }

    /**
     * A pak is one header int, then entries, each an int size followed by that many bytes. Entries
     * first to end-1 go into target starting at offset. Earlier entries are skipped and later ones
     * are never read. An entry with size zero leaves its slot unchanged but still uses up the slot.
     */
    private static void loadPakImages(String pakName, Image target[], int first, int end, int offset, boolean force)
    {
        try
        {
            if(!force)
            {
                boolean allLoaded = true;
                // Without force, the pak is opened only when some target slot in range is still
                // null.
                for(int index = first; index < end; index++) if(target[offset + index] == null) allLoaded = false;

                if(allLoaded) return;
            }
            // A missing pak makes getResourceAsStream return null, so the first read throws and
            // the catch leaves target untouched.
            DataInputStream stream = new DataInputStream(GMIDlet.instance.getClass().getResourceAsStream(pakName));
            // skip the pak header, then walk the size-prefixed entries
            stream.readInt();
            int loaded = 0;
            for(int entry = 0; entry < end; entry++)
            {
                int size = stream.readInt();
                if(entry >= first)
                {
                    if(size > 0)
                    {
                        byte data[] = new byte[size];
                        stream.readFully(data);
                        target[offset + loaded] = null;
                        target[offset + loaded] = Image.createImage(data, 0, size);
                    }
                    loaded++;
                } else
                {
                    stream.skipBytes(size);
                }
            }

            stream.close();
        }
        catch(Exception exception) { }
    }

    private static InputStream openSprite(String name)
            throws IOException
    {
        return openAsset(name, 0);
    }

    private static InputStream openFragment(String name)
            throws IOException
    {
        return openAsset(name, 1);
    }

    /**
     * Kind 0 reads /sprite.pak and kind 1 reads /fragment.pak. The entry is returned as an
     * in-memory stream, so the pak is closed before parsing. Returns null when the name is
     * unlisted or its entry has size zero.
     */
    private static InputStream openAsset(String name, int kind)
            throws IOException
    {
        // Both name lists are read once and cached, and the config is cleared straight after.
        if(null == assetNames)
        {
            assetNames = new String[2][];
            ConfigFile config = new ConfigFile("/res-list.txt");
            assetNames[0] = config.getValues("sprite");
            assetNames[1] = config.getValues("fragment");
            config.clear();
        }
        int index = -1;
        String suffix = 0 == kind ? ".spr" : ".fgm";
        // The full path must match, so /a.spr matches list entry a but a name without the leading
        // slash does not.
        for(int k = 0; k < assetNames[kind].length; k++) if(0 == name.compareTo("/" + assetNames[kind][k] + suffix))
        {
            index = k;
            break;
        }

        if(-1 == index) return null;
        String pakName = 0 == kind ? "/sprite.pak" : "/fragment.pak";
        byte data[] = null;
        DataInputStream stream = new DataInputStream(GMIDlet.instance.getClass().getResourceAsStream(pakName));
        // skip the pak header, then walk the size-prefixed entries
        stream.readInt();
        // The walk covers every listed name, so the pak must hold at least as many entries as the
        // list. Otherwise readInt throws and the IOException reaches the caller.
        for(int entry = 0; entry < assetNames[kind].length; entry++)
        {
            int size = stream.readInt();
            if(entry == index)
            {
                if(size > 0)
                {
                    data = new byte[size];
                    stream.readFully(data);
                }
            } else
            {
                stream.skipBytes(size);
            }
        }

        stream.close();
        if(null == data) return null; else
        return new ByteArrayInputStream(data);
    }

}
