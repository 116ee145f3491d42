/**
 * Calls a game screen offers its host: start, input, drawing, pause and resume, and the rectangle
 * to repaint.
 */
public interface SudokuView {
    int getState();
    void start(int screenWidth, int screenHeight, int mode);
    void handleKey(int key);
    void render();
    void saveGame();
    void pause();
    void resume();
    boolean isInteractive();
    boolean isDirty();
    void clearDirty();
    int getDirtyX();
    int getDirtyY();
    int getDirtyWidth();
    int getDirtyHeight();
}
