package unnamed;

// Particles of the 3D view, in render units (world units / 32).
// Emitter table (257), ints, one row per particle type, 7 columns:
//   0 first sprite row in the palette table (258)
//   1 sprite frames: rows of 258 played one after another over the life (1 = still)
//   2 particles per emit
//   3 life in steps
//   4 rise per step (+ = up)
//   5 spread: each axis of the velocity is random in -spread..spread per step
//   6 half size of the sprite quad
// Palette table (258), ints, 6 per sprite: 0 -, 1..4 u, v, w, h in 1/1024 texture units, 5 appearance row in 208.
public final class ParticleSource {

    /**
     * Fixed: particles emitted while all 64 slots are live are dropped.
     */
    private static final int CAPACITY = 64;

    private int emitterTable;
    /**
     * Copied once here; later changes to the palette table are not seen.
     */
    private int[] palette;

    private int count;
    private int[] type = new int[CAPACITY];
    private int[] age = new int[CAPACITY];
    /**
     * x, y, z of particle i at i * 3.
     */
    private int[] pos = new int[CAPACITY * 3];
    private int[] prevPos = new int[CAPACITY * 3];
    private int[] velocity = new int[CAPACITY * 3];

    /**
     * 1024 draws the newest position, 0 the previous one.
     */
    private int stepSize = 1024;
    private int cursor;
    private int[] output = new int[5];

    public ParticleSource(int emitterTable, int paletteTable) {
        this.emitterTable = emitterTable;
        ResourceCache.ensureLoaded(emitterTable);
        ResourceCache.ensureLoaded(paletteTable);
        int rows = ResourceCache.getHeight(paletteTable);
        palette = new int[rows * 6];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < 6; c++) {
                palette[r * 6 + c] = ResourceCache.getPixel(paletteTable, r, c);
            }
        }
    }

    public final void reset() {
        count = 0;
        cursor = 0;
    }

    // fraction (0..1024) of the step between the last two updates that is drawn
    public final void setStepSize(int step) {
        stepSize = step;
    }

    public final void update() {
        int i = 0;
        // remove moves the last particle into slot i, so i is not advanced and the moved one is
        // checked in this pass. With life 3 a particle is drawn at ages 0, 1, 2 and goes on the
        // third update; life 0 or 1 goes on the first.
        while (i < count) {
            int life = ResourceCache.getPixel(emitterTable, type[i], 3);
            if (++age[i] >= life) {
                remove(i);
                continue;
            }
            int o = i * 3;
            for (int k = 0; k < 3; k++) {
                // The previous position is kept for the interpolation in nextOutput.
                prevPos[o + k] = pos[o + k];
                pos[o + k] += velocity[o + k];
            }
            i++;
        }
    }

    public final void emitAt(int kind, int x, int y, int z) {
        int n = ResourceCache.getPixel(emitterTable, kind, 2);
        int rise = ResourceCache.getPixel(emitterTable, kind, 4);
        int spread = ResourceCache.getPixel(emitterTable, kind, 5);
        for (int p = 0; p < n && count < CAPACITY; p++) {
            int i = count++;
            int o = i * 3;
            type[i] = kind;
            age[i] = 0;
            // prevPos equals pos, so a new particle shows no movement before its first update.
            pos[o] = prevPos[o] = x;
            pos[o + 1] = prevPos[o + 1] = y;
            pos[o + 2] = prevPos[o + 2] = z;
            // nextRandom excludes its upper bound, so each axis is in -spread..spread-1; spread 0
            // gives 0.
            velocity[o] = MathUtil.nextRandom(-spread, spread);
            velocity[o + 1] = rise + MathUtil.nextRandom(-spread, spread);
            velocity[o + 2] = MathUtil.nextRandom(-spread, spread);
        }
    }

    public final void emit(int kind, Vec3 at) {
        emitAt(kind, at.x, at.y, at.z);
    }

    public final int[] getPalette() {
        return palette;
    }

    public final void rewind() {
        cursor = 0;
    }

    // {sprite row in 258, half size, x, y, z} of the next live particle, or null after the last one
    public final int[] nextOutput() {
        // update does not reset the cursor; call rewind before each drawing pass.
        if (cursor >= count) {
            return null;
        }
        int i = cursor++;
        int o = i * 3;
        int kind = type[i];
        int frames = ResourceCache.getPixel(emitterTable, kind, 1);
        int life = ResourceCache.getPixel(emitterTable, kind, 3);
        // Example: frames 4, life 20, age 10 gives 10 * 4 / 20 = 2. age stays below life, so frame
        // stays below frames.
        int frame = frames > 1 && life > 0 ? age[i] * frames / life : 0;
        output[0] = ResourceCache.getPixel(emitterTable, kind, 0) + frame;
        output[1] = ResourceCache.getPixel(emitterTable, kind, 6);
        for (int k = 0; k < 3; k++) {
            // Example: previous 100, current 200, stepSize 512 gives 100 + (100 * 512 >> 10) =
            // 150.
            output[2 + k] = prevPos[o + k] + (((pos[o + k] - prevPos[o + k]) * stepSize) >> 10);
        }
        // The same array is returned each time and overwritten by the next call.
        return output;
    }

    /**
     * Swap with the last particle: order is not kept.
     */
    private void remove(int i) {
        int last = --count;
        int o = i * 3;
        int l = last * 3;
        type[i] = type[last];
        age[i] = age[last];
        for (int k = 0; k < 3; k++) {
            pos[o + k] = pos[l + k];
            prevPos[o + k] = prevPos[l + k];
            velocity[o + k] = velocity[l + k];
        }
    }
}
