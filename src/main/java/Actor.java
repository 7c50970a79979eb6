import javax.microedition.lcdui.Graphics;

/**
 * Represents a sprite in the game.
 */
public final class Actor {

    /** Sprite position */
    public int x, y;

    /** Image to draw, counted from sprite 35 in the sprite array. */
    public int frame;

    /**
     * Direction the body is moving in:
     *   1. Up
     *   2. Down
     *   3. Left
     *   4. Right
     * Any other value does not move.
     */
    public int direction;

    /**
     * Constructor.
     */
    public Actor() {
        x = 0;
        y = 0;
        frame = 0;
    }

    /**
     * Move the sprite half a tile in its direction, wrapping around the field.
     *
     * @return true when the sprite is aligned to a tile, false otherwise
     */
    public final boolean step() {
        int fieldW = PuzzleCanvas.board.columns*24;
        int fieldH = PuzzleCanvas.board.rows*24;
        switch (direction) {
            // Adding fieldH-12 rather than subtracting 12 keeps y non-negative, so the modulo
            // below wraps upward. Java's % keeps the sign of a negative dividend. Example: fieldH
            // 168 and y 0 give 156.
            case 1:  y += fieldH-12; break;
            case 2:  y += 12; break;
            case 3:  x += fieldW-12; break;
            case 4:  x += 12; break;
            default: break;
        }
        x %= fieldW;
        y %= fieldH;
        // Tiles are 24 pixels and each step moves 12, so a sprite lines up with a tile on every
        // second step.
        return (x % 24 == 0) && (y % 24 == 0);
    }

    /**
     * Draw the sprite to the screen.
     *
     * @param buffer the graphics context to draw to
     */
    public final void draw(Graphics buffer) {
        int fieldW = PuzzleCanvas.board.columns*24;
        int fieldH = PuzzleCanvas.board.rows*24;
        buffer.drawImage(PuzzleCanvas.sprites[35+frame],
                         x + PuzzleCanvas.board.offsetX,
                         y + PuzzleCanvas.board.offsetY,
                         Graphics.TOP | Graphics.LEFT);
        // Within 16 pixels of the right edge, a second copy is drawn one field width to the left,
        // so the sprite also shows on the opposite side.
        if (x - fieldW > -16) {
            buffer.drawImage(PuzzleCanvas.sprites[35+frame],
                             x-fieldW + PuzzleCanvas.board.offsetX,
                             y + PuzzleCanvas.board.offsetY,
                             Graphics.TOP | Graphics.LEFT);
        }
        // Vertical counterpart: a copy is drawn one field height higher when near the bottom edge.
        if (y - fieldH > -16) {
            buffer.drawImage(PuzzleCanvas.sprites[35+frame],
                             x + PuzzleCanvas.board.offsetX,
                             y-fieldH + PuzzleCanvas.board.offsetY,
                             Graphics.TOP | Graphics.LEFT);
        }
    }
}
