/*
 * Keeps a scene of images, animated sprites, text strings, outline rectangles and filled
 * rectangles in parallel fixed-size arrays, and draws them on a full-screen canvas in the order
 * they were added. Each add call fills one storage row, appends an entry (type code, row index,
 * owner id) to the shared draw list and sets needsRepaint. The constructor hands the canvas to the
 * controller and starts a thread that advances sprite frames, calls the controller's update and
 * repaints when the flag is set. Items carry the current owner counter, so releaseOwner can drop a
 * whole group, after which compactEntries squeezes the draw list and the affected storage. Key
 * events go to the controller, and one string can be saved to or loaded from a record store.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Ids returned by the add methods are row indexes within one type's arrays, not positions in the
 * draw list; when a type is compacted, later rows move down, so an id obtained before a release
 * can name a different row afterwards.
 */
class SceneCanvas extends Canvas {
    GameManager controller;
    PrjStart midlet;
    /**
     * Set by quit; the animation thread checks it at the top of each pass and stops when it is
     * true.
     */
    public boolean quitting;
    public int screenWidth;
    public int screenHeight;
    /**
     * Milliseconds the animation thread sleeps on each pass; it stays 0 until setFrameDelay is
     * called.
     */
    public int frameDelay;
    /**
     * Entries 0 to entryCount-1 of the three entry arrays form the draw list, drawn first to last
     * so later entries cover earlier ones.
     */
    public int entryCount;
    /**
     * Type code per entry: 1 text, 2 image, 3 sprite, 7 outline rectangle, 8 filled rectangle; -1
     * marks an unused slot.
     */
    public int[] entryTypes;
    /**
     * Row of the entry's item in its type's arrays; releaseOwner sets it to -1, and compactEntries
     * drops every entry holding -1.
     */
    public int[] entryIndex;
    /**
     * Owner id copied from ownerCounter when the entry was added; releaseOwner matches on it
     * together with the type code.
     */
    public int[] entryOwner;
    /**
     * Set by every change that alters what is drawn and by sprite frame advances; the animation
     * thread repaints only while it is true.
     */
    public boolean needsRepaint;
    /**
     * Default red, green and blue; drawEntries sets it first and restores it after any item drawn
     * in another color.
     */
    private int[] drawColor;
    /**
     * Created only when the platform does not double-buffer; paint then draws into it and copies
     * it to the screen in one step.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    private RecordStore recordStore;
    /**
     * Value stamped on every item added; nextOwnerId returns it and then advances it.
     */
    private int ownerCounter;

    /**
     * No add method checks these capacities, so callers must keep each count below its capacity or
     * the array write throws ArrayIndexOutOfBoundsException.
     */
    int imageCapacity;
    Image[] images;
    boolean[] imageVisible;
    int[] imageX;
    int[] imageY;
    int imageCount;
    int spriteCapacity;
    int frameCapacity;
    int animCapacity;
    /**
     * One pool of frame images shared by all animations; each animation owns a contiguous slice of
     * it.
     */
    Image[] frames;
    boolean[] spriteVisible;
    /**
     * Offset of the shown frame from the start of the sprite's animation, not an index into
     * frames.
     */
    int[] spriteFrame;
    /**
     * Milliseconds between frame advances; 0 keeps the sprite on its current frame.
     */
    int[] spriteDelay;
    /**
     * Clock time of the sprite's last frame advance, compared against spriteDelay by the animation
     * thread.
     */
    long[] spriteTime;
    int[] spriteX;
    int[] spriteY;
    /**
     * Animation id per sprite row; -1 marks an unused or released row, which is how sprite
     * compaction tells live rows apart.
     */
    int[] spriteAnim;
    /**
     * Inclusive first and last index into frames for each animation; both are -1 after the
     * animation is released.
     */
    int[][] animRanges;
    int animCount;
    int frameCount;
    int spriteCount;
    int textCapacity;
    boolean[] textVisible;
    String[] texts;
    int[] textX;
    int[] textY;
    /**
     * Red, green and blue per text row, compared with drawColor when drawing.
     */
    int[][] textColors;
    int textCount;
    int rectCapacity;
    boolean[] rectVisible;
    int[] rectX;
    int[] rectY;
    int[] rectW;
    int[] rectH;
    int[][] rectColors;
    int rectCount;
    int fillCapacity;
    boolean[] fillVisible;
    int[] fillX;
    int[] fillY;
    int[] fillW;
    int[] fillH;
    int[][] fillColors;
    int fillCount;

    /**
     * Adds a hidden image at (x, y) and returns its row; the caller must call setImageVisible to
     * show it.
     */
    public int addImage(int x, int y, String path) {
        imageVisible[imageCount] = false;
        imageX[imageCount] = x;
        imageY[imageCount] = y;
        try {
            // On a failed load the message is printed and the slot keeps whatever it held, which
            // is null for a slot never used.
            images[imageCount] = Image.createImage(path);
        } catch (Exception ex) {
            System.out.println("fine not found Image");
        }

        imageOwner[imageCount] = ownerCounter;
        entryOwner[entryCount] = ownerCounter;

        // Code 2 routes this entry to the image case of drawEntries and compactEntries.
        entryTypes[entryCount] = 2;
        entryIndex[entryCount] = imageCount;
        entryCount++;
        needsRepaint = true;
        return imageCount++;
    }

    public void moveImage(int id, int x, int y) {
        imageX[id] = x;
        imageY[id] = y;
        needsRepaint = true;
    }

    public void setImageVisible(int id, boolean visible) {
        imageVisible[id] = visible;
        needsRepaint = true;
    }

    /**
     * A failed load leaves the previous image in place, though a repaint is still requested.
     */
    public void replaceImage(int id, String path) {
        try {
            images[id] = Image.createImage(path);
        } catch (Exception ex) {
            System.out.println("fine not found Image");
        }
        needsRepaint = true;
    }

    public int getImageWidth(int id) {
        return images[id].getWidth();
    }

    /**
     * Appends the given frames to the shared pool and records their inclusive range; with
     * frameCount 4 and three paths the range is [4, 6] and frameCount becomes 7. An empty array
     * gives a range whose last index is below its first. No draw entry is added, as animations are
     * shown only through sprites.
     */
    public int addAnimation(String[] paths) {
        animRanges[animCount][0] = frameCount;
        animRanges[animCount][1] = frameCount + paths.length - 1;
        for (int i = 0; i < paths.length; i++) {
            try {
                frames[frameCount] = Image.createImage(paths[i]);
            } catch (Exception ex) {
                System.out.println("fine not found Image");
            }
            // Counted even when the load fails, so later animations' ranges still line up with
            // their slots.
            frameCount++;
        }

        animOwner[animCount] = ownerCounter;
        return animCount++;
    }

    /**
     * Adds a hidden sprite on the given animation, starting at its first frame with ms between
     * frames, and returns its row; an animation id not yet created returns -1 and adds nothing.
     */
    public int addSprite(int x, int y, int animationId, int ms) {
        if (animCount <= animationId) {
            return -1;
        }
        spriteAnim[spriteCount] = animationId;
        spriteVisible[spriteCount] = false;
        spriteX[spriteCount] = x;
        spriteY[spriteCount] = y;
        spriteOwner[spriteCount] = ownerCounter;
        spriteDelay[spriteCount] = ms;
        // Starting the timer now makes the first advance happen ms after creation rather than on
        // the next pass.
        spriteTime[spriteCount] = getTimeMillis();
        spriteFrame[spriteCount] = 0;
        entryOwner[entryCount] = ownerCounter;

        entryTypes[entryCount] = 3;
        entryIndex[entryCount] = spriteCount;
        entryCount++;
        needsRepaint = true;
        return spriteCount++;
    }

    public void moveSprite(int id, int x, int y) {
        spriteX[id] = x;
        spriteY[id] = y;
        needsRepaint = true;
    }

    public void setSpriteVisible(int id, boolean visible) {
        spriteVisible[id] = visible;
        needsRepaint = true;
    }

    /**
     * Ids at or above animCount are ignored and leave the sprite as it was.
     */
    public void setSpriteAnimation(int id, int animationId) {
        if (animCount <= animationId) {
            return;
        }
        spriteAnim[id] = animationId;
        // The offset starts over, so it stays inside the new animation's range.
        spriteFrame[id] = 0;
        needsRepaint = true;
    }

    /**
     * Sets the frame offset, returning false if it falls outside the animation; with range [4, 6],
     * offset 2 maps to frame 6 and is accepted, while 3 maps to 7 and is refused.
     */
    public boolean setSpriteFrame(int id, int frame) {
        // frame is an offset from the start of the animation; one outside its range is refused.
        if (frame < 0 || animRanges[spriteAnim[id]][0] + frame > animRanges[spriteAnim[id]][1]) {
            return false;
        }
        spriteFrame[id] = frame;
        return true;
    }

    public int getSpriteFrame(int id) {
        return spriteFrame[id];
    }

    /**
     * Resolves the shown frame as range start plus offset, so the size can change as the sprite
     * animates.
     */
    public int getSpriteWidth(int id) {
        int frame = animRanges[spriteAnim[id]][0] + spriteFrame[id];
        return frames[frame].getWidth();
    }

    public int getSpriteHeight(int id) {
        int frame = animRanges[spriteAnim[id]][0] + spriteFrame[id];
        return frames[frame].getHeight();
    }

    /**
     * Adds hidden text at (x, y) in black and returns its row.
     */
    public int addText(int x, int y, String content) {
        textVisible[textCount] = false;
        texts[textCount] = content;
        textX[textCount] = x;
        textY[textCount] = y;
        textColors[textCount][0] = 0;
        textColors[textCount][1] = 0;
        textColors[textCount][2] = 0;
        textOwner[textCount] = ownerCounter;
        entryOwner[entryCount] = ownerCounter;

        entryTypes[entryCount] = 1;
        entryIndex[entryCount] = textCount;
        entryCount++;
        needsRepaint = true;
        return textCount++;
    }

    /**
     * A null string here would be treated as released by the next text compaction, since that case
     * keeps only non-null rows.
     */
    public void setText(int id, String content) {
        texts[id] = content;
        needsRepaint = true;
    }

    public void moveText(int id, int x, int y) {
        textX[id] = x;
        textY[id] = y;
        needsRepaint = true;
    }

    /**
     * Sets the color drawEntries starts each pass with; items whose color equals it are drawn
     * without a setColor call.
     */
    public void setDrawColor(int red, int green, int blue) {
        drawColor[0] = red;
        drawColor[1] = green;
        drawColor[2] = blue;
    }

    public void setTextColor(int id, int red, int green, int blue) {
        textColors[id][0] = red;
        textColors[id][1] = green;
        textColors[id][2] = blue;
        needsRepaint = true;
    }

    public void setTextVisible(int id, boolean visible) {
        textVisible[id] = visible;
        needsRepaint = true;
    }

    /**
     * Adds a hidden filled rectangle in the given color and returns its row.
     */
    public int addFillRect(int x, int y, int w, int h, int r, int g, int b) {
        // fillCount is still the new row's index here, so both setters write into the row being
        // created.
        setFillVisible(fillCount, false);
        setFillRect(fillCount, x, y, w, h);
        fillColors[fillCount][0] = r;
        fillColors[fillCount][1] = g;
        fillColors[fillCount][2] = b;

        fillOwner[fillCount] = ownerCounter;
        entryOwner[entryCount] = ownerCounter;

        entryTypes[entryCount] = 8;
        entryIndex[entryCount] = fillCount;
        entryCount++;
        needsRepaint = true;
        return fillCount++;
    }

    public void setFillVisible(int id, boolean visible) {
        fillVisible[id] = visible;
        needsRepaint = true;
    }

    public void setFillRect(int id, int x, int y, int w, int h) {
        fillX[id] = x;
        fillY[id] = y;
        fillW[id] = w;
        fillH[id] = h;
        needsRepaint = true;
    }

    /**
     * Writes data as the store's single record, creating the store if needed, and returns whether
     * the record write succeeded.
     */
    public boolean saveToStore(String storeName, String data) {
        try {
            this.recordStore = RecordStore.openRecordStore(storeName, true);
        } catch (Exception ex) {
        }
        if (recordStore == null) {
            return false;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            // writeChars emits two big-endian bytes per char, so "AB" becomes 00 41 00 42;
            // loadFromStore relies on this layout.
            d.writeChars(data);
        } catch (IOException ex) {
        }
        byte[] bytes = b.toByteArray();
        boolean saved = true;
        try {
            // A next id above 1 means a record was already added, so the newest one (next id minus
            // 1) is overwritten; on a fresh store the record is added and then written again under
            // the returned id.
            int i = this.recordStore.getNextRecordID();
            if (i > 1) {
                i--;
                this.recordStore.setRecord(i, bytes, 0, bytes.length);
            } else {
                this.recordStore.setRecord(this.recordStore.addRecord(bytes, 0, bytes.length), bytes, 0, bytes.length);
            }
        } catch (RecordStoreException ex1) {
            saved = false;
        }
        // The store is closed after each save, and false tells the caller the record was not
        // written.
        try {
            this.recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
        return saved;
    }

    /**
     * Returns the newest record of the named store as text, or an empty string when the store does
     * not exist.
     */
    public String loadFromStore(String storeName) {
        String out = "";
        byte[] incomingData = null;
        try {
            // Opening without create makes a missing store fail here instead of creating an empty
            // one.
            this.recordStore = RecordStore.openRecordStore(storeName, false);
        } catch (Exception ex) {
            return out;
        }
        int i;
        try {
            // The newest record id is one below the next id; on an empty store this gives 0, the
            // lookup throws, and the catch below leaves out empty.
            i = this.recordStore.getNextRecordID();
            if (i > 0) {
                i--;
            }
            incomingData = this.recordStore.getRecord(i);
            if (incomingData != null) {
                // Reads one char per nonzero byte until a byte of -1 or the end, which undoes
                // writeChars for chars 1 to 127: 00 41 00 42 gives "AB".
                for (i = 0; i < incomingData.length && incomingData[i] != -1; i++) {
                    byte bt = incomingData[i];
                    if (bt != 0) {
                        out = out + (char) bt;
                    }
                }
            } else {
                out = "";
            }
        } catch (Exception ex2) {
            // Any failure is printed, and out keeps what was built so far.
            System.out.println("unable to load high score " + ex2);
        }
        try {
            this.recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
        return out;
    }

    public void setFrameDelay(int ms) {
        this.frameDelay = ms;
    }

    public int getScreenWidth() {
        return getWidth();
    }

    public int getScreenHeight() {
        return getHeight();
    }

    /**
     * Wall-clock milliseconds, used for sprite timing and as the random seed.
     */
    public long getTimeMillis() {
        return new Date().getTime();
    }

    /**
     * Setting quitting first lets the animation loop end before the application is destroyed.
     */
    public void quit() {
        this.quitting = true;
        Display.getDisplay(midlet).setCurrent(null);
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }

    /**
     * Seeds a new generator from the clock on every call, so two calls seeded in the same
     * millisecond return the same value.
     */
    public int randomInt(int range) {
        Date d = new Date();
        Random r = new Random(d.getTime());
        try {
            // Pausing a millisecond helps the next call read a later clock value and so get a
            // different seed.
            Thread.sleep(1);
        } catch (Exception ex) {
        }
        // nextInt may be negative, so the result lies between -(range-1) and range-1; for example
        // -7 % 5 gives -2, and a range of 0 throws ArithmeticException.
        return r.nextInt() % range;
    }

    /**
     * Returns the id stamped on items added since the last call and advances the counter, so items
     * added before this call share the returned id and later items get the next one.
     */
    public int nextOwnerId() {
        return ownerCounter++;
    }

    /**
     * Removes every item stamped with id, type by type: storage rows are marked dead, their draw
     * entries get index -1, and compactEntries removes both. Animations are marked instead of
     * compacted, so the ids sprites hold stay valid.
     */
    public void releaseOwner(int id) {

        int releasedImages = 0;
        //destroy image
        for (int i = 0; i < imageCount; i++) {
            // A null image is the marker image compaction uses to drop the row.
            if (imageOwner[i] == id) {
                //axing the image data
                images[i] = null;
                releasedImages++;
            }
        }
        for (int i = 0; i < entryCount; i++) {
            if (entryOwner[i] == id && entryTypes[i] == 2) {
                //axing the image entry
                entryIndex[i] = -1;
            }
        }
        // Compaction runs only when something of this type matched, so releasing an unused id
        // leaves the arrays untouched.
        if (releasedImages != 0) {
            //call the compactor
            compactEntries(releasedImages, 2);
        }

        //destroy sprite
        int releasedSprites = 0;
        for (int i = 0; i < spriteCount; i++) {
            if (spriteOwner[i] == id) {
                //axing sprite
                spriteAnim[i] = -1;
                releasedSprites++;
            }
        }
        for (int i = 0; i < entryCount; i++) {
            if (entryOwner[i] == id && entryTypes[i] == 3) {
                //axing entry
                entryIndex[i] = -1;
            }
        }
        //destroy animation
        int releasedAnims =0;
        // The frames of a released animation are set to null. The remaining rows are not moved,
        // because their ids are held by sprites and scenes, so the counts only go back past the
        // released rows at the end, and the next addAnimation writes after the last live one.
        for(int i=0;i<animCount;i++){
            if(animOwner[i]==id){
                for(int n=animRanges[i][0];n<animRanges[i][1]+1;n++){
                    frames[n]=null;
                }
                animRanges[i][0]=-1;
                animRanges[i][1]=-1;
                animOwner[i]=-1;
                releasedAnims++;
            }
        }
        // Trims only trailing released rows; with owners [5, 7, 7], releasing 7 drops animCount
        // from 3 to 1, while releasing 5 leaves it at 3 because row 2 is still live.
        while(releasedAnims>0 && animCount>0 && animOwner[animCount-1]==-1){
            animCount--;
        }
        // Frames after the last live range become free: if animation 0 spans frames 0 to 3 and is
        // the only row left, frameCount becomes 4.
        frameCount=animCount==0 ? 0 : animRanges[animCount-1][1]+1;
        
        if (releasedSprites != 0) {
            //call compactor
            compactEntries(releasedSprites, 3);
        }

        int releasedTexts = 0;
        //destroy text
        for (int i = 0; i < textCount; i++) {
            if (textOwner[i] == id) {
                //Axing text
                texts[i] = null;
                releasedTexts++;
            }
        }
        for (int i = 0; i < entryCount; i++) {
            if (entryOwner[i] == id && entryTypes[i] == 1) {
                //Axing entry
                entryIndex[i] = -1;
            }
        }
        if (releasedTexts != 0) {
            //call compactor
            compactEntries(releasedTexts, 1);
        }
        int releasedRects = 0;
        //destroy rect
        for (int i = 0; i < rectCount; i++) {
            if (rectOwner[i] == id) {
                //destroy rect
                rectX[i] = -1;
                releasedRects++;
            }
        }
        for (int i = 0; i < entryCount; i++) {
            if (entryOwner[i] == id && entryTypes[i] == 7) {
                //destroy entry
                entryIndex[i] = -1;
            }
        }
        if (releasedRects != 0) {
            //call the compactor
            compactEntries(releasedRects, 7);
        }
        int releasedFills = 0;
        //destroy filled rect
        for (int i = 0; i < fillCount; i++) {
            if (fillOwner[i] == id) {
                //destroy filled rect
                fillX[i] = -1;
                releasedFills++;
            }
        }
        for (int i = 0; i < entryCount; i++) {
            if (entryOwner[i] == id && entryTypes[i] == 8) {
                //destroy entry
                entryIndex[i] = -1;
            }
        }
        if (releasedFills != 0) {
            //call the compactor
            compactEntries(releasedFills, 8);
        }
    }
    int[] imageOwner;
    int[] spriteOwner;
    int[] animOwner;
    int[] rectOwner;
    int[] fillOwner;

    /**
     * Sizes and clears all storage, hands the canvas to the controller, then starts the animation
     * thread.
     */
    public SceneCanvas(PrjStart midlet, GameManager handler) {
        quitting = false;
        entryCount = 0;
        needsRepaint = true;
        backBuffer = null;
        backGraphics = null;
        recordStore = null;

        // Fixed capacities for every array; the draw list is sized to their sum so every possible
        // item can hold an entry.
        imageCapacity = 150;
        spriteCapacity = 100;
        frameCapacity = 200;
        animCapacity = 30;
        textCapacity = 20;
        rectCapacity = 5;
        fillCapacity = 10;


        this.setFullScreenMode(true);
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        drawColor = new int[3];
        setDrawColor(0, 0, 0);

        ownerCounter = 0;

        imageVisible = new boolean[imageCapacity];
        images = new Image[imageCapacity];
        imageX = new int[imageCapacity];
        imageY = new int[imageCapacity];
        imageOwner = new int[imageCapacity];
        imageCount = 0;

        spriteVisible = new boolean[spriteCapacity];
        spriteFrame = new int[spriteCapacity];
        spriteDelay = new int[spriteCapacity];
        spriteX = new int[spriteCapacity];
        spriteY = new int[spriteCapacity];
        spriteOwner = new int[spriteCapacity];
        spriteAnim = new int[spriteCapacity];
        spriteTime = new long[spriteCapacity];
        frames = new Image[frameCapacity];
        animRanges = new int[animCapacity][2];
        animOwner = new int[animCapacity];
        animCount = 0;
        frameCount = 0;
        spriteCount = 0;
        // Unused sprite rows must read -1, because sprite compaction scans the full capacity and
        // keeps any row whose animation id is not negative.
        for (int i = 0; i < spriteCapacity; i++) {
            spriteAnim[i] = -1;
        }

        textVisible = new boolean[textCapacity];
        texts = new String[textCapacity];
        textX = new int[textCapacity];
        textY = new int[textCapacity];
        textOwner = new int[textCapacity];
        textColors = new int[textCapacity][3];
        textCount = 0;

        rectVisible = new boolean[rectCapacity];
        rectX = new int[rectCapacity];
        rectY = new int[rectCapacity];
        rectW = new int[rectCapacity];
        rectH = new int[rectCapacity];
        rectOwner = new int[rectCapacity];
        rectColors = new int[rectCapacity][3];
        rectCount = 0;

        fillVisible = new boolean[fillCapacity];
        fillX = new int[fillCapacity];
        fillY = new int[fillCapacity];
        fillW = new int[fillCapacity];
        fillH = new int[fillCapacity];
        fillOwner = new int[fillCapacity];
        fillColors = new int[fillCapacity][3];
        fillCount = 0;

        entryTypes = new int[imageCapacity + spriteCapacity + textCapacity + fillCapacity + rectCapacity];
        entryIndex = new int[imageCapacity + spriteCapacity + textCapacity + fillCapacity + rectCapacity];
        entryOwner = new int[imageCapacity + spriteCapacity + textCapacity + fillCapacity + rectCapacity];
        // Every draw slot starts as -1 in all three arrays, marking it unused.
        for (int i = 0; i < imageCapacity + spriteCapacity + textCapacity + fillCapacity + rectCapacity; i++) {
            entryIndex[i] = -1;
            entryTypes[i] = -1;
            entryOwner[i] = -1;
        }




        this.controller = handler;
        // Called before the thread starts, so items the controller adds here are in place for the
        // first pass.
        controller.initialize(this);
        // The anonymous object serves as both the thread's task and its lock; it is not stored,
        // and lives on through its thread.
        new Runnable() {

            Thread thread = new Thread(this);
            boolean paused = false;
            SceneCanvas canvas = SceneCanvas.this;

            {
                // The initializer runs on the constructing thread, so this 200 ms pause delays the
                // constructor before the loop starts.
                try {
                    Thread.sleep(200);
                } catch (Exception ex) {
                }
                this.thread.start();
            }

            public void run() {
                // Each pass advances due sprites, sleeps, calls the controller's update, then
                // repaints if something changed.
                for (; !canvas.quitting;) {
                    synchronized (this) {
                        long time = getTimeMillis();
                        for (int i = 0; i < spriteCount; i++) {
                            // A zero delay keeps the sprite on its frame.
                            if (spriteDelay[i] == 0) {
                                continue;
                            }
                            // Strictly greater: with a 100 ms delay, a frame advances once 101 ms
                            // have passed since the last advance.
                            if ((time - spriteTime[i]) > spriteDelay[i]) {
                                // At the last frame the offset wraps; with range [4, 6] and offset
                                // 2, 4 + 2 equals 6, so the offset returns to 0.
                                if (animRanges[spriteAnim[i]][0] + spriteFrame[i] ==
                                        animRanges[spriteAnim[i]][1]) {
                                    spriteFrame[i] = 0;
                                } else {
                                    spriteFrame[i]++;
                                }
                                spriteTime[i] = time;

                                needsRepaint = true;
                            }
                        }
                        try {
                            // Sleep is static, so this pauses the animation thread itself; with
                            // frameDelay 0 the loop runs with no pause.
                            this.thread.sleep(frameDelay);
                        } catch (Exception ex) {
                        }
                        controller.update();
                    }
                    // Checked outside the lock, after update, so changes the controller made on
                    // this pass are drawn on the same pass.
                    if (needsRepaint)
                    {
                        repaint();
                    }
                }


            }
        };
        // Set up after the thread starts, so paints before this point take the direct branch in
        // paint.
        if (!isDoubleBuffered()) {
            this.backBuffer = Image.createImage(getScreenWidth(), getScreenHeight());
            this.backGraphics = this.backBuffer.getGraphics();
        }

    }

    /** Drops removed entries from the draw list and compacts the storage of the given entry type.
     */
    protected void compactEntries(int released, int type) {

        // New draw-list arrays are built rather than shifted in place; entries with index -1 are
        // left out and the rest keep their order.
        int[] entryTypes2 = new int[imageCapacity + spriteCapacity + textCapacity + fillCapacity + rectCapacity];
        int[] entryIndex2 = new int[imageCapacity + spriteCapacity + textCapacity + fillCapacity + rectCapacity];
        int[] entryOwner2 = new int[imageCapacity + spriteCapacity + textCapacity + fillCapacity + rectCapacity];


        int j2 = 0;
        for (int i = 0; i < entryCount; i++) {
            if (entryIndex[i] > -1) {
                entryIndex2[j2] = entryIndex[i];
                entryTypes2[j2] = entryTypes[i];
                entryOwner2[j2] = entryOwner[i];
                j2++;
            }
        }
        entryIndex = null;
        entryTypes = null;
        entryOwner = null;

        entryIndex = entryIndex2;
        entryTypes = entryTypes2;
        entryOwner = entryOwner2;
           // From here on, entryCount counts only surviving entries, which the remapping loops
           // below depend on.
           entryCount=j2;
        // Only the storage of the given type is compacted; other types keep their rows.
        switch (type) {
            case (1): {
                int j3 = 0;
                int t = 0;
                boolean[] v = new boolean[textCapacity];

                String[] s = new String[textCapacity];
                int[] x = new int[textCapacity];
                int[] y = new int[textCapacity];
                int[] o = new int[textCapacity];
                int[][] c = new int[textCapacity][3];
                for (int i = 0; i < textCount; i++) {
                    // Null text is the dead marker for this case.
                    if (texts[i] == null) {
                        continue;
                    }
                    v[j3] = textVisible[i];

                    s[j3] = texts[i];

                    x[j3] = textX[i];
                    y[j3] = textY[i];
                    o[j3] = textOwner[i];
                    for (int k = 0; k < 3; k++) {
                        c[j3][k] = textColors[i][k];
                    }
                    // Entries of one type appear in the same order as their rows, so a forward
                    // cursor t suffices: with rows 0, 1, 2 and row 1 released, row 0's entry keeps
                    // 0, then the scan resumes after it and row 2's entry becomes 1.
                    for (int j4 = t; j4 < entryCount; j4++) {
                        if (entryTypes[j4] == type) {
                            if (entryIndex[j4] == i) {
                                entryIndex[j4] = j3;
                                t = j4 + 1;
                                break;
                            }
                        }
                    }
                    j3++;
                }
                // The old arrays are swapped for the compacted copies; rows beyond the new count
                // keep default values.
                textVisible = null;
                texts = null;
                textX = null;
                textY = null;
                textOwner = null;
                textColors = null;
                textVisible = v;
                texts = s;
                textX = x;
                textY = y;
                textOwner = o;
                textColors = c;
                textCount = j3;
                break;

            }

            case (2): {
                int j3 = 0;
                int t = 0;
                boolean[] v = new boolean[imageCapacity];
                Image[] im = new Image[imageCapacity];
                int[] x = new int[imageCapacity];
                int[] y = new int[imageCapacity];
                int[] o = new int[imageCapacity];

                for (int i = 0; i < imageCount; i++) {
                    // A row counts as live only while its image is non-null.
                    if (images[i] == null) {
                        continue;
                    }
                    v[j3] = imageVisible[i];

                    im[j3] = images[i];

                    x[j3] = imageX[i];
                    y[j3] = imageY[i];

                    o[j3] = imageOwner[i];

                    for (int j4 = t; j4 < entryCount; j4++) {
                        if (entryTypes[j4] == type) {
                            if (entryIndex[j4] == i) {
                                entryIndex[j4] = j3;
                                t = j4 + 1;
                                break;
                            }
                        }
                    }
                    j3++;
                }
                imageVisible = null;
                images = null;
                imageX = null;
                imageY = null;
                imageOwner = null;

                imageVisible = v;
                images = im;
                imageX = x;
                imageY = y;
                imageOwner = o;

                imageCount = j3;
                break;

            }


            case (8): {
                int j3 = 0;
                int t = 0;
                boolean[] v = new boolean[fillCapacity];
                int[] x = new int[fillCapacity];
                int[] y = new int[fillCapacity];
                int[] w = new int[fillCapacity];
                int[] h = new int[fillCapacity];
                int[] o = new int[fillCapacity];
                int[][] c = new int[fillCapacity][3];
                for (int i = 0; i < fillCount; i++) {
                    // Rows whose x is -1 or less are treated as released.
                    if (fillX[i] <= -1) {
                        continue;
                    }
                    v[j3] = fillVisible[i];

                    x[j3] = fillX[i];
                    y[j3] = fillY[i];
                    w[j3] = fillW[i];
                    h[j3] = fillH[i];
                    o[j3] = fillOwner[i];
                    for (int k = 0; k < 3; k++) {
                        c[j3][k] = fillColors[i][k];
                    }
                    for (int j4 = t; j4 < entryCount; j4++) {
                        if (entryTypes[j4] == type) {
                            if (entryIndex[j4] == i) {
                                entryIndex[j4] = j3;
                                t = j4 + 1;
                                break;
                            }
                        }
                    }
                    j3++;
                }
                fillVisible = null;
                fillX = null;
                fillY = null;
                fillW = null;
                fillH = null;
                fillOwner = null;
                fillColors = null;
                fillVisible = v;
                fillX = x;
                fillY = y;
                fillW = w;
                fillH = h;
                fillOwner = o;
                fillColors = c;
                fillCount = j3;
                break;

            }

            case (7): {
                int j3 = 0;
                int t = 0;
                boolean[] v = new boolean[rectCapacity];
                int[] x = new int[rectCapacity];
                int[] y = new int[rectCapacity];
                int[] w = new int[rectCapacity];
                int[] h = new int[rectCapacity];
                int[] o = new int[rectCapacity];
                int[][] c = new int[rectCapacity][3];
                for (int i = 0; i < rectCount; i++) {
                    // Same x marker as filled rectangles.
                    if (rectX[i] <= -1) {
                        continue;
                    }
                    v[j3] = rectVisible[i];

                    x[j3] = rectX[i];
                    y[j3] = rectY[i];
                    w[j3] = rectW[i];
                    h[j3] = rectH[i];
                    o[j3] = rectOwner[i];
                    for (int k = 0; k < 3; k++) {
                        c[j3][k] = rectColors[i][k];
                    }
                    for (int j4 = t; j4 < entryCount; j4++) {
                        if (entryTypes[j4] == type) {
                            if (entryIndex[j4] == i) {
                                entryIndex[j4] = j3;
                                t = j4 + 1;
                                break;
                            }
                        }
                    }
                    j3++;
                }
                rectVisible = null;
                rectX = null;
                rectY = null;
                rectW = null;
                rectH = null;
                rectOwner = null;
                rectColors = null;
                rectVisible = v;
                rectX = x;
                rectY = y;
                rectW = w;
                rectH = h;
                rectOwner = o;
                rectColors = c;
                rectCount = j3;
                break;

            }

            case (3): {
                int j3 = 0;
                int t = 0;
                boolean[] v = new boolean[spriteCapacity];

                int[] f = new int[spriteCapacity];

                int[] x = new int[spriteCapacity];
                int[] y = new int[spriteCapacity];
                int[] o = new int[spriteCapacity];
                int[] a = new int[spriteCapacity];
                int[] d = new int[spriteCapacity];
                long[] tm = new long[spriteCapacity];
                // The new animation array starts at -1 so rows past the new count read as unused
                // on later compactions.
                for (int i = 0; i < spriteCapacity; i++) {
                    a[i] = -1;
                }
                // Scans the whole capacity rather than spriteCount, relying on unused rows holding
                // -1.
                for (int i = 0; i < spriteCapacity; i++) {
                    if (spriteAnim[i] <= -1) {
                        continue;
                    }
                    v[j3] = spriteVisible[i];

                    a[j3] = spriteAnim[i];

                    x[j3] = spriteX[i];
                    y[j3] = spriteY[i];
                    o[j3] = spriteOwner[i];
                    f[j3] = spriteFrame[i];
                    d[j3] = spriteDelay[i];
                    tm[j3] = spriteTime[i];
                    for (int j4 = t; j4 < entryCount; j4++) {
                        if (entryTypes[j4] == type) {
                            if (entryIndex[j4] == i) {
                                entryIndex[j4] = j3;
                                t = j4 + 1;
                                break;
                            }
                        }
                    }
                    j3++;

                }
                spriteVisible = null;
                spriteAnim = null;
                spriteX = null;
                spriteY = null;
                spriteOwner = null;
                spriteFrame = null;
                spriteDelay = null;
                spriteTime = null;
                spriteVisible = v;
                spriteAnim = a;
                spriteX = x;
                spriteY = y;
                spriteOwner = o;
                spriteFrame = f;
                spriteDelay = d;
                spriteTime = tm;
                spriteCount = j3;
                break;

            }
        }
        // Requests collection of the replaced arrays and any released images.
        System.gc();
    }

    /**
     * Draws into the back buffer when one exists and copies it out; otherwise draws straight to
     * the screen.
     */
    protected void paint(Graphics g) {
        // needsRepaint is cleared before drawing, so a change made during the paint sets it again
        // and gets another repaint.
        needsRepaint = false;
        if (backBuffer != null) {
            drawEntries(this.backGraphics);
            // The clip is widened to the full screen so the whole buffer copy is shown.
            g.setClip(0, 0, getScreenWidth(), getScreenHeight());
            g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            drawEntries(g);
        }
    }

    /**
     * Draws every visible item in draw-list order, switching color only for items that differ from
     * drawColor.
     */
    protected void drawEntries(Graphics g) {
        // Items in drawColor are drawn without a setColor call, so the graphics starts in it.
        g.setColor(drawColor[0], drawColor[1], drawColor[2]);
        for (int j2 = 0; j2 < entryCount; j2++) {
            int j = entryIndex[j2];

            switch (entryTypes[j2]) {
                case 3: {
                    if (spriteVisible[j]) {
                        // The frame drawn is range start plus offset, the same resolution
                        // getSpriteWidth uses.
                        int i = animRanges[spriteAnim[j]][0] + spriteFrame[j];
                        g.drawImage(frames[i], spriteX[j], spriteY[j], Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }
                case 8: {
                    if (fillVisible[j]) {
                        if (fillColors[j][0] == drawColor[0] && fillColors[j][1] == drawColor[1] &&
                                fillColors[j][2] == drawColor[2]) {
                            g.fillRect(fillX[j], fillY[j], fillW[j], fillH[j]);
                        } else {
                            // The item's color is set for this one call and drawColor restored
                            // afterwards, so later items that match drawColor still draw
                            // correctly.
                            g.setColor(fillColors[j][0], fillColors[j][1], fillColors[j][2]);
                            g.fillRect(fillX[j], fillY[j], fillW[j], fillH[j]);
                            g.setColor(drawColor[0], drawColor[1], drawColor[2]);
                        }
                    }
                    break;
                }
                case 7: {
                    if (rectVisible[j]) {
                        if (rectColors[j][0] == drawColor[0] && rectColors[j][1] == drawColor[1] &&
                                rectColors[j][2] == drawColor[2]) {
                            g.drawRect(rectX[j], rectY[j], rectW[j], rectH[j]);
                        } else {
                            g.setColor(rectColors[j][0], rectColors[j][1], rectColors[j][2]);
                            g.drawRect(rectX[j], rectY[j], rectW[j], rectH[j]);
                            g.setColor(drawColor[0], drawColor[1], drawColor[2]);
                        }
                    }
                    break;
                }
                case 2: {
                    if (imageVisible[j]) {
                        g.drawImage(images[j], imageX[j], imageY[j], Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }
                case 1: {
                    if (textVisible[j]) {
                        // The font is set again for each visible text, so every string uses the
                        // medium plain system font.
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                        if (textColors[j][0] == drawColor[0] && textColors[j][1] == drawColor[1] &&
                                textColors[j][2] == drawColor[2]) {
                            g.drawString(texts[j], textX[j], textY[j], Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.setColor(textColors[j][0], textColors[j][1], textColors[j][2]);
                            g.drawString(texts[j], textX[j], textY[j], Graphics.TOP | Graphics.LEFT);
                            g.setColor(drawColor[0], drawColor[1], drawColor[2]);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Key presses and releases are passed to the controller with no filtering.
     */
    protected void keyPressed(int keycode) {
        this.controller.keyPressed(keycode);
    }

    protected void keyReleased(int keycode) {
        this.controller.keyReleased(keycode);
    }

    protected void hideNotify() {
    }
    /**
     * Owner id per text row, matched by releaseOwner like the other owner arrays.
     */
    int[] textOwner;
}
