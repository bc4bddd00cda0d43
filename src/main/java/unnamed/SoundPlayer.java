/*
 * Sound backend used by GameScreen: play, stop and preload by id, mute, per-frame update, pause
 * and release.
 */
package unnamed;

public interface SoundPlayer {

    public void play(int id);

    public void stop();

    public void setMute(boolean off);

    public void reset();

    public void update();

    public void preload(int id);

    public void stop(int id);

    public void playNow(int id);

    public void pause();

    public void setSoundSet(int soundSet);

    public void release();
}
