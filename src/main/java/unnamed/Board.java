package unnamed;

public interface Board extends Drawable2 {
    boolean isFinished();
    void clearRegion(int x, int y, int w, int h, int mode);
    void fillRegion(TextBuffer g, int x, int y, int w, int h);
    int getCellValue(int idx);
    TextBuffer getCell(int idx);
    int measure(TextBuffer s, int mode);
    TextBuffer getCursor();
    void setLevel(int level);
    void removeAt(int row);
    void formatText(TextBuffer dst, TextBuffer src, int[] cursors);
    void reset();
    int layoutText(TextBuffer s, int mode, int arg);
    void clearRegion(int x, int y, int w, int h);
    Object[] snapshot();
    void advance();
    void paintCell(int idx, int x, int y, int w, int h);
    void setMode(int mode);
    boolean canMove(int dx);
    TextBuffer formatPageIndicator(TextBuffer s);
}
