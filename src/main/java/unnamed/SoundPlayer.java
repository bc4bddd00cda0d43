package unnamed;

public interface SoundPlayer {

    public void play(int id);

    public void stop();

    public void setMute(boolean off);

    public void reset();

    public void close();

    public void preload(int id);

    public void stop(int id);

    public void stopSound(int id);

    public void pause();

    public void setVolume(int id);

    public void release();
}
