/*
 * Parses a packed binary scene description into flat short arrays, then draws any of its tracks
 * onto a MIDP Graphics at a given position, size and progress. loadData fills shared track,
 * sprite, keyframe and command pools. It records where each track begins in four start tables,
 * each with one extra end entry, so every per-track loop runs from starts[t] to starts[t + 1].
 * drawFrame copies a track's sprite points into workBuffer, overwrites some of them from keyframes
 * for the given progress, then walks the track's commands. Each command takes its anchor points
 * from workBuffer in order and draws rectangles, text, images, animators or a nested track. reset
 * and update drive the clock used for scrolling text, updateEffects rewinds the animator slots
 * between frames, and loadImage must run before image commands can draw anything.
 */
package unnamed;

import com.ea.nfs10.MonkeyApp;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneRenderer
{
    // 1 = command uses one anchor point, 2 = command uses two anchor points
    private static final int[] anchorCounts = new int[12];
    /**
     * Supplies text cells, measurement, wrapping layout and drawing for opcodes 4, 5, 6 and 7 and
     * for drawTextLine.
     */
    private Board textRenderer;
    /**
     * Scroll clock with 16 fraction bits: drawTextLine uses elapsedTime >> 16 as a pixel offset.
     * It grows in update only once countdown has run out, and reset sets it back to 0.
     */
    private int elapsedTime;
    private ResourceLoader imageLoader;
    /**
     * Palette as consecutive red, green and blue bytes, three per colour; opcode 0 multiplies its
     * colour argument by 3 to find its triple.
     */
    private int[] colors;
    /**
     * Resource id of each image slot, parallel to images; several slots may hold the same id, and
     * loadImage and unloadImage act on every matching slot.
     */
    private int[] imageIds;
    /**
     * Loaded images by slot, null until loadImage succeeds for that slot's id; opcodes 8, 9 and 10
     * index this array and draw nothing for a null slot.
     */
    private Image[] images;
    /**
     * Eight effect animators, created at the end of loadData and handed out by opcode 3 in draw
     * order.
     */
    private Animator[] animators;
    /**
     * Next animator slot for opcode 3; it also advances during nested drawFrame calls, and only
     * updateEffects rewinds it to 0.
     */
    private int animatorIndex;
    /**
     * Track entries as triples: target value, type (0 indexed, 1 keyed, 2 threshold, as read by
     * the three lookup methods) and key.
     */
    private short[] trackData;
    /**
     * Sprite anchor points in groups of four: start x, start y, then x and y offsets in 0..255
     * that scale with the drawn width and height.
     */
    private short[] spriteData;
    /**
     * Scratch copy of spriteData with the same indices; drawFrame refreshes a track's range from
     * spriteData on every call, so keyframe writes never carry over into the next frame.
     */
    private short[] workBuffer;
    /**
     * Keyframes as triples: header (type in bits 14-15, sprite value index relative to the track's
     * sprite start in bits 0-13), the progress at which the keyframe is reached, and the value
     * reached.
     */
    private short[] keyframeData;
    /**
     * Command stream: each opcode followed directly by its fixed number of arguments.
     */
    private short[] commands;
    /**
     * Start of each track in trackData, with a final entry equal to the used length; the three
     * start arrays below follow the same rule for their pools.
     */
    private short[] trackStarts;
    private short[] spriteStarts;
    private short[] keyframeStarts;
    private short[] commandStarts;
    /**
     * Delay before the scroll clock starts; reset sets it to 500 and update spends deltaTime on it
     * first.
     */
    private int countdown;
    /**
     * System face, plain style, small size in MIDP constants; it sizes the ticker clip and places
     * the lock image in opcode 6.
     */
    private Font font = Font.getFont(0, 0, 8);
    /**
     * Ticker text, refreshed each time the ticker command draws; static, so shared by all
     * renderers.
     */
    private static String currentText;
    /**
     * Ticker x position, static and shared, moved one pixel left per draw of the ticker command
     * and wrapped from below -20 back to 260.
     */
    private static int scrollX = 120;
    /**
     * Provides layers, icons, command text and nested-track progress; it must be set through
     * setTextSource before drawFrame reaches opcodes 1, 2, 5, 6 or 11, which call it.
     */
    private BaseScreen textSource;

    /**
     * Reads one short and returns -1 instead of throwing when the read fails; loadData uses it for
     * image ids and some command arguments, so a failure there lets parsing go on to the next
     * read.
     */
    private static short readSafeShort(DataInputStream stream) {
        try {
            return stream.readShort();
        }
        catch (IOException e) {
            return -1;
        }
    }

    public final void setTextSource(BaseScreen screen) {
        this.textSource = screen;
    }

    /**
     * Returns the target of the index-th type-0 entry in the track, counting only type-0 entries,
     * or 0 when there are fewer. Example: entries (5,0,k), (9,1,k), (7,0,k) give 7 for index 1 and
     * 0 for index 2.
     */
    public final int getValueAt(int trackId, int index) {
        int pos = this.trackStarts[trackId];
        int end = this.trackStarts[trackId + 1];
        int count = 0;
        while (pos < end) {
            short target = this.trackData[pos++];
            int type = this.trackData[pos++];
            // Skips the key byte so pos stays on triple boundaries.
            pos++;
            if (type != 0) continue;
            if (count == index) {
                return target;
            }
            ++count;
        }
        return 0;
    }

    /**
     * Returns the target of the first type-1 entry whose key equals key, or -1 when none matches;
     * keys were read as signed bytes, so only keys in -128..127 can match.
     */
    public final int findKeyedValue(int trackId, int key) {
        int pos = this.trackStarts[trackId];
        int end = this.trackStarts[trackId + 1];
        while (pos < end) {
            short target = this.trackData[pos++];
            int type = this.trackData[pos++];
            short keyVal = this.trackData[pos++];
            if (type != 1 || keyVal != key) continue;
            return target;
        }
        return -1;
    }

    /**
     * Returns the first type-2 target, in stored order, that is at least threshold, or -1 when
     * none qualifies; with targets 3, 8, 5 and threshold 4 it returns 8, not 5.
     */
    public final int findThresholdValue(int trackId, int threshold) {
        int pos = this.trackStarts[trackId];
        int end = this.trackStarts[trackId + 1];
        while (pos < end) {
            short target = this.trackData[pos++];
            int type = this.trackData[pos++];
            pos++;
            if (type != 2 || target < threshold) continue;
            return target;
        }
        return -1;
    }

    static {
        // Opcodes 2, 3, 4, 5, 8 and 10 read one point; 0, 1, 6, 7, 9 and 11 read two. Each opcode
        // 0..11 gets a count here.
        SceneRenderer.anchorCounts[2] = 1;
        SceneRenderer.anchorCounts[8] = 1;
        SceneRenderer.anchorCounts[10] = 1;
        SceneRenderer.anchorCounts[3] = 1;
        SceneRenderer.anchorCounts[4] = 1;
        SceneRenderer.anchorCounts[5] = 1;
        SceneRenderer.anchorCounts[1] = 2;
        SceneRenderer.anchorCounts[0] = 2;
        SceneRenderer.anchorCounts[7] = 2;
        SceneRenderer.anchorCounts[6] = 2;
        SceneRenderer.anchorCounts[9] = 2;
        SceneRenderer.anchorCounts[11] = 2;
    }

    /**
     * Parses the whole scene at construction. An IOException ends parsing silently and leaves
     * whatever loadData had already assigned; animators are created only after the last track is
     * read, so they exist only when the whole stream parsed.
     */
    public SceneRenderer(DataInputStream stream, Board textRenderer, ResourceLoader imageLoader) {
        this.textRenderer = textRenderer;
        this.imageLoader = imageLoader;
        try {
            this.loadData(stream);
        }
        catch (IOException iOException) {
            return;
        }
    }

    /**
     * Stream order: track count, colour count and RGB bytes, image count and ids, the four pool
     * lengths in shorts, then per track its command count, track entries, sprite entries,
     * keyframes and commands. Counts read with readByte are signed, so each holds at most 127
     * entries per track. The pool lengths must be at least the totals over all tracks, since every
     * track writes into these shared pools.
     */
    private final void loadData(DataInputStream stream) throws IOException {
        int trackCount = stream.readByte();
        // Each colour takes three bytes; with 4 colours colorLen is 12, and colour n occupies
        // indices n*3 to n*3 + 2.
        int colorLen = stream.readByte() * 3;
        int[] paletteData = new int[colorLen];
        for (int i = 0; i < colorLen; ++i) {
            paletteData[i] = stream.readUnsignedByte();
        }
        this.colors = paletteData;
        int imageCount = stream.readByte();
        this.imageIds = new int[imageCount];
        this.images = new Image[imageCount];
        for (int i = 0; i < imageCount; ++i) {
            this.imageIds[i] = SceneRenderer.readSafeShort(stream);
        }
        short commandLen = stream.readShort();
        short spriteLen = stream.readShort();
        short keyframeLen = stream.readShort();
        short trackLen = stream.readShort();
        // One extra slot per table holds the end position written after the loop.
        this.trackStarts = new short[trackCount + 1];
        this.spriteStarts = new short[trackCount + 1];
        this.keyframeStarts = new short[trackCount + 1];
        this.commandStarts = new short[trackCount + 1];
        this.trackData = new short[trackLen];
        this.commands = new short[commandLen];
        this.spriteData = new short[spriteLen];
        // Same length as spriteData so drawFrame can copy a track's range to the same indices.
        this.workBuffer = new short[spriteLen];
        this.keyframeData = new short[keyframeLen];
        short spritePos = 0;
        short trackPos = 0;
        short keyframePos = 0;
        short commandPos = 0;
        int trackIdx = 0;
        while (trackIdx < trackCount) {
            // Current write positions are recorded before the track is read, so track t's data
            // lies between starts[t] and starts[t + 1].
            this.trackStarts[trackIdx] = trackPos;
            this.spriteStarts[trackIdx] = spritePos;
            this.keyframeStarts[trackIdx] = keyframePos;
            this.commandStarts[trackIdx] = commandPos;
            // The command count comes first in the stream, but its commands are read only after
            // the keyframes.
            byte commandEntryCount = stream.readByte();
            byte trackEntryCount = stream.readByte();
            for (int i = 0; i < trackEntryCount; ++i) {
                this.trackData[trackPos++] = stream.readShort();
                this.trackData[trackPos++] = stream.readByte();
                this.trackData[trackPos++] = stream.readByte();
            }
            byte spriteEntryCount = stream.readByte();
            for (int i = 0; i < spriteEntryCount; ++i) {
                // Start x and y as signed shorts, then the two offsets read unsigned, 0..255.
                this.spriteData[spritePos++] = stream.readShort();
                this.spriteData[spritePos++] = stream.readShort();
                this.spriteData[spritePos++] = (short)stream.readUnsignedByte();
                this.spriteData[spritePos++] = (short)stream.readUnsignedByte();
            }
            // Unlike the other counts this one is a short, so a track can hold up to 32767
            // keyframe entries.
            short keyframeCount = stream.readShort();
            for (int i = 0; i < keyframeCount; ++i) {
                // Target index with the transition type packed into the top two bits
                this.keyframeData[keyframePos] = stream.readShort();
                // Only the low two bits of the byte are meant to land in bits 14-15. keyframePos is
                // advanced only after the OR, so both parts go into the same slot.
                this.keyframeData[keyframePos++] |= stream.readByte() << 14;
                // Progress at which the keyframe is reached, then the value reached.
                this.keyframeData[keyframePos++] = stream.readShort();
                this.keyframeData[keyframePos++] = stream.readShort();
            }
            int i = 0;
            while (i < commandEntryCount) {
                byte opcode = stream.readByte();
                this.commands[commandPos++] = opcode;
                // Each opcode stores a fixed number of arguments after itself: 0, 1, 2, 3 and 8
                // store one; 11 stores two; 4 and 5 store three; 6 and 7 store four; 9 and 10
                // store five. The commandPos advances in drawFrame must match these counts
                // exactly.
                switch (opcode) {
                    case 2: {
                        this.commands[commandPos++] = (short)stream.readUnsignedByte();
                        break;
                    }
                    case 10: {
                        this.commands[commandPos++] = (short)stream.readUnsignedByte();
                        this.commands[commandPos++] = (short)stream.readUnsignedByte();
                        this.commands[commandPos++] = (short)stream.readUnsignedByte();
                        this.commands[commandPos++] = (short)stream.readUnsignedByte();
                        this.commands[commandPos++] = (short)stream.readUnsignedByte();
                        break;
                    }
                    case 8: {
                        this.commands[commandPos++] = (short)stream.readUnsignedByte();
                        break;
                    }
                    case 9: {
                        this.commands[commandPos++] = (short)stream.readUnsignedByte();
                        this.commands[commandPos++] = (short)stream.readUnsignedByte();
                        this.commands[commandPos++] = (short)stream.readUnsignedByte();
                        this.commands[commandPos++] = (short)stream.readUnsignedByte();
                        this.commands[commandPos++] = (short)stream.readUnsignedByte();
                        break;
                    }
                    case 1: {
                        this.commands[commandPos++] = (short)stream.readUnsignedByte();
                        break;
                    }
                    case 0: {
                        this.commands[commandPos++] = (short)stream.readUnsignedByte();
                        break;
                    }
                    case 7: {
                        this.commands[commandPos++] = SceneRenderer.readSafeShort(stream);
                        this.commands[commandPos++] = stream.readShort();
                        this.commands[commandPos++] = SceneRenderer.readSafeShort(stream);
                        this.commands[commandPos++] = stream.readByte();
                        break;
                    }
                    case 6: {
                        this.commands[commandPos++] = stream.readShort();
                        this.commands[commandPos++] = stream.readShort();
                        this.commands[commandPos++] = SceneRenderer.readSafeShort(stream);
                        this.commands[commandPos++] = stream.readByte();
                        break;
                    }
                    case 5: {
                        this.commands[commandPos++] = stream.readShort();
                        this.commands[commandPos++] = stream.readShort();
                        this.commands[commandPos++] = SceneRenderer.readSafeShort(stream);
                        break;
                    }
                    case 4: {
                        this.commands[commandPos++] = SceneRenderer.readSafeShort(stream);
                        this.commands[commandPos++] = stream.readShort();
                        this.commands[commandPos++] = stream.readShort();
                        break;
                    }
                    case 3: {
                        this.commands[commandPos++] = SceneRenderer.readSafeShort(stream);
                        break;
                    }
                    case 11: {
                        this.commands[commandPos++] = SceneRenderer.readSafeShort(stream);
                        this.commands[commandPos++] = (short)stream.readUnsignedByte();
                    }
                }
                ++i;
            }
            ++trackIdx;
        }
        // End positions after the last track; they equal the used length of each pool.
        this.trackStarts[trackIdx] = trackPos;
        this.spriteStarts[trackIdx] = spritePos;
        this.keyframeStarts[trackIdx] = keyframePos;
        this.commandStarts[trackIdx] = commandPos;
        // Fixed at eight slots, indexed by animatorIndex in opcode 3.
        this.animators = new Animator[8];
        for (int i = 0; i < this.animators.length; ++i) {
            this.animators[i] = new Animator();
        }
    }

    /**
     * Restarts the scroll clock at 0 and re-arms the 500-unit delay before it moves again.
     */
    public final void reset() {
        this.elapsedTime = 0;
        this.countdown = 500;
    }

    /**
     * Example: after reset with deltaTime 40, calls 1 to 13 only spend the countdown (500 down to
     * -20), and call 14 is the first to advance elapsedTime. Once countdown is not positive it
     * stays so until reset, since nothing else raises it.
     */
    public final void update(int deltaTime) {
        if (this.countdown > 0) {
            this.countdown -= deltaTime;
            return;
        }
        // Shifts deltaTime into the upper 16 bits, matching the >> 16 read in drawTextLine, before
        // scaling it by the constant 1092.
        int timeStep = deltaTime << 16;
        this.elapsedTime += FixedMath.multiplyFixed(timeStep, 1092);
    }

    /**
     * Advances every animator, then rewinds animatorIndex so the next frame's opcode-3 commands
     * start again from slot 0. Call it once per frame; at most eight opcode-3 commands may draw
     * between two calls, one slot each.
     */
    public final void updateEffects(int deltaTime) {
        int i = 0;
        while (i < this.animators.length) {
            this.animators[i].advance(deltaTime);
            ++i;
        }
        this.animatorIndex = 0;
    }

    /**
     * Sets each animator's parameters to (0, 16) and disables it; animatorIndex is left as is.
     */
    public final void resetEffects() {
        int i = 0;
        while (i < this.animators.length) {
            this.animators[i].setParams(0, 16);
            this.animators[i].setEnabled(false);
            ++i;
        }
    }

    /**
     * Scales the 0..255 offset by the drawn size: startX + size * offset / 255, truncated.
     * Example: start 10, offset 128, width 100 gives 10 + 12800 / 255 = 60; offset 255 reaches the
     * full width, 110.
     */
    private static int interpolateX(int startX, int offsetX, int progress) {
        return startX + progress * offsetX / 255;
    }

    /**
     * Same scaling as interpolateX, applied to y with the height.
     */
    private static int interpolateY(int startY, int offsetY, int progress) {
        return startY + progress * offsetY / 255;
    }

    /**
     * Loads the image for every empty slot with this id, trying up to three times per slot. Slots
     * already holding an image are left alone, and a slot stays null if all three attempts return
     * null.
     */
    public final void loadImage(int imageId) {
        Image[] imageSlots = this.images;
        int[] imageIds = this.imageIds;
        int imageCount = imageIds.length;
        int i = 0;
        while (i < imageCount) {
            if (imageIds[i] == imageId && imageSlots[i] == null) {
                int attempts = 3;
                while (attempts > 0) {
                    Image loadedImage;
                    if ((loadedImage = ResourceLoader.loadImage(this.imageIds[i])) != null) {
                        imageSlots[i] = loadedImage;
                        break;
                    }
                    // Between failed attempts the thread requests garbage collection, yields and
                    // sleeps 50 ms; an interrupt only cuts the sleep short.
                    System.gc();
                    Thread.yield();
                    try {
                        Thread.sleep(50L);
                    }
                    catch (InterruptedException interruptedException) {
                    }
                    --attempts;
                }
            }
            ++i;
        }
    }

    /**
     * Clears every slot holding this id; image commands for those slots then draw nothing until
     * loadImage runs again.
     */
    public final void unloadImage(int imageId) {
        int i = 0;
        while (i < this.imageIds.length) {
            if (this.imageIds[i] == imageId && this.images[i] != null) {
                this.images[i] = null;
            }
            ++i;
        }
    }

    /**
     * Draws track trackIdx with every point shifted by baseX and baseY and every sprite offset
     * scaled by width and height; progress selects keyframe values.
     */
    public final void drawFrame(Graphics graphics, int trackIdx, int baseX, int baseY, int width, int height, int progress) {
        short spriteStart = this.spriteStarts[trackIdx];
        int spriteCount = this.spriteStarts[trackIdx + 1] - spriteStart;
        // Refreshes only this track's range. Nested tracks drawn by opcode 11 copy their own
        // separate range, so the caller's values stay valid.
        System.arraycopy(this.spriteData, spriteStart, this.workBuffer, spriteStart, spriteCount);
        short[] outputValues = this.workBuffer;
        short[] keyframes = this.keyframeData;
        short keyframePos = this.keyframeStarts[trackIdx];
        short keyframeEnd = this.keyframeStarts[trackIdx + 1];
        // lastTargetId -1 means no keyframe has been handled yet; spanStart and spanStartValue
        // hold the progress and value where the current target's span begins.
        int lastTargetId = -1;
        short spanStart = 0;
        short spanStartValue = -1;
        // Apply keyframed values for the current progress
        while (keyframePos < keyframeEnd) {
            short header = keyframes[keyframePos++];
            // The short header sign-extends on the shift, so the & 3 keeps only the two type bits;
            // targetId allows indices up to 16383.
            int transitionType = header >> 14 & 3;
            int targetId = header & 0x3FFF;
            short transitionEnd = keyframes[keyframePos++];
            short targetValue = keyframes[keyframePos++];
            // When a new target begins, the previous target is set to its last keyframe value if
            // that keyframe lies before progress, holding the value once its animation has ended.
            if (targetId != lastTargetId && spanStart < progress && lastTargetId != -1) {
                outputValues[spriteStart + lastTargetId] = spanStartValue;
            }
            if (targetId != lastTargetId) {
                // A new target's first span starts at progress 0 from its unkeyed sprite value.
                spanStart = 0;
                spanStartValue = outputValues[spriteStart + targetId];
            }
            // An exact hit sets the keyframe's value directly, whatever its transition type.
            if (transitionEnd == progress) {
                outputValues[spriteStart + targetId] = targetValue;
                lastTargetId = targetId;
                spanStart = transitionEnd;
                spanStartValue = targetValue;
                continue;
            }
            // Only a span containing progress writes. Once a keyframe beyond progress is handled,
            // spanStart exceeds progress, so later keyframes of the same target write nothing. At
            // progress 0 nothing is interpolated and the sprite value stays.
            if (spanStart < progress && transitionEnd > progress) {
                switch (transitionType) {
                    // Step: the value holds the span start until the keyframe is reached.
                    case 0: {
                        outputValues[spriteStart + targetId] = spanStartValue;
                        break;
                    }
                    // Linear. Example: a span from 0 (value 10) to 100 (value 50) at progress 25
                    // gives (75 * 10 + 25 * 50) / 100 = 20.
                    case 1: {
                        outputValues[spriteStart + targetId] = (short)(((transitionEnd - progress) * spanStartValue + (progress - spanStart) * targetValue) / (transitionEnd - spanStart));
                        break;
                    }
                    // Eases via FixedMath.smoothstep on 16.16 inputs; the blend treats factor as a
                    // fraction where 65536 means fully at targetValue.
                    case 2: {
                        int factor = FixedMath.smoothstep(spanStart << 16, transitionEnd << 16, progress << 16);
                        outputValues[spriteStart + targetId] = (short)((65536 - factor) * spanStartValue + factor * targetValue >> 16);
                        break;
                    }
                }
            }
            lastTargetId = targetId;
            spanStart = transitionEnd;
            spanStartValue = targetValue;
        }
        // Same hold as on a target change, applied to the final target.
        if (spanStart < progress && lastTargetId != -1) {
            outputValues[spriteStart + lastTargetId] = spanStartValue;
        }
        BaseScreen screen = this.textSource;
        short[] commandData = this.commands;
        // Sprite points are consumed in command order: four values for a one-point command, eight
        // for a two-point one. Each track's sprite entry count must therefore equal the sum of its
        // commands' anchor counts.
        int outputPos = this.spriteStarts[trackIdx];
        int commandPos = this.commandStarts[trackIdx];
        short commandEnd = this.commandStarts[trackIdx + 1];
        Animator[] animators = this.animators;
        // Declared outside the loop, so they keep the last two-point command's values; the
        // one-point opcodes below do not read them.
        int x2 = 0;
        int y2 = 0;
        while (commandPos < commandEnd) {
            int y1;
            int x1;
            int anchorCount;
            // commandData[commandPos] must be 0..11 to index anchorCounts. After this read,
            // commandPos points at the command's first argument.
            if ((anchorCount = SceneRenderer.anchorCounts[commandData[commandPos++]]) == 1) {
                // Start plus scaled offset plus base. Example: start x 10, offset 128, width 100,
                // baseX 5 gives x1 = 65.
                int startX1 = outputValues[outputPos++];
                int startY1 = outputValues[outputPos++];
                x1 = SceneRenderer.interpolateX(startX1, outputValues[outputPos++], width) + baseX;
                y1 = SceneRenderer.interpolateY(startY1, outputValues[outputPos++], height) + baseY;
            } else {
                int startX1 = outputValues[outputPos++];
                int startY1 = outputValues[outputPos++];
                x1 = SceneRenderer.interpolateX(startX1, outputValues[outputPos++], width) + baseX;
                y1 = SceneRenderer.interpolateY(startY1, outputValues[outputPos++], height) + baseY;
                int startX2 = outputValues[outputPos++];
                int startY2 = outputValues[outputPos++];
                x2 = SceneRenderer.interpolateX(startX2, outputValues[outputPos++], width) + baseX;
                y2 = SceneRenderer.interpolateY(startY2, outputValues[outputPos++], height) + baseY;
            }
            // Positions are adjusted for specific commands, keyed by their offset in the command data
            switch (commandData[commandPos - 1]) {
                case 0: {
                    // Here commandPos is the index of the colour argument. Each constant therefore
                    // names one command in this exact command data, and any edit to earlier
                    // commands shifts it.
                    if (commandPos == 856 || commandPos == 2485) {
                        y1 -= 9;
                    } else if (commandPos == 107) {
                        y1 += 3;
                        y2 += 3;
                    } else if (commandPos == 109) {
                        y2 += 3;
                    } else if (commandPos == 241) {
                        y1 += 4;
                        y2 += 4;
                    } else if (commandPos == 1068) {
                        y1 -= 9;
                        x2 -= 13;
                    } else if (commandPos == 1092) {
                        y1 -= 8;
                    } else if (commandPos == 1090) {
                        ++y2;
                        y2 += 2;
                    } else if (commandPos == 1638) {
                        y1 -= 2;
                        y2 += 8;
                    } else if (commandPos == 3302 || commandPos == 3300) {
                        y2 += 2;
                    } else if (commandPos == 1375 || commandPos == 2179 || commandPos == 199 || commandPos == 1209 || commandPos == 204 || commandPos == 1199) {
                        // At these offsets no rectangle is drawn. The ++commandPos still consumes
                        // the colour argument so the cursor stays aligned.
                        ++commandPos;
                        break;
                    } else if (commandPos == 320 || commandPos == 322 || commandPos == 324 || commandPos == 326) {
                        y1 -= 2;
                        y2 += 3;
                    } else if (commandPos == 1729) {
                        y1 += 3;
                        y2 += 4;
                    } else if (commandPos == 1731 || commandPos == 1082 || commandPos == 2054 || commandPos == 2056) {
                        y2 += 4;
                    } else if (commandPos == 3096) {
                        --y1;
                        y1 -= 4;
                        y2 += 5;
                    } else if (commandPos == 3098) {
                        y1 -= 8;
                        y2 += 8;
                    } else if (commandPos == 2177) {
                        y2 += 20;
                    } else if (commandPos == 3143) {
                        x2 += 3;
                        x1 -= 3;
                        // Sets y1 to an absolute 10 pixels above baseY rather than shifting it.
                        y1 = baseY - 10;
                        y2 += 20;
                    }
                    // The colour index times three picks the palette triple; colour 2 reads
                    // colors[6], colors[7] and colors[8].
                    int color = commandData[commandPos];
                    graphics.setColor(colors[color *= 3], colors[color + 1], colors[color + 2]);
                    // Width and height are x2 - x1 and y2 - y1, so the rectangle shows only when
                    // the second point lies right of and below the first.
                    graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
                    ++commandPos;
                    break;
                }
                case 1: {
                    // The layer id argument is drawn by the screen into the box between the two
                    // points.
                    screen.paintLayer(graphics, commandData[commandPos], x1, y1, x2, y2);
                    ++commandPos;
                    break;
                }
                case 2: {
                    // The icon id argument is drawn by the screen at the single point.
                    screen.paintIcon(graphics, commandData[commandPos], x1, y1);
                    ++commandPos;
                    break;
                }
                case 3: {
                    // Each opcode 3 takes the next animator slot, gives it the argument and 4,
                    // draws it at the point and moves animatorIndex on.
                    animators[this.animatorIndex].setParams(commandData[commandPos], 4);
                    animators[this.animatorIndex++].draw(graphics, x1, y1);
                    ++commandPos;
                    break;
                }
                case 4: {
                    // Arguments: cell index, anchor bits, then the value passed as the second
                    // argument of drawCell. That is why commandPos advances by 3.
                    String sourceString = this.textRenderer.getCell(commandData[commandPos]).toString();
                    if (!(sourceString.equals("*") || sourceString.equals("***") || sourceString.equals("**"))) {
                        if (sourceString.equals("__") || sourceString.equals("_")) {
                            try {
                                // Images are loaded from resources on every draw, and any
                                // exception skips the row silently. One image is drawn per
                                // character, side by side at the image's width, with
                                // commandData[commandPos + 1] as anchor.
                                Image lineImage = Image.createImage("/bhollowstart.png");
                                int i = 0;
                                while (i < sourceString.length()) {
                                    graphics.drawImage(lineImage, x1 + i * lineImage.getWidth(), y1 + 9, commandData[commandPos + 1]);
                                    ++i;
                                }
                            }
                            catch (Exception e) {}
                        } else if (sourceString.equals("结果")) {
                            this.textRenderer.drawCell(commandData[commandPos], commandData[commandPos + 2], x1, y1 - 4, commandData[commandPos + 1]);
                        } else if (sourceString.equals("氮气")) {
                            try {
                                Image actionImage = Image.createImage("/dan.png");
                                // These single images draw through GameCanvas.currentGraphics
                                // rather than the graphics parameter, 2 pixels below the point.
                                GameCanvas.currentGraphics.drawImage(actionImage, x1, y1 + 2, commandData[commandPos + 1]);
                            }
                            catch (Exception e) {}
                        } else if (sourceString.equals("拱形")) {
                            try {
                                Image actionImage = Image.createImage("/gong.png");
                                GameCanvas.currentGraphics.drawImage(actionImage, x1, y1 + 2, commandData[commandPos + 1]);
                            }
                            catch (Exception e) {}
                        } else if (sourceString.equals("调教")) {
                            try {
                                Image actionImage = Image.createImage("/tiao.png");
                                GameCanvas.currentGraphics.drawImage(actionImage, x1, y1 + 2, commandData[commandPos + 1]);
                            }
                            catch (Exception e) {}
                        } else if (sourceString.equals("空气动力学")) {
                            try {
                                Image actionImage = Image.createImage("/kong.png");
                                GameCanvas.currentGraphics.drawImage(actionImage, x1, y1 + 2, commandData[commandPos + 1]);
                            }
                            catch (Exception e) {}
                        } else if (commandPos == 340 || commandPos == 336 || commandPos == 332 || commandPos == 328) {
                            this.textRenderer.drawCell(commandData[commandPos], commandData[commandPos + 2], x1, y1 - 2, commandData[commandPos + 1]);
                        } else if (commandPos == 408 || commandPos == 436) {
                            this.textRenderer.drawCell(commandData[commandPos], commandData[commandPos + 2], x1 + 4, y1, commandData[commandPos + 1]);
                        } else if (sourceString.equals("现金：") || sourceString.equals("价格：")) {
                            this.textRenderer.drawCell(commandData[commandPos], commandData[commandPos + 2], x1, y1 + 3, commandData[commandPos + 1]);
                        } else if (commandPos == 167 || commandPos == 159 || commandPos == 151 || commandPos == 143 || commandPos == 139) {
                            this.textRenderer.drawCell(commandData[commandPos], commandData[commandPos + 2], x1 - 8, y1, commandData[commandPos + 1]);
                        } else if (commandPos == 62) {
                            // Scrolling ticker text
                            scrollX = --scrollX < -20 ? 260 : scrollX;
                            currentText = sharedContext.getEntryName();
                            graphics.setColor(255, 0, 0);
                            // The clip starts at x 80, spans eight widths of one wide glyph plus 2
                            // pixels and reaches 208 pixels down; the text is centred on scrollX
                            // through anchor 17 (HCENTER | TOP).
                            graphics.setClip(80, 0, (font.charWidth('美') << 3) + 2, 208);
                            graphics.drawString(currentText, scrollX, y1, 17);
                            // Sets a fixed 240 by 320 clip instead of the clip in force before.
                            graphics.setClip(0, 0, 240, 320);
                        } else {
                            this.textRenderer.drawCell(commandData[commandPos], commandData[commandPos + 2], x1, y1, commandData[commandPos + 1]);
                        }
                    } else {
                        try {
                            // Star strings: one ysolidstart image per character, 4 pixels below
                            // the point.
                            Image effectImage = Image.createImage("/ysolidstart.png");
                            int i = 0;
                            while (i < sourceString.length()) {
                                graphics.drawImage(effectImage, x1 + i * effectImage.getWidth(), y1 + 4, commandData[commandPos + 1]);
                                ++i;
                            }
                        }
                        catch (Exception e) {}
                    }
                    commandPos += 3;
                    break;
                }
                case 5: {
                    // Text built by the screen for the argument id; the next argument is the
                    // anchor and the one after it the font selector, as passed to drawText.
                    String sourceString = screen.buildCommand(commandData[commandPos]).toString();
                    // A string ending in "^" is split at its first "^": the left part gets one
                    // yhollostart image per character, the rest, caret included, one bsolidstart
                    // each. Example: "ab^" gives two hollow images, then one solid.
                    if (sourceString.substring(sourceString.length() - 1).equals("^")) {
                        int caretIdx = sourceString.indexOf("^");
                        String leftText = sourceString.substring(0, caretIdx);
                        String rightText = sourceString.substring(caretIdx);
                        try {
                            Image leftImage = Image.createImage("/yhollostart.png");
                            Image rightImage = Image.createImage("/bsolidstart.png");
                            int i = 0;
                            while (i < leftText.length()) {
                                graphics.drawImage(leftImage, x1 + i * leftImage.getWidth(), y1 + 2, commandData[commandPos + 1]);
                                ++i;
                            }
                            // The second row starts where the first row ends.
                            int rightStartX = x1 + leftText.length() * leftImage.getWidth();
                            i = 0;
                            while (i < rightText.length()) {
                                graphics.drawImage(rightImage, rightStartX + i * rightImage.getWidth(), y1 + 2, commandData[commandPos + 1]);
                                ++i;
                            }
                        }
                        catch (Exception e) {}
                    }
                    else if (sourceString.equals("锁定 %")) {
                        // Only the text before "%" is drawn, 7 pixels left of the point, with the
                        // lock image at x1 + 1, y1 + 3.
                        int percentIdx = sourceString.indexOf("%");
                        String leftText = sourceString.substring(0, percentIdx);
                        String rightText = sourceString.substring(percentIdx);
                        char[] leftChars = leftText.toCharArray();
                        TextBuffer leftBuffer = new TextBuffer(leftChars, 0, leftChars.length);
                        this.textRenderer.drawText(leftBuffer, commandData[commandPos + 2], x1 - 7, y1, commandData[commandPos + 1]);
                        try {
                            short anchor = commandData[commandPos + 1];
                            graphics.drawImage(Image.createImage("/lock.png"), x1 + 1, y1 + 3, anchor);
                        }
                        catch (Exception e) {}
                    } else if (!(sourceString.substring(sourceString.length() - 1).equals("{") || sourceString.substring(sourceString.length() - 1).equals("|") || sourceString.equals("}}}}"))) {
                        // Default text: listed commandPos values shift y or x, and other commands
                        // draw at the point. buildCommand is called again for the text actually
                        // drawn.
                        if (commandPos == 2208 || commandPos == 1099 || commandPos == 1164 || commandPos == 2567 || commandPos == 2268) {
                            this.textRenderer.drawText(screen.buildCommand(commandData[commandPos]), commandData[commandPos + 2], x1, y1 - 4, commandData[commandPos + 1]);
                        } else if (commandPos == 1160 || commandPos == 2264) {
                            this.textRenderer.drawText(screen.buildCommand(commandData[commandPos]), commandData[commandPos + 2], x1, y1 + 8, commandData[commandPos + 1]);
                        } else if (commandPos == 1131 || commandPos == 2240) {
                            this.textRenderer.drawText(screen.buildCommand(commandData[commandPos]), commandData[commandPos + 2], x1, y1 + 4, commandData[commandPos + 1]);
                        } else if (commandPos == 1127 || commandPos == 2236) {
                            this.textRenderer.drawText(screen.buildCommand(commandData[commandPos]), commandData[commandPos + 2], x1, y1 + 2, commandData[commandPos + 1]);
                        } else if (commandPos == 1156 || commandPos == 2260) {
                            this.textRenderer.drawText(screen.buildCommand(commandData[commandPos]), commandData[commandPos + 2], x1, y1 + 6, commandData[commandPos + 1]);
                        } else if (commandPos == 2026) {
                            this.textRenderer.drawText(screen.buildCommand(commandData[commandPos]), commandData[commandPos + 2], x1, y1 - 1, commandData[commandPos + 1]);
                        } else if (commandPos == 2048) {
                            this.textRenderer.drawText(screen.buildCommand(commandData[commandPos]), commandData[commandPos + 2], x1, y1 - 2, commandData[commandPos + 1]);
                        } else if (commandPos == 163 || commandPos == 155 || commandPos == 147) {
                            this.textRenderer.drawText(screen.buildCommand(commandData[commandPos]), commandData[commandPos + 2], x1 - 8, y1, commandData[commandPos + 1]);
                        } else {
                            this.textRenderer.drawText(screen.buildCommand(commandData[commandPos]), commandData[commandPos + 2], x1, y1, commandData[commandPos + 1]);
                        }
                    } else {
                        // Strings ending in "{" or "|", and a full "}}}}", become rows of panes.
                        // One blue pane is drawn per character before the first "{", and one
                        // black pane per character from there on.
                        int splitIdx = sourceString.indexOf("{");
                        String rightText = null;
                        String leftText;
                        // Four-character strings ending in "|" or "}" (which covers "}}}}") are
                        // all blue, and other four-character strings split at the first "{".
                        // Strings of other lengths ending in "|" are all blue, and the rest split.
                        if (sourceString.length() == 4) {
                            if (sourceString.substring(sourceString.length() - 1).equals("|") || sourceString.substring(sourceString.length() - 1).equals("}")) {
                                leftText = sourceString;
                            } else {
                                leftText = sourceString.substring(0, splitIdx);
                                rightText = sourceString.substring(splitIdx);
                            }
                        } else if (sourceString.substring(sourceString.length() - 1).equals("|")) {
                            leftText = sourceString;
                        } else {
                            leftText = sourceString.substring(0, splitIdx);
                            rightText = sourceString.substring(splitIdx);
                        }
                        try {
                            Image blackPane = Image.createImage("/blackpane.png");
                            Image bluePane = Image.createImage("/bluepane.png");
                            // Rows start 63 pixels left of the point, and four-character strings
                            // add 60 back per pane, so they start only 3 pixels left. Example:
                            // "ab{" with 10-pixel panes puts blue at x1 - 63 and x1 - 53 and black
                            // at x1 - 43.
                            x1 -= 63;
                            int i = 0;
                            while (i < leftText.length()) {
                                if (sourceString.length() != 4) {
                                    graphics.drawImage(bluePane, x1 + bluePane.getWidth() * i, y1 + 6, commandData[commandPos + 1]);
                                } else {
                                    graphics.drawImage(bluePane, x1 + bluePane.getWidth() * i + 60, y1 + 6, commandData[commandPos + 1]);
                                }
                                ++i;
                            }
                            // The black row begins right after the blue row, measured with the
                            // blue pane width.
                            int rightStartX = x1 + leftText.length() * bluePane.getWidth();
                            i = 0;
                            while (i < rightText.length()) {
                                if (sourceString.length() != 4) {
                                    graphics.drawImage(blackPane, rightStartX + blackPane.getWidth() * i, y1 + 6, commandData[commandPos + 1]);
                                } else {
                                    graphics.drawImage(blackPane, rightStartX + blackPane.getWidth() * i + 60, y1 + 6, commandData[commandPos + 1]);
                                }
                                ++i;
                            }
                        }
                        catch (Exception e) {}
                    }
                    commandPos += 3;
                    break;
                }
                case 6: {
                    // Text built by the screen, drawn through drawTextLine with anchor, font
                    // selector and style arguments; listed strings, prefixes and commandPos values
                    // adjust the point first.
                    String sourceString = screen.buildCommand(commandData[commandPos]).toString();
                    if (sourceString.equals("旅程锁定 %")) {
                        int percentIdx = sourceString.indexOf("%");
                        String leftText = sourceString.substring(0, percentIdx);
                        String rightText = sourceString.substring(percentIdx);
                        char[] leftChars = leftText.toCharArray();
                        TextBuffer leftBuffer = new TextBuffer(leftChars, 0, leftChars.length);
                        this.drawTextLine(graphics, leftBuffer, commandData[commandPos + 1], commandData[commandPos + 2], commandData[commandPos + 3], x1, y1, x2, y2);
                        try {
                            // The lock goes right after the left text: its character count times
                            // the width of one glyph in this.font, added to x1 after x1 is moved
                            // for the anchor as drawTextLine moves it, and 16 pixels below y1.
                            // Example: 4 characters of 12 pixels with a right anchor give lockX =
                            // x2 + 48.
                            int glyphWidth = this.font.stringWidth("\u554a");
                            int anchor = commandData[commandPos + 1];
                            Image lockImage = Image.createImage("/lock.png");
                            if ((anchor & 1) != 0) {
                                x1 += x2 - x1 >> 1;
                            } else if ((anchor & 8) != 0) {
                                x1 = x2;
                            }
                            int lockX = x1 + leftText.length() * glyphWidth;
                            graphics.drawImage(lockImage, lockX, y1 + 16, anchor);
                        }
                        catch (Exception e) {}
                    } else if (sourceString.length() > 6 && sourceString.substring(0, 6).equals("赢得最终比赛") || sourceString.length() > 4 && sourceString.substring(0, 4).equals("解锁下一") || sourceString.length() > 6 && sourceString.substring(0, 6).equals("最快单圈: ")) {
                        y1 -= 9;
                        this.drawTextLine(graphics, screen.buildCommand(commandData[commandPos]), commandData[commandPos + 1], commandData[commandPos + 2], commandData[commandPos + 3], x1, y1, x2, y2);
                    } else if (commandPos == 3151) {
                        y1 -= 12;
                        this.drawTextLine(graphics, screen.buildCommand(commandData[commandPos]), commandData[commandPos + 1], commandData[commandPos + 2], commandData[commandPos + 3], x1, y1, x2, y2);
                    } else if (commandPos == 3156) {
                        y1 += 3;
                        this.drawTextLine(graphics, screen.buildCommand(commandData[commandPos]), commandData[commandPos + 1], commandData[commandPos + 2], commandData[commandPos + 3], x1, y1, x2, y2);
                    } else if (sourceString.equals("返回上一级")) {
                        y1 += 4;
                        this.drawTextLine(graphics, screen.buildCommand(commandData[commandPos]), commandData[commandPos + 1], commandData[commandPos + 2], commandData[commandPos + 3], x1, y1, x2, y2);
                    } else {
                        this.drawTextLine(graphics, screen.buildCommand(commandData[commandPos]), commandData[commandPos + 1], commandData[commandPos + 2], commandData[commandPos + 3], x1, y1, x2, y2);
                    }
                    // Arguments: text id, anchor bits, font selector and style. That is why
                    // commandPos advances by 4.
                    commandPos += 4;
                    break;
                }
                case 7: {
                    // Text comes from a text cell rather than the screen; the remaining arguments
                    // are as in opcode 6.
                    String sourceString = this.textRenderer.getCell(commandData[commandPos]).toString();
                    if (sourceString.length() > 3 && sourceString.substring(0, 3).equals("最快单")) {
                        // Strings starting with the listed three-character prefix are replaced by
                        // a fixed four-character label.
                        String text = "最快单圈";
                        this.drawTextLine(graphics, new TextBuffer(text.toCharArray(), 0, text.toCharArray().length), commandData[commandPos + 1], commandData[commandPos + 2], commandData[commandPos + 3], x1, y1, x2, y2);
                    } else if (sourceString.length() > 1 && sourceString.substring(0, 2).equals("最佳")) {
                        this.drawTextLine(graphics, this.textRenderer.getCell(commandData[commandPos]), commandData[commandPos + 1], commandData[commandPos + 2], commandData[commandPos + 3], x1 - 10, y1, x2, y2);
                    } else if (sourceString.equals("铜奖杯：赢得24星   银奖杯：赢得32星   金奖杯：赢得40星")) {
                        y1 -= 9;
                        this.drawTextLine(graphics, this.textRenderer.getCell(commandData[commandPos]), commandData[commandPos + 1], commandData[commandPos + 2], commandData[commandPos + 3], x1, y1, x2, y2);
                    } else if (commandPos == 3078 || commandPos == 3073 || commandPos == 3068 || commandPos == 775 || commandPos == 750 || commandPos == 741 || commandPos == 736 || commandPos == 731) {
                        // These commands move the box's left edge 80 pixels left, which also
                        // widens the box drawTextLine lays out in.
                        x1 -= 80;
                        this.drawTextLine(graphics, this.textRenderer.getCell(commandData[commandPos]), commandData[commandPos + 1], commandData[commandPos + 2], commandData[commandPos + 3], x1, y1, x2, y2);
                    } else {
                        this.drawTextLine(graphics, this.textRenderer.getCell(commandData[commandPos]), commandData[commandPos + 1], commandData[commandPos + 2], commandData[commandPos + 3], x1, y1, x2, y2);
                    }
                    commandPos += 4;
                    break;
                }
                case 8: {
                    // Image slot index; the image is drawn with its top-left (anchor 20, TOP |
                    // LEFT) at the point, or skipped while the slot is unloaded.
                    short imageIdx = commandData[commandPos];
                    Image image;
                    if ((image = images[imageIdx]) != null) {
                        graphics.drawImage(image, x1, y1, 20);
                    }
                    ++commandPos;
                    break;
                }
                case 9: {
                    if (commandPos == 126 || commandPos == 2274 || commandPos == 863 || commandPos == 2939 || commandPos == 2418 || commandPos == 180 || commandPos == 1180 || commandPos == 1290) {
                        y2 += 4;
                    } else if (commandPos == 3131 || commandPos == 3145 || commandPos == 3137 || commandPos == 2075) {
                        y1 -= 8;
                        y2 += 20;
                    } else if (commandPos == 2379 || commandPos == 2017) {
                        y2 += 2;
                    } else if (commandPos == 1084) {
                        y2 += 3;
                    } else if (commandPos == 1070) {
                        y2 += 15;
                    } else if (commandPos == 2026) {
                        y2 = baseY + 14;
                    } else if (commandPos == 3100) {
                        y1 -= 8;
                        y2 += 8;
                    } else if (commandPos == 2187) {
                        y2 += 20;
                    }
                    // Arguments: image slot, then the source rectangle's left, top, right and
                    // bottom edges, tiled over the box between the two points after the
                    // adjustments above.
                    SceneRenderer.drawTiledImage(graphics, this, commandData[commandPos], commandData[commandPos + 1], commandData[commandPos + 2], commandData[commandPos + 3], commandData[commandPos + 4], x1, y1, x2, y2);
                    commandPos += 5;
                    break;
                }
                case 10: {
                    // Same five arguments as opcode 9, but the source region is drawn once with
                    // its top-left at the single point.
                    SceneRenderer.drawImageRegion(graphics, this, commandData[commandPos], commandData[commandPos + 1], commandData[commandPos + 2], commandData[commandPos + 3], commandData[commandPos + 4], x1, y1);
                    commandPos += 5;
                    break;
                }
                case 11: {
                    // The screen reports a progress for the second argument, or -1 to skip. The
                    // first argument is the nested track, drawn inside the box between the two
                    // points with the box size as width and height. The nested call shares
                    // animatorIndex and workBuffer but uses its own sprite range.
                    int nestedProgress = this.textSource.checkAvailable(commandData[commandPos + 1]);
                    if (nestedProgress != -1) {
                        this.drawFrame(graphics, commandData[commandPos], x1, y1, x2 - x1, y2 - y1, nestedProgress);
                    }
                    commandPos += 2;
                }
            }
        }
    }

    // Tiles the source region over the target rectangle
    private static void drawTiledImage(Graphics graphics, SceneRenderer renderer, int imageIdx, int srcLeft, int srcTop, int srcRight, int srcBottom, int x1, int y1, int x2, int y2) {
        // Nothing is drawn while the slot is unloaded.
        Image image;
        if ((image = renderer.images[imageIdx]) == null) {
            return;
        }
        int oldX = graphics.getClipX();
        int oldY = graphics.getClipY();
        int oldWidth = graphics.getClipWidth();
        int oldHeight = graphics.getClipHeight();
        int srcWidth = srcRight - srcLeft;
        int srcHeight = srcBottom - srcTop;
        // setClip replaces the current clip, so tiles are confined to the box but not to the
        // caller's clip, which is restored at the end. Source width and height must be positive
        // because the loops step by them. Example: a box 100 wide with 30-pixel tiles draws at x1,
        // +30, +60 and +90, the last cut to 10 pixels.
        graphics.setClip(x1, y1, x2 - x1, y2 - y1);
        int drawX = x1;
        int drawY = y1;
        while (drawY < y2) {
            drawX = x1;
            while (drawX < x2) {
                graphics.drawRegion(image, srcLeft, srcTop, srcWidth, srcHeight, 0, drawX, drawY, 20);
                drawX += srcWidth;
            }
            drawY += srcHeight;
        }
        graphics.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    /**
     * Draws the source rectangle from (srcLeft, srcTop) up to the exclusive edges (srcRight,
     * srcBottom) once, top-left at (x1, y1); nothing is drawn while the slot is unloaded.
     */
    private static void drawImageRegion(Graphics graphics, SceneRenderer renderer, int imageIdx, int srcLeft, int srcTop, int srcRight, int srcBottom, int x1, int y1) {
        Image image;
        if ((image = renderer.images[imageIdx]) == null) {
            return;
        }
        if (srcLeft >= 0 && srcRight <= image.getWidth() && srcTop >= 0 && srcBottom <= image.getHeight()) {
            graphics.drawRegion(image, srcLeft, srcTop, srcRight - srcLeft, srcBottom - srcTop, 0, x1, y1, 20);
        } else {
            graphics.drawRegion(image, srcLeft, srcTop, srcRight - srcLeft, srcBottom - srcTop, 0, x1, y1, 20);
        }
    }

    /**
     * Draws text into the box: style 1 as one line, centred or scrolled, and any other style
     * wrapped by Board and aligned by the anchor bits. Empty text draws nothing.
     */
    private void drawTextLine(Graphics graphics, TextBuffer text, int anchor, int fontId, int style, int x1, int y1, int x2, int y2) {
        if (text.length() == 0) {
            return;
        }
        if (style == 1) {
            // Single line: centred if it fits, otherwise scrolled horizontally
            Board board = this.textRenderer;
            int oldX = graphics.getClipX();
            int oldY = graphics.getClipY();
            int oldWidth = graphics.getClipWidth();
            int oldHeight = graphics.getClipHeight();
            int textWidth = board.measureText(text, fontId);
            // Fits only when strictly narrower than the box; it is then centred on the box's
            // midpoint with anchor 17.
            if (textWidth < x2 - x1) {
                board.drawText(text, fontId, (x1 + x2) / 2, y1, 17);
            } else {
                // A 30-pixel gap makes the scroll period textWidth + 30, and two copies let the
                // second follow the first. Example: text 150 wide in a 100-pixel box gives period
                // 180; at scroll 200 the offset is 20, so copies start at x1 - 20 and x1 + 160.
                textWidth += 30;
                int scroll = this.elapsedTime >> 16;
                int offset = scroll % textWidth;
                graphics.setClip(x1, y1, x2 - x1, y2 - y1);
                board.drawText(text, fontId, x1 - offset, y1, 20);
                board.drawText(text, fontId, x1 - offset + textWidth, y1, 20);
                graphics.setClip(oldX, oldY, oldWidth, oldHeight);
            }
            return;
        }
        Board board = this.textRenderer;
        // layoutText returns the number of lines. Line height is taken from getFontHeight for the
        // same font selector.
        int lineCount = board.layoutText(text, fontId, x2 - x1);
        // Anchor bit 1 (HCENTER) moves x to the box middle and bit 8 (RIGHT) to its right edge;
        // otherwise x stays at the left edge.
        if ((anchor & 1) != 0) {
            x1 += x2 - x1 >> 1;
        } else if ((anchor & 8) != 0) {
            x1 = x2;
        }
        // Bit 2 (VCENTER) centres the block of lines and bit 0x20 (BOTTOM) sets it against the
        // bottom. Example: a 40-pixel box with 2 lines of 12 gives y1 += (40 - 24) >> 1 = 8.
        if ((anchor & 2) != 0) {
            y1 += y2 - y1 - lineCount * board.getFontHeight(fontId) >> 1;
        } else if ((anchor & 0x20) != 0) {
            y1 = y2 - lineCount * board.getFontHeight(fontId);
        }
        // The mask clears VCENTER, TOP and BOTTOM (2, 16 and 32), since y1 already holds the
        // block's top.
        board.drawLayout(fontId, x1, y1, anchor & 0xFFFFFFCD);
    }

    /**
     * Shared FontWrapper built on the application instance when the class loads; the ticker in
     * drawFrame reads its entry name.
     */
    public static FontWrapper sharedContext = new FontWrapper(MonkeyApp.instance);
}
