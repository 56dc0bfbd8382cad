/*
 * Shows one shared instance as a non-modal, non-pausing screen that flickers a solid colour over
 * the 320x240 view for a set number of frames, then closes itself.
 */
package unnamed;

public final class Flash extends BaseScreen implements ActionListener {
    private int color;

    public static void show(int col, int time) {
        Game game = Game
                .getInstance();
        if (game.hasScreen(instance)) {
            // wont allow show current flash state once again
            return;
        }
        instance.setModal(false);
        instance.setPausing(false);
        instance.color = col;
        instance.timer = time;
        game.pushScreen(instance);
    }

    private static final Flash instance = new Flash();

    private int timer;

    public final void render(Graphics2 g) {
        timer--;
        if (timer < 0) {
            close();
            return;
        }
        // Filling only on odd timer values makes the colour flicker; with time 15 it fills on 7
        // frames and closes on the 16th render.
        if (timer % 2 == 0) {
            return;
        }
        g.setColor(color);
        g.fillRect(0, 0, 320, 240);
    }

}
