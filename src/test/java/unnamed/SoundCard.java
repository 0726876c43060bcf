package unnamed;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test helper: a sound card for Java Sound, which the host's Players play through (a test machine has
 * none). Each Clip it hands out records the names of the calls it gets, in order, in calls.
 */
public final class SoundCard extends MixerProvider {
    static final List<List<String>> calls = new ArrayList<>();
    private static final Mixer.Info INFO = new Mixer.Info("test", "", "", "") {};

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {Mixer.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getMixerInfo":
                    return INFO;
                case "isLineSupported":
                    return true;
                case "getLine":
                    List<String> log = new ArrayList<>();
                    calls.add(log);
                    return Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class<?>[] {Clip.class}, (c, n, b) -> {
                        log.add(n.getName());
                        return n.getReturnType() == long.class ? 0L : null;
                    });
                default:
                    return m.getReturnType() == int.class ? 0 : null;
            }
        });
    }
}
