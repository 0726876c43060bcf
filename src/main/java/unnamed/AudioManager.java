package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music and vibration. A track is an index into ResourceIndex.soundIds, whose entry is the resource
 * id of a WAV file; load keeps its bytes and play starts a new Player on them (a stopped Player
 * is closed, so each play makes a fresh one). Without a sound device every call stays silent:
 * failures are caught and ignored.
 */
public final class AudioManager {
    private ResourceLoader loader;
    private byte[][] sounds;
    private Player[] players;
    private int volume;
    private int startMs;
    private int loop = 1;

    public static AudioManager create() {
        return new AudioManager();
    }

    /** The playback volume, 0-100 (GameCanvas gives 70). */
    public void setChannel(int volume) {
        this.volume = volume;
    }

    /** The position in ms each play starts from (GameCanvas gives 0: the start). */
    public void setLevel(int startMs) {
        this.startMs = startMs;
    }

    public void init(ResourceLoader loader) {
        this.loader = loader;
        this.sounds = new byte[ResourceIndex.soundIds.length][];
        this.players = new Player[ResourceIndex.soundIds.length];
    }

    /** Reads the bytes of the track's resource. */
    public void load(int track) {
        try {
            final InputStream in = this.loader.openStream(ResourceIndex.soundIds[track]);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[1024];
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            in.close();
            this.sounds[track] = out.toByteArray();
        }
        catch (Throwable e) {}
    }

    /** Starts the track from startMs with the loop count last given to setLoop. */
    public void play(int track) {
        this.stop(track);
        try {
            final Player player = Manager.createPlayer(new ByteArrayInputStream(this.sounds[track]), "audio/x-wav");
            this.players[track] = player;
            player.realize();
            player.prefetch();
            final VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(this.volume);
            }
            player.setMediaTime(this.startMs * 1000L);
            // 1 is the Player's default: play once.
            if (this.loop != 1) {
                player.setLoopCount(this.loop);
            }
            player.start();
        }
        catch (Throwable e) {}
    }

    public void stop(int track) {
        final Player player = this.players[track];
        this.players[track] = null;
        try {
            if (player != null) {
                player.stop();
                player.close();
            }
        }
        catch (Throwable e) {}
    }

    public void stopAll() {
        for (int i = 0; i < this.players.length; ++i) {
            this.stop(i);
        }
    }

    /** Loop count of the next play: -1 forever, 1 once. */
    public void setLoop(int count) {
        this.loop = count;
    }

    public void vibrate(int ms) {
        try {
            Display.getDisplay(com.ea.nfs10.MonkeyApp.instance).vibrate(ms);
        }
        catch (Throwable e) {}
    }
}
