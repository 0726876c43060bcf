package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The languages of the text store (TextRenderer) as the menus see them: each language's name and
 * the switch of every text to another language.
 */
public final class CharTable {
    /**
     * Called from the GameCanvas constructor. The languages come from resource 177 alone, so
     * nothing is taken from the MIDlet.
     */
    public static void attach(final MIDlet midlet) {
    }

    /**
     * Called on every paint. Text is drawn through GameCanvas.currentGraphics, so nothing is kept.
     */
    public static void setGraphics(final Graphics graphics) {
    }

    /**
     * The cell of language lang written in that language; cell 0 is the language's name. A language
     * that does not exist gives an empty text.
     */
    public static TextBuffer getName(final int lang, final int cell, final Object unused) {
        return TextRenderer.getTextFor(lang, cell, new TextBuffer());
    }

    public static void select(final int lang) {
        TextRenderer.selectIndex(lang);
        TextRenderer.setState(1);
    }
}
