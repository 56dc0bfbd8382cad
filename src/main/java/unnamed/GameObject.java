/*
 * Abstract base for world entities that move, fight and draw themselves, keeping position and
 * velocity in fixed point and combat stats that the setters clamp. Each tick, update sends a
 * pending sprite-frame event to the World, runs the subclass's updateAi and then advances the
 * frame. move applies velocity against the Terrain tile grid, where the low six bits of a tile
 * give its type and the top two bits choose a slope's direction. canCollideWith and collide turn
 * box overlap and hit-type rolls into an amount passed to the target's interact. draw renders the
 * sprite plus a rising damage number or speech bubble; setDamage or setBubbleText anchors each
 * one, and a shared step counter times it.
 */
package unnamed;

import java.util.Vector;

/**
 * Subclasses supply interact, updateAi, setAnimation and loadProps. The camera, world and terrain
 * are read through the Game singleton, so those must exist before move, draw or clampMove runs.
 */
public abstract class GameObject {
    // Positions and velocities are fixed-point values with 10 fractional bits.
    protected int worldX;
    protected int worldY;
    /**
     * Destination used by setTarget and reachedTarget while moveType is 4, in the same fixed-point
     * units as worldX.
     */
    protected int targetX;
    protected int targetY;
    /**
     * Direction bits: 4 is left and 8 is right in the low nibble, 16 is up and 32 is down in the
     * high nibble. applyMove masks with 240 or 15 to replace one nibble, getScreenBox treats bit 8
     * as facing right, and draw flips the sprite on bit 4.
     */
    protected byte flags;
    protected Animation sprite;
    protected int spriteId;
    protected short frame;
    protected int velocityX;
    protected int velocityY;
    /**
     * Per-tick speed caps: 13312 is 13 pixels a tick and 32768 is 32. setTarget and applyMove move
     * at these speeds, and boostSpeed raises both.
     */
    protected int maxSpeedX = 13312;
    protected int maxSpeedY = 32768;
    /**
     * Incremented by each jump in applyMove and zeroed by stop.
     */
    protected byte jumpCount;
    protected byte kind;
    protected byte mode;
    /**
     * At 0, update does nothing; at 0 or 1, draw skips the object and canCollideWith will not pick
     * it as a target. reset sets 0; activate and teleport set 1.
     */
    protected byte state;
    /**
     * 4 means moving toward the target; applyMoveType chooses what happens on landing for 0, 1, 2,
     * 3 and 5.
     */
    protected byte moveType;
    protected String label = "";
    protected int experience;
    protected short hp;
    protected short maxHp;
    protected short mp;
    protected short maxMp;
    protected byte level;
    protected short physicalAttack;
    protected short physicalDefense;
    protected short physicalCrit;
    protected short physicalToughness;
    protected short magicAttack;
    protected short magicDefense;
    protected short magicCrit;
    protected short magicToughness;
    /**
     * Stays -1 until setTeam assigns a team.
     */
    protected byte team = -1;
    /**
     * Cleared by canCollideWith when it falls back to a body-overlap hit on a Player.
     */
    protected byte collided;
    protected int count;
    /**
     * Game tick of the last hit this object took; collide ignores further hits for 10 ticks on a
     * Player and for 2 ticks on anything else.
     */
    private int lastHitTick;
    protected boolean solid = true;
    /**
     * When set, collide takes this object's hit roll from the owner instead.
     */
    protected GameObject owner;
    /**
     * Number floating above the object; draw zeroes it when its rise ends. setDamage and
     * setBubbleText each cancel the other.
     */
    private int damage;
    /**
     * Fixed-point anchor of the floating number or bubble, copied from the position at the start
     * and moved upward by draw.
     */
    private int startX;
    private int startY;
    /**
     * Number of draws since the floating text began; draw uses it to time the rise and the
     * removal.
     */
    private int stepCount;
    private String bubbleText;
    /**
     * Five 8-bit weights: byte k-1, counting from the low end, weights hit type k in rollHitType.
     */
    protected long colorBits;
    /**
     * Order in which rollHitType adds up the hit types' weights.
     */
    protected byte[] order = new byte[]{1, 2, 3, 4, 5};
    protected short skillPoints;
    /**
     * Created on the first addAttachment, with room for two and growth by two.
     */
    protected Vector attachments;
    /**
     * Base index into the system digit sprites; digit n is drawn as fontId + n, so 10, 20 and 30
     * select sprites 10-19, 20-29 and 30-39.
     */
    private byte fontId;
    /**
     * Optional second sprite drawn over the main one with the same sprite id, frame and flip.
     */
    protected Animation overlaySprite;
    /**
     * Armed by awaitFrameEvent and cleared once update sends the frame event.
     */
    private boolean frameEventPending;

    public final void setPositionAndFlags(int x, int y, byte flags) {
        this.worldX = x;
        this.worldY = y;
        this.flags = flags;
    }

    public final void setTeam(byte team) {
        this.team = team;
    }

    public final String getLabel() {
        return this.label;
    }

    public final void setLabel(String text) {
        this.label = text;
    }

    public final short getHp() {
        return this.hp;
    }

    /**
     * Clamps to 0..maxHp: with maxHp 100, setHp(150) stores 100 and setHp(-5) stores 0.
     */
    public final void setHp(int v) {
        this.hp = (short)(v > this.maxHp ? this.maxHp : (v < 0 ? 0 : v));
    }

    public final short getMp() {
        return this.mp;
    }

    /**
     * Same clamping as setHp, against maxMp.
     */
    public final void setMp(int v) {
        this.mp = (short)(v > this.maxMp ? this.maxMp : (v < 0 ? 0 : v));
    }

    public final short getMaxHp() {
        return this.maxHp;
    }

    /**
     * Negative values become 0, and hp is cut down to the new maximum when it exceeds it; raising
     * the maximum leaves hp unchanged.
     */
    public final void setMaxHp(int v) {
        this.maxHp = (short)(v < 0 ? 0 : v);
        if (this.hp > v) {
            this.hp = this.maxHp;
        }
    }

    public final short getMaxMp() {
        return this.maxMp;
    }

    /**
     * Same rule as setMaxHp, applied to mp.
     */
    public final void setMaxMp(int v) {
        this.maxMp = (short)(v < 0 ? 0 : v);
        if (this.mp > v) {
            this.mp = this.maxMp;
        }
    }

    public final short getMagicDefense() {
        return this.magicDefense;
    }

    /**
     * This and the other stat setters below turn negatives into 0 and keep no upper limit.
     */
    public final void setMagicDefense(short v) {
        this.magicDefense = v < 0 ? 0 : v;
    }

    public final short getMagicAttack() {
        return this.magicAttack;
    }

    public final void setMagicAttack(short v) {
        this.magicAttack = v < 0 ? 0 : v;
    }

    public final short getMagicToughness() {
        return this.magicToughness;
    }

    public final void setMagicToughness(short v) {
        this.magicToughness = v < 0 ? 0 : v;
    }

    public final short getMagicCrit() {
        return this.magicCrit;
    }

    public final void setMagicCrit(short v) {
        this.magicCrit = v < 0 ? 0 : v;
    }

    public final short getPhysicalCrit() {
        return this.physicalCrit;
    }

    public final void setPhysicalCrit(short v) {
        this.physicalCrit = v < 0 ? 0 : v;
    }

    public final short getPhysicalDefense() {
        return this.physicalDefense;
    }

    public final void setPhysicalDefense(short v) {
        this.physicalDefense = v < 0 ? 0 : v;
    }

    public final short getPhysicalAttack() {
        return this.physicalAttack;
    }

    public final void setPhysicalAttack(short v) {
        this.physicalAttack = v < 0 ? 0 : v;
    }

    public final short getPhysicalToughness() {
        return this.physicalToughness;
    }

    public final void setPhysicalToughness(short v) {
        this.physicalToughness = v < 0 ? 0 : v;
    }

    public final byte getKind() {
        return this.kind;
    }

    public final byte getMode() {
        return this.mode;
    }

    public final void setMode(byte v) {
        this.mode = v;
    }

    public final byte getFlags() {
        return this.flags;
    }

    public final byte getLevel() {
        return this.level;
    }

    public final void setFlags(byte v) {
        this.flags = v;
    }

    public final int getWorldX() {
        return this.worldX;
    }

    public final int getWorldY() {
        return this.worldY;
    }

    public final int getSpriteId() {
        return this.spriteId;
    }

    /**
     * Needs sprite to be set; restarts at the new animation's first frame as given by
     * getFrameIndex(id, 0).
     */
    public final void setSpriteId(int id) {
        this.spriteId = id;
        this.frame = this.sprite.getFrameIndex(id, 0);
    }

    public final Animation getSprite() {
        return this.sprite;
    }

    public final void setSprite(Animation sprite) {
        this.sprite = sprite;
    }

    public final short getFrame() {
        return this.frame;
    }

    public final int getState() {
        return this.state;
    }

    // Sprite bounds in world pixels, mirrored when the object does not face right (flag 8).
    public final int[] getScreenBox() {
        // The bounds come relative to the origin as left, top, right, bottom in pixels. Facing
        // right they are shifted by the position; otherwise left and right are mirrored about x.
        // With bounds -5, -40, 10, 0 at x 100, facing right gives 95..110 and facing left gives
        // 90..105, while top and bottom become y-40 and y.
        int x = this.worldX >> 10;
        int y = this.worldY >> 10;
        int[] box = this.sprite.getBounds(this.spriteId, this.frame);
        if (box == null) {
            return null;
        }
        if ((this.flags & 8) != 0) {
            box[0] += x;
            box[1] += y;
            box[2] += x;
            box[3] += y;
        } else {
            int tmp = box[0];
            box[0] = x - box[2];
            box[1] += y;
            box[2] = x - tmp;
            box[3] += y;
        }
        return box;
    }

    /**
     * Arms a one-shot event: the next update whose current frame carries an event sends World
     * event 11 with the sprite id.
     */
    public final void awaitFrameEvent(boolean b) {
        this.frameEventPending = true;
    }

    /**
     * Picks a hit type from the tick rather than a random source, so with the same weights every
     * call in one tick gives the same result. (tick*200/100)%200 is 2*tick mod 200, and halving
     * that gives 0..99: tick 137 gives 274 mod 200 = 74, so d = 37. Weights are summed in order
     * and the first type whose running total reaches d wins. With weights 50 and 30 for types 1
     * and 2, d 37 picks 1 and d 60 picks 2; if no total reaches d, the result is 1.
     */
    public final byte rollHitType() {
        int tick = (Game.getTick() * 200 / 100) % 200;
        int d = tick * 100 / 200;
        int cur = 0;
        for (int i = 0; i < 5; ++i) {
            switch (this.order[i]) {
                case 1: {
                    cur += (int)(this.colorBits & 255L);
                    break;
                }
                case 2: {
                    cur += (int)(this.colorBits >> 8 & 255L);
                    break;
                }
                case 3: {
                    cur += (int)(this.colorBits >> 16 & 255L);
                    break;
                }
                case 4: {
                    cur += (int)(this.colorBits >> 24 & 255L);
                    break;
                }
                case 5: {
                    cur += (int)(this.colorBits >> 32 & 255L);
                }
            }
            if (d <= cur) {
                return this.order[i];
            }
        }
        return 1;
    }

    /**
     * Counts only the non-null entries; returns 0 when nothing was ever added.
     */
    public final int countAttachments() {
        int n = 0;
        if (this.attachments != null) {
            for (int i = 0; i < this.attachments.size(); ++i) {
                Tower e = (Tower)this.attachments.elementAt(i);
                if (e == null) continue;
                ++n;
            }
        }
        return n;
    }

    /**
     * Returns the first attachment whose kind equals type, or null when none matches or the list
     * was never created.
     */
    public final Tower getAttachment(int type) {
        if (this.attachments == null) {
            return null;
        }
        for (int i = 0; i < this.attachments.size(); ++i) {
            Tower e = (Tower)this.attachments.elementAt(i);
            if (e.getKind() != type) continue;
            return e;
        }
        return null;
    }

    /**
     * Sets the attachment's owner to this object before adding it; nothing prevents adding the
     * same attachment twice.
     */
    public final void addAttachment(Tower att) {
        if (this.attachments == null) {
            this.attachments = new Vector(2, 2);
        }
        att.setOwner(this);
        this.attachments.addElement(att);
    }

    public final short getSkillPoints() {
        return this.skillPoints;
    }

    public final void setSkillPoints(short d) {
        this.skillPoints = d;
    }

    public final Vector getAttachments() {
        return this.attachments;
    }

    /**
     * Camera x that puts this object 160 pixels from the left edge, never below 0: pixel x 100
     * gives 0, and pixel x 500 gives 340 in fixed point.
     */
    public final int getCameraClampX() {
        int x = this.worldX >> 10;
        return x < 160 ? 0 : x - 160 << 10;
    }

    /**
     * Same as getCameraClampX for y, with a 180-pixel offset.
     */
    public final int getCameraClampY() {
        int y = this.worldY >> 10;
        return y < 180 ? 0 : y - 180 << 10;
    }

    public final void draw(Graphics2 g) {
        // Screen position in whole pixels relative to the canvas camera.
        int x = this.worldX - Game.getInstance().getCanvas().getCameraX() >> 10;
        int y = this.worldY - Game.getInstance().getCanvas().getCameraY() >> 10;
        if (this.state == 0 || this.state == 1) {
            return;
        }
        // Skips objects whose screen position lies outside x -160..480 or y -160..400.
        if (x < -160 || x > 480 || y < -160 || y > 400) {
            return;
        }
        this.sprite.draw(g, x, y, this.spriteId, this.frame, 0, (this.flags & 4) != 0);
        if (this.overlaySprite != null) {
            this.overlaySprite.draw(g, x, y, this.spriteId, this.frame, 0, (this.flags & 4) != 0);
        }
        // Players draw no label; other objects draw theirs two pixels below the origin.
        if (!(this instanceof Player) && this.label != null) {
            TextRenderer.drawText(g, this.label, x, y + 2, 17494363886038057L, 1);
        }
        // A bubble takes precedence over a damage number; it rises 6 pixels per draw and is
        // cleared on its tenth draw.
        if (this.bubbleText != null) {
            x = this.startX - Game.getInstance().getCanvas().getCameraX() >> 10;
            y = (this.startY - Game.getInstance().getCanvas().getCameraY() >> 10) - TextRenderer.lineHeight;
            TextRenderer.drawText(g, this.bubbleText, x, y, 17494363886038057L, 1);
            this.startY -= 6144;
            if (this.stepCount > 8) {
                this.bubbleText = null;
            }
            ++this.stepCount;
        } else if (this.damage != 0) {
            int i;
            // Digit spacing h depends on the font: 14 for font 10, 19 for font 20 and 22 for font
            // 30.
            FontRenderer d = Game.getInstance().getPlayer().getSystemSprites();
            int h = 14;
            if (this.fontId == 30) {
                h = 22;
            } else if (this.fontId == 20) {
                h = 19;
            }
            // Horizontal offsets for ones, tens, hundreds and thousands, centring the number on x.
            // With h 14 and damage 235 the offsets are 7, -7, -21, so the hundreds digit goes at
            // x-21, the tens at x-7 and the ones at x+7. Unary minus binds before the shift, so -h
            // >> 1 is -7.
            byte[] dx = this.damage >= 1000 ? new byte[]{(byte)h, 0, (byte)(- h), (byte)(- h * 2)} : (this.damage >= 100 ? new byte[]{(byte)(h >> 1), (byte)(- h >> 1), (byte)(- h * 3 >> 1)} : (this.damage >= 10 ? new byte[]{0, (byte)(- h)} : new byte[]{(byte)(- h >> 1)}));
            boolean f = false;
            x = this.startX - Game.getInstance().getCanvas().getCameraX() >> 10;
            y = this.startY - Game.getInstance().getCanvas().getCameraY() >> 10;
            // Thousands are capped at 9, so 12345 shows as 9345.
            if ((i = this.damage / 1000) > 9) {
                i = 9;
            }
            if (i != 0) {
                d.draw(g, x + dx[3], y, this.fontId + i, 0);
                f = true;
            }
            // Leading zeros are skipped: f records that a higher digit was drawn, so 1005 draws
            // all four digits and 105 draws three.
            if ((i = this.damage / 100 % 10) != 0 || f) {
                d.draw(g, x + dx[2], y, this.fontId + i, 0);
                f = true;
            }
            if ((i = this.damage / 10 % 10) != 0 || f) {
                d.draw(g, x + dx[1], y, this.fontId + i, 0);
            }
            i = this.damage % 10;
            d.draw(g, x + dx[0], y, this.fontId + i, 0);
            // The first draw lifts the number 20 pixels and the second holds it, unless the font
            // is already 10. From the third draw on, or from the second for font 10, the font
            // switches to 10 and the number rises 6 pixels per draw. The ninth draw clears it.
            ++this.stepCount;
            if (this.stepCount == 1) {
                this.startY -= 20480;
            } else if (this.stepCount >= 3 || this.fontId == 10) {
                this.fontId = 10;
                this.startY -= 6144;
                if (this.stepCount > 8) {
                    this.damage = 0;
                }
            }
        }
    }

    /**
     * Source 2 selects font 30, source 1 font 20 and anything else font 10; the number starts 80
     * pixels (81920 in fixed point) above the origin.
     */
    public final void setDamage(int d, int source) {
        this.bubbleText = null;
        this.damage = d;
        this.fontId = (byte)(source == 2 ? 30 : (source == 1 ? 20 : 10));
        this.stepCount = 0;
        this.startX = this.worldX;
        this.startY = this.worldY - 81920;
    }

    /**
     * Null or blank text is ignored and leaves any current number or bubble alone; otherwise the
     * bubble replaces the damage number and starts 80 pixels above the origin.
     */
    public final void setBubbleText(String s) {
        if (s == null || s.trim().equals("")) {
            return;
        }
        this.bubbleText = s;
        this.damage = 0;
        this.stepCount = 0;
        this.startX = this.worldX;
        this.startY = this.worldY - 81920;
    }

    /**
     * The frame event is tested on the current frame before updateAi can change the animation, and
     * the frame advances only after the AI has run.
     */
    public void update() {
        if (this.state == 0) {
            return;
        }
        if (this.frameEventPending && this.sprite.hasEvent(this.spriteId, this.frame)) {
            World w = Game.getInstance().getWorld();
            w.sendEvent(11, this, new Long(this.spriteId));
            this.frameEventPending = false;
        }
        this.updateAi();
        this.frame = this.sprite.nextFrame(this.spriteId, this.frame);
    }

    /**
     * Restores full hp and mp and deactivates the object; objects of kind 1 whose mode is not 1
     * are also removed from the world's object list.
     */
    public final void reset() {
        this.worldX = 0;
        this.worldY = 0;
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        this.state = 0;
        if (this.kind == 1 && this.mode != 1) {
            World w = Game.getInstance().getWorld();
            w.getObjects().removeElement(this);
        }
    }

    public final void activate() {
        this.state = 1;
    }

    /**
     * Only a moveType 4 move can end here. The axis with the larger speed decides arrival:
     * reaching or passing the target on that axis returns true. When less than one step remains,
     * the velocity is shortened so the next move lands exactly: with 5000 units left and velocityX
     * 13312, velocityX becomes 5000. A solid object moving mostly sideways also counts as arrived
     * when clampMove allows it no movement.
     */
    public final boolean reachedTarget() {
        if (this.moveType != 4) {
            return false;
        }
        if (Math.abs(this.velocityX) > Math.abs(this.velocityY)) {
            if (this.solid && this.clampMove(this.velocityX, this.velocityY) == 0) {
                return true;
            }
            if (this.velocityX > 0) {
                if (this.worldX >= this.targetX) {
                    return true;
                }
                if (this.targetX - this.worldX < this.velocityX) {
                    this.velocityX = this.targetX - this.worldX;
                    // A solid object returns after shortening x; a non-solid one falls through to
                    // also aim velocityY at the target's y.
                    if (this.solid) {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                if (this.worldX <= this.targetX) {
                    return true;
                }
                if (this.worldX - this.targetX < -this.velocityX) {
                    this.velocityX = this.targetX - this.worldX;
                    if (this.solid) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        } else {
            // Moving mostly vertically, a solid object with no vertical speed counts as arrived.
            if (this.solid && this.velocityY == 0) {
                return true;
            }
            if (this.velocityY > 0) {
                if (this.worldY >= this.targetY) {
                    return true;
                }
                if (this.targetY - this.worldY < this.velocityY) {
                    // A non-solid object flies straight, so its last step also aims x exactly at
                    // the target.
                    if (!this.solid) {
                        this.velocityX = this.targetX - this.worldX;
                    }
                    this.velocityY = this.targetY - this.worldY;
                }
                return false;
            } else {
                if (this.worldY <= this.targetY) {
                    return true;
                }
                if (this.worldY - this.targetY < -this.velocityY) {
                    if (!this.solid) {
                        this.velocityX = this.targetX - this.worldX;
                    }
                } else {
                    return false;
                }
            }
        }
        // Reached from the sideways branch of a non-solid object and from the last step of an
        // upward move, aiming that vertical step at the target.
        this.velocityY = this.targetY - this.worldY;
        return false;
    }

    /**
     * Raises both speed caps to 20 pixels a tick.
     */
    public final void boostSpeed(int overrideX, int overrideY) {
        this.maxSpeedX = 20480;
        this.maxSpeedY = 20480;
    }

    /**
     * Starts a straight-line move. When the object is already at the target, a one-unit velocity
     * along its facing keeps move from returning early, so the move can still end through
     * reachedTarget.
     */
    public final void setTarget(int x, int y) {
        this.targetX = x;
        this.targetY = y;
        if (x == this.worldX && y == this.worldY) {
            this.velocityX = (this.flags & 4) != 0 ? -1 : 1;
            this.moveType = 4;
            this.setAnimation(4);
            return;
        }
        // The longer axis moves at full speed and the other is scaled to keep a straight line; the
        // product is formed in long so it does not overflow before the division. A target 100
        // pixels right and 50 down (102400, 51200) gives velocityX 13312 and velocityY
        // 13312*51200/102400 = 6656.
        if (Math.abs(x - this.worldX) > Math.abs(y - this.worldY)) {
            this.velocityX = x < this.worldX ? -this.maxSpeedX : this.maxSpeedX;
            this.velocityY = (int)((long)this.maxSpeedX * (long)(y - this.worldY) / (long)Math.abs(x - this.worldX));
        } else {
            this.velocityY = y < this.worldY ? -this.maxSpeedY : this.maxSpeedY;
            this.velocityX = (int)((long)this.maxSpeedY * (long)(x - this.worldX) / (long)Math.abs(y - this.worldY));
        }
        // The facing and vertical direction bits are rebuilt from the new velocity, replacing all
        // other flag bits.
        this.flags = (byte)(this.velocityX < 0 ? 4 : 8);
        this.flags = (byte)(this.flags | (this.velocityY < 0 ? 16 : 32));
        this.moveType = 4;
        this.setAnimation(4);
    }

    /**
     * Direction codes match the flag bits. 4 (left) and 8 (right) keep the vertical nibble and set
     * horizontal speed; 16 jumps straight up; 20 and 24 jump diagonally and overwrite every flag;
     * 32 drops down through the floor.
     */
    public final void applyMove(int dir) {
        switch (dir) {
            case 4: {
                this.flags &= 240;
                this.flags = (byte)(this.flags | 4);
                this.velocityX = -this.maxSpeedX;
                break;
            }
            case 8: {
                this.flags &= 240;
                this.flags = (byte)(this.flags | 8);
                this.velocityX = this.maxSpeedX;
                break;
            }
            case 16: {
                this.flags &= 15;
                this.flags = (byte)(this.flags | 16);
                ++this.jumpCount;
                this.velocityX = 0;
                this.velocityY = -this.maxSpeedY;
                break;
            }
            case 20: {
                this.flags = (byte) 20;
                this.velocityX = -this.maxSpeedX;
                this.velocityY = -this.maxSpeedY;
                ++this.jumpCount;
                break;
            }
            case 24: {
                this.flags = (byte) 24;
                ++this.jumpCount;
                this.velocityX = this.maxSpeedX;
                this.velocityY = -this.maxSpeedY;
                break;
            }
            case 32: {
                // Only when every tile under the feet is type 1 does the object shift down one
                // tile height and start falling; otherwise code 32 does nothing.
                if (this.isFree(1)) {
                    Terrain map = Game.getInstance().getWorld().getTerrain();
                    this.worldY += map.getTileHeight() << 10;
                    this.resetVerticalSpeed();
                    break;
                }
            }
        }
    }

    /**
     * Sets raw velocity and move type, as in the bounce in applyMoveType, and plays animation 14.
     */
    public final void setVelocity(int dx, int dy, int type) {
        this.velocityX = dx;
        this.velocityY = dy;
        this.moveType = (byte)type;
        this.setAnimation(14);
    }

    /**
     * Starts a fall at 1 pixel a tick (1024); an object in state 9 keeps its current animation.
     */
    public final void resetVerticalSpeed() {
        this.velocityY = 1024;
        if (this.state != 9) {
            this.setAnimation(5);
        }
    }

    /**
     * Places and activates the object, then runs the landing logic for its current move type.
     */
    public final void teleport(int x, int y) {
        this.state = 1;
        this.setPositionAndFlags(x, y, this.flags);
        this.applyMoveType();
    }

    /**
     * Clears all motion and the jump count and plays animation 3.
     */
    public void stop() {
        this.velocityX = 0;
        this.velocityY = 0;
        this.jumpCount = 0;
        this.moveType = 0;
        this.setAnimation(3);
    }

    /**
     * Called by move on landing and by teleport. Types 0 and 3 play animation 2; type 1 bounces up
     * at 16 pixels a tick as type 2; type 2 plays animation 16; type 5 clears all effects and then
     * plays animation 2. Type 4 and any other value do nothing.
     */
    public void applyMoveType() {
        switch (this.moveType) {
            case 0:
            case 3: {
                this.setAnimation(2);
                break;
            }
            case 1: {
                this.setVelocity(this.velocityX, -16384, 2);
                break;
            }
            case 2: {
                this.setAnimation(16);
                break;
            }
            case 5: {
                Effects.clearAll();
                this.setAnimation(2);
            }
        }
    }

    public abstract void interact(GameObject attacker, int type, int amount, int effect);

    public abstract void updateAi();

    public abstract void setAnimation(int anim);

    public abstract void loadProps(DataNode props, DataNode drops);

    public void attack() {
        this.setAnimation(9);
    }

    /**
     * True when this object's hit box overlaps other's body box, with this object as the attacker.
     * Both objects must be alive, and the target must be a different object of kind 1 or a Player,
     * in a state other than 0, 1 or 12, whose own hit roll is not 4. A Player target is also hit
     * when the two body boxes overlap, which clears collided.
     */
    public final boolean canCollideWith(GameObject other) {
        if (this == other) {
            return false;
        }
        if (other.hp <= 0 || this.hp <= 0) {
            return false;
        }
        if (other.kind != 1 && !(other instanceof Player)) {
            return false;
        }
        if (other.state == 12 || other.state == 0 || other.state == 1) {
            return false;
        }
        if (other.rollHitType() == 4) {
            return false;
        }
        int[] a = other.getScreenBox();
        int x = this.worldX >> 10;
        int y = this.worldY >> 10;
        // The hit box is placed with the same mirroring rule as getScreenBox.
        int[] b = this.sprite.getHitBounds(this.spriteId, this.frame);
        if (b != null) {
            if ((this.flags & 8) != 0) {
                b[0] += x;
                b[1] += y;
                b[2] += x;
                b[3] += y;
            } else {
                int tmp = b[0];
                b[0] = x - b[2];
                b[1] += y;
                b[2] = x - tmp;
                b[3] += y;
            }
        }
        if (MathUtil.intersects(a, b)) {
            return true;
        }
        if (other instanceof Player && MathUtil.intersects(other.getScreenBox(), this.getScreenBox())) {
            this.collided = 0;
            return true;
        }
        return false;
    }

    /**
     * Applies one hit from this object to u, adding e's getSlotC and getSlotD values to the
     * physical and magic parts when e is given.
     */
    public final void collide(GameObject u, Tower e, int type) {
        int dx;
        int dy;
        int tick = Game.getTick();
        if (u instanceof Player) {
            // A Player is ignored within 10 ticks of its last hit, and also while in state 13 when
            // the two objects' low flag bits together are exactly 4 and 8; anything else is
            // ignored within 2 ticks.
            if (tick - u.lastHitTick < 10 || u.state == 13 && ((this.flags | u.flags) & 0xF) == 12) {
                return;
            }
        } else if (tick - u.lastHitTick < 2) {
            return;
        }
        // The cooldown starts even when the hit deals nothing.
        u.lastHitTick = tick;
        // Worked example: physical 30 against defence 10 gives 20, and magic 5 against 8 gives 0.
        // A roll of 2 with crit 12 against toughness 4 adds 8, making 28, and a target roll of 3
        // doubles that to 56. randomUpTo(5) is added last. A roll of 5 also adds the crit terms
        // but then multiplies both parts by 5.
        int d = (dx = this.physicalAttack - u.physicalDefense + (e != null ? e.getSlotC() : 0)) < 0 ? 0 : dx;
        int h = (dy = this.magicAttack - u.magicDefense + (e != null ? e.getSlotD() : 0)) < 0 ? 0 : dy;
        byte c = this.rollHitType();
        if (this.owner != null) {
            c = this.owner.rollHitType();
        }
        byte d2 = u.rollHitType();
        if (c == 2 || c == 5) {
            int r;
            dx = (r = this.physicalCrit - u.physicalToughness) < 0 ? 0 : r;
            dy = (r = this.magicCrit - u.magicToughness) < 0 ? 0 : r;
            d += dx;
            h += dy;
        }
        if (c == 5) {
            d *= 5;
            h *= 5;
        }
        if (d2 == 3) {
            d <<= 1;
            h <<= 1;
        }
        // Effect passed to interact: 0 for a normal hit, 1 for a critical roll, and 2 for a
        // critical roll against a target roll of 3.
        c = (c == 2 || c == 5) ? (byte)(d2 == 3 ? 2 : 1) : 0;
        u.interact(this, type, d + h + MathUtil.randomUpTo(5), c);
    }

    public final void setLevel(byte v) {
        this.level = v;
    }

    public final boolean isSolid() {
        return this.solid;
    }

    /**
     * There are three cases. Non-solid objects move freely unless in state 14. A solid object with
     * no vertical speed walks and follows slopes. Otherwise the object sweeps the tiles along its
     * vertical path and gravity applies. After moving, a world in state 2 checks reachedTarget,
     * and a living Player checks for exits.
     */
    public final void move() {
        if (this.velocityX == 0 && this.velocityY == 0) {
            return;
        }
        // Leaving this block early skips the gravity step after landing or hitting a ceiling.
        settle: {
            if (!this.solid && this.state != 14) {
                this.worldX += this.velocityX;
                this.worldY += this.velocityY;
            } else if (this.velocityY == 0) {
                // Horizontal step after walls and the scroll lock are applied; the rest of this
                // branch keeps the feet on the ground along type 2 slope tiles.
                int maxMove = this.clampMove(this.velocityX, 0);
                if (maxMove != 0) {
                    int dx = maxMove >> 10;
                    int[] coins = this.getScreenBox();
                    Terrain map = Game.getInstance().getWorld().getTerrain();
                    int d = this.worldY >> 10;
                    int type;
                    int[] foot;
                    // Chooses which bottom corner counts as the foot: normally the leading corner,
                    // but the trailing one when the tile ahead is empty or is a slope whose top
                    // bits match the direction of travel.
                    if (this.velocityX > 0) {
                        if (((type = map.getTile(coins[3] / map.getTileHeight(), (coins[2] + dx) / map.getTileWidth())) & 0x3F) == 2 && (type & 0xC0) != 0
                                || (type & 0x3F) == 0) {
                            foot = new int[]{coins[0] + dx, coins[3]};
                        } else {
                            foot = new int[]{coins[2] + dx, coins[3]};
                        }
                    } else if (((type = map.getTile(coins[3] / map.getTileHeight(), (coins[0] + dx) / map.getTileWidth())) & 0x3F) == 2 && (type & 0xC0) == 0
                            || (type & 0x3F) == 0) {
                        foot = new int[]{coins[2] + dx, coins[3]};
                    } else {
                        foot = new int[]{coins[0] + dx, coins[3]};
                    }
                    // Looks for a slope in the row above the foot, then the foot's own row, then
                    // the row below, and sets worldY so the box bottom sits on the slope's
                    // surface; d - foot[1] is the origin's offset from the feet. With 16-pixel
                    // tiles, j 10 and the foot 4 pixels into the tile, a slope with top bits set
                    // gives a surface at 160 - 12 = 148, and one without gives 160 - 1 - 4 = 155.
                    int j = foot[1] / map.getTileHeight();
                    int i = foot[0] / map.getTileWidth();
                    this.worldX += dx << 10;
                    type = map.getTile(j - 1, i);
                    if (2 == (type & 0x3F)) {
                        if ((type & 0xC0) != 0) {
                            this.worldY = d - foot[1] + (j * map.getTileHeight() - (map.getTileWidth() - foot[0] % map.getTileWidth()));
                        } else {
                            this.worldY = d - foot[1] + (j * map.getTileHeight() - 1 - foot[0] % map.getTileWidth());
                        }
                        this.worldY <<= 10;
                    } else if (2 == ((type = map.getTile(j, i)) & 0x3F)) {
                        if ((type & 0xC0) != 0) {
                            this.worldY = d - foot[1] + ((j + 1) * map.getTileHeight() - (map.getTileWidth() - foot[0] % map.getTileWidth()));
                        } else {
                            this.worldY = d - foot[1] + ((j + 1) * map.getTileHeight() - 1 - foot[0] % map.getTileWidth());
                        }
                        this.worldY <<= 10;
                    } else if ((type & 0x3F) == 0) {
                        type = map.getTile(j + 1, i);
                        if (2 == (type & 0x3F)) {
                            if ((type & 0xC0) != 0) {
                                this.worldY = d - foot[1] + ((j + 2) * map.getTileHeight() - (map.getTileWidth() - foot[0] % map.getTileWidth()));
                            } else {
                                this.worldY = d - foot[1] + ((j + 2) * map.getTileHeight() - 1 - foot[0] % map.getTileWidth());
                            }
                            this.worldY <<= 10;
                        } else {
                            // Over an empty tile with no slope below it, the origin snaps to the
                            // top of the row below the foot.
                            this.worldY = (j + 1) * map.getTileHeight() << 10;
                        }
                    }
                }
                // If nothing lies under any column of the feet, the object starts to fall.
                if (this.isFree(0)) {
                    this.resetVerticalSpeed();
                }
            } else {
                // Airborne: the horizontal step comes first, then the rows crossed by this tick's
                // vertical step are scanned column by column across the box.
                int oldVelocityY = this.velocityY;
                Terrain map = Game.getInstance().getWorld().getTerrain();
                int dx = this.clampMove(this.velocityX, this.velocityY);
                this.worldX += dx;
                int cy = this.worldY >> 10;
                int dy = this.velocityY >> 10;
                int[] coins = this.getScreenBox();
                int minCol = coins[0] / map.getTileWidth();
                int maxCol = coins[2] / map.getTileWidth();
                // When falling, a type 5 or 1 tile lands the object on the row's top. A type 2
                // slope lands it on the slope's surface, measured at the left corner when the
                // slope's top bits are set and at the right corner otherwise. Landing runs
                // applyMoveType and skips gravity.
                if (dy > 0) {
                    int from = coins[3] / map.getTileHeight();
                    int to = (coins[3] + dy) / map.getTileHeight();
                    for (int y = from; y <= to; ++y) {
                        for (int x = minCol; x <= maxCol; ++x) {
                            int type = map.getTile(y, x);
                            if ((type & 0x3F) == 5 || (type & 0x3F) == 1) {
                                this.worldY = y * map.getTileHeight() << 10;
                                this.applyMoveType();
                                break settle;
                            }
                            if ((type & 0x3F) == 2) {
                                if ((type & 0xC0) != 0) {
                                    this.worldY = cy - coins[3] + ((y + 1) * map.getTileHeight() - (map.getTileWidth() - coins[0] % map.getTileWidth()));
                                    this.worldY <<= 10;
                                } else {
                                    this.worldY = cy - coins[3] + ((y + 1) * map.getTileHeight() - 1 - coins[2] % map.getTileWidth());
                                    this.worldY <<= 10;
                                }
                                this.applyMoveType();
                                break settle;
                            }
                        }
                    }
                } else {
                    // When rising, type 1 tiles let the object pass from below; any other nonzero
                    // type stops it under that row and starts the fall. t is the gap between the
                    // head and the row's bottom, and the object moves up by it only when it is
                    // positive.
                    int from = coins[1] / map.getTileHeight();
                    int to = (coins[1] + dy) / map.getTileHeight();
                    for (int y = from; y >= to; --y) {
                        for (int x = minCol; x <= maxCol; ++x) {
                            int type = map.getTile(y, x) & 0x3F;
                            if (type != 0 && type != 1) {
                                int t = coins[1] - (y + 1) * map.getTileHeight();
                                this.worldY = (t > 0 ? cy - t : cy) << 10;
                                this.resetVerticalSpeed();
                                break settle;
                            }
                        }
                    }
                }
                // Gravity adds 10 pixels a tick, capped at 32. Crossing the apex resets the fall
                // speed to 1 pixel a tick: from -16384 the speed goes to -6144, then to 4096,
                // which is caught and set to 1024.
                this.worldY += this.velocityY;
                this.velocityY += 10240;
                this.velocityY = this.velocityY > 32768 ? 32768 : this.velocityY;
                if (oldVelocityY < 0 && this.velocityY >= 0) {
                    this.resetVerticalSpeed();
                }
            }
        }
        // With no world, the target and exit checks are skipped.
        World w = Game.getInstance().getWorld();
        if (w != null) {
            // Reaching the target stops the object and sends event 7 only while the world is in
            // state 2.
            if (w.getState() == 2 && this.reachedTarget()) {
                this.stop();
                w.sendEvent(7, this, null);
            }
            if (this instanceof Player && this.hp > 0) {
                w.checkExits(this.getScreenBox());
            }
        }
    }

    /**
     * Returns the allowed horizontal move in fixed point, rounded to whole pixels, and 0 when dx
     * is 0. The shift rounds toward negative infinity, so -500 becomes -1 pixel while 500 becomes
     * 0. Without a box, dx passes through unclamped.
     */
    protected final int clampMove(int dx, int dy) {
        if (dx == 0) {
            return 0;
        }
        dx >>= 10;
        dy >>= 10;
        GameCanvas midlet = Game.getInstance().getCanvas();
        Terrain map = Game.getInstance().getWorld().getTerrain();
        int sx = midlet.getCameraX() >> 10;
        int[] coins = this.getScreenBox();
        if (coins != null) {
            if (dx > 0) {
                // A type 5 tile ahead, in the rows the box covers after dy, stops the object one
                // pixel short of that tile: with 16-pixel tiles, right edge 30 and dx 13, 43/16 =
                // 2 gives 32 - 30 - 1 = 1.
                if (GameObject.blockedAt(coins[2] + dx, coins[1] + dy, coins[3] + dy - 1)) {
                    dx = (coins[2] + dx) / map.getTileWidth() * map.getTileWidth() - coins[2] - 1;
                }
                // With scrolling locked, the object stays inside the 320 pixels starting at the
                // camera's x.
                if (midlet.isScrollLocked() && coins[2] + dx >= sx + 320) {
                    dx = sx + 320 - coins[2];
                }
            } else {
                // Moving left, a blocked point at or left of 0 stops the box at x 0; otherwise the
                // box stops flush with the blocking tile's right edge: left 40 and dx -13 give
                // (27/16 + 1)*16 - 40 = -8.
                if (GameObject.blockedAt(coins[0] + dx, coins[1] + dy, coins[3] + dy - 1)) {
                    if (coins[0] + dx <= 0) {
                        dx = - coins[0];
                    } else {
                        dx = (coins[0] + dx) / map.getTileWidth() + 1;
                        dx *= map.getTileWidth();
                        dx -= coins[0];
                    }
                }
                if (midlet.isScrollLocked() && coins[0] + dx <= sx) {
                    dx = sx - coins[0];
                }
            }
        }
        return dx << 10;
    }

    /**
     * True for a negative x, or when any type 5 tile lies in column px in rows py1 through py2 -
     * 1.
     */
    private static boolean blockedAt(int px, int py1, int py2) {
        if (px < 0) {
            return true;
        }
        Terrain map = Game.getInstance().getWorld().getTerrain();
        int x = px / map.getTileWidth();
        int fromY = py1 / map.getTileHeight();
        int toY = (py2 - 1) / map.getTileHeight();
        for (int y = fromY; y <= toY; ++y) {
            int t = map.getTile(y, x);
            if ((t & 0x3F) == 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when every tile in the row holding the box bottom, across the box's columns, has type
     * id; a missing box counts as free. move calls it with 0 to detect empty ground, and applyMove
     * calls it with 1 before dropping through.
     */
    protected final boolean isFree(int id) {
        int[] coins = this.getScreenBox();
        if (coins == null) {
            return true;
        }
        Terrain map = Game.getInstance().getWorld().getTerrain();
        int n = coins[0] / map.getTileWidth();
        int maxCoin = coins[2] / map.getTileWidth();
        int y = coins[3] / map.getTileHeight();
        for (int x = n; x <= maxCoin; ++x) {
            int type = map.getTile(y, x);
            if ((type & 0x3F) == id) continue;
            return false;
        }
        return true;
    }

    /**
     * True when any tile in the row holding the box bottom, across the box's columns, is type 2; a
     * missing box gives false.
     */
    protected final boolean touchesType(int id) {
        int[] coins = this.getScreenBox();
        if (coins == null) {
            return false;
        }
        Terrain map = Game.getInstance().getWorld().getTerrain();
        int cx1 = coins[0] / map.getTileWidth();
        int cx2 = coins[2] / map.getTileWidth();
        int cy = coins[3] / map.getTileHeight();
        for (int x = cx1; x <= cx2; ++x) {
            int type = map.getTile(cy, x);
            if ((type & 0x3F) != 2) continue;
            return true;
        }
        return false;
    }

    /**
     * Moves one step along the current velocity, checks isFree(0) there, then restores the exact
     * position.
     */
    protected final boolean canMoveBy(int dx) {
        this.worldX += this.velocityX;
        this.worldY += this.velocityY;
        boolean free = this.isFree(0);
        this.worldX -= this.velocityX;
        this.worldY -= this.velocityY;
        return free;
    }
}
