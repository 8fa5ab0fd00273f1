/*
 * Models one cell of a 7-column by 9-row grid of 15-pixel cells, and moves water through the grid
 * one cell at a time. Each piece takes its behaviour from its row of pieceInfo. follow() starts a
 * piece from the neighbour water came from. update() moves it forward once every ticksPerStep
 * ticks of Game.frameTick, turns the flow at step 3, and at step 5 either calls the next piece's
 * follow() (found through nextPiece and canEnter on Game.cells) or sets Game.leaked. draw()
 * renders the sprite and the water from moveSteps, pushDir, entryDir and pendingDir. Sides are bit
 * flags: 1 top, 2 bottom, 4 left, 8 right.
 */
package Brisara;

import javax.microedition.lcdui.Graphics;

public final class Piece
{
    /**
     * Kind value in column 0 of pieceInfo. update() ends the flow at such a piece, drawConnector
     * draws nothing for it, and drawOverlay draws its animated image on the next cell instead.
     */
    private static final int END_PIECE = 16;
    // Each row: { kind, dirMask, oneWay, ticksPerStep, sprite + 128 }
    public static final int[][] pieceInfo = {
        {1, 12, 0, 3, 128}, {1, 3, 0, 3, 129}, {2, 6, 0, 3, 133}, {2, 5, 0, 3, 132},
        {2, 10, 0, 3, 131}, {2, 9, 0, 3, 130}, {1, 12, 1, 3, 134}, {1, 12, -1, 3, 135},
        {1, 3, 1, 3, 136}, {1, 3, -1, 3, 137}, {4, 15, 0, 3, 138}, {1, 12, 0, 6, 139},
        {1, 3, 0, 6, 140}, {32, 7, 0, 3, 141}, {32, 11, 0, 3, 142}, {32, 13, 0, 3, 144},
        {32, 14, 0, 3, 143}, {1, 12, 0, 3, 145}, {1, 3, 0, 3, 146}, {8, 1, -1, 3, 147},
        {8, 2, 1, 3, 148}, {8, 8, 1, 3, 150}, {8, 4, -1, 3, 149}, {16, 2, -1, 3, 151},
        {16, 1, 1, 3, 152}, {16, 4, 1, 3, 154}, {16, 8, -1, 3, 153}
    };
    /**
     * Types with mask 12 whose oneWay is 0 or +1, so canEnter accepts them for a step with dx =
     * +1.
     */
    public static final byte[] rightwardTypes = { 0, 6, 11, 17 };
    /**
     * Types with mask 12 whose oneWay is 0 or -1, so canEnter accepts them for a step with dx =
     * -1.
     */
    public static final byte[] leftwardTypes = { 0, 7, 11, 17 };
    /**
     * Types with mask 3 whose oneWay is 0 or +1, so they accept a step with dy = +1.
     */
    public static final byte[] downwardTypes = { 1, 8, 12, 18 };
    /**
     * Types with mask 3 whose oneWay is 0 or -1, so they accept a step with dy = -1.
     */
    public static final byte[] upwardTypes = { 1, 9, 12, 18 };
    /**
     * Types whose mask contains both bottom (2) and left (4): 2 (mask 6), 13 (mask 7) and 16 (mask
     * 14).
     */
    public static final byte[] downLeftTypes = { 2, 13, 16 };
    /**
     * Types whose mask contains both top (1) and left (4): 3 (mask 5), 13 (mask 7) and 15 (mask
     * 13).
     */
    public static final byte[] upLeftTypes = { 3, 13, 15 };
    /**
     * Types whose mask contains both bottom (2) and right (8): 4 (mask 10), 14 (mask 11) and 16
     * (mask 14).
     */
    public static final byte[] downRightTypes = { 4, 14, 16 };
    /**
     * Types whose mask contains both top (1) and right (8): 5 (mask 9), 14 (mask 11) and 15 (mask
     * 13).
     */
    public static final byte[] upRightTypes = { 5, 14, 15 };

    /**
     * Index into pieceInfo; draw and update also test it directly for types 2 to 18.
     */
    public int pieceType;
    public int kind;
    public int dirMask;
    public int oneWay;
    /**
     * Pixels moved per step. Five steps of 3 span the 15-pixel cell.
     */
    public int stepSize;
    public int ticksPerStep;
    public int column;
    public int row;
    public int spriteIndex;
    /**
     * Stays true until follow() runs. Every kind except the cross needs it true to be entered, and
     * draw shows only the sprite while it is true.
     */
    public boolean isIdle;
    /**
     * Set by follow(). Cleared when the flow leaves the cell, or when a junction finds no exit;
     * while it is set, drawOverlay draws the head image of the water.
     */
    public boolean isMoving;
    /**
     * follow() sets it to the side the water came in by. From step 3 on it is rewritten to the
     * side of the next cell the flow will enter, which nextPiece passes to canEnter; for example,
     * moving down gives 1.
     */
    public int entryDir;
    /**
     * Entry side as follow() set it. It is never rewritten at the turn, so draw uses it to place
     * the first half of the water.
     */
    public int pushDir;
    /**
     * Counts steps taken inside the cell, from 0 up to 5.
     */
    public int moveSteps;
    /**
     * Accumulates dx * stepSize per step; follow() does not reset it.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Unit flow direction, each -1, 0 or 1. Row +1 is downward on screen because y = row * 15.
     */
    public int dx;
    public int dy;
    /**
     * For a junction, the entry side saved at the turn. For a cross, the axis of the first pass: 4
     * for horizontal, 2 for vertical. 0 means none yet.
     */
    public int pendingDir;
    /**
     * Cross only: set on the second pass to the other axis. Once it is non-zero, canEnter refuses
     * any further entry.
     */
    public int blockedDir;

    /**
     * Copies the table row for pieceType. An index outside 0..26 throws
     * ArrayIndexOutOfBoundsException.
     */
    public Piece( int pieceType, int column, int row )
    {
        this.isIdle = true;
        this.isMoving = false;
        this.entryDir = 0;
        this.pushDir = 0;
        this.moveSteps = 0;
        this.pendingDir = 0;
        this.blockedDir = 0;
        this.pieceType = pieceType;
        this.kind = pieceInfo[this.pieceType][0];
        this.dirMask = pieceInfo[this.pieceType][1];
        this.oneWay = pieceInfo[this.pieceType][2];
        this.stepSize = 3;
        this.ticksPerStep = pieceInfo[this.pieceType][3];
        this.spriteIndex = pieceInfo[this.pieceType][4] - 128;
        this.column = column;
        this.row = row;
    }

    /**
     * Draws the water rectangle through drawConnector, then an animated head image. frame
     * alternates between 0 and 1 every two ticks; for example, frameTick 6 gives 6 >> 1 = 3, and 3
     * % 2 = 1.
     */
    private void drawOverlay( final Graphics graphics, final int x, final int y, final int w, final int h, final int vertical )
    {
        this.drawConnector( graphics, x, y, w, h, vertical );
        final int frame = ( Game.frameTick >> 1 ) % 2;
        if ( this.kind == END_PIECE )
        {
            // Pixel centre of the cell; for example, column 2 gives 15 * 2 + 8 = 38.
            final int cx = 15 * this.column + 8;
            final int cy = 15 * this.row + 8;
            final int anim = ( Game.frameTick >> 1 ) % 4;
            int ix = 0;
            int iy = 0;
            int imgIndex = -1;
            // The first non-zero axis picks a group of four frames, and the ±15 offset puts the
            // image on the centre of the next cell along the flow. Anchor 3 is HCENTER|VCENTER;
            // anchor 20 elsewhere is TOP|LEFT.
            if ( this.dx > 0 )
            {
                imgIndex = 12 + anim;
                ix = cx + 15;
                iy = cy;
            }
            else if ( this.dx < 0 )
            {
                imgIndex = 8 + anim;
                ix = cx - 15;
                iy = cy;
            }
            else if ( this.dy > 0 )
            {
                imgIndex = 4 + anim;
                ix = cx;
                iy = cy + 15;
            }
            else if ( this.dy < 0 )
            {
                imgIndex = anim;
                ix = cx;
                iy = cy - 15;
            }
            if ( imgIndex != -1 )
            {
                graphics.drawImage( Game.fireImages[imgIndex], ix, iy, 3 );
                return;
            }
        }
        else if ( this.isMoving )
        {
            // Types 17 and 18 show no head image while moveSteps is 2, 3 or 4. Their water comes
            // from the menuIcons images drawn in drawConnector.
            if (this.moveSteps > 1 && this.moveSteps < 5) {
                if (this.pieceType == 17) {
                    return;
                }
                if (this.pieceType == 18) {
                    return;
                }
            }
            // The head sits just past the leading edge of the rectangle: at x + w when moving
            // right, and one stepSize before x when moving left. The vertical cases work the same
            // way.
            if ( this.dx > 0 )
            {
                graphics.drawImage( Game.bonusImages[4 + frame], x + w, y, 20 );
                return;
            }
            if ( this.dx < 0 )
            {
                graphics.drawImage( Game.bonusImages[6 + frame], x - this.stepSize, y, 20 );
                return;
            }
            if ( this.dy > 0 )
            {
                graphics.drawImage( Game.bonusImages[8 + frame], x, y + h, 20 );
                return;
            }
            if ( this.dy < 0 )
            {
                graphics.drawImage( Game.bonusImages[10 + frame], x, y - this.stepSize, 20 );
            }
        }
    }
    /**
     * Fills the rectangle (x, y, w, h) along the axis given by vertical (0 means horizontal).
     * Types 17 and 18 ignore the rectangle and draw from the cell origin, and the slow types add
     * bubble images.
     */
    private void drawConnector( final Graphics graphics, final int x, final int y, final int w, final int h, final int vertical )
    {
        if ( this.kind == END_PIECE )
        {
            return;
        }
        if ( this.pieceType == 17 )
        {
            // The cap of 4 keeps idx within indices 0..4. With moveSteps 2 and dx > 0, images 0, 1
            // and 2 go at x offsets 0, 3 and 6. Otherwise images 4, 3 and 2 go at offsets 12, 9
            // and 6 from the right edge.
            final int steps = (this.moveSteps > 4) ? 4 : this.moveSteps;
            int idx = 0;
            if ( this.dx > 0 )
            {
                while ( idx <= steps )
                {
                    graphics.drawImage( Game.menuIconsA[idx], this.column * 15 + this.stepSize * idx, this.row * 15, 20 );
                    ++idx;
                }
            }
            else
            {
                while ( idx <= steps )
                {
                    graphics.drawImage( Game.menuIconsA[4 - idx], (this.column + 1) * 15 - (idx + 1) * this.stepSize, this.row * 15, 20 );
                    ++idx;
                }
            }
        }
        else if ( this.pieceType == 18 )
        {
            // Vertical version of type 17. Here the downward case reverses the image index from
            // the top, and the upward case uses the index as it is from the bottom edge.
            final int steps = (this.moveSteps > 4) ? 4 : this.moveSteps;
            int idx = 0;
            if ( this.dy > 0 )
            {
                while ( idx <= steps )
                {
                    graphics.drawImage( Game.menuIconsB[4 - idx], this.column * 15, this.row * 15 + this.stepSize * idx, 20 );
                    ++idx;
                }
            }
            else
            {
                while ( idx <= steps )
                {
                    graphics.drawImage( Game.menuIconsB[idx], this.column * 15, (this.row + 1) * 15 - (idx + 1) * this.stepSize, 20 );
                    ++idx;
                }
            }
        }
        else if ( vertical == 0 )
        {
            // A 3-pixel band in the first colour, with a 1-pixel line of the second colour across
            // its middle row.
            graphics.setColor( 50425 );
            graphics.fillRect( x, y, w, 3 );
            graphics.setColor( 2067162 );
            graphics.fillRect( x, y + 1, w, 1 );
            // Pieces with ticksPerStep 6 add bubbles every 3 pixels from the entry edge, one more for
            // each step past 1, mirrored for the opposite direction.
            if ( this.ticksPerStep == 6 )
            {
                if ( this.dx > 0 )
                {
                    final int baseX = this.column * 15;
                    final int baseY = this.row * 15;
                    if ( this.moveSteps > 1 )
                    {
                        graphics.drawImage( Game.bonusImages[16], baseX + 3, baseY, 20 );
                    }
                    if ( this.moveSteps > 2 )
                    {
                        graphics.drawImage( Game.bonusImages[17], baseX + 6, baseY, 20 );
                    }
                    if ( this.moveSteps > 3 )
                    {
                        graphics.drawImage( Game.bonusImages[18], baseX + 9, baseY, 20 );
                    }
                }
                else
                {
                    final int baseX = (this.column + 1) * 15;
                    final int baseY = this.row * 15;
                    if ( this.moveSteps > 1 )
                    {
                        graphics.drawImage( Game.bonusImages[18], baseX - 6, baseY, 20 );
                    }
                    if ( this.moveSteps > 2 )
                    {
                        graphics.drawImage( Game.bonusImages[17], baseX - 9, baseY, 20 );
                    }
                    if ( this.moveSteps > 3 )
                    {
                        graphics.drawImage( Game.bonusImages[16], baseX - 12, baseY, 20 );
                    }
                }
            }
        }
        else
        {
            // Same band, turned to run down the column.
            graphics.setColor( 50425 );
            graphics.fillRect( x, y, 3, h );
            graphics.setColor( 2067162 );
            graphics.fillRect( x + 1, y, 1, h );
            // Same bubble layout as the horizontal case, down the column with images 19 to 21. For
            // example, dy < 0 with moveSteps 4 puts images 21, 20 and 19 at baseY - 6, - 9 and -
            // 12, which is row offsets 9, 6 and 3.
            if ( this.ticksPerStep == 6 )
            {
                if ( this.dy > 0 )
                {
                    final int baseX = this.column * 15;
                    final int baseY = this.row * 15;
                    if ( this.moveSteps > 1 )
                    {
                        graphics.drawImage( Game.bonusImages[19], baseX, baseY + 3, 20 );
                    }
                    if ( this.moveSteps > 2 )
                    {
                        graphics.drawImage( Game.bonusImages[20], baseX, baseY + 6, 20 );
                    }
                    if ( this.moveSteps > 3 )
                    {
                        graphics.drawImage( Game.bonusImages[21], baseX, baseY + 9, 20 );
                    }
                }
                else
                {
                    final int baseX = this.column * 15;
                    final int baseY = (this.row + 1) * 15;
                    if ( this.moveSteps > 1 )
                    {
                        graphics.drawImage( Game.bonusImages[21], baseX, baseY - 6, 20 );
                    }
                    if ( this.moveSteps > 2 )
                    {
                        graphics.drawImage( Game.bonusImages[20], baseX, baseY - 9, 20 );
                    }
                    if ( this.moveSteps > 3 )
                    {
                        graphics.drawImage( Game.bonusImages[19], baseX, baseY - 12, 20 );
                    }
                }
            }
        }
    }
    /**
     * Draws the pipe and the water flowing in it.
     */
    public final void draw( final Graphics graphics )
    {
        // Top-left pixel of the cell; column 3 gives px 45.
        final int px = this.column * 15;
        final int py = this.row * 15;
        graphics.drawImage( Game.pieceImages[this.spriteIndex], px, py, 20 );
        // Before follow() only the sprite shows.
        if (!this.isIdle) {
            graphics.setColor(2067162);
            // First half, growing in from the entry edge. For example, pushDir 8 with moveSteps 2
            // draws from px + 9, 6 pixels wide.
            if (this.moveSteps < 3) {
                switch (this.pushDir) {
                    case 1: {
                        this.drawOverlay(graphics, px + 6, py, 3, this.moveSteps * this.stepSize, 1);
                        break;
                    }
                    case 2: {
                        this.drawOverlay(graphics, px + 6, py + 15 - this.moveSteps * this.stepSize, 3, this.moveSteps * this.stepSize, 1);
                        break;
                    }
                    case 4: {
                        this.drawOverlay(graphics, px, py + 6, this.moveSteps * this.stepSize, 3, 0);
                        break;
                    }
                    case 8: {
                        this.drawOverlay(graphics, px + 15 - this.moveSteps * this.stepSize, py + 6, this.moveSteps * this.stepSize, 3, 0);
                        break;
                    }
                }
            }
            else {
                // From step 3 on, the first half is drawn at its full 6 pixels, then the centre,
                // then the second half.
                switch (this.pushDir) {
                    case 1: {
                        this.drawConnector(graphics, px + 6, py, 3, 2 * this.stepSize, 1);
                        break;
                    }
                    case 2: {
                        this.drawConnector(graphics, px + 6, py + 15 - 2 * this.stepSize, 3, 2 * this.stepSize, 1);
                        break;
                    }
                    case 4: {
                        this.drawConnector(graphics, px, py + 6, 2 * this.stepSize, 3, 0);
                        break;
                    }
                    case 8: {
                        this.drawConnector(graphics, px + 15 - 2 * this.stepSize, py + 6, 2 * this.stepSize, 3, 0);
                        break;
                    }
                }
                if (this.moveSteps >= 3) {
                    // Centre piece by type. Types 11, 12, 17 and 18 have no case here, so they
                    // draw no centre.
                    switch (this.pieceType) {
                        // Bends: the bend image at the centre
                        case 2:
                        case 3:
                        case 4:
                        case 5: {
                            // Bend image bonusImages[type - 2], shifted by type. For example, type
                            // 3 lands at px + 4, py + 5.
                            graphics.drawImage(Game.bonusImages[this.pieceType - 2], px + 2 * this.stepSize - ((this.pieceType == 2 || this.pieceType == 3) ? 2 : 0), py + 2 * this.stepSize - ((this.pieceType == 3 || this.pieceType == 5) ? 1 : 0), 20);
                            break;
                        }
                        // Horizontal straights: a 6-by-3 band from px + 3.
                        case 0:
                        case 6:
                        case 7: {
                            this.drawConnector(graphics, px + this.stepSize, py + 2 * this.stepSize, 2 * this.stepSize, this.stepSize, 0);
                            break;
                        }
                        // Vertical straights: a 3-by-3 patch at the centre.
                        case 1:
                        case 8:
                        case 9: {
                            this.drawConnector(graphics, px + 2 * this.stepSize, py + 2 * this.stepSize, this.stepSize, this.stepSize, 1);
                            break;
                        }
                        // The cross picks the band axis from the current flow direction.
                        case 10: {
                            if (this.dx != 0) {
                                this.drawConnector(graphics, px + 2 * this.stepSize, py + 2 * this.stepSize, this.stepSize, this.stepSize, 0);
                                break;
                            }
                            this.drawConnector(graphics, px + 2 * this.stepSize, py + 2 * this.stepSize, this.stepSize, this.stepSize, 1);
                            break;
                        }
                        // dx != 0 after the turn means the exit is horizontal, so the water came
                        // in vertically and a bend image is chosen by the entry side. Otherwise
                        // entryDir 1 (going down) or 2 (going up) that differs from the entry side
                        // means a turn; a match means straight through.
                        case 13: {
                            if (this.dx != 0) {
                                if (this.pendingDir == 2) {
                                    graphics.drawImage(Game.bonusImages[0], px + 2 * this.stepSize - 2, py + 2 * this.stepSize, 20);
                                }
                                if (this.pendingDir == 1) {
                                    graphics.drawImage(Game.bonusImages[1], px + 2 * this.stepSize - 1, py + 2 * this.stepSize - 1, 20);
                                    break;
                                }
                                break;
                            }
                            else if (this.entryDir == 1 && this.pendingDir != 1) {
                                graphics.drawImage(Game.bonusImages[0], px + 2 * this.stepSize - 1, py + 2 * this.stepSize, 20);
                                break;
                            }
                            else if (this.entryDir == 2 && this.pendingDir != 2) {
                                graphics.drawImage(Game.bonusImages[1], px + 2 * this.stepSize - 1, py + 2 * this.stepSize - 1, 20);
                                break;
                            }
                            this.drawConnector(graphics, px + 2 * this.stepSize, py + 2 * this.stepSize, this.stepSize, this.stepSize, 1);
                            break;
                        }
                        // Same choice as type 13, with bend images 2 and 3 for the right side.
                        case 14: {
                            if (this.dx != 0) {
                                if (this.pendingDir == 2) {
                                    graphics.drawImage(Game.bonusImages[2], px + 2 * this.stepSize, py + 2 * this.stepSize, 20);
                                    break;
                                }
                                if (this.pendingDir == 1) {
                                    graphics.drawImage(Game.bonusImages[3], px + 2 * this.stepSize, py + 2 * this.stepSize - 1, 20);
                                    break;
                                }
                                break;
                            }
                            else if (this.entryDir == 1 && this.pendingDir != 1) {
                                graphics.drawImage(Game.bonusImages[2], px + 2 * this.stepSize, py + 2 * this.stepSize, 20);
                                break;
                            }
                            else if (this.entryDir == 2 && this.pendingDir != 2) {
                                graphics.drawImage(Game.bonusImages[3], px + 2 * this.stepSize, py + 2 * this.stepSize - 1, 20);
                                break;
                            }
                            this.drawConnector(graphics, px + 2 * this.stepSize, py + 2 * this.stepSize, this.stepSize, this.stepSize, 1);
                            break;
                        }
                        // Mirrors types 13 and 14 with the axes swapped. dy != 0 means a vertical
                        // exit after a horizontal entry. Otherwise entryDir 4 or 8 that differs
                        // from the entry side means a turn, and a match draws the horizontal
                        // centre band.
                        case 15: {
                            if (this.dy != 0) {
                                if (this.pendingDir == 8) {
                                    graphics.drawImage(Game.bonusImages[3], px + 2 * this.stepSize, py + 2 * this.stepSize - 1, 20);
                                    break;
                                }
                                if (this.pendingDir == 4) {
                                    graphics.drawImage(Game.bonusImages[1], px + 2 * this.stepSize - 2, py + 2 * this.stepSize - 1, 20);
                                    break;
                                }
                                break;
                            }
                            else if (this.entryDir == 4 && this.pendingDir != 4) {
                                graphics.drawImage(Game.bonusImages[3], px + 2 * this.stepSize, py + 2 * this.stepSize - 1, 20);
                                break;
                            }
                            else if (this.entryDir == 8 && this.pendingDir != 8) {
                                graphics.drawImage(Game.bonusImages[1], px + 2 * this.stepSize - 2, py + 2 * this.stepSize - 1, 20);
                                break;
                            }
                            this.drawConnector(graphics, px + this.stepSize, py + 2 * this.stepSize, 2 * this.stepSize, this.stepSize, 0);
                            break;
                        }
                        // Same as type 15, with bend images 2 and 0.
                        case 16: {
                            if (this.dy != 0) {
                                if (this.pendingDir == 8) {
                                    graphics.drawImage(Game.bonusImages[2], px + 2 * this.stepSize, py + 2 * this.stepSize, 20);
                                    break;
                                }
                                if (this.pendingDir == 4) {
                                    graphics.drawImage(Game.bonusImages[0], px + 2 * this.stepSize - 1, py + 2 * this.stepSize, 20);
                                    break;
                                }
                                break;
                            }
                            else if (this.entryDir == 4 && this.pendingDir != 4) {
                                graphics.drawImage(Game.bonusImages[2], px + 2 * this.stepSize, py + 2 * this.stepSize, 20);
                                break;
                            }
                            else if (this.entryDir == 8 && this.pendingDir != 8) {
                                graphics.drawImage(Game.bonusImages[0], px + 2 * this.stepSize - 2, py + 2 * this.stepSize, 20);
                                break;
                            }
                            this.drawConnector(graphics, px + this.stepSize, py + 2 * this.stepSize, 2 * this.stepSize, this.stepSize, 0);
                            break;
                        }
                    }
                }
                // Second half, growing from the centre toward the exit, chosen by the exit
                // direction. For example, entryDir 4 with moveSteps 5 draws from px + 9 with width
                // 6, reaching the right edge. For entryDir 2 with moveSteps 4, (12 >> 1) = 6 gives
                // y = py and height 6.
                if (this.moveSteps > 3) {
                    switch (this.entryDir) {
                        case 1: {
                            this.drawOverlay(graphics, px + 6, py + 3 * this.stepSize, 3, (this.moveSteps - 3) * this.stepSize, 1);
                            break;
                        }
                        case 2: {
                            this.drawOverlay(graphics, px + 6, py + 2 * this.stepSize - (this.moveSteps * this.stepSize >> 1), 3, this.moveSteps * this.stepSize >> 1, 1);
                            break;
                        }
                        case 4: {
                            this.drawOverlay(graphics, px + 3 * this.stepSize, py + 6, (this.moveSteps - 3) * this.stepSize, 3, 0);
                            break;
                        }
                        case 8: {
                            this.drawOverlay(graphics, px - (this.moveSteps * this.stepSize >> 1) + 2 * this.stepSize, py + 6, this.moveSteps * this.stepSize >> 1, 3, 0);
                            break;
                        }
                    }
                }
            }
            // Cross pipe: the stream that passed first stays drawn
            if (this.kind == 4) {
                // pendingDir 4 draws the full-width horizontal band, and 2 the full-height
                // vertical one, on top of the current flow.
                if (this.pendingDir != 0) {
                    if (this.pendingDir == 4) {
                        this.drawConnector(graphics, px, py + 6, 15, 3, 0);
                    }
                    else {
                        this.drawConnector(graphics, px + 6, py, 3, 15, 1);
                    }
                }
            }
        }
    }
    /**
     * Checks whether water may enter this pipe from the given side.
     */
    private boolean canEnter( final int dir, final int dxStep, final int dyStep )
    {
        // dir is the side of this cell the water would enter by; dxStep and dyStep are the
        // incoming step. The cross skips the isIdle and dirMask checks. It accepts anything until
        // its first pass is recorded, then only the other axis (after pendingDir 4, only a step
        // with dxStep 0), then nothing once blockedDir is set.
        int groupOk = 0;
        if ( this.kind == 4 )
        {
            if ( this.pendingDir != 0 )
            {
                if ( this.blockedDir != 0 )
                {
                    return false;
                }
                if ( dxStep == 0 || this.pendingDir != 4 )
                {
                    if ( dyStep != 0 && this.pendingDir == 2 )
                    {
                        return false;
                    }
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return true;
            }
        }
        else
        {
            // oneWay 0 allows flow from any direction. A signed oneWay allows entry only when
            // the step along the moving axis has that sign, so +1 and -1 pieces are one-way.
            if ( this.oneWay == 0 )
            {
                groupOk = 1;
            }
            else if ( dxStep != 0 && dxStep == this.oneWay )
            {
                groupOk = 1;
            }
            else if ( dyStep != 0 && dyStep == this.oneWay )
            {
                groupOk = 1;
            }
            // The side must be open, the piece unfilled, and the step sign allowed by oneWay.
            if ( ( this.dirMask & dir ) != 0 && this.isIdle && groupOk != 0 )
            {
                return true;
            }
            return false;
        }
    }

    /***
     * Starts water flowing in from the given pipe.
     ***/
    public final void follow( final Piece source, final int dir )
    {
        // A null source is ignored, so the piece stays idle.
        if ( source == null )
        {
            return;
        }
        // Starts the cell from step 0. entryDir and pushDir both begin as the entry side.
        this.moveSteps = 0;
        this.isMoving = true;
        this.isIdle = false;
        // The direction is taken from the grid positions, so the source is expected to be
        // adjacent. For example, source (2,3) and this piece (3,3) give dx = 1, dy = 0, and dir
        // would be 4, the left side.
        this.dx = this.column - source.column;
        this.dy = this.row - source.row;
        this.entryDir = dir;
        this.pushDir = dir;
    }

    /**
     * Finds the next cell along the flow direction.
     */
    private Piece nextPiece()
    {
        // The bounds match the 7-by-9 grid, and cells is indexed [column][row]. The neighbour is
        // returned only when its canEnter accepts entryDir and the current step.
        int nc = this.column + this.dx;
        int nr = this.row + this.dy;
        if ( nc >= 0 && nc < 7 && nr >= 0 && nr < 9 )
        {
            return ( Game.cells[nc][nr] != null && Game.cells[nc][nr].canEnter( this.entryDir, this.dx, this.dy ) ) ? Game.cells[nc][nr] : null;
        }
        return null;
    }

    /**
     * For a single-side mask the direction points out of that side. For example, mask 4 gives dx =
     * -1, and entryDir 8 is the neighbour's right side. Other masks keep the current dx and dy.
     * The neighbour is returned but not started.
     */
    public final Piece findNext()
    {
        if ( this.dirMask == 4 )
        {
            this.dx = -1;
            this.entryDir = 8;
        }
        else if (dirMask == 8)
        {
            this.dx = 1;
            this.entryDir = 4;
        }
        else if (dirMask == 1)
        {
            this.dy = -1;
            this.entryDir = 2;
        }
        else if (dirMask == 2)
        {
            this.dy = 1;
            this.entryDir = 1;
        }
        int nc = this.column + this.dx;
        int nr = this.row + this.dy;
        if ( nc < 0 || nc >= 7 || nr < 0 || nr >= 9 )
        {
            return null;
        }
        return ( Game.cells[nc][nr] != null && Game.cells[nc][nr].canEnter( this.entryDir, this.dx, this.dy ) ) ? Game.cells[nc][nr] : null;
    }

    /***
     * Advances the flow one step (with check true, it also scores and plays the effects).
     ***/
    public final void update( final boolean check )
    {
        // Flow inside a cell runs in five steps (moveSteps 0..5); the piece advances one step only
        // on ticks where frameTick is a multiple of ticksPerStep, so pieces with 6 fill at half the
        // speed of pieces with 3.
        if ( this.moveSteps < 5 )
        {
            // With ticksPerStep 3 a step happens on ticks 0, 3, 6, and so on, so five steps need
            // five such ticks.
            if ( Game.frameTick % this.ticksPerStep != 0 )
            {
                return;
            }
            this.offsetX += this.dx * this.stepSize;
            this.offsetY += this.dy * this.stepSize;
            ++this.moveSteps;
            // Step 3 is where bends and junctions pick their exit direction.
            if ( this.moveSteps == 3 )
            {
                switch ( this.kind )
                {
                    // Bend: the open side on the new axis decides the exit. For example, type 2
                    // (mask 6, no top bit) entered moving right turns to dy = 1 and leaves through
                    // the bottom.
                    case 2:
                    {
                        if ( this.dx != 0 )
                        {
                            this.dx = 0;
                            if ( ( this.dirMask & 1 ) == 1 )
                            {
                                this.dy = -1;
                            }
                            else
                            {
                                this.dy = 1;
                            }
                        }
                        else if ( this.dy != 0 )
                        {
                            this.dy = 0;
                            if ( ( this.dirMask & 4 ) == 4 )
                            {
                                this.dx = -1;
                            }
                            else
                            {
                                this.dx = 1;
                            }
                        }
                        break;
                    }
                    case 32:
                    {
                        int flag = 0;
                        // Saves the entry side before entryDir is reused; draw needs it to choose
                        // the turn images.
                        this.pendingDir = this.pushDir;
                        this.dx = 1;
                        this.entryDir = 4;
                        this.dy = 0;
                        // Branch: looks for an exit to the right, left, down, then up
                        if ( this.pieceType == 13 || this.nextPiece() == null )
                        {
                            this.dx = -1;
                            this.entryDir = 8;
                            if ( this.pieceType == 14 || this.nextPiece() == null )
                            {
                                this.dx = 0;
                                this.entryDir = 1;
                                this.dy = 1;
                                if ( this.pieceType == 15 || this.nextPiece() == null )
                                {
                                    this.dy = -1;
                                    this.entryDir = 2;
                                    if ( this.pieceType == 16 || this.nextPiece() == null )
                                    {
                                        // No exit was found: the flow stops and counts as a leak.
                                        // dx and dy are reset to carry on straight from the entry
                                        // side; for example, pendingDir 4 (entered from the left)
                                        // gives dx = 1.
                                        this.isMoving = false;
                                        if ( check )
                                        {
                                            Game.waterLeaking = true;
                                        }
                                        Game.leaked = true;
                                        this.dy = 0;
                                        this.dx = 0;
                                        switch ( this.pendingDir )
                                        {
                                            case 1:
                                            {
                                                this.dy = 1;
                                                break;
                                            }
                                            case 2:
                                            {
                                                this.dy = -1;
                                                break;
                                            }
                                            case 4:
                                            {
                                                this.dx = 1;
                                                break;
                                            }
                                            case 8: {
                                                this.dx = -1;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Converts the possibly changed direction into the side of the next cell to enter.
                // Without this, a bend would keep its own entry side and nextPiece would test the
                // wrong side.
                if ( this.dx > 0 )
                {
                    this.entryDir = 4;
                }
                else if ( this.dx < 0 )
                {
                    this.entryDir = 8;
                }
                else if ( this.dy < 0 )
                {
                    this.entryDir = 2;
                }
                else if ( this.dy > 0 )
                {
                    this.entryDir = 1;
                }
            }
            return;
        }
        // Reached at moveSteps 5, when the cell is full.
        this.isMoving = false;
        if ( check )
        {
            // Scoring, time, sound and Game state are touched only when check is true. leaked,
            // levelComplete and the hand-off happen either way.
            Game.addScore( 10 );
            if ( Game.gameMode == 1 )
            {
                Game.addTime( 1 );
            }
            if ( this.kind == END_PIECE )
            {
                Game.playEffect( 123 );
            }
            else
            {
                Game.playEffect( 122 );
            }
            // Records this cell and the flow direction in Game as the current flow head.
            Game.flashFrame = 1;
            Game.curX = this.column;
            Game.curY = this.row;
            Game.flowDx = this.dx;
            Game.flowDy = this.dy;
        }
        // The end piece finishes the run: the level is won only if connectedCount has
        // reached connectTarget, otherwise it counts as a leak.
        if ( this.kind == END_PIECE )
        {
            if ( Game.connectedCount >= Game.connectTarget )
            {
                Game.levelComplete = true;
            }
            else
            {
                Game.leaked = true;
            }
            return;
        }
        final Piece next;
        if ( ( next = this.nextPiece() ) != null )
        {
            // Cross bookkeeping: the first pass records its axis (dx != 0 gives 4, otherwise 2). A
            // second pass sets blockedDir to the other axis, after which canEnter refuses the
            // cross.
            if ( this.kind == 4 )
            {
                if ( this.pendingDir == 0 )
                {
                    this.pendingDir = ( ( this.dx != 0 ) ? 4 : 2 );
                }
                else
                {
                    this.blockedDir = ( ( this.pendingDir == 4 ) ? 2 : 4 );
                }
            }
            if ( check )
            {
                ++Game.connectedMax;
                Game.refreshScoreText();
            }
            // entryDir now names the side of next that the water enters, and next.follow becomes
            // the new moving piece.
            next.follow( this, this.entryDir );
        }
        else
        {
            // No enterable neighbour or edge of the grid: the flow ends as a leak.
            if ( check )
            {
                Game.playEffect( 123 );
                Game.waterLeaking = true;
            }
            Game.leaked = true;
        }
    }
}
