package unnamed;
import javax.microedition.midlet.MIDlet;
final class ExitFlow {
    ExitFlow(MIDlet m) {}
    void start(Screen s) { s.destroy(); }
}
