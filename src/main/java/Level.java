import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a level in the game.
 * Also draws the level in the screen.
 */
public final class Level {

    /** Horizontal offset to the level within the screen */
    public int offsetX;

    /** Vertical offset to the level within the screen */
    public int offsetY;

    /** Number of columns in the level */
    public int columns;

    /** Number of rows in the level */
    public int rows;

    /** Number of enemies in the level */
    public int spriteCount;

    /** Number of flags in the level to collect */
    public int flagCount;
    
    /** Moves within which the level earns its star, stored after its cells */
    public int parMoves;

    /** Level layout */
    public int cells[] = new int[7*7];

    /** Size of the buffer holding all level data */
    private int dataSize = 5000;

    /** Layout of all the levels */
    private byte levelData[] = new byte[dataSize + 4];

    /** Game screen width */
    private int screenWidth;

    /** Game screen height */
    private int screenHeight;
    
    /**
     * Initialize level loader. Loads all level data into memory.
     *
     * @param screenWidth  game screen width
     * @param screenHeight game screen height
     */
    public Level(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        for (int i = 0; i < cells.length; i++) {
            this.cells[i] = 0;
        }
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("m"));
            // Skip the 4-byte header
            for (int i = 0; i < 4; i++) {
                stream.read();
            }
            int size = 0;
            int bytesRead;
            do {
                // read may return fewer bytes than asked, so it loops until the buffer is full or
                // the stream ends. Any exception is swallowed and leaves the unread part zero.
                bytesRead = stream.read(levelData, size, dataSize + 4 - size);
                size += bytesRead;
            } while ((bytesRead != -1) && (size < dataSize + 4));
            stream.close();
        }
        catch (Exception exception) {}
    }

    /**
     * Loads a level into the field cells.
     *
     * @param id level id
     */
    public final void loadLevel(int id) {
        int rawCells[] = new int[cells.length];
        // Each level is 49 cells of 2 bytes plus 2 bytes of par, so 100 bytes. Level 3 starts at
        // byte 300.
        int offset = id * (cells.length*2+2);
        columns = 7;
        rows = 7;
        spriteCount = 0;
        flagCount = 0;
        int x, y, i;
        for (y = 0; y < rawCells.length; y++) {
            // Little-endian 16-bit values. The short cast sign-extends, so 0xFFFF reads as -1, the
            // end marker tested below.
            rawCells[y]
                = (short) (((levelData[offset+y*2+1] & 255) << 8)
                          |(levelData[offset+y*2  ] & 255));
        }
        // The loop leaves y at 49, so par comes from the two bytes after the last cell.
        parMoves 
                = (short) (((levelData[offset+y*2+1] & 255) << 8)
                          |(levelData[offset+y*2  ] & 255));
        for (y = 0; y < rows; y++) {
            // A -1 in the first column ends the rows.
            if (rawCells[y*7] == -1) {
                rows = y;
                break;
            }
            for (x = 0; x < columns; x++) {
                // Only row 0 is checked for the -1, so its length sets the width for every row.
                if (rawCells[x] == -1) {
                    columns = x;
                    break;
                }
                // Bit 8 marks the avatar's start cell.
                if ((rawCells[y*7+x] & 256) != 0) {
                    PuzzleCanvas.avatar.x = x*24;
                    PuzzleCanvas.avatar.y = y*24;
                    PuzzleCanvas.avatar.frame = 0;
                    PuzzleCanvas.avatar.direction = 0;
                }
                // Bits from 9 upward mark enemies; their position gives the enemy kind
                int kind = 0;
                int v = rawCells[y*7+x];
                int bits;
                // The first shift is by 9 and later ones by 1, so kind is 1 for bit 9, 2 for bit
                // 10, and so on. Kind is both the enemy's direction and its frame offset.
                for (i = 9; (bits = v >> i) != 0; v = bits, i = 1) {
                    kind++;
                    if ((bits & 1) != 0) {
                        PuzzleCanvas.enemies[spriteCount] = new Actor();
                        PuzzleCanvas.enemies[spriteCount].x = x*24;
                        PuzzleCanvas.enemies[spriteCount].y = y*24;
                        PuzzleCanvas.enemies[spriteCount].frame = kind;
                        PuzzleCanvas.enemies[spriteCount].direction = kind;
                        spriteCount++;
                    }
                }
                // Only the low byte is kept: bits 0-4 tile type, bit 5 flag, bit 6 exit.
                cells[y*7+x] = rawCells[y*7+x] & 255;
                if ((cells[y*7+x] & 32) != 0) {
                    flagCount++;
                }
            }
        }
        // Centers the field. Example: screen width 240 with 7 columns gives (240-168)/2 = 36.
        offsetX = (screenWidth - columns*24) / 2;
        offsetY = (screenHeight - rows*24) / 2;
    }

    /**
     * Draw the cells in the field.
     *
     * @param buffer the graphics context to draw to
     */
    public final void drawTiles(Graphics buffer) {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                // The tile type selects sprites 40 to 71.
                int tile = cells[x+y*7] & 31;
                int dx = x*24 + offsetX;
                int dy = y*24 + offsetY;

                // Background tile
                buffer.drawImage(PuzzleCanvas.sprites[40+tile],
                        dx, dy,
                        Graphics.TOP | Graphics.LEFT);

                // Flag
                if ((cells[x+y*7] & 32) != 0) {
                    buffer.drawImage(PuzzleCanvas.sprites[57],
                        dx, dy,
                        Graphics.TOP | Graphics.LEFT);
                }

                // Exit
                if ((cells[x+y*7] & 64) != 0) {
                    buffer.drawImage(PuzzleCanvas.sprites[58],
                                     dx, dy,
                                     Graphics.TOP | Graphics.LEFT);
                }
                
                // Fill a tile of type 11 or 16 that has the same tile above it with a solid colour
                if (y > 0 && cells[x+y*7] == 11 && cells[x+(y-1)*7] == 11){
                    // The whole cell value is compared, so a cell with its flag or exit bit set
                    // keeps its tile image.
                    buffer.setColor(0, 0, 0); 
                    buffer.fillRect(dx, dy, 24, 24);
                }
                if (y > 0 && cells[x+y*7] == 16 && cells[x+(y-1)*7] == 16){
                    buffer.setColor(0, 42, 88); 
                    buffer.fillRect(dx, dy, 24, 24);
                }
            }
        }
    }

    /**
     * Draw the level as a mini-map.
     *
     * @param buffer the graphics context to draw to
     */
    public final void drawMiniMap(Graphics buffer) {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                int tile = cells[x+y*7] & 31;
                // The minimap uses 4 pixels per tile, a quarter of the 24-pixel field scale, and
                // is shifted toward the right of the screen.
                int dx = x*4 + offsetX/4 + (screenWidth/4*3 - 7);
                int dy = y*4 + offsetY/4 + (screenHeight/6 + 1);
                // For tile types above 16 the colour is left unchanged from the previous cell.
                switch (tile) {
                    case 0:  buffer.setColor(183, 144, 56);  break;
                    case 1:
                    case 2:
                    case 3:  buffer.setColor(146, 146, 146); break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:  buffer.setColor(195, 197, 86);  break;
                    case 9:  buffer.setColor(226, 236, 235); break;
                    case 10: buffer.setColor(106, 89, 79);   break;
                    case 11: buffer.setColor(0, 0, 0);       break;
                    case 12:
                    case 13: buffer.setColor(1, 98, 136);    break;
                    case 14:
                    case 15: buffer.setColor(253, 183, 219); break;
                    case 16:  buffer.setColor(0, 42, 88);     break;
                }
                buffer.fillRect(dx, dy, 4, 4);

                if ((cells[x+y*7] & 32) != 0) { // flag
                    buffer.setColor(223, 211, 78);
                    buffer.fillRect(dx+1, dy + 1, 2, 2);
                }
                if ((cells[x+y*7] & 64) != 0) { // exit
                    buffer.setColor(95, 90, 100);
                    buffer.fillRect(dx, dy, 4, 4);
                    buffer.setColor(160, 112, 2);
                    buffer.fillRect(dx+1, dy + 2, 2, 1);
                }
            }
        }
    }

    /**
     * Returns the cell at a location relative to a sprite.
     *
     * @param sprite the sprite
     * @param dx relative x position
     * @param dy relative y position
     *
     * @return the cell value
     */
    public final int cellAt(Actor sprite, int dx, int dy) {
        int x = sprite.x/24 + dx;
        int y = sprite.y/24 + dy;
        // The row stride is always 7, whatever the column count. The position must stay inside the
        // 7×7 array.
        return cells[x + y*7];
    }

}
