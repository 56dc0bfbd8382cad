/*
 * Plays one of a set of black wipe, iris and fade effects over a 320 by 240 area, chosen by the
 * type byte. The constructor seeds amount and timer for the effects that shrink toward zero, while
 * the other types start both at 0 and grow toward the screen size. Each render call moves the
 * counters one step and draws that frame. It then calls close() once the counter that decides the
 * end passes its limit.
 */
package unnamed;

/**
 * Full-screen black wipe over a 320x240 screen; finishes itself once the effect has run out.
 */
public final class ScreenTransition extends BaseScreen implements ActionListener {
	/**
	 * Kind of wipe effect.
	 */
	private byte type;
	/**
	 * Creates a new <code>ScreenTransition</code> instance.
	 *
	 * @param t the wipe effect type
	 */
	public ScreenTransition(final byte t) {
		type = t;

		// Types not listed here, such as 5, 7, 9, 12, 14 and 20, keep amount and timer at 0, which
		// is where their growing effects begin.
		switch (type) {
		case 0:
			timer = 24;
			break;
		case 1:
			amount = 32;
			break;
		case 2:
			amount = MathUtil.isqrt(160000);
			timer = 180;
			break;
		case 3:
			amount = MathUtil.isqrt(160000);
			timer = 90;
			break;
		case 4:
			amount = 160;
			timer = 120;
			break;
		case 6:
		case 8:
		case 10:
		case 11:
		case 13:
		case 15:
		case 16:
		case 17:
		case 18:
			amount = 320;
			timer = 240;
			break;
		case 19:
			amount = 100;
			break;
		default:
			break;
		}
	}
	/**
	 * Main size of the effect: a width in pixels, an arc diameter, or for types 19 and 20 an alpha
	 * percentage.
	 */
	private int amount;
	/**
	 * Second counter: a height in pixels or an arc angle in degrees, depending on the type.
	 */
	private int timer;
	/**
	 * Draws the current step of the wipe and advances it.
	 *
	 * @param g a <code>Graphics2</code> value
	 */
	public final void render(final Graphics2 g) {
		g.setColor(0);

		boolean removeScreen = false;

		// Most cases step the counters before drawing, so the frame that triggers close is still
		// drawn with its final values.
		switch (type) {
		// timer starts at 24 and falls by 2, giving 12 frames; each of the ten 24-pixel bands
		// keeps only its lowest timer rows black.
		case 0:
			timer -= 2;
			removeScreen = timer <= 0;

			for (int i = 0; i < 10; i++) {
				g.fillRect(0, 24 * (i + 1) - timer, 320, timer);
			}
			break;
		case 1:
			amount -= 3;
			removeScreen = amount <= 0;

			for (int i = 0; i < 10; i++) {
				g.fillRect(32 * (i + 1) - amount, 0, amount, 240);
			}
			break;
		// Two arcs of timer degrees, starting at 90 and 270, close like a fan through 160, 140 and
		// so on down to 0 over 9 frames.
		case 2:
			timer -= 20;
			removeScreen = timer <= 0;

			g.fillArc((320 - amount) / 2, (240 - amount) / 2, amount, amount, 90, timer);
			g.fillArc((320 - amount) / 2, (240 - amount) / 2, amount, amount, 270, timer);
			break;
		case 3:
			timer -= 10;
			removeScreen = timer <= 0;

			g.fillArc((320 - amount) / 2, (240 - amount) / 2, amount, amount, 0, timer);
			g.fillArc((320 - amount) / 2, (240 - amount) / 2, amount, amount, 90, timer);
			g.fillArc((320 - amount) / 2, (240 - amount) / 2, amount, amount, 180, timer);
			g.fillArc((320 - amount) / 2, (240 - amount) / 2, amount, amount, 270, timer);
			break;
		// Four corner blocks shrink; amount falls from 160 by 10, so the effect ends after 16
		// frames, when timer has reached -8.
		case 4:
			amount -= 10;
			timer -= 8;
			removeScreen = amount <= 0;

			g.fillRect(0, 0, amount, timer);
			g.fillRect(320 - amount, 0, amount, timer);
			g.fillRect(0, 240 - timer, amount, timer);
			g.fillRect(320 - amount, 240 - timer, amount, timer);
			break;
		case 5:
			amount += 32;
			timer += 24;
			removeScreen = amount >= 320;

			g.fillRect(0, 0, 320, (240 - timer) / 2);
			g.fillRect(0, (240 + timer) / 2, 320, (240 - timer) / 2);
			g.fillRect(0, (240 - timer) / 2, (320 - amount) / 2, timer);
			g.fillRect((320 + amount) / 2, (240 - timer) / 2, (320 - amount) / 2, timer);
			break;
		case 6:
			amount -= 32;
			timer -= 24;
			removeScreen = amount <= 0;

			g.fillRect((320 - amount) / 2, (240 - timer) / 2, amount, timer);
			break;
		case 7:
			timer += 24;
			removeScreen = timer >= 240;

			g.fillRect(0, 0, 320, (240 - timer) / 2);
			g.fillRect(0, (240 + timer) / 2, 320, (240 - timer) / 2);
			break;
		case 8:
			timer -= 24;
			removeScreen = timer <= 0;

			g.fillRect(0, (240 - timer) / 2, 320, timer);
			break;
		case 9:
			amount += 32;
			removeScreen = amount >= 320;

			g.fillRect(0, 0, (320 - amount) / 2, 240);
			g.fillRect((320 + amount) / 2, 0, (320 - amount) / 2, 240);
			break;
		case 10:
			amount -= 32;
			removeScreen = amount <= 0;

			g.fillRect((320 - amount) / 2, 0, amount, 240);
			break;
		case 11:
			timer -= 16;
			removeScreen = timer <= 0;

			g.fillRect(0, 0, 320, timer);
			break;
		case 12:
			timer += 16;
			removeScreen = timer >= 240;

			g.fillRect(0, timer, 320, 240 - timer);
			break;
		case 13:
			amount -= 21;
			removeScreen = amount <= 0;

			g.fillRect(0, 0, amount, 240);
			break;
		case 14:
			amount += 21;
			removeScreen = amount >= 320;

			g.fillRect(amount, 0, 320 - amount, 240);
			break;
		// Cases 15 to 18 each shrink one corner block from 320 by 240 by 21 and 16 pixels per
		// frame, and close after 16 frames.
		case 15:
			amount -= 21;
			timer -= 16;
			removeScreen = amount <= 0;

			g.fillRect(0, 240 - timer, amount, timer);
			break;
		case 16:
			amount -= 21;
			timer -= 16;
			removeScreen = amount <= 0;

			g.fillRect(0, 0, amount, timer);
			break;
		case 17:
			amount -= 21;
			timer -= 16;
			removeScreen = amount <= 0;

			g.fillRect(320 - amount, 240 - timer, amount, timer);
			break;
		case 18:
			amount -= 21;
			timer -= 16;
			removeScreen = amount <= 0;

			g.fillRect(320 - amount, 0, amount, timer);
			break;
		// Drawn before stepping, so alphas 100 down to 10 show over 10 frames; type 20 likewise
		// shows 0 up to 90.
		case 19:
			// fade in: amount is the alpha percentage
			g.fillRectAlpha(0, 0, 320, 240, 0,
							amount);
			amount -= 10;
			removeScreen = amount <= 0;
			break;
		case 20:
			// fade out: amount is the alpha percentage
			g.fillRectAlpha(0, 0, 320, 240, 0,
							amount);
			amount += 10;
			removeScreen = amount >= 100;
			break;
		default:
			break;
		}
		if (removeScreen) {
			close();
		}
	}
}
