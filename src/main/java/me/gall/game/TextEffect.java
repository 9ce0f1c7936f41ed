/*
 * Draws animated text in one of two modes, advancing one tick per draw call while unfinished. WORD
 * reveals lines character by character through a state machine of start, character, line and end
 * delays, and only this path sets finished. MOVE_LINE draws the first line outlined and slides
 * position toward target by a fifth of the origin-to-target distance each tick. Callers place it
 * with setTarget or setPositions, then call draw or drawAt each frame.
 */
package me.gall.game;

public class TextEffect implements GameConstants {
    public TextEffect(TextEffectType type, String text) {
        font = GameCanvas.fontSmall;
        charDelay = 3;
        lineDelay = 10;
        startDelay = 0;
        endDelay = 40;
        tick = 0;
        charIndex = 0;
        lineIndex = 0;
        finished = false;
        lineSpacing = 2 * FONT_HEIGHT;
        this.type = type;
        lines = new String[]{text};
    }

    /**
     * state starts at 0, STATE_IDLE, because the constructors leave it at its default.
     */
    private final int STATE_IDLE = 0;
    private final int STATE_TYPING = 1;
    private final int STATE_LINE_BREAK = 2;
    private final int STATE_DONE = 3;
    private int state;
    private TextEffectType type;
    private javax.microedition.lcdui.Font font;
    private String[] lines;
    /**
     * position is the point drawAt uses; origin fixes where a move started and target where it
     * ends.
     */
    private com.game.core.ui.Point position, target, origin;
    private static final int WHITE = 0x00ffffff;

    private int colorFg = WHITE;
    private int colorBg = WHITE;
    public TextEffect(TextEffectType type, String[] lines) {
        font = GameCanvas.fontSmall;
        charDelay = 3;
        lineDelay = 10;
        startDelay = 0;
        endDelay = 40;
        tick = 0;
        charIndex = 0;
        lineIndex = 0;
        finished = false;
        lineSpacing = 2 * FONT_HEIGHT;
        this.type = type;
        this.lines = lines;
    }

    private void drawWithFont(javax.microedition.lcdui.Graphics g,
            int x, int y,
            int anchor) {
        javax.microedition.lcdui.Font savedFont = g.getFont();
        g.setFont(font);
        GameCanvas.drawOutlinedText(g, lines[0], x, y,
                anchor, colorFg, colorBg);
        g.setFont(savedFont);
    }

    private void updateWord() {
        switch (state) {
            case STATE_IDLE:
                // All delays count draw calls; the surplus tick is carried over rather than reset.
                if (tick >= startDelay) {
                    tick -= startDelay;
                    state = STATE_TYPING;
                }
                break;
            case STATE_TYPING:
                if (tick >= charDelay) {
                    tick -= charDelay;
                    charIndex++;
                    // The last line goes straight to STATE_DONE, while any other fully shown line
                    // pauses in STATE_LINE_BREAK. For the single line "ab" with charDelay 3, a
                    // character appears every third tick, and the second one switches to
                    // STATE_DONE.
                    if (lineIndex < lines.length - 1
                            || charIndex < lines[lineIndex].length()) {
                        if (charIndex == lines[lineIndex].length()) {
                            state = STATE_LINE_BREAK;
                        }
                    } else {
                        state = STATE_DONE;
                    }
                }
                break;
            case STATE_LINE_BREAK:
                if (tick >= charDelay) {
                    // The wait is tested against charDelay but tick drops by lineDelay. With the
                    // defaults 3 and 10, tick goes from 3 to -7, so the next line's first
                    // character comes 10 ticks later than usual.
                    tick -= lineDelay;
                    charIndex = 0;
                    lineIndex++;
                    state = STATE_TYPING;
                }
                break;
            case STATE_DONE:
                if (tick >= endDelay) {
                    tick -= endDelay;
                    finished = true;
                }
                break;
            default:
                break;
        }
    }

    private void updateMove() {
        // The step is a fifth of the whole origin-to-target distance in integer division, and an
        // overshoot snaps to target. From origin x 0 to 23 the step is 4, so x runs 4, 8, up to
        // 20, then 24 is clamped to 23.
        if (position.x != target.x) {
            position.x += (target.x - origin.x)/5;
            if (((target.x >= origin.x)
                    && (position.x > target.x))
                    || ((target.x < origin.x)
                    && (position.x < target.x))) {
                position.x = target.x;
            }
        }
        if (position.y != target.y) {
            position.y += (target.y - origin.y)/5;
            if (((target.y >= origin.y)
                    && (position.y > target.y))
                    || ((target.y < origin.y)
                    && (position.y < target.y))) {
                position.y = target.y;
            }
        }
    }
    private int startDelay;
    private int charDelay;
    private int lineDelay;
    private int endDelay;

    private int tick;
    private int charIndex;
    private int lineIndex;
    private boolean finished;

    private int lineSpacing;
    public void setColors(int fg, int bg) {
        colorFg = fg;
        colorBg = bg;
    }

    public void drawAt(javax.microedition.lcdui.Graphics g, int anchor) {
        draw(g, position.x, position.y, anchor);
    }

    public void draw(javax.microedition.lcdui.Graphics g, int x, int y, int anchor) {
        switch (type) {
            case WORD:
                drawLines(g, x, y, anchor);
                break;
            case MOVE_LINE:
                drawWithFont(g, x, y, anchor);
                break;
        }
        if (finished == false) {
            tick();
        }
    }

    public void setTarget(com.game.core.ui.Point target) {
        // All three fields share one Point, so updateMove finds no distance and the text stays
        // where it is.
        this.target = target;
        position = target;
        origin = target;
    }

    public void setPositions(com.game.core.ui.Point current, com.game.core.ui.Point target) {
        // position is the caller's own Point, which changes as the effect moves.
        this.position = current;
        // A copy, as position moves and the step is taken from the whole distance.
        this.origin = new com.game.core.ui.Point(current.x, current.y);
        this.target = target;
    }

    public void setFont(javax.microedition.lcdui.Font font) {
        this.font = font;
    }

    public void drawCentered(javax.microedition.lcdui.Graphics g, int anchor) {
        drawPlain(g, position.x, position.y, anchor);
    }

    /**
     * Ignores font, colours and animation state, wrapping lines[0] as markup in a 320-pixel width.
     */
    public void drawPlain(javax.microedition.lcdui.Graphics g, int x, int y, int anchor) {
        TextLayout.drawMarkupText(g, lines[0],
                x, y, 320, anchor);
    }

    public void drawLines(javax.microedition.lcdui.Graphics g, int x, int y, int anchor) {
        javax.microedition.lcdui.Font savedFont = g.getFont();
        g.setFont(font);
        // Lines before lineIndex are complete and drawn in full, each lineSpacing below the last.
        for (int i = 0; i < lineIndex; i++) {
            GameCanvas.drawOutlinedText(g, lines[i], x, y,
                    anchor, colorFg, colorBg);
            y += lineSpacing;
        }
        String text = lines[lineIndex].substring(0, charIndex);
        // centred text is placed by the full line width so it does not shift while typing
        if ((anchor & 1) != 0) {
            // In MIDP Graphics HCENTER is 1 and LEFT is 4, so this draws left-aligned from x minus
            // half the full width. An 80-pixel line centred at 160 starts at 120.
            GameCanvas.drawOutlinedText(g, text,
                    x - font.stringWidth(lines[lineIndex]) / 2, y,
                    (anchor ^ 1) | 4,
                    colorFg, colorBg);
        } else {
            GameCanvas.drawOutlinedText(g, text, x, y,
                    anchor, colorFg, colorBg);
        }
        g.setFont(savedFont);
    }

    public void setDelays(int startDelay, int charDelay, int lineDelay, int endDelay) {
        // A negative argument leaves that delay unchanged, so setDelays(-1, 5, -1, -1) sets only
        // charDelay.
        if (startDelay >= 0) {
            this.startDelay = startDelay;
        }
        if (charDelay >= 0) {
            this.charDelay = charDelay;
        }
        if (lineDelay >= 0) {
            this.lineDelay = lineDelay;
        }
        if (endDelay >= 0) {
            this.endDelay = endDelay;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void tick() {
        tick++;
        switch (type) {
            case WORD:
                updateWord();
                break;
            case MOVE_LINE:
                updateMove();
                break;
        }
    }

    public com.game.core.ui.Point getPosition() {
        return position;
    }

    public void clear() {
        lines = null;
    }
}
