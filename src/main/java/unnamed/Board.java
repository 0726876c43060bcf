package unnamed;

public interface Board extends Drawable2 {
    boolean isFinished();
    void fillRegion(int cellId, int font, int x, int y, int anchor);
    void drawText(TextBuffer text, int font, int x, int y, int anchor);
    int getCellValue(int font);
    TextBuffer getCell(int cellId);
    int measureText(TextBuffer text, int font);
    TextBuffer getCursor();
    void setLevel(int cellId);
    void removeAt(int number);
    void formatText(TextBuffer dst, TextBuffer src, int[] values);
    void reset();
    int layoutText(TextBuffer text, int font, int width);
    void clearRegion(int font, int x, int y, int anchor);
    Object[] snapshot();
    void advance();
    void paintCell(int x, int y, int right, int bottom, int cellId);
    void setMode(int delta);
    boolean canMove(int delta);
    TextBuffer formatPageIndicator(TextBuffer buffer);
}
