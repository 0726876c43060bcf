/*
 * Declares a drawing contract on top of Drawable: loading fonts, drawing cells and text at an
 * anchor, measuring and laying out text within a width, building text from cells, numbers and
 * formatted values, and paging with a page indicator.
 */
package unnamed;

public interface Board extends Drawable {
    boolean loadFonts();
    void drawCell(int cellId, int font, int x, int y, int anchor);
    void drawText(TextBuffer text, int font, int x, int y, int anchor);
    int getFontHeight(int font);
    TextBuffer getCell(int cellId);
    int measureText(TextBuffer text, int font);
    TextBuffer nextText();
    void appendCell(int cellId);
    void appendNumber(int number);
    void formatText(TextBuffer dst, TextBuffer src, int[] values);
    void reset();
    int layoutText(TextBuffer text, int font, int width);
    void drawLayout(int font, int x, int y, int anchor);
    Object[] getFonts();
    void invalidateLayout();
    void paintPage(int x, int y, int right, int bottom, int cellId);
    void movePage(int delta);
    boolean canMovePage(int delta);
    TextBuffer formatPageIndicator(TextBuffer buffer);
}
