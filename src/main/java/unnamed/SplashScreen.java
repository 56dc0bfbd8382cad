/*
 * Plays a splash sequence of frames loaded from a DataNode list: still images, full-screen fill
 * colors, animations, or layered frames that combine these. frames and frameTypes are parallel
 * vectors, and render advances frameIndex when a timer runs out or an animation finishes. After
 * the last frame it adds a LoadingScreen overlay and starts the title music. From then on it holds
 * the last frame, blinking the caption and drawing an optional effect. Keys and events from the
 * overlay can skip to the last frame, reload the frames from frameSource, or close the screen and
 * switch to state 0.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseScreen implements ActionListener {

    /**
     * Time the current frame began, reset on every advance; only image frames are timed against
     * it.
     */
    private long startTime;

    /**
     * Milliseconds a plain image frame stays up before render moves on.
     */
    private static int frameDuration = 1000;

    // Per frame: -1 = image, -2 = fill color, otherwise (animation index << 16 | current frame);
    // a nested Vector holds the same codes for a layered frame.
    private Vector frameTypes;

    /**
     * Same index as frameTypes: holds an Image, an Animation, or a nested Vector of Images,
     * Animations and Long fill colors.
     */
    private Vector frames;

    /**
     * -1 means not started; the first render records startTime and moves to 0.
     */
    private int frameIndex = -1;

    private LoadingScreen overlay;

    private String caption;
    private int captionX;
    private int captionY;
    /**
     * Packs bgColor above bit 24 and color in the low bits.
     */
    private long captionColor;
    private int captionAlign;

    private boolean overlayShown;
    private DataNode frameSource;
    private ActionListener effect;

    public SplashScreen() {
        frames = new Vector(2, 2);
        frameTypes = new Vector(2, 2);
    }

    public final void setCaption(String text, int x, int y, int color, int bgColor, int align) {
        caption = text;
        captionX = x;
        captionY = y;
        // Example: bgColor 2 and color 255 give 2 << 24 | 255 = 33554687.
        captionColor = bgColor;
        captionColor = captionColor << 24 | color;
        captionAlign = align;
    }

    public final void loadFrames(DataNode list) {
        try {
            int count = list.size();

            // DataNode entries are read 1-based, from 1 to size inclusive; top-level strings not
            // ending in png are ignored.
            for (int i = 1; i <= count; i++) {
                Object item;

                if ((item = list.get(i)) instanceof String) {
                    if (((String) item).endsWith("png")) {
                        Image image = ImageLoader.loadImage((String) item);

                        frames.addElement(image);
                        frameTypes.addElement(new Integer(-1));
                    }
                } else if (item instanceof DataNode) {
                    DataNode subList;
                    int subCount = (subList = (DataNode) item).size();
                    Vector parts = null;
                    Vector types = null;
                    int j = 1;

                    while (j <= subCount) {
                        Object sub;

                        // An entry ending in xani makes the whole sublist one animation frame;
                        // anything else becomes a layer of a layered frame.
                        if (!((sub = subList.get(j)) instanceof String) || !((String) sub).endsWith("xani")) {
                            if (parts == null && types == null) {
                                parts = new Vector(2, 2);
                                types = new Vector(2, 2);
                            }

                            // A Long is taken as a fill color and tagged -2.
                            if (sub instanceof Long) {
                                parts.addElement(sub);
                                types.addElement(new Integer(-2));
                            } else if (sub instanceof String) {
                                if (((String) sub).endsWith("png")) {
                                    parts.addElement(ImageLoader.loadImage((String) sub));
                                    types.addElement(new Integer(-1));
                                }
                            } else {
                                Object name;
                                // A nested list names an animation layer: entry 1 is the xani file
                                // and entry 2 is the animation index.
                                if (sub instanceof DataNode && (name = ((DataNode) sub).get(1)) instanceof String && ((String) name).endsWith("xani")) {
                                    Animation animation = Animation.load((String) name);
                                    int anim = (int) ValueConverter.toLong(((DataNode) sub).get(2)).longValue();
                                    short startFrame = animation.getFrameIndex(anim, 0);

                                    parts.addElement(animation);
                                    // Type code keeps the animation index in the high 16 bits and
                                    // the frame state in the low 16; index 2 with state 5 gives
                                    // 131077.
                                    types.addElement(new Integer(anim << 16 | startFrame));
                                }
                            }
                            j++;
                            continue;
                        }
                        // The animation index comes from entry 2 of this same sublist, and the
                        // break ends the scan of it.
                        Animation animation = Animation.load((String) sub);
                        int anim = (int) ValueConverter.toLong(subList.get(2)).longValue();
                        short startFrame = animation.getFrameIndex(anim, 0);

                        frames.addElement(animation);
                        frameTypes.addElement(new Integer(anim << 16 | startFrame));
                        break;
                    }

                    // The layered frame is added only if at least one non-xani entry was seen.
                    if (parts != null && types != null) {
                        frames.addElement(parts);
                        frameTypes.addElement(types);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public final void setFrameSource(DataNode source) {
        frameSource = source;
    }

    public final void setEffect(ActionListener effect) {
        this.effect = effect;
    }

    public final void handleKey(int key, int type) {
        // Keys are ignored until the overlay is shown.
        if (!overlayShown) {
            return;
        }
        if (frameIndex < frameTypes.size() - 1) {
            // Key code 48 jumps to the last frame before the sequence ends; other keys do nothing
            // then.
            if (key == 48) {
                frameIndex = frameTypes.size() - 1;
            }
            return;
        }
        // On the last frame, key type 0 or 2 closes the screen and switches to state 0.
        if (type == 0 || type == 2) {
            close();
            Game.getInstance().switchTo(0);
        }
    }

    public final void render(Graphics2 graphics) {
        super.render(graphics);
        if (frameTypes == null) {
            return; // closed by its loading screen just now
        }

        if (frameIndex < 0) {
            startTime = System.currentTimeMillis();
            frameIndex++;
        }
        if (frameIndex < frameTypes.size()) {
            Object frameObj;

            if ((frameObj = frameTypes.elementAt(frameIndex)) instanceof Integer) {
                int intValue;

                if ((intValue = ((Integer) frameObj).intValue()) == -1) {
                    Image image = (Image) frames.elementAt(frameIndex);

                    // The subtraction binds before the shift, so this centers the image in 320 by
                    // 240; a width of 200 gives x = 60.
                    graphics.drawImage(image, 320 - image.getWidth() >> 1, 240 - image.getHeight() >> 1, 0);

                    if (System.currentTimeMillis() - startTime > frameDuration) {
                        startTime = System.currentTimeMillis();
                        frameIndex++;
                    }
                } else if (intValue >= 0) {
                    Animation animation = (Animation) frames.elementAt(frameIndex);
                    int index = intValue >> 16 & 0xFFFF;
                    int time = intValue & 0xFFFF;

                    // Draws the current state first, then stores the next state back into
                    // frameTypes so progress carries over to the next render.
                    animation.draw(graphics, 160, 120, index, time, 0, false);

                    short state = animation.nextFrame(index, time);

                    frameTypes.setElementAt(new Integer(index << 16 | state), frameIndex);
                    if (animation.isFinished(index, state)) {
                        startTime = System.currentTimeMillis();
                        frameIndex++;
                    }
                } else {
                    // Other negative codes are skipped without drawing.
                    frameIndex++;
                }
            } else {
                Vector parts = (Vector) frames.elementAt(frameIndex);
                Vector types = (Vector) frameObj;
                int changed = 0;
                boolean finished = false;

                // Layers draw in list order, so later layers paint over earlier ones, and a fill
                // color covers everything drawn before it.
                for (int j = 0; j < types.size(); j++) {
                    int intValue;

                    if ((intValue = ((Integer) types.elementAt(j)).intValue()) == -1) {
                        Image image = (Image) parts.elementAt(j);

                        graphics.drawImage(image, 320 - image.getWidth() >> 1, 240 - image.getHeight() >> 1, 0);
                    } else if (intValue >= 0) {
                        Animation animation = (Animation) parts.elementAt(j);
                        int index = intValue >> 16 & 0xFFFF;
                        // Unlike a single animation frame, a layer advances its state before
                        // drawing.
                        short state = animation.nextFrame(index, intValue & 0xFFFF);

                        animation.draw(graphics, 160, 120, index, state, 0, false);
                        types.setElementAt(new Integer(index << 16 | state), j);
                        if (animation.isFinished(index, state)) {
                            finished = true;
                        }
                        changed = 1;
                    } else if (intValue == -2) {
                        graphics.setColor((int) ((Long) parts.elementAt(j)).longValue());
                        graphics.fillRect(0, 0, 320, 240);
                    }
                }

                // A layered frame with no animation layer advances after a single render, and one
                // with animation layers advances as soon as any of them finishes.
                if (changed == 0 || finished) {
                    startTime = System.currentTimeMillis();
                    frameIndex++;
                }
            }
            if (overlayShown) {
                // Clamping keeps redrawing the last frame once the overlay is up.
                if (frameIndex >= frameTypes.size()) {
                    frameIndex = frameTypes.size() - 1;
                }
                if (frameIndex == frameTypes.size() - 1) {
                    // Skipping one render in five makes the caption blink.
                    if (Game.getFrameCount() % 5 != 1) {
                        if (caption != null && !caption.equals("")) {
                            TextRenderer.drawText(graphics, caption, captionX, captionY, captionColor, captionAlign);
                        }
                    }

                    if (effect != null) {
                        effect.render(graphics);
                        return;
                    }
                }
            } else if (frameIndex == frameTypes.size() && overlay == null) {

                overlay = new LoadingScreen(0, 0);
                addChild(overlay);
                overlayShown = true;
                MusicPlayer music;
                if ((music = Game.getInstance().getMusic()) != null) {
                    music.play("title.mid");
                }
            }
        }
    }

    private void releaseFrames() {
        // Images go back through ImageLoader, animations are released and fill colors need
        // nothing; both vectors are emptied so the sequence can be reloaded.
        for (int i = 0; i < frameTypes.size(); i++) {
            Object frameObj;

            if ((frameObj = frameTypes.elementAt(i)) instanceof Integer) {
                int intValue;

                if ((intValue = ((Integer) frameObj).intValue()) == -1) {
                    ImageLoader.unload(frames.elementAt(i));
                } else if (intValue != -2) {
                    ((Animation) frames.elementAt(i)).release();
                }
            } else {
                Vector parts = (Vector) frames.elementAt(i);
                Vector types = (Vector) frameObj;

                for (int j = 0; j < types.size(); j++) {
                    int intValue;

                    if ((intValue = ((Integer) types.elementAt(j)).intValue()) == -1) {
                        ImageLoader.unload(parts.elementAt(j));
                    } else if (intValue != -2) {
                        ((Animation) parts.elementAt(j)).release();
                    }
                }

                parts.removeAllElements();
                types.removeAllElements();
            }
        }

        frameTypes.removeAllElements();
        frames.removeAllElements();
    }

    public final void release() {
        releaseFrames();
        // Null vectors make render return early.
        frameTypes = null;
        frames = null;
        frameSource = null;
        clearChildren();
    }

    public final void onEvent(int event, Object source, Object value) {
        super.onEvent(event, source, value);
        // For event 0, value must be an Integer or the cast throws.
        if (event == 0 && ((Integer) value).intValue() == 0) {
            // A null source shows the overlay straight away without playing the rest of the
            // frames.
            if (source == null) {
                overlay = new LoadingScreen(0, 0);
                addChild(overlay);
                overlayShown = true;
                return;
            }
            if (source == overlay) {
                if (frameSource == null) {
                    close();
                    Game.getInstance().switchTo(0);
                    return;
                }
                // Old frames are freed before the new list is loaded, and frameIndex is set to 0
                // along with startTime, skipping the -1 start step.
                releaseFrames();
                loadFrames(frameSource);
                startTime = System.currentTimeMillis();
                frameIndex = 0;
            }
        }
    }
}
