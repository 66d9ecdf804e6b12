/*
 * Runs one play session of a 7x7 match-three board on a canvas. The constructor loads the element,
 * cursor, clear and bomb animations and creates one sprite per cell, and resetGame sets the
 * starting values. After that the host calls update every frame and forwards onKeyDown and
 * onKeyUp. update is a state machine over state: 0 refills the hidden row 0 and column 0, lets
 * settleRows and settleColumns shift pieces in, then asks CandyBoard for matches; 1 and 2 wait for
 * the player to pick a cell and a neighbour; 3 waits while render plays out clear and bomb
 * animations. A countdown in timeLeft ticks once per timeLimit ms and ends the session through
 * endGame.
 */
import javax.microedition.lcdui.Canvas;

class GameScene {

    GameManager host;
    SceneCanvas screen;
    int sceneId;
    boolean paused;
    private CandyBoard finder;

    private int cursorImage;
    private int elementImage;
    private int clearImage;
    private int bombImage;
    private int cursorSprite;
    private int backgroundImage;

    /**
     * Sprite ids for the visible cells, indexed [col][row] from 0, so cellSprites[c][r] draws
     * board[c + 1][r + 1].
     */
    private int[][] cellSprites = new int[7][7];
    /**
     * cursor[0] is the first picked cell and cursor[1] the swap target, each as {x, y} in board
     * coordinates 1..7; code reaches the active one with cursor[state - 1].
     */
    private int[][] cursor = new int[2][2];
    /**
     * Indexed [x][y]; index 0 on either axis is the off-screen feeder row and column. 0 means
     * empty, a positive value is an element kind, -1 a cell playing the clear animation and -2 one
     * playing the bomb animation.
     */
    private int[][] board = new int[8][8];
    /**
     * Column x values whose cells drop downward in settleRows; filled from horizontal matches, and
     * with all of 1..7 after a reset or a new board.
     */
    private int[] rowSlots = new int[7];
    /**
     * Row y values whose cells slide right from column 0 in settleColumns; filled from vertical
     * matches.
     */
    private int[] colSlots = new int[7];
    /**
     * Column x values hit by bombs, settled downward alongside rowSlots.
     */
    private int[] bombSlots = new int[7];

    private int effectKind;
    private int matchCount;
    private int rowSlotCount;
    private int colSlotCount;
    private int bombSlotCount;
    private int lives;
    private int phase;

    private Hud view;

    private int multiplier;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean downHeld;
    private boolean upHeld;
    /**
     * Time of the last countdown tick; update lowers timeLeft once more than timeLimit ms have
     * passed since it.
     */
    private long moveTimer;
    private long now;
    private long effectStart;
    private int score;
    /**
     * Sum of matchCount / 3 over the current cascade; it raises the score bonus and is reset to 0
     * once a resolve finds no match.
     */
    private int chain;
    private int timeLeft;
    /**
     * Milliseconds per countdown tick: 3000 at start, 200 less for each multiplier raise.
     */
    private int timeLimit;
    private int startTime;
    private boolean timing;
    private boolean rowsNeedSettle;
    private boolean colsNeedSettle;
    private boolean needRedraw;
    private boolean firstRowFill;
    private boolean showEffect;
    /**
     * 0 refill, settle and resolve; 1 choosing the first cell; 2 choosing the swap direction; 3
     * waiting for the message and the cell animations.
     */
    private int state;
    private boolean playPending;
    private long playStart;
    private int playIndex;
    /**
     * Loop argument passed to playTrack; it is -1 when track 1 starts after construction or
     * unpausing, and changeElements sets it to 1.
     */
    private int loopFlag;

    public GameScene(SceneCanvas screen, GameManager manager) {
        loopFlag = -1;
        this.screen = screen;
        host = manager;
        this.screen.setFrameDelay(100);
        String[] cursorPaths = new String[3];
        String[] elementPaths = new String[10];
        String[] clearPaths = new String[3];
        String[] bombPaths = new String[3];
        // Ten element frames are loaded, but only indices 0..2 also get cursor, clear and bomb
        // frames, which is why those arrays have length 3.
        for (int i = 0; i < 10; i++) {
            boolean withSideImages = i < 3;
            elementPaths[i] = "/Game/Element" + i + ".png";
            if (withSideImages) {
                cursorPaths[i] = "/Game/Cursor" + i + ".png";
                clearPaths[i] = "/Game/Clear" + i + ".png";
                bombPaths[i] = "/Game/Bom" + i + ".png";
            }
        }
        cursorImage = this.screen.addAnimation(cursorPaths);
        elementImage = this.screen.addAnimation(elementPaths);
        clearImage = this.screen.addAnimation(clearPaths);
        bombImage = this.screen.addAnimation(bombPaths);
        // The background sits at y 32, and the cell sprites below start at (3, 35) with an 18 px
        // step.
        backgroundImage = this.screen.addImage(0, 32, "/Game/BG.png");
        clearBoard();
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                cellSprites[col][row] = this.screen.addSprite(3 + col * 18, 35 + row * 18, elementImage, 0);
            }
        }
        cursorSprite = this.screen.addSprite(54, 86, cursorImage, 0);
        view = new Hud(this.screen);
        finder = new CandyBoard();
        sceneId = this.screen.nextOwnerId();
        // Asks the host to switch to state 1; endGame later sets state 2 the same way.
        host.state = 1;
        host.transitionPending = true;
    }

    /**
     * Must run before the first update: it sets state 0 with both settle flags raised and rowSlots
     * holding every column 1..7, so the empty board left by the constructor is filled column by
     * column from the feeder row. timeLeft starts at its cap of 107.
     */
    public void resetGame() {
        phase = 1;
        score = 0;
        matchCount = 0;
        rowSlotCount = 7;
        colSlotCount = 7;
        lives = 2;
        chain = 0;
        timeLeft = 107;
        multiplier = 1;
        rightHeld = false;
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        now = screen.getTimeMillis();
        startTime = 500;
        timeLimit = 3000;
        state = 0;
        effectStart = 0;
        effectKind = 0;
        timing = true;
        rowsNeedSettle = true;
        colsNeedSettle = true;
        needRedraw = true;
        firstRowFill = true;
        showEffect = false;
        // Both selections start equal at (3, 3), so the first resolve with no match has no swap to
        // undo.
        cursor[0][0] = 3;
        cursor[0][1] = 3;
        cursor[1][0] = 3;
        cursor[1][1] = 3;
        for (int i = 0; i < rowSlotCount; i++) {
            rowSlots[i] = i + 1;
        }
        playPending = true;
        playIndex = 1;
        playStart = 0;
        moveTimer = screen.getTimeMillis();
        paused = false;
    }

    /**
     * Music starts first. Then a paused game only shows message 2, a running game ticks the
     * countdown and steps the state machine, and a finished game shows message 3 for timeLimit ms
     * before endGame.
     */
    public void update() {
        now = screen.getTimeMillis();
        if (host.soundOn && playPending && now - playStart > 700) {
            System.out.println("play No." + playIndex + "loops " + loopFlag);
            host.music.playTrack(playIndex, loopFlag);
            playPending = false;
        }
        if (paused) {
            view.showMessage(2, paused);
        } else if (timing) {
            // When timeLeft would drop below 0 it stays at 0, timing stops and timeLimit goes back
            // to 3000, so the game-over message below stays up for three seconds after this tick.
            if (now - moveTimer > timeLimit) {
                moveTimer = now;
                timeLeft--;
                if (timeLeft < 0) {
                    timeLeft = 0;
                    timing = false;
                    timeLimit = 3000;
                    if (host.soundOn) {
                        host.music.playTrack(4, 1);
                    }
                    log("Time up .... ");
                }
            }
            switch (state) {
                case 0:
                    // refill the top row and the left column
                    for (int i = 1; i < 8; i++) {
                        // Index 0 is skipped, so board[0][0] is never filled. Refill runs before
                        // settling on every state 0 frame, so a feeder cell emptied by a shift is
                        // filled again before the next shift.
                        if (board[i][0] == 0) {
                            fillCell(i, 0);
                        }
                        if (board[0][i] == 0) {
                            fillCell(0, i);
                        }
                    }
                    // Matches are resolved only once neither settle pass moved anything;
                    // clearTables and clearSlots drop the previous round's results first.
                    if (!rowsNeedSettle && !colsNeedSettle) {
                        finder.clearTables(30);
                        clearSlots();
                        finder.setGrid(board);
                        matchCount = finder.resolveMatches();
                        if (matchCount > 0) {
                            applyMatches();
                            // Making both selections equal keeps the undo branch from swapping
                            // back a move that produced a match, including on later cascade
                            // resolves.
                            copySelection(0, 1);
                            changeElements();
                            state = 3;
                            if (host.soundOn) {
                            }
                            screen.setFrameDelay(200);
                            break;
                        } else {
                            chain = 0;
                            // no match: undo the player's swap
                            if (cursor[0][0] != cursor[0][1] || cursor[1][0] != cursor[1][1]) {
                                swapCells(cursor[1][0], cursor[1][1], cursor[0][0], cursor[0][1]);
                            }
                            // With no possible swap left, the board is wiped and refilled from
                            // scratch using the same column list as resetGame, while message 1
                            // shows for a second in state 3.
                            finder.setGrid(board);
                            if (!finder.hasPossibleMove()) {
                                clearBoard();
                                clearSlots();
                                rowsNeedSettle = true;
                                colsNeedSettle = true;
                                rowSlotCount = 7;
                                colSlotCount = 7;
                                effectStart = now;
                                showEffect = true;
                                state = 3;
                                effectKind = 1;
                                for (int i = 0; i < rowSlotCount; i++) {
                                    rowSlots[i] = i + 1;
                                }
                                break;
                            } else {
                                state = 1;
                                needRedraw = true;
                                screen.setFrameDelay(50);
                                break;
                            }
                        }
                    } else if (rowsNeedSettle) {
                        // Each call shifts every slotted column by at most one cell, so settling
                        // takes several frames; row slides wait until this pass reports no
                        // movement.
                        settleRows();
                    }
                    if (!rowsNeedSettle && colsNeedSettle) {
                        settleColumns();
                    }
                    break;
                case 3:
                    log("Event Loop ---Show Effect");
                    // The message stays up for 1000 ms after effectStart, and a redraw is
                    // requested on every frame during that time.
                    if (now - effectStart > 1000) {
                        showEffect = false;
                    } else {
                        needRedraw = true;
                    }
                    view.showMessage(effectKind, showEffect);
                    // A negative cell is still mid-animation and needs more render calls; state
                    // returns to 0, to settle the gaps, only when none remain and the message is
                    // over.
                    for (int row = 1; row < 8; row++) {
                        for (int col = 1; col < 8; col++) {
                            if (board[col][row] < 0) {
                                needRedraw = true;
                                break;
                            }
                        }
                    }
                    if (!needRedraw) {
                        state = 0;
                        screen.setFrameDelay(100);
                    }
                    break;
                default:
                    break;
            }
            // render also steps the cursor, element 9 and clear frames, so those advance only on
            // frames where needRedraw is set.
            if (needRedraw) {
                render();
            }
            view.setScore(score);
            view.setEnemyCount(chain);
            view.setBlood(timeLeft);
        } else {
            log("Event loop -- GameOver");
            // While paused, or within timeLimit of the final tick, message 3 stays up; after that
            // the session ends.
            if (paused || now - moveTimer <= timeLimit) {
                view.showMessage(3, true);
            } else {
                endGame();
            }
        }
    }

    /**
     * Input counts only in states 1 and 2 while not paused. While paused, only key -7 does
     * anything: it resumes the countdown and restarts track 1. Every call ends by requesting a
     * redraw.
     */
    public void onKeyDown(int key) {
        log("Now At Keydown...");
        if (!paused) {
            if (state == 1 || state == 2) {
                switch (key) {
                    case -7:
                        // Clearing timing as well makes update fall back to normal play only after
                        // the resume key sets it again.
                        paused = true;
                        timing = false;
                        break;
                    case -5:
                    case Canvas.FIRE:
                    case Canvas.KEY_NUM5:
                        // The state 2 check must come before the state 1 check: a confirm in state
                        // 1 moves to state 2, and testing in the other order would swap at once on
                        // the same press. In state 2 the swap is applied, and state 0 keeps it
                        // only if a match results.
                        if (state == 2) {
                            swapCells(cursor[0][0], cursor[0][1], cursor[1][0], cursor[1][1]);
                            state = 0;
                        }
                        if (state == 1) {
                            state = 2;
                            // The swap target starts on the first cell, so one arrow press makes
                            // it an orthogonal neighbour.
                            copySelection(1, 0);
                            needRedraw = true;
                        }
                        break;
                    case -4:
                    case Canvas.RIGHT:
                    case Canvas.KEY_NUM6:
                        rightHeld = true;
                        // Positions clamp to 1..7. For example, with the first cell at (7, 4) and
                        // right pressed in state 2, the target stays at (7, 4), so the swap is
                        // with itself and changes nothing.
                        cursor[state - 1][0]++;
                        if (cursor[state - 1][0] > 7) {
                            cursor[state - 1][0] = 7;
                        }
                        // In state 2 an arrow both picks the neighbour and confirms: a held flag
                        // is released through onKeyUp and -5 is fed back in, which swaps and moves
                        // to state 0.
                        if (state == 2) {
                            onKeyUp(-3);
                            onKeyDown(-5);
                            break;
                        }
                        break;
                    case -3:
                    case Canvas.LEFT:
                    case Canvas.KEY_NUM4:
                        upHeld = true;
                        cursor[state - 1][0]--;
                        if (cursor[state - 1][0] < 1) {
                            cursor[state - 1][0] = 1;
                        }
                        if (state == 2) {
                            onKeyUp(-4);
                            onKeyDown(-5);
                            break;
                        }
                        break;
                    case -2:
                    case Canvas.DOWN:
                    case Canvas.KEY_NUM8:
                        downHeld = true;
                        cursor[state - 1][1]++;
                        if (cursor[state - 1][1] > 7) {
                            cursor[state - 1][1] = 7;
                        }
                        if (state == 2) {
                            onKeyUp(-2);
                            onKeyDown(-5);
                            break;
                        }
                        break;
                    case -1:
                    case Canvas.UP:
                    case Canvas.KEY_NUM2:
                        leftHeld = true;
                        cursor[state - 1][1]--;
                        if (cursor[state - 1][1] < 1) {
                            cursor[state - 1][1] = 1;
                        }
                        if (state == 2) {
                            onKeyUp(-1);
                            onKeyDown(-5);
                            break;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (key == -7) {
            // The track restarts from the next update; because playIndex is 1 here, loopFlag is
            // set to -1.
            paused = false;
            timing = true;
            view.showMessage(2, paused);
            playStart = 0;
            playPending = true;
            playIndex = 1;
            if (playIndex == 1) {
                loopFlag = -1;
            } else {
                loopFlag = 1;
            }
        }
        needRedraw = true;
    }

    /**
     * Clears the held flag matching the released key; onKeyDown also calls it directly in state 2.
     */
    public void onKeyUp(int key) {
        switch (key) {
            case -4:
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                rightHeld = false;
                break;
            case -3:
            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                upHeld = false;
                break;
            case -2:
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                downHeld = false;
                break;
            case -1:
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                leftHeld = false;
                break;
            default:
                break;
        }
    }

    /**
     * Stops the music, gives the final score to the host, asks it to switch to state 2 and
     * releases the canvas items under sceneId. update calls it once the game-over message has
     * shown for timeLimit ms.
     */
    public void endGame() {
        host.music.stopPlayback();
        host.setScore(score);
        host.state = 2;
        host.transitionPending = true;
        screen.releaseOwner(sceneId);
    }

    /**
     * Shows or hides the background and the HUD panel together and pushes the current score to the
     * HUD.
     */
    public void setBackground(boolean visible) {
        screen.setImageVisible(backgroundImage, visible);
        view.setPanelVisible(visible);
        view.setScore(score);
    }

    private void copySelection(int to, int from) {
        cursor[to][0] = cursor[from][0];
        cursor[to][1] = cursor[from][1];
    }

    /**
     * Swaps two cells by [x][y]; the same call with the pairs reversed undoes it.
     */
    private void swapCells(int x1, int y1, int x2, int y2) {
        int tmp = board[x1][y1];
        board[x1][y1] = board[x2][y2];
        board[x2][y2] = tmp;
        needRedraw = true;
    }

    /**
     * Empties all 64 cells, feeder row and column included, so state 0 refills and settles a whole
     * new board.
     */
    private void clearBoard() {
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                board[col][row] = 0;
            }
        }
    }

    /**
     * Only the first top-row fill after firstRowFill is set uses randomInt(9) instead of
     * randomInt(7). A result above 7 is redrawn with randomInt(7) if a cell to its left in row 0
     * already holds it. The flag is then cleared, so at most one such draw happens per round.
     */
    private void fillCell(int x, int y) {
        if (y == 0 && firstRowFill) {
            board[x][y] = Math.abs(screen.randomInt(9)) + 1;
            if (board[x][y] > 7) {
                int idx;
                // idx stops at the first equal cell or at x, so idx != x means a duplicate was
                // found.
                for (idx = 0; idx < x && board[idx][0] != board[x][y]; idx++) {
                }
                if (x != idx) {
                    board[x][y] = Math.abs(screen.randomInt(7)) + 1;
                }
            }
            firstRowFill = false;
        } else {
            board[x][y] = Math.abs(screen.randomInt(7)) + 1;
        }
    }

    /**
     * In each slotted column x, finds the topmost empty cell in rows 1..7 and shifts everything
     * above it, feeder row 0 included, down by one, leaving row 0 empty for the next refill. For
     * example, column 2 holding a, 0, b in rows 1..3 ends with row 1 = old feeder, row 2 = a, row
     * 0 = 0. rowsNeedSettle clears only after a call in which no column moved.
     */
    private void settleRows() {
        int row = 1;
        int moved = 0;
        for (int slot = 1; slot < rowSlotCount + 1; slot++) {
            for (; row < 8 && board[rowSlots[slot - 1]][row] != 0; row++) {
            }
            if (row < 8) {
                for (int step = row; step > 0; step--) {
                    board[rowSlots[slot - 1]][step] = board[rowSlots[slot - 1]][step - 1];
                    board[rowSlots[slot - 1]][step - 1] = 0;
                }
                moved++;
            }
            row = 1;
        }
        // Bomb columns get the same one-step shift, so a column listed in both arrays can move
        // twice in one call.
        int bombRow = 1;
        int bombMoved = 0;
        for (int slot = 1; slot < bombSlotCount + 1; slot++) {
            for (; bombRow < 8 && board[bombSlots[slot - 1]][bombRow] != 0; bombRow++) {
            }
            if (bombRow < 8) {
                for (int step = bombRow; step > 0; step--) {
                    board[bombSlots[slot - 1]][step] = board[bombSlots[slot - 1]][step - 1];
                    board[bombSlots[slot - 1]][step - 1] = 0;
                }
                bombMoved++;
            }
            bombRow = 1;
        }
        if (moved + bombMoved == 0) {
            rowsNeedSettle = false;
        }
        needRedraw = true;
    }

    /**
     * The same shift turned sideways: for each row y in colSlots, finds the leftmost empty cell in
     * columns 1..7 and moves the cells to its left, feeder column 0 included, one step right.
     */
    private void settleColumns() {
        int row = 1;
        int moved = 0;
        for (int slot = 1; slot < colSlotCount + 1; slot++) {
            for (; row < 8 && board[row][colSlots[slot - 1]] != 0; row++) {
            }
            if (row < 8) {
                for (int step = row; step > 0; step--) {
                    board[step][colSlots[slot - 1]] = board[step - 1][colSlots[slot - 1]];
                    board[step - 1][colSlots[slot - 1]] = 0;
                }
                moved++;
            }
            row = 1;
        }
        if (moved == 0) {
            colsNeedSettle = false;
        }
        needRedraw = true;
    }

    /**
     * Switches the sprite of each -2 cell to the bomb animation and of each -1 cell to the clear
     * animation, both at frame 0; render then advances these frames and restores the element
     * animation when they finish.
     */
    private void changeElements() {
        log("Now At ChangeElementDB");
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                switch (board[col + 1][row + 1]) {
                    case -2: {
                        screen.setSpriteAnimation(cellSprites[col][row], bombImage);
                        screen.setSpriteFrame(cellSprites[col][row], 0);
                        break;
                    }
                    case -1: {
                        screen.setSpriteAnimation(cellSprites[col][row], clearImage);
                        screen.setSpriteFrame(cellSprites[col][row], 0);
                        break;
                    }
                    default:
                        break;
                }
                loopFlag = 1;
            }
        }
        needRedraw = true;
    }

    private void render() {
        if (state == 1 || state == 2) {
            // The cursor sprite sits 3 px left of and 3 px above the cell at (x, y), whose sprite
            // is at (3 + (x - 1) * 18, 35 + (y - 1) * 18).
            screen.moveSprite(cursorSprite, (cursor[state - 1][0] - 1) * 18, 35 + (cursor[state - 1][1] - 1) * 18 - 3);
            switch (state) {
                case 1: {
                    int frame = screen.getSpriteFrame(cursorSprite);
                    // State 1 blinks the cursor between frames 0 and 1; state 2 shows frame 2
                    // steadily.
                    if (frame >= 1) {
                        frame = 0;
                    } else {
                        frame += 1;
                    }
                    screen.setSpriteFrame(cursorSprite, frame);
                    break;
                }
                case 2:
                    screen.setSpriteFrame(cursorSprite, state);
                    break;
                default:
                    break;
            }
            screen.setSpriteVisible(cursorSprite, true);
            // The hint gets the element value minus 1, the same frame index that element's cell
            // sprite uses.
            view.showHint(board[cursor[state - 1][0]][cursor[state - 1][1]] - 1, true);
        } else {
            view.showHint(0, false);
            screen.setSpriteVisible(cursorSprite, false);
        }
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                if (board[col + 1][row + 1] == 0) {
                    screen.setSpriteVisible(cellSprites[col][row], false);
                } else if (board[col + 1][row + 1] > 0) {
                    int frameIndex = 0;
                    int target;
                    // element 9 blinks between two frames
                    if (board[col + 1][row + 1] == 9) {
                        // Value v normally shows frame v - 1. Value 9 alternates between frames 8
                        // and 9: frame 9 now gives 8 next, and any other frame gives 9.
                        if (screen.getSpriteFrame(cellSprites[col][row]) == board[col + 1][row + 1]) {
                            target = board[col + 1][row + 1] - 1;
                        } else {
                            target = board[col + 1][row + 1];
                        }
                    } else {
                        target = board[col + 1][row + 1] - 1;
                    }
                    screen.setSpriteFrame(cellSprites[col][row], target);
                    screen.setSpriteVisible(cellSprites[col][row], true);
                } else if (screen.getSpriteFrame(cellSprites[col][row]) + 1 > 2) {
                    // clear/bomb animation finished: empty the cell
                    board[col + 1][row + 1] = 0;
                    // The cell is now empty; its sprite goes back to the element animation and
                    // stays hidden until a settle brings a piece in.
                    screen.setSpriteAnimation(cellSprites[col][row], elementImage);
                    screen.setSpriteFrame(cellSprites[col][row], 0);
                    screen.setSpriteVisible(cellSprites[col][row], false);
                } else {
                    // Frames go 0 to 1 to 2, and the third render after changeElements empties the
                    // cell.
                    screen.setSpriteFrame(cellSprites[col][row], screen.getSpriteFrame(cellSprites[col][row]) + 1);
                }
            }
        }
        needRedraw = false;
    }

    /**
     * Marks each matched cell and records which lines must settle. Horizontal-match cells become
     * -1 and their column joins rowSlots; vertical-match cells become -1 and their row joins
     * colSlots; bomb targets become -2 and their column joins bombSlots. Each list holds a line
     * once. Expects clearSlots to have run, so every list starts empty.
     */
    private void applyMatches() {
        int slot = rowSlotCount;
        for (int idx = 0; idx < finder.getHorizontalCount(); idx++) {
            int found = 0;
            // Scans from the list start up to the first empty entry. A hit means the column is
            // already listed; otherwise the column is appended at that empty entry.
            for (; rowSlots[slot] != 0; slot++) {
                if (rowSlots[slot] == finder.horizontalMatches[idx][1]) {
                    found = 1;
                    slot = 0;
                    break;
                }
            }
            if (found == 0) {
                rowSlots[slot] = finder.horizontalMatches[idx][1];
                slot++;
                rowSlotCount = slot;
                slot = 0;
            }
            board[finder.horizontalMatches[idx][1]][finder.horizontalMatches[idx][2]] = -1;
            rowsNeedSettle = true;
        }
        int colSlot = colSlotCount;
        for (int idx = 0; idx < finder.getVerticalCount(); idx++) {
            int found = 0;
            for (; colSlots[colSlot] != 0; colSlot++) {
                if (colSlots[colSlot] == finder.verticalMatches[idx][2]) {
                    found = 1;
                    colSlot = 0;
                    break;
                }
            }
            if (found == 0) {
                colSlots[colSlot] = finder.verticalMatches[idx][2];
                colSlot++;
                colSlotCount = colSlot;
                colSlot = 0;
            }
            board[finder.verticalMatches[idx][1]][finder.verticalMatches[idx][2]] = -1;
            colsNeedSettle = true;
        }
        int bombSlot = bombSlotCount;
        for (int idx = 0; idx < finder.getBombCount(); idx++) {
            int found = 0;
            for (; bombSlots[bombSlot] != 0; bombSlot++) {
                if (bombSlots[bombSlot] == finder.bombTargets[idx][1]) {
                    found = 1;
                    bombSlot = 0;
                    break;
                }
            }
            if (found == 0) {
                bombSlots[bombSlot] = finder.bombTargets[idx][1];
                bombSlot++;
                bombSlotCount = bombSlot;
                bombSlot = 0;
            }
            board[finder.bombTargets[idx][1]][finder.bombTargets[idx][2]] = -2;
            rowsNeedSettle = true;
        }
        // With multiplier 1, a first match of 3 cells makes chain 1 and base 5, adding 100 + 0 + 5
        // = 105. A cascade of 4 then makes chain 2 and base 30, adding 100 + 50 + 30 = 180.
        if (matchCount > 0) {
            int base = 5;
            chain += matchCount / 3;
            for (int step = 1; step < chain; step++) {
                base += 25;
            }
            int bonus = base * multiplier;
            score += matchCount / 3 * 100 + matchCount % 3 * 50 + bonus;
            // scale is 2^(multiplier - 1), so the multiplier rises past scores of 5000, 10000,
            // 20000 and so on, up to 9, by one step per call. Each step shortens the tick by 200
            // ms and adds time: with timeLeft 40 and new multiplier 2, 40 + 50 + 4 * 2 = 98,
            // capped at 107.
            int scale = 1;
            for (int step = 1; step < multiplier; step++) {
                scale *= 2;
            }
            if (score > 5000 * scale && multiplier < 9) {
                multiplier++;
                timeLimit -= 200;
                effectStart = now;
                showEffect = true;
                effectKind = 0;
                timeLeft += 50 + timeLeft / 10 * multiplier;
                if (timeLeft > 107) {
                    timeLeft = 107;
                }
            }
        }
        // Lets the next refill round draw one top-row cell from the wider range in fillCell.
        firstRowFill = true;
    }

    /**
     * Zeroes the used entries of all three settle lists and resets their counts; update calls it
     * before each resolve so applyMatches starts from empty lists.
     */
    private void clearSlots() {
        for (int idx = 0; idx < rowSlotCount; idx++) {
            rowSlots[idx] = 0;
        }
        for (int idx = 0; idx < colSlotCount; idx++) {
            colSlots[idx] = 0;
        }
        for (int idx = 0; idx < bombSlotCount; idx++) {
            bombSlots[idx] = 0;
        }
        rowSlotCount = 0;
        colSlotCount = 0;
        bombSlotCount = 0;
    }

    private void log(String message) {
        String label = "";
        switch (state) {
            case 0: {
                String stateName = "St_AutoMove";
                break;
            }
            case 1: {
                String stateName = "St_UserSeletStart";
                break;
            }
            case 2: {
                String stateName = "St_UserSeletEnd";
                break;
            }
            case 3: {
                String stateName = "St_IdleMove_Effect";
                break;
            }
            default:
                break;
        }
    }
}
