/*
 * Manages a fixed pool of ten particles drawn in one shared color. Each render call draws the
 * particles that are both alive and visible, then spawns up to spawnCount new ones into dead
 * slots, passing them the current wind. Changing the wind resets every particle in the pool. The
 * constructor hands the screen size to Particle before it builds the pool.
 */
package unnamed;

public final class ParticleField extends BaseScreen implements ActionListener {

    private int wind;

    private int color;

    private int spawnCount;

    private Particle[] particles;

    public final void setWind(int wind) {
        // Returning on an unchanged value keeps repeated calls from resetting the whole pool.
        if (this.wind == wind) {
            return;
        }
        this.wind = wind;
        int length = particles.length;

        for (int i = 0; i < length; i++) {
            particles[i].reset();
        }
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void setSpawnCount(int spawnCount) {
        this.spawnCount = spawnCount;
    }

    public ParticleField(int width, int height) {
        Particle.setScreenSize(width, height);
        int color = 16777215;
        this.color = color;
        this.wind = 0;
        spawnCount = 1;
        Particle[] particleArray = new Particle[10];

        for (int i = 0; i < 10; i++) {
            particleArray[i] = new Particle();
        }
        this.particles = particleArray;
    }

    public final void render(Graphics2 graphics) {
        graphics.setColor(color);

        int count = particles.length;

        for (int i = 0; i < count; i++) {
            Particle p;
            if ((p = particles[i]).isAlive() && p.isVisible()) {
                p.render(graphics);
            }
        }

        // Spawn up to spawnCount particles into free pool slots
        for (int i = 0; i < spawnCount; i++) {
            Particle free;
            int poolLength = particles.length;

            int k = 0;
            // Linear scan for the first dead particle; free stays null when every slot is alive.
            while (true) {
                if (k >= poolLength) {
                    free = null;
                    break;
                }
                if (!particles[k].isAlive()) {
                    free = particles[k];
                    break;
                }
                k++;
            }

            if (free == null) {
                // A full pool ends the render call, so any spawns left for this frame are dropped.
                return;
            }
            free.spawn(wind);
        }
    }
}
