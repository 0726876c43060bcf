package unnamed;

public interface Board extends Drawable2 {
    boolean isFinished();
    void fillRegion(int cellId, int font, int x, int y, int anchor);
    void drawText(TextBuffer text, int font, int x, int y, int anchor);
    int getCellValue(int idx);
    TextBuffer getCell(int idx);
    int measureText(TextBuffer s, int font);
    TextBuffer getCursor();
    void setLevel(int level);
    void removeAt(int row);
    void formatText(TextBuffer dst, TextBuffer src, int[] cursors);
    void reset();
    int layoutText(TextBuffer s, int mode, int arg);
    void clearRegion(int font, int x, int y, int anchor);
    Object[] snapshot();
    void advance();
    void paintCell(int idx, int x, int y, int w, int h);
    void setMode(int mode);
    boolean canMove(int dx);
    TextBuffer formatPageIndicator(TextBuffer s);
}
