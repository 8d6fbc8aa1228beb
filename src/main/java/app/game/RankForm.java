/*
 * Runs a two-page high-score screen over the shared ranch state. init collects candidate factor
 * ranks and jockey indexes and, when both lists are non-empty, appends a temporary randomised
 * Racehorse to state.horses and records the chosen slot in shownSlot. It also loads a sprite set
 * and shows the soft-key labels. process advances the frame counter, switches pages or leaves the
 * screen. paint uses the page, frame and cursor to draw the window, title, horse, name and amount.
 * release frees the sprites and uses shownSlot to remove the horse that init appended.
 */
package app.game;

import java.io.IOException;
import java.util.Vector;

import app.battle.Factor;
import app.battle.Jockey;
import app.battle.Racehorse;
import app.media.Renderer;
import app.state.GeometryUtils;
import app.state.RanchState;
import kairo.android.ui.Font;
import kairo.android.ui.Graphics;
import kairo.android.ui.SpriteSet;

/** High-score screen with two pages: best clear points and best funds. */
public final class RankForm extends BaseScreen {

    /**
     * One pair per stage of indexes into RanchState.softKeyLabels; a null pair would skip showing
     * labels.
     */
    private static final int[][] stageSoftKeys = {{0, 2}};

    /**
     * Tick counter advanced once per process call; it drives the arrow bobbing and the horse
     * animation frame.
     */
    private int frame;

    private SpriteSet sprites;

    private int stage;

    /**
     * Current page, always 0 or 1, because both page keys wrap it with modulo 2.
     */
    private int page;

    /**
     * Shared frame index for sprite animations 4 and 5, advanced once per paint call rather than
     * per tick.
     */
    private int cursor;

    /**
     * Index into state.horseTemplates of the template used for the appended horse, or -1 when none
     * was added.
     */
    private int shownTemplate;

    /**
     * Jockey index picked in init, or -1 when no horse was appended; paint and release both test
     * it.
     */
    private int shownSlot;

    public RankForm() {
        super(4);
    }

    @Override
    public final int getParam(int defaultIndex, int factorIndex) {
        // Returns 0 for every argument pair.
        return 0;
    }

    @Override
    public final void paint(Graphics graphics) {
        super.paint(graphics);
        // Centres a 240x240 drawing area and shifts it 13 down; for example a 480-wide screen
        // gives an x origin of (480 - 240) / 2 = 120.
        graphics.setOrigin((Pointer.getScreenWidth() - 240) / 2 + 0, (Pointer.getScreenHeight() - 240) / 2 + 13);
        try {
            Font font = graphics.getFont();
            // Data is refreshed before any funds value is read, so both pages show current
            // figures.
            this.state.refreshData();
            long funds = this.state.getBestFunds();
            // Page 1 shows peak funds, read after recordPeakFunds; page 0 shows current funds.
            if (this.page == 1) {
                this.state.recordPeakFunds();
                funds = this.state.getPeakFunds();
            }
            if (this.stage == 0) {
                this.state.drawWindow(graphics, 200, 170, 0,
                        "\u30cf\u30a4\u30b9\u30b3\u30a2 " + (this.page + 1) + "/2");
                // frame % 20 / 5 steps 0..3 every five frames; at frame 12 it is 2, putting the
                // left arrow at x 42 and the right one at x 195, so the arrows move apart over
                // each 20-frame cycle.
                Renderer.drawSprite(graphics, 44 - this.frame % 20 / 5, 42, this.state.panelSet.images[5], 3, 16);
                Renderer.drawSprite(graphics, this.frame % 20 / 5 + 193, 42, this.state.panelSet.images[5], 1, 18);
                String title = "\u6700\u9ad8\u30af\u30ea\u30a2\u30dd\u30a4\u30f3\u30c8";
                if (this.page == 1) {
                    // The page 1 title is built by formatNumberText from a template containing <0>
                    // and the value 15.
                    title = formatNumberText(
                            "<0>\u5e74\u307e\u3067\u306e\u6700\u9ad8\u8cc7\u91d1", 15);
                }

                graphics.setColor(Graphics.getColor(60, 100, 200));
                // Centred on x 120 by subtracting half the string width.
                graphics.drawString(title, 120.0F - font.stringWidth(title) / 2.0F, 59.0F);
                this.sprites.draw(graphics, 29.0F, 78.0F, 0);
                this.sprites.drawFrame(graphics, 45.0F, 145.0F, 4, this.cursor);
                this.sprites.drawFrame(graphics, 195.0F, 145.0F, 5, this.cursor);
                this.cursor = (this.cursor + 1) % this.sprites.animations[4].getFrameCount();
                // The name is chosen by page, and the horse and label are drawn only when that
                // name differs from the default for the same index.
                String name = this.state.config.names[this.page + 0];
                if (!name.equals(RanchState.defaultNames[this.page + 0])) {
                    // The last horse is passed only when init appended one; otherwise null is
                    // passed along with shownSlot -1.
                    this.state.drawHorse(
                            graphics,
                            120,
                            147,
                            this.shownSlot != -1 ? (Racehorse) this.state.horses.lastElement() : null,
                            9,
                            this.state.frameAtTick(9, this.frame, 1),
                            this.shownSlot);
                    this.state.drawLabel(graphics, 122, 105, 0, this.frame);
                }

                // Layer 2 is drawn after the horse, so it lies on top of it.
                this.sprites.draw(graphics, 29.0F, 78.0F, 2);
                graphics.setColor(Graphics.getColor(0, 0, 60));
                graphics.drawString(
                        name,
                        120.0F - font.stringWidth(name) / 2.0F,
                        166.0F);
                graphics.setColor(Graphics.getColor(60, 100, 200));
                graphics.drawString("\uff8a\uff72\uff7d\uff7a\uff71", 58.0F, 186.0F);
                String amountText = "";
                if (this.page == 0) {
                    // Page 0 shows the amount with a "P" prefix and page 1 formats it through
                    // formatYen; either text is then right-aligned to x 186.
                    amountText = prefixAmount("P", funds);
                } else if (this.page == 1) {
                    amountText = formatYen(funds);
                }

                graphics.setColor(Graphics.getColor(200, 100, 60));
                graphics.drawString(
                        amountText,
                        186.0F - font.stringWidth(amountText),
                        186.0F);
            }
        } finally {
            // Runs even if drawing throws, so later screens start from a zero origin.
            graphics.setOrigin(0, 0);
        }
    }

    @Override
    public final boolean init() throws IOException {
        super.init();
        Vector candidates = new Vector();
        // Each factor that has flag 1, or whose entry in config.flags[1] is 1, adds its rank;
        // these ranks are later used as indexes into horseTemplates.
        for (int i = 0; i < this.state.factors.length; i++) {
            Factor factor = this.state.factors[i];
            if (factor.hasFlag(1)
                    || this.state.config.flags[1][i] == 1) {
                candidates.addElement(new Integer(factor.rank));
            }
        }

        int[] factorIds = GeometryUtils.toIntArray(candidates);
        Vector slotIds = new Vector();
        for (int i = 0; i < this.state.jockeys.length; i++) {
            Jockey horse = this.state.jockeys[i];
            // Jockeys with flag 32 are skipped before any activity test.
            if (horse.hasFlag(32)) {
                continue;
            }

            // A jockey is active when it has flag 4 and either config.flags[0][i] is 1 or it has
            // flag 1; index 0 is forced active, and index 6 is also active when its config flag is
            // 1.
            boolean isActive = false;
            if (horse.hasFlag(4)
                    && (this.state.config.flags[0][i] == 1
                            || horse.hasFlag(1))) {
                isActive = true;
            }

            if (i == 0) {
                isActive = true;
            }

            if (i == 6 && this.state.config.flags[0][i] == 1) {
                isActive = true;
            }

            if (isActive) {
                slotIds.addElement(new Integer(i));
                // An images[1] value below 16 is replaced with GeometryUtils.randomInt(16).
                if (horse.images[1] < 16) {
                    horse.images[1] = GeometryUtils.randomInt(16);
                }

                if (horse.hasFlag(32)) {
                    horse.imageId = i % 9;
                }
            }
        }

        int[] slotIdArr = GeometryUtils.toIntArray(slotIds);
        this.shownSlot = -1;
        this.shownTemplate = -1;
        // A horse is added only when both candidate lists are non-empty; otherwise shownSlot and
        // shownTemplate stay -1.
        if (factorIds.length > 0 && slotIdArr.length > 0) {
            this.shownSlot = slotIdArr[GeometryUtils.randomInt(slotIdArr.length)];
            this.shownTemplate = factorIds[GeometryUtils.randomInt(factorIds.length)];
            Racehorse template = this.state.horseTemplates[this.shownTemplate];
            // The new horse's first argument is the current list size, which is the index it will
            // hold once appended.
            Racehorse newHorse = new Racehorse(
                    this.state.horses.size(), template);
            newHorse.age = 0;
            newHorse.maneType = GeometryUtils.randomInt(Racehorse.MANE_TYPE_COUNT);
            newHorse.patternOffset = GeometryUtils.randomInt(Racehorse.PATTERN_OFFSET_COUNT);

            for (int i = 0; i < newHorse.markings.length; i++) {
                newHorse.markings[i] = GeometryUtils.randomInt(2) == 1;
            }

            newHorse.coat = GeometryUtils.randomInt(9);
            newHorse.faceMark = GeometryUtils.randomInt(3);
            // A grade match clears the face mark to -1.
            if (Racehorse.isGradeMatch(newHorse.frontShape, newHorse.faceMark)) {
                newHorse.faceMark = -1;
            }

            // Called after every appearance field is set, so the part ids reflect the final random
            // values.
            newHorse.updatePartIds();
            // paint draws horses.lastElement() and exit removes the last element, so this
            // horse has to stay the last one added while the screen is open.
            this.state.horses.addElement(newHorse);
        }

        // Loaded on every init; release frees it and clears the field.
        this.sprites = new SpriteSet("img2.inf", "seb2.inf",
                null, null, null, null, null);
        this.sprites.setOption(kairo.android.core.Options.get(1, 3));
        this.stage = 0;
        // stageSoftKeys has one entry, so only stage 0 can be used here.
        int[] pair = stageSoftKeys[this.stage];
        if (pair != null) {
            int i1 = pair[0];
            int i2 = pair[1];
            this.showMessages(RanchState.softKeyLabels[i1],
                    RanchState.softKeyLabels[i2]);
        }

        return true;
    }

    @Override
    public final void onLayout(int width, int height) {
    }

    @Override
    public final boolean process() throws IOException, InterruptedException {
        super.process();
        // The modulo returns the counter to 0 instead of overflowing: at Integer.MAX_VALUE - 1 the
        // next value is MAX_VALUE % MAX_VALUE = 0.
        this.frame = (this.frame + 1) % Integer.MAX_VALUE;
        if (this.stage == 0) {
            if (GraphicsPool.isKeyDown(65536)) {
                // Adding 2 before the modulo keeps the result non-negative, so page 0 goes to (0 -
                // 1 + 2) % 2 = 1.
                this.page = (this.page - 1 + 2) % 2;
            } else if (GraphicsPool.isKeyDown(262144)) {
                this.page = (this.page + 1) % 2;
            } else if (RanchState.isKeyPressed(2)) {
                // Returns whatever SceneManager.goBack reports instead of true.
                return SceneManager.goBack();
            }
        }

        return true;
    }

    @Override
    public final boolean release() {
        super.release();
        // The null check lets release run even when init never loaded the sprite set.
        if (this.sprites != null) {
            this.sprites.release();
        }

        this.sprites = null;
        // The last element is removed only when init appended a horse, on the assumption that it
        // is still last.
        if (this.shownSlot != -1) {
            this.state.horses.removeElementAt(this.state.horses.size() - 1);
        }
        return true;
    }

    @Override
    public final String toString() {
        return "RankForm:" + this.stage;
    }
}
