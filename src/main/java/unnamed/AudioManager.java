package unnamed;
public final class AudioManager {
    public static AudioManager create() { return new AudioManager(); }
    public void setChannel(int c) {}
    public void setLevel(int l) {}
    public void init(ResourceLoader loader) {}
    public void load(int track) {}
    public void play(int track) {}
    public void stop(int track) {}
    public void stopAll() {}
    public void setLoop(int n) {}
    public void vibrate(int ms) {}
}
