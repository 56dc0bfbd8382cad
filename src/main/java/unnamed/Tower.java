/*
 * Models one castable ability whose kind, fixed in the constructor, picks its behaviour, text and
 * starting upgrade slots. Five slots each pack a level, a step and a value into one int. putToSlot
 * and takeFromSlot trade the player's skill points for levels, moving the value by the step. cast
 * checks MP and cooldown, then pushes the tower itself as a screen. Its render then runs the
 * effect frame by frame: it summons entities from the world with findEntity, links each back
 * through setSummoner and closes when done. save and load persist only the five slots.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Tower extends BaseScreen implements ActionListener {
    /**
     * Selects the branch taken in the constructor, cast and render, and offsets the text indexes
     * read by getName and getSlotELabel.
     */
    private byte kind;

    // each slot is packed as level << 28 | step << 20 | value
    private int slotA;

    /**
     * Packed like slotA; cast refuses while fewer ticks than this value have passed since
     * lastTick.
     */
    private int slotB;

    private int slotC;

    private int slotD;

    /**
     * Packed like slotA; its value is the half-width of the crossbow strike box in >> 10 units and
     * the number of catapult spawn frames.
     */
    private int slotE;

    /**
     * A kind other than the four constants leaves tag and every slot at zero. Unpacking the
     * crossbow slotA 0x10003c gives level 0, step 1 and value 60.
     */
    public Tower(int kind) {
        this.kind = (byte) kind;
        switch (kind) {
            case CROSSBOW:
                tag = 42;
                slotA = 0x10003c; // cost
                slotB = 0x4000c8; // cooldown
                slotC = 0x1400028;
                slotD = 0xa00000;
                slotE = 0x60003c;
                break;
            case FIREBALL:
                tag = 43;
                slotA = 0x200064; // cost
                slotB = 0x1400258; // cooldown
                slotC = 0x500014;
                slotD = 0x500014;
                slotE = 0x100006;
                break;
            case CATAPULT:
                tag = 44;
                slotA = 0x500096; // cost
                slotB = 0xa00190; // cooldown
                slotC = 0xa00000;
                slotD = 0x1400028;
                slotE = 0x100002;
                break;
            // These values carry no level or step bits, so each unpacks as level 0, step 0 and the
            // plain number as value.
            case Tower.RUNE:
                tag = 43;
                slotA = 20;
                slotB = 500;
                slotC = 30;
                slotD = 30;
                slotE = 12;
                break;
        }
    }

    public final byte getKind() {
        return kind;
    }

    /**
     * Set only by the constructor; the rune shares 43 with the fireball.
     */
    private byte tag;

    public final byte getTag() {
        return tag;
    }

    /**
     * The index grows with kind from base 178, so a crossbow reads text 178 and a catapult text
     * 180.
     */
    public final String getSlotELabel() {
        return Game.getText(178 + kind);
    }

    public final String getName() {
        return Game.getText(169 + kind);
    }

    private GameObject owner;

    public final GameObject getOwner() {
        return owner;
    }

    public final void setOwner(GameObject owner) {
        this.owner = owner;
    }

    /**
     * Undoes one level of putToSlot. It refunds the current level in skill points, which matches
     * the level + 1 that put charged to reach it. Slots A and B add the step back to the value.
     * Slots C, D and E subtract it and refuse when the value is below the step. It returns false
     * at level 0 or for a slot outside 0 to 4.
     */
    public final boolean takeFromSlot(GameObject player, int slot) {
        int tmp;
        int cost;
        int value;
        switch (slot) {
            case 0: // A
                if ((tmp = ((((slotA) >> (28)) & 0xf))) == 0) { // level
                    return false;
                }
                player.skillPoints += tmp;
                cost = ((((slotA) >> (20)) & 0xff));
                value = ((((slotA) & 0xfffff)) + cost);
                tmp--;
                slotA = ((((tmp) & 0xf) << (28)) | (((cost) & 0xff) << (20)))
                        | (value);
                return true;
            case 1: // B
                if ((tmp = ((((slotB) >> (28)) & 0xf))) == 0) { // level
                    return false;
                }
                player.skillPoints += tmp;
                cost = ((((slotB) >> (20)) & 0xff));
                value = ((((slotB) & 0xfffff)) + cost);
                tmp--;
                slotB = ((((tmp) & 0xf) << (28)) | (((cost) & 0xff) << (20)))
                        | (value);
                return true;
            case 2: // C
                // Example: a crossbow slotC of 0x1400028 (step 20, value 40) after one put holds
                // level 1 and value 60; taking it back refunds 1 point and restores level 0 and
                // value 40.
                int level = ((((slotC) >> (28)) & 0xf));
                cost = ((((slotC) >> (20)) & 0xff));
                int sum = ((((slotC) & 0xfffff)));
                if (level == 0 || sum < cost) {
                    return false;
                }
                player.skillPoints += level;
                value = sum - cost;
                level--;
                slotC = ((((level) & 0xf) << (28)) | (((cost) & 0xff) << (20)))
                        | (((value) & 0xfffff));
                return true;
            case 3: // D
                level = ((((slotD) >> (28)) & 0xf));
                cost = ((((slotD) >> (20)) & 0xff));
                sum = ((((slotD) & 0xfffff)));
                if (level == 0 || sum < cost) {
                    return false;
                }
                player.skillPoints += level;
                value = sum - cost;
                level--;
                slotD = ((((level) & 0xf) << (28)) | (((cost) & 0xff) << (20)))
                        | (((value) & 0xfffff));
                return true;
            case 4: // E
                level = ((((slotE) >> (28)) & 0xf));
                cost = ((((slotE) >> (20)) & 0xff));
                sum = ((((slotE) & 0xfffff)));
                if (level == 0 || sum < cost) {
                    return false;
                }
                player.skillPoints += level;
                value = sum - cost;
                level--;
                slotE = ((((level) & 0xf) << (28)) | (((cost) & 0xff) << (20)))
                        | (((value) & 0xfffff));
                return true;
        }
        return false;
    }

    /**
     * Raises a slot by one level for level + 1 skill points, stopping at level 10. Slots A and B
     * lower the value by the step and need the value to be at least the step. Slots C, D and E
     * raise it. All checks run before any field changes, so a false result leaves the player and
     * the slot untouched.
     */
    public final boolean putToSlot(GameObject player, int slot) {
        int tmp;
        int cost;
        int value;
        switch (slot) {
            case 0: // A
                tmp = ((((slotA) >> (28)) & 0xf)); // level
                cost = ((((slotA) >> (20)) & 0xff));
                value = ((((slotA) & 0xfffff)));
                if (tmp == 10) {
                    return false;
                }
                if (value < cost) {
                    return false;
                }
                // Going from level n to n + 1 costs n + 1 points, so climbing from 0 to 10 costs
                // 55 in total.
                if (player.skillPoints < tmp + 1) {
                    return false;
                }
                // Example: a crossbow slotA at level 0, step 1, value 60 costs 1 point and becomes
                // level 1, value 59.
                player.skillPoints -= tmp + 1;
                value -= cost;
                tmp++;
                slotA = ((((tmp) & 0xf) << (28)) | (((cost) & 0xff) << (20)))
                        | (((value) & 0xfffff));
                return true;
            case 1: // B
                tmp = ((((slotB) >> (28)) & 0xf)); // level
                cost = ((((slotB) >> (20)) & 0xff));
                value = ((((slotB) & 0xfffff)));
                if (tmp == 10) {
                    return false;
                }
                if (value < cost) {
                    return false;
                }
                if (player.skillPoints < tmp + 1) {
                    return false;
                }
                player.skillPoints -= tmp + 1;
                value -= cost;
                tmp++;
                slotB = ((((tmp) & 0xf) << (28)) | (((cost) & 0xff) << (20)))
                        | (((value) & 0xfffff));
                return true;
            case 2: // C
                tmp = ((((slotC) >> (28)) & 0xf)); // level
                if (tmp == 10) {
                    return false;
                }
                cost = ((((slotC) >> (20)) & 0xff));
                value = ((((slotC) & 0xfffff)));
                if (player.skillPoints < tmp + 1) {
                    return false;
                }
                player.skillPoints -= tmp + 1;
                value += cost;
                tmp++;
                slotC = ((((tmp) & 0xf) << (28)) | (((cost) & 0xff) << (20)))
                        | (value);
                return true;
            case 3: // D
                tmp = ((((slotD) >> (28)) & 0xf)); // level
                if (tmp == 10) {
                    return false;
                }
                cost = ((((slotD) >> (20)) & 0xff));
                value = ((((slotD) & 0xfffff)));
                if (player.skillPoints < tmp + 1) {
                    return false;
                }
                player.skillPoints -= tmp + 1;
                value += cost;
                tmp++;
                slotD = ((((tmp) & 0xf) << (28)) | (((cost) & 0xff) << (20)))
                        | (value);
                return true;
            case 4: // E
                tmp = ((((slotE) >> (28)) & 0xf)); // level
                if (tmp == 10) {
                    return false;
                }
                cost = ((((slotE) >> (20)) & 0xff));
                value = ((((slotE) & 0xfffff)));
                if (player.skillPoints < tmp + 1) {
                    return false;
                }
                player.skillPoints -= tmp + 1;
                value += cost;
                tmp++;
                slotE = ((((tmp) & 0xf) << (28)) | (((cost) & 0xff) << (20)))
                        | (value);
                return true;
        }
        return false;
    }

    /**
     * Starts far in the past so the first cast clears the cooldown: at tick 0 with a cooldown of
     * 200, 0 - (-10000) = 10000 is not below 200.
     */
    private int lastTick = -10000;

    public final int getLastTick() {
        return lastTick;
    }

    /**
     * Each slot getter masks off the level and step bits and returns only the low 20-bit value.
     */
    public final int getSlotD() {
        return slotD & 0xfffff;
    }

    public final int getSlotA() {
        return slotA & 0xfffff;
    }

    public final int getSlotC() {
        return slotC & 0xfffff;
    }

    public final int getSlotE() {
        return slotE & 0xfffff;
    }

    public final int getSlotB() {
        return slotB & 0xfffff;
    }

    /**
     * The crossbow records where its owner sits in the world object list, so render can remove it
     * and later put it back. Fireball and catapult go straight to the checks. The rune summons at
     * once and returns true without MP or cooldown checks, even when no entity was found. Other
     * kinds return true and do nothing. A refusal sets the owner's bubble text and returns false.
     */
    public final boolean cast() {
        Game game = Game.getInstance();
        cells = game.getWorld().getObjects();
        int time = Game.getTick();
        switch (kind) {
            case CROSSBOW:
                // Scanning from the end means the last occurrence wins; if the owner is absent,
                // index keeps its earlier value.
                for (int j = cells.size() - 1; j >= 0; j--) {
                    GameObject cl = (GameObject) cells
                            .elementAt(j);
                    if (cl == owner) {
                        index = j;
                        break;
                    }
                }
                break;
            case CATAPULT:
            case FIREBALL:
                break;
            case RUNE:
                // The entity is placed 81920 world units above the owner, which is 80 after the >>
                // 10 shift used for drawing.
                GameObject mobile = game.getWorld().findEntity(5, 1);
                if (mobile != null) {
                    target = mobile;
                    ((Monster) target).setSummoner(this);
                    target.teleport(owner.getWorldX(), owner.getWorldY() - 81920);
                    target.stop();
                    lastTick = time;
                }
                return true;
            default:
                return true;
        }
        // MP is checked before the cooldown, so the MP message shows when both fail.
        if (owner.getMp() < (slotA & 0xfffff)) {
            owner.setBubbleText(Game.getText(188));
            return false;
        }
        if (time - lastTick < (slotB & 0xfffff)) {
            owner.setBubbleText(Game.getText(189));
            return false;
        }
        // lastTick moves only on success; pushing this as a modal, pausing screen hands each later
        // frame to render.
        lastTick = time;
        setModal(true);
        setPausing(true);
        game.pushScreen(this);
        return true;
    }

    /**
     * Writes the five slots in order A to E, and load reads them in the same order, so the two
     * must change together. A null stream does nothing. kind, tag and lastTick are not written, so
     * loaded slots take effect on a tower built with its kind.
     */
    public final void save(DataOutputStream out) throws IOException {
        if (out == null) {
            return;
        }
        try {
            out.writeInt(slotA);
            out.writeInt(slotB);
            out.writeInt(slotC);
            out.writeInt(slotD);
            out.writeInt(slotE);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * A stream holding fewer than five ints makes readInt throw part way, leaving the earlier
     * slots already replaced.
     */
    public final void load(DataInputStream in) throws IOException {
        if (in == null) {
            return;
        }
        try {
            slotA = in.readInt();
            slotB = in.readInt();
            slotC = in.readInt();
            slotD = in.readInt();
            slotE = in.readInt();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * The owner's position in cells, found by cast, used to remove and reinsert it during the
     * crossbow effect.
     */
    private int index;

    /**
     * The world object list fetched by cast; render reads and edits it, so cast must run before
     * this screen renders.
     */
    private Vector cells;

    /**
     * Phase 0 waits for the owner to reach state 3; phase 1 runs the effect; each kind resets it
     * to 0 when it closes.
     */
    private byte phase;

    /**
     * Frames spent in phase 1; the crossbow also uses its parity.
     */
    private int counter;

    /**
     * Ensures the flash or sound plays only once per effect.
     */
    private boolean started;

    /**
     * The last entity summoned; the crossbow finishes only once it is gone or in state 0.
     */
    private GameObject target;

    private static final int CROSSBOW = 0;

    private static final int FIREBALL = 1;

    private static final int CATAPULT = 2;

    private static final int RUNE = 10;

    public final void render(Graphics2 g) {
        Game game = Game.getInstance();
        World world = game
                .getWorld();
        Player player = game.getPlayer();
        switch (kind) {
            case CROSSBOW:
                // Until the owner reaches state 3, only kind 1, kind 5 and players are drawn, and
                // only players are updated, so the rest stays still while the screen pauses. State
                // 3 starts phase 1, stops pausing and blocking, and fires event 0.
                if (phase == 0) {
                    if (owner.getState() == 3) {
                        phase = 1;
                        // Removed before the draw loop, so the owner is already skipped in this
                        // frame.
                        cells.removeElementAt(index);
                        setPausing(false);
                        setModal(false);
                        fireEvent(0, this, new Integer(0));
                    }
                    for (int j = cells.size() - 1; j >= 0; j--) {
                        GameObject cl = (GameObject) cells
                                .elementAt(
                                        j);
                        if (cl.getKind() == 1 || cl.getKind() == 5
                                || cl instanceof Player) {
                            if (cl instanceof Player) {
                                cl.update();
                            }
                            cl.draw(g);
                        }
                    }
                } else if (phase == 1) {
                    // Centres the strike box on the owner raised by 80, the same offset the
                    // summons use.
                    int x1 = owner.getWorldX() >> 10, y1 = (owner.getWorldY() - 81920) >> 10;
                    // Example: owner at (100, 300) after the shift gives y1 220; with a slot E
                    // value of 60 the box runs from (40, 160) to (160, 280).
                    int[] area = new int[] {x1 - (slotE & 0xfffff),
                        y1 - (slotE & 0xfffff),
                        x1 + (slotE & 0xfffff),
                        y1 + (slotE & 0xfffff)};
                    // The post-increment compares the old value, so summons happen for counter 0
                    // to 14, 15 frames. counter keeps growing afterwards, which drives the counter
                    // % 2 below.
                    if (counter++ < 15) {
                        GameObject mobile;
                        if ((mobile = world.findEntity(5, 0)) != null) {
                            target = mobile;
                            ((Monster) target).setSummoner(this);
                            target.teleport(owner.getWorldX() + ((MathUtil.randomInt(slotE & 0xfffff) << 10)), owner.getWorldY()
                                    - 81920
                                    + ((MathUtil.randomInt(slotE & 0xfffff) << 10)));
                            target.stop();
                        }
                        // Plays the flash only on the first summoning frame; Flash.show ignores
                        // repeats anyway while it is on screen.
                        if (!started) {
                            Flash.show(0, 15);
                            started = true;
                        }
                    } else {
                        if (target == null || target.getState() == 0) {
                            // Math.min keeps the reinsert index in range if the list shrank during
                            // the effect.
                            cells.insertElementAt(owner, Math.min(index, cells.size()));
                            phase = 0;
                            counter = 0;
                            started = false;
                            close();
                            if (world != null) {
                                world.sendEvent(3, owner, new Long(0x11));
                            }
                        }
                    }
                    for (int j = cells.size() - 1; j >= 0; j--) {
                        GameObject cl = (GameObject) cells
                                .elementAt(j);
                        // Only living kind-1 objects not in mode 4 and not in state 0 or 1 are
                        // hit, and only when their screen box meets the strike box.
                        if (cl.getKind() == 1) {
                            if (cl.getHp() > 0) {
                                if (cl.getMode() != 4) {
                                    if (cl.getState() != 1 && cl.getState() != 0) {
                                        if (MathUtil.intersects(cl.getScreenBox(), area)) {
                                            // While a summoned target is alive, each object
                                            // interacts with the owner; after that, the owner
                                            // collides with it. The parity argument alternates
                                            // every frame.
                                            if (target == null || target.getState() == 0) {
                                                owner.collide(cl, this, counter % 2);
                                            } else {
                                                cl.interact(owner, counter % 2, 0, 0);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    GameCanvas canvas = Game
                            .getInstance().getCanvas();
                    // Converts the box from the >> 10 world scale to screen space by subtracting
                    // the camera.
                    int drawX = area[0] - (canvas.getCameraX() >> 10), drawY = area[1]
                            - (canvas.getCameraY() >> 10);
                    // The first test wins: tick 6 takes the first colour, tick 4 the second and
                    // tick 5 the third.
                    if (Game.getTick() % 3 == 0) {
                        g.setColor(0xff0000);
                    } else if (Game.getTick() % 2 == 0) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0xffcc33);
                    }
                    g.drawRoundRect(drawX, drawY, area[2] - area[0], area[3] - area[1], 10, 10);

                }
                player.drawHud(g);
                break;
            case FIREBALL:
                // Unlike the crossbow, the fireball stays pausing and modal and fires no event;
                // phase 1 lasts a single frame.
                if (phase == 0) {
                    if (owner.getState() == 3) {
                        phase = 1;
                    }
                    for (int j = cells.size() - 1; j >= 0; j--) {
                        GameObject cl = (GameObject) cells
                                .elementAt(
                                        j);
                        if (cl.getKind() == 1 || cl.getKind() == 5
                                || cl instanceof Player) {
                            if (cl instanceof Player) {
                                cl.update();
                            }
                            cl.draw(g);
                        }
                    }
                } else if (phase == 1) {
                    GameObject mobile;
                    // Summons through findEntity(5, 1) and places the entity as the rune does,
                    // then closes at once.
                    if ((mobile = world.findEntity(5, 1)) != null) {
                        target = mobile;
                        ((Monster) target).setSummoner(this);
                        target.teleport(owner.getWorldX(), owner.getWorldY() - 81920);
                        target.stop();
                    }
                    phase = 0;
                    counter = 0;
                    started = false;
                    close();
                }
                player.drawHud(g);
                break;
            case CATAPULT:
                if (phase == 0) {
                    // Entering phase 1 resets counter, stops pausing and blocking, and fires event
                    // 0 as the crossbow does.
                    if (owner.getState() == 3) {
                        phase = 1;
                        counter = 0;
                        setPausing(false);
                        setModal(false);
                        fireEvent(0, this, new Integer(0));
                    }
                    for (int j = cells.size() - 1; j >= 0; j--) {
                        GameObject cl = (GameObject) cells
                                .elementAt(
                                        j);
                        if (cl.getKind() == 1 || cl.getKind() == 5
                                || cl instanceof Player) {
                            if (cl instanceof Player) {
                                cl.update();
                            }
                            cl.draw(g);
                        }
                    }
                    // For the catapult the HUD is drawn only in phase 0.
                    player.drawHud(g);
                } else if (phase == 1) {
                    // The slot E value sets the number of spawn frames: a catapult at 0x100002 has
                    // value 2, so it spawns on two frames and closes on the third.
                    if (counter++ < (slotE & 0xfffff)) {
                        GameObject mobile;
                        if ((mobile = world
                                .findEntity(5, 2)) != null) {
                            target = mobile;
                            ((Monster) target).setSummoner(this);
                            // Each spawn is shifted sideways by randomInt(160) scaled << 10, at
                            // the owner's own height rather than raised.
                            target.teleport(owner.getWorldX() + ((MathUtil.randomInt(160) << 10)),
                                    owner.getWorldY());
                        }
                        if (!started) {
                            Effects.play();
                            started = true;
                        }
                    } else {
                        phase = 0;
                        counter = 0;
                        started = false;
                        close();
                    }
                }
                break;
        }
    }

}
