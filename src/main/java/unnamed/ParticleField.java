package unnamed;

public final class ParticleField extends BaseScreen implements ActionListener {

    private int level;

    private int background;

    private int spawnCount;

    private Particle[] particles;

    public final void setLevel(int level) {
        if (this.level == level) {
            return;
        }
        this.level = level;
        Particle[] pool;
        int length = (pool = particles).length;

        for (int i = 0; i < length; i++) {
            pool[i].reset();
        }
    }

    public final void setBackground(int background) {
        this.background = background;
    }

    public final void setSpawnCount(int spawnCount) {
        this.spawnCount = spawnCount;
    }

    public ParticleField(int width, int height) {
        Particle.setScreenSize(width, height);
        int color = 16777215;
        ParticleField other;
        this.background = color;
        ParticleField self = other = this;
        self.level = 0;
        int one = 1;
        ParticleField self3 = this;
        spawnCount = one;
        Particle[] particleArray = new Particle[10];

        for (int i = 0; i < 10; i++) {
            particleArray[i] = new Particle();
        }
        self3.particles = particleArray;
    }

    public final void render(Graphics2 graphics) {
        graphics.setColor(background);

        Particle[] pool;
        int count = (pool = particles).length;

        for (int i = 0; i < count; i++) {
            Particle p;
            if ((p = pool[i]).isAlive() && p.isVisible()) {
                p.render(graphics);
            }
        }
        ParticleField self = this;

        // Spawn up to spawnCount particles into free pool slots
        for (int i = 0; i < self.spawnCount; i++) {
            Particle free;
            ParticleField other = self;
            Particle[] pool2;
            int poolLength = (pool2 = self.particles).length;

            int k;
            k = 0;
            while (true) {
                if (k >= poolLength) {
                    free = null;
                    break;
                }
                if (!pool2[k].isAlive()) {
                    free = pool2[k];
                    break;
                }
                k++;
            }
            Particle target = free;

            if (free == null) {
                return;
            }
            target.spawn(self.level);
        }
    }
}
