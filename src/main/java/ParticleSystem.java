/*
 * Runs a fixed pool of 128 particles, all created up front and reused, for short visual effects.
 * The spawn methods claim free slots (kind 0) in index order and fill in their fields. update
 * moves the particles at most once per 50 ms of timer 1, frees those whose duration has passed,
 * and moves the rest by a rule chosen by kind. render draws each live particle, offset by the
 * camera, as a single pixel or as its text.
 */
import javax.microedition.lcdui.Graphics;

final class ParticleSystem {
    /**
     * Every slot always holds a Particle object; a slot counts as free when its kind is 0.
     */
    protected Particle[] particles = new Particle[128];
    /**
     * Time of the last step on timer 1, the same timer used for each startTime.
     */
    protected long lastUpdate;

    public ParticleSystem() {
        for (int i = 0; i < 128; i++) {
            particles[i] = new Particle();
        }

        // Starting from the current time keeps the first step from running until 50 ms have
        // passed.
        lastUpdate = GameSystem.getTimerElapsed(1);
    }

    public void update() {
        long now = GameSystem.getTimerElapsed(1);

        // Motion is applied per step, not per millisecond, so velX 3 moves a particle at most 60
        // pixels a second (20 steps times 3).
        if (now - lastUpdate < 50) {
            return;
        }

        lastUpdate = now;

        for (int i = 0; i < 128; i++) {
            if (particles[i].kind == 0) {
                continue;
            }

            // Expiry example: a particle started at 1000 with duration 2000 is freed on the first
            // step after 3000, before it is moved.
            if (particles[i].startTime + particles[i].duration < now) {
                particles[i].kind = 0;
                continue;
            }

            // frame cycles from frameStart to frameStart+frameCount-1. Every spawn here sets
            // frameCount 0, so frame is reset to frameStart on each step.
            particles[i].frame++;
            if (particles[i].frame >= (particles[i].frameStart + particles[i].frameCount)) {
                particles[i].frame = particles[i].frameStart;
            }

            switch (particles[i].kind) {
                // Constant velocity. spawnText sets velX 0 and velY -1, so text rises 1 pixel per
                // step.
                case 1:
                    particles[i].x += particles[i].velX;
                    particles[i].y += particles[i].velY;
                    break;

                case 2:
                case 4: {
                    // t is the percentage of the lifetime used. Horizontal speed fades from velX
                    // toward zero while vertical speed grows from zero toward velY.
                    long elapsed = now - particles[i].startTime;
                    int t = (int)((elapsed * 100) / particles[i].duration);

                    int vx = (particles[i].velX * (100 - t)) / 100;
                    // Integer division truncates small speeds to 0, so each speed is forced to at
                    // least 1 pixel in its velocity's sign. With velX -4 and t 80, -16/100 gives
                    // 0, which becomes -1; with velY 3, vy is 240/100 = 2.
                    if (Math.abs(vx) == 0) vx = 1 * (particles[i].velX > 0 ? 1 : -1);

                    int vy = (particles[i].velY * t) / 100;
                    if (Math.abs(vy) == 0) vy = 1 * (particles[i].velY > 0 ? 1 : -1);

                    particles[i].x += vx;
                    particles[i].y += vy;
                    break;
                }

                // Ballistic motion: velY gains 1 per step, so a particle launched with velY -5
                // rises 5, 4, 3, 2 and 1 pixels, then starts to fall.
                case 3:
                    particles[i].x += particles[i].velX;
                    particles[i].y += particles[i].velY;
                    particles[i].velY++;
                    break;

                // Position is computed from baseX and baseY each step rather than accumulated. x
                // slides linearly to baseX+velX at the end of life, and y makes one hop of height
                // velY.
                case 5: {
                    long elapsed = now - particles[i].startTime;
                    int t = (int)((elapsed * 100) / particles[i].duration);

                    // Steps through frames 0, 1 and 2 as t passes 25 and 50; from 75 on it is
                    // capped at 2.
                    particles[i].frame = t / 25;
                    if (particles[i].frame > 2) particles[i].frame = 2;
                    particles[i].x = particles[i].baseX + ((particles[i].velX * t) / 100);

                    // y rises by velY over the first third, comes back over the second third, then
                    // rests at baseY. With velY 12 and t 50, t becomes 17 and y = baseY - 12 +
                    // 204/33 = baseY - 6.
                    if (t < 33) {
                        particles[i].y = particles[i].baseY - ((particles[i].velY * t) / 33);
                    } else if (t < 66) {
                        t -= 33;
                        particles[i].y = particles[i].baseY - particles[i].velY
                            + ((particles[i].velY * t) / 33);
                    } else {
                        particles[i].y = particles[i].baseY;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Particle coordinates are in world space, and the camera offsets are added only when drawing.
     */
    public void render(Graphics g, int cameraX, int cameraY) {
        int oldColor = g.getColor();

        for (int i = 0; i < 128; i++) {
            if (particles[i].kind == 0) {
                continue;
            }

            // A plain particle is drawn as a one-pixel line in its own colour.
            if (particles[i].text == null) {
                g.setColor(particles[i].color);
                g.drawLine(
                    particles[i].x + cameraX, particles[i].y + cameraY,
                    particles[i].x + cameraX, particles[i].y + cameraY
                );
            } else {
                GameSystem.getFont(1).drawString(
                    g,
                    particles[i].text,
                    particles[i].x + cameraX,
                    particles[i].y + cameraY,
                    3
                );
            }
        }

        // Puts back the caller's colour, which the pixel branch changes.
        g.setColor(oldColor);
    }

    /**
     * Fills up to two kind-2 particles of 2000 ms, each in the next free slot after the one
     * before. When direction is true, velX comes from randomInt(-2, -4) instead of randomInt(2,
     * 4).
     */
    public void spawnBurst(int x, int y, boolean direction, int color) {
        int index = -1;

        for (int i = 0; i < 128; i++) {
            if (particles[i].kind == 0) {
                index = i;
                break;
            }
        }

        // If the pool is full, nothing is spawned.
        if (index == -1) {
            return;
        }

        for (int i = 0; i < 2; i++) {
            particles[index].kind = 2;
            particles[index].frame = 0;
            particles[index].frameStart = 0;
            particles[index].frameCount = 0;
            particles[index].x = x;
            particles[index].y = y;
            // The same velocity rule is applied to each particle of the burst; only the random
            // draw differs.
            particles[index].velX =
                direction ? GameSystem.randomInt(-2, -4)
                          : GameSystem.randomInt(2, 4);
            particles[index].velY = GameSystem.randomInt(2, 4);
            particles[index].color = color;
            particles[index].duration = 2000;
            particles[index].startTime = GameSystem.getTimerElapsed(1);
            particles[index].text = null;

            // Search the next free slot after the current one
            int start = index + 1;
            index = -1;
            for (int j = start; j < 128; j++) {
                if (particles[j].kind == 0) {
                    index = j;
                    break;
                }
            }

            // When no later slot is free, the rest of the effect is dropped. Earlier slots need no
            // new search, since the first scan found them all in use.
            if (index == -1) {
                return;
            }
        }
    }

    /**
     * Emits up to 30 kind-3 particles of 3000 ms that all start at one point, with velX from
     * randomInt(-3, 3) and a negative velY, so they fly up and then fall under the kind-3 rule.
     */
    public void spawnSparks(int x, int y) {
        int index = -1;

        for (int i = 0; i < 128; i++) {
            if (particles[i].kind == 0) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            return;
        }

        for (int i = 0; i < 30; i++) {
            particles[index].kind = 3;
            particles[index].frame = 0;
            particles[index].frameStart = 0;
            particles[index].frameCount = 0;
            particles[index].x = x;
            particles[index].y = y;
            particles[index].velX = GameSystem.randomInt(-3, 3);
            particles[index].velY = GameSystem.randomInt(-1, -8);
            particles[index].color = 16711680;
            particles[index].duration = 3000;
            particles[index].startTime = GameSystem.getTimerElapsed(1);
            particles[index].text = null;

            int start = index + 1;
            index = -1;
            for (int j = start; j < 128; j++) {
                if (particles[j].kind == 0) {
                    index = j;
                    break;
                }
            }

            if (index == -1) {
                return;
            }
        }
    }

    /**
     * Same pattern as spawnSparks, with up to 16 particles and narrower random speeds.
     */
    public void spawnDust(int x, int y) {
        int index = -1;

        for (int i = 0; i < 128; i++) {
            if (particles[i].kind == 0) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            return;
        }

        for (int i = 0; i < 16; i++) {
            particles[index].kind = 3;
            particles[index].frame = 0;
            particles[index].frameStart = 0;
            particles[index].frameCount = 0;
            particles[index].x = x;
            particles[index].y = y;
            particles[index].velX = GameSystem.randomInt(-2, 2);
            particles[index].velY = GameSystem.randomInt(-3, -7);
            // Each particle picks one of two colours with equal chance.
            particles[index].color =
                (GameSystem.randomInt(0, 1) == 1) ? 10551040 : 15793920;
            particles[index].duration = 3000;
            particles[index].startTime = GameSystem.getTimerElapsed(1);
            particles[index].text = null;

            int start = index + 1;
            index = -1;
            for (int j = start; j < 128; j++) {
                if (particles[j].kind == 0) {
                    index = j;
                    break;
                }
            }

            if (index == -1) {
                return;
            }
        }
    }
    /**
     * Spawns one rising text label that lasts 2000 ms.
     */
    public void spawnText(int x, int y, String str) {
        int index = -1;

        for (int i = 0; i < 128; i++) {
            if (particles[i].kind == 0) {
                index = i;
                break;
            }
        }

        // Unlike the other spawns, a full pool makes this one overwrite slot 0, so the label
        // always appears.
        if (index == -1) {
            index = 0;
        }

        // The loop runs once, so the free-slot search at its end does not change what is spawned.
        for (int i = 0; i < 1; i++) {
            particles[index].kind = 1;
            particles[index].frame = 0;
            particles[index].frameStart = 0;
            particles[index].frameCount = 0;
            particles[index].x = x;
            particles[index].y = y;
            particles[index].velX = 0;
            particles[index].velY = -1;
            particles[index].color = 0;
            particles[index].duration = 2000;
            particles[index].startTime = GameSystem.getTimerElapsed(1);
            particles[index].text = str;

            int start = index + 1;
            index = -1;
            for (int j = start; j < 128; j++) {
                if (particles[j].kind == 0) {
                    index = j;
                    break;
                }
            }

            if (index == -1) {
                return;
            }
        }
    }
}
