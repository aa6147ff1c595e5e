/*
 * Runs the game's screens on a fixed-rate loop: a GameLoop thread calls updateState about every
 * 142 ms and then repaints, and both dispatch on state to the logo, menu, game, help or about
 * handlers. Key handlers on the UI thread push (event, key) pairs into a ring buffer, and on
 * release they set the bound action's bit in released. updateState moves those bits into mask for
 * one update. The game state feeds the buffer to MagicGame, while the menu, help and about screens
 * read only action bits and flush the buffer each update.
 */
package syterix;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {

    public GameLoop loop;
    public static int state = 0;
    public static int subState = 0;
    /**
     * ts counts frames since the loop began and is never reset; the logo timing, blink colour and
     * arrow bob all read it.
     */
    public static int ts = 0;
    public static Graphics g;
    /**
     * 16777215 is 0xFFFFFF, white.
     */
    static int textColor = 16777215;
    public static final int STATE_LOGO = 0;
    public static final int STATE_MENU = 1;
    public static final int STATE_GAME = 2;
    public static final int STATE_HELP = 3;
    public static final int STATE_ABOUT = 4;
    static Image img;
    static Image uiImage;
    public static Menu music = new Menu(-1);
    public static boolean soundEnabled = true;
    public static boolean repaintflag = true;
    /**
     * Receives one (event, key) pair per gain call in drainInput; gain writes only the first two
     * slots.
     */
    public static int[] eventPair = new int[3];
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static final int FRAME_RATE = 7;
    /**
     * About 1000 / FRAME_RATE: 1000 / 7 is 142.86, kept as 142.
     */
    public static final int FRAME_TIME = 142;
    public static boolean running;
    public static boolean paint = false;
    /**
     * paintMenu cycles these by ts % 3, so the selected label changes colour every frame.
     */
    static final int[] colors = {0x36ff00, 0xfcff00, 0xfcff};
    static int idx;
    public static boolean hasSave = false;
    static String[] menuLabels = {"开始游戏", "继续游戏", "音效：开", "游戏帮助", "关    于", "退出游戏", "音效：关"};
    public static int startMode = 1;
    static final int HELP_PAGES = 5;
    private static int helpPage;
    static final int ABOUT_PAGES = 1;
    private static int aboutPage;
    public static final int KEY_MAP_SIZE = 30;
    private static int keyMapCount;

    public GameCanvas() {

        running = true;
        // The state is set before the loop thread starts, so the first frame, with ts 0, runs
        // updateLogo and loads the first logo.
        changeState(STATE_LOGO, 0);
        this.loop = new GameLoop(this);
        this.loop.start();
    }

    protected void hideNotify() {
    }

    protected void showNotify() {
        // Music restarts on return only in the game outside MagicGame.gameState 20, 21 and 8, or
        // on the help screen with subState 2.
        if (state == GameCanvas.STATE_GAME && soundEnabled && MagicGame.gameState != 20 && MagicGame.gameState != 21 && MagicGame.gameState != 8) {
            music.play();
        } else if (state == GameCanvas.STATE_HELP && subState == 2 && soundEnabled) {
            music.play();
        }
        // Drops key events and held-key locks gathered while the canvas was hidden.
        this.flush();
    }

    public static void changeState(int newState, int newSubState) {

        state = newState;
        subState = newSubState;
        // The enter step runs now, inside whatever update called changeState, so the new state is
        // ready by the next frame; ts is not reset.
        initState();
    }

    public static void initState() {

        switch (state) {
            case STATE_LOGO:
                enterLogo();
                break;
            case STATE_MENU:
                enterMenu();
                break;
            case STATE_GAME:
                startGame();
                break;
            case STATE_HELP:
                enterHelp();
                break;
            case STATE_ABOUT:
                enterAbout();
                break;
        }
    }

    public static void updateState() {
        // This update sees the actions released before it began; a release during it waits for
        // the next one.
        synchronized (GameCanvas.class) {
            // The block locks GameCanvas.class, the same monitor as the static synchronized
            // setAction, so a release can't slip in between the copy and the clear.
            mask = released;
            released = 0;
        }
        switch (state) {
            case STATE_LOGO:
                updateLogo();
                break;
            case STATE_MENU:
                updateMenu();
                break;
            case STATE_GAME:
                updateGame();
                break;
            case STATE_HELP:
                updateHelp();
                break;
            case STATE_ABOUT:
                updateAbout();
                break;
        }

        // Action bits last one update: a bit not read now is dropped, even when the state changed
        // during it.
        clearActions();
    }

    protected void keyPressed(int k) {
        int code = EnginF.mapKeyToAction(k);
        push(EVENT_KEY_PRESSED, code, 0);
        // The lock keeps times[code] at the frame of the first press until release. code indexes
        // locks and times, so EnginF.mapKeyToAction must return 0 to 18.
        if (!locks[code]) {
            locks[code] = true;
            times[code] = ts;
        }
    }

    protected void keyReleased(int k) {
        int code = EnginF.mapKeyToAction(k);
        push(EVENT_KEY_RELEASED, code, 0);
        locks[code] = false;
        unlock(code);
    }

    protected void paint(Graphics g) {
        // g is static, so drawText and drawImage work only while paint runs.
        this.g = g;


        switch (this.state) {
            case STATE_LOGO:
                paintLogo();
                break;
            case STATE_MENU:
                paintMenu();
                break;
            case STATE_GAME:
                paintGame();
                break;
            case STATE_HELP:
                paintHelp();
                break;
            case STATE_ABOUT:
                paintAbout();
                break;
        }
        this.g = null;
        System.gc();

    }

    static void enterLogo() {

    }

    private static void updateLogo() {

        // At 142 ms a frame, ts 0, 5 and 15 fall about 0, 0.7 and 2.1 s after start. A failed load
        // leaves img null, so drawImage draws nothing.
        if (ts == 0) {
            img = null;
            System.gc();
            try {
                img = Image.createImage("/res/logo1.png");
            } catch (Exception e) {
                System.err.println(e.toString());
            }
        } else if (ts == 5) {
            img = null;
            System.gc();
            try {
                img = Image.createImage("/res/logo2.png");
            } catch (Exception e) {
                System.err.println(e.toString());
            }
        } else if (ts == 15) {
            img = null;
            System.gc();
            changeState(STATE_MENU, 0);
        }
    }

    private static void paintLogo() {

        drawImage(img, 0, 0, 0, 0, screenWidth, screenHeight);
    }

    private static void enterMenu() {
        // In updateMenu, action 1 moves to the next entry, action 0 to the previous one, and
        // action 2 selects.
        bindKey(0, 2);
        bindKey(1, 4);
        bindKey(2, 5);
        try {

            img = Image.createImage("/res/face.png");
            uiImage = Image.createImage("/res/uiimage.png");

        } catch (Exception e) {
            System.err.println(e.toString());
        }
        // hasSave records whether MagicGame.loadPlayerMap returned true; updateMenu accepts entry
        // 1 only when it is set.
        if (MagicGame.loadPlayerMap()) {
            hasSave = true;
        } else {
            hasSave = false;
        }

    }

    public static void updateMenu() {
        // The menu reads only action bits, which keyReleased sets apart from the queue, so queued
        // events and locks are discarded each update.
        flush();
        // Only one of next, previous and select is handled per update, tested in that order.
        if (isActionSet(1)) {
            // Six entries, 0 to 5, wrap at both ends. menuLabels[6] is the text shown at entry 2 while
            // music is off.
            if (idx == 5) {
                idx = 0;
                return;
            }
            if (idx < 5) {
                idx++;
            }
        } else if (isActionSet(0)) {
            if (idx == 0) {
                idx = 5;
                return;
            }
            if (idx > 0) {
                idx--;
            }
        } else if (isActionSet(2)) {
            switch (idx) {
                case 0:
                    // startMode must be set before changeState, since entering STATE_GAME calls
                    // MagicGame.startFromMenu(startMode).
                    startMode = 1;
                    img = null;
                    System.gc();
                    changeState(STATE_GAME, 1);
                    break;
                case 1:
                    if (hasSave) {
                        startMode = 2;
                        img = null;
                        System.gc();
                        changeState(STATE_GAME, 1);
                    }
                    break;
                case 2:
                    soundEnabled = !soundEnabled;
                    break;
                case 3:
                    changeState(STATE_HELP, 1);
                    break;
                case 4:
                    changeState(STATE_ABOUT, 1);
                    break;
                case 5:
                    // Stops the loop from repainting before the exit call.
                    repaintflag = false;
                    EnginF.exit();
                    break;
            }

        }

    }

    private static void paintMenu() {
        drawImage(img, 0, 0, 0, 0, screenWidth, screenHeight);

        g.setFont(EnginF.mediumFont);
        g.setClip(0, 180, screenWidth, 28);
        // Only the selected label is drawn, inside the strip from y 180 to 207.
        g.setColor(colors[ts % 3]);
        if (idx == 2) {
            if (soundEnabled) {
                g.drawString(menuLabels[idx], 64, 183, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(menuLabels[6], 64, 183, Graphics.TOP | Graphics.LEFT);
            }
        } else if (idx == 1) {
            // grey out "continue" when there is no saved game
            if (!hasSave) {
                g.setColor(0xb6b6b6);
            }
            g.drawString(menuLabels[idx], 64, 183, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(menuLabels[idx], 64, 183, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void startGame() {
        MagicGame.startFromMenu(startMode);
    }

    private static void updateGame() {

        if (!drainInput()) {
            return;
        }
        MagicGame.updateGame();
    }

    private static void paintGame() {
        MagicGame.drawFrame();

    }

    private static void enterHelp() {

        // Action 0 turns back a page, action 1 turns forward, and action 3 leaves.
        helpPage = 0;
        bindKey(0, 2);
        bindKey(1, 4);
        bindKey(3, 6);

    }

    private static void updateHelp() {

        flush();
        // Both tests run in the same update, so on a middle page a back and a forward arriving
        // together leave the page unchanged. Pages run from 0 to 4.
        if ((isActionSet(0)) && helpPage > 0) {
            helpPage--;
        }
        if ((isActionSet(1)) && helpPage < 4) {
            helpPage++;
        }

        if (isActionSet(3)) {
            // subState 1 means help was entered from the menu, which it returns to; any other
            // value starts the game with startMode 3.
            if (subState == 1) {
                changeState(STATE_MENU, 3);
            } else {
                startMode = 3;
                changeState(STATE_GAME, 3);
            }
            return;
        }
    }

    private static void paintHelp() {
        g.setColor(0xCD, 0x9d, 0x00);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x32, 0x0b, 0x01);
        g.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 5, 5);

        // Selects page helpPage of five; the longest page, ten lines, puts its last line at y 20 +
        // 16 * 9 = 164.
        String[] s1 = (new String[][]{{"[游戏简介]", "这是一款新一代的动",
            "作＋角色扮演游戏。", "玩家在游戏中扮演冒",
            "险少年利昂，为拯救",
            "世界而征讨邪恶之首",
            "--维克洛尔大帝。该", "游戏画面清馨绚丽，",
            "音乐幽雅，情节幽默", "风趣，音乐优美，特"},
            {"效华丽十足。", "本游场面宏大，再加",
            "上华丽的特效，以及", "打斗时的那种格斗游",
            "戏的爽快感，定会给", "玩家带来全新的视觉",
            "享受。而她在情节上", "的内容也不亚于一部",
            "小说，个性鲜明的人"},
            {"物，曲折离奇的剧情",
            "，更是让玩家沉醉其", "中，是一款不得不玩", "的精品。"},
            {"操作说明：", "左软键：调出主菜单", "/对话翻页",
            "右软键：返回", "方向/数字2468键：", "四方向移动",
            "数字键1：必杀攻击", "数字键5/中键：普", "通攻击，连按可连续", "攻击/对话翻页"},
            {"数字键3：重砍攻击", "，杀伤力巨大", "数字键7：冲击脱离", "，摆脱敌人围攻",
            "数字键9：激刺攻击", "，移动中伤害敌人", "数字键0：触发和人", "物的对话"}})[helpPage];
        int start = 25;
        g.setFont(EnginF.mediumFont);
        g.setClip(0, 0, screenWidth, screenHeight);

        for (int i = 0; i < s1.length; i++) {
            drawText(s1[i], start, 20 + 16 * i, textColor);
        }

        drawText("返回", screenWidth - 28 - 1, screenHeight - 14 - 1, textColor);
        // The arrows are 9 × 12 cells of uiImage, the next arrow at x 9 and the previous at x 0.
        // They are drawn at x 98 and 68 and bob one pixel in opposite directions with ts % 2.
        if (helpPage < 4) {

            drawImage(uiImage, screenWidth / 2 + 10, screenHeight - 12 - ts % 2, 9, 0, 9, 12);
        }
        if (helpPage > 0) {
            drawImage(uiImage, screenWidth / 2 - 20, screenHeight - 12 + ts % 2, 0, 0, 9, 12);
        }
    }

    private static void enterAbout() {

        aboutPage = 0;
        bindKey(0, 2);
        bindKey(1, 4);
        bindKey(3, 6);

    }

    private static void updateAbout() {

        flush();
        // With one page, aboutPage stays 0: the increment test aboutPage < 0 and the next-arrow
        // test never pass, and the previous arrow needs aboutPage > 0.
        if ((isActionSet(0)) && aboutPage > 0) {
            aboutPage--;
        }
        if ((isActionSet(1)) && aboutPage < 0) {
            aboutPage++;
        }
        if (isActionSet(3)) {
            // Back returns to the menu only when subState is 1.
            if (subState == 1) {
                changeState(STATE_MENU, 4);
            }
            return;
        }

    }

    private static void paintAbout() {
        g.setColor(0xCD, 0x9d, 0x00);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x32, 0x0b, 0x01);
        g.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 5, 5);


        String[] s1 = (new String[][]{{"应用名称：邪神传奇",
            "版本号：v1.0",
            "客服电话：",
            "000-00000000",
            "客服信箱：",
            "service@publisher.example",
            "中国总发行：",
            "示例发行商",
            "示例分部",
            "开发商：示例工作室",
            "联系电话:000-00000001"}})[aboutPage];
        int start = 25;

        g.setFont(EnginF.mediumFont);
        g.setClip(0, 0, screenWidth, screenHeight);

        for (int i = 0; i < s1.length; i++) {
            drawText(s1[i], start, 20 + 16 * i, textColor);
        }

        drawText("返回", screenWidth - 28 - 1, screenHeight - 14 - 1, textColor);
        if (aboutPage < 0) {
            drawImage(uiImage, screenWidth / 2 + 10, screenHeight - 12 - ts % 2, 9, 0, 9, 12);
        }
        if (aboutPage > 0) {
            drawImage(uiImage, screenWidth / 2 - 20, screenHeight - 12 + ts % 2, 0, 0, 9, 12);
        }

    }

    public static void drawText(String text, int x, int y, int color) {
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Feeds queued key releases to the game until one is accepted, then repeats held direction keys.
    private static boolean drainInput() {

        int k;
        int code;
        while (true) {
            if (getsize() <= 0) {
                break;
            }
            gain(eventPair);

            k = eventPair[0];
            code = eventPair[1];
            // Pressed events taken from the queue are dropped. Once MagicGame accepts a release,
            // the rest of the queue waits for the next update, and held keys are not repeated this
            // time.
            if ((k == EVENT_KEY_RELEASED) && MagicGame.setPlayerAction(EVENT_KEY_RELEASED, code)) {
                return true;
            }
        }

        // Codes 1 to 4 that are still locked count as held and are sent as presses every update.
        for (int i = 1; i <= 4; i++) {
            if (locks[i]) {
                MagicGame.setPlayerAction(EVENT_KEY_PRESSED, i);
            }
        }
        return true;
    }

    public static final void drawImage(Image image, int x, int y, int sx, int sy, int w, int h) {
        // Clipping to w × h and shifting the image by (sx, sy) shows just that region of a sprite
        // sheet at (x, y). The clip stays set afterwards, so later drawing must set its own.
        g.setClip(x, y, w, h);
        if (image != null) {

            g.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        } else {
            System.out.println("gmimage{{{{{");
        }

    }

    public static void clearActions() {
        mask = 0;
    }

    public static boolean isActionSet(int aIndex) {
        // Action i is bit i of mask; keyMap's size limits actions to 0 to 29.
        return ((mask & (1 << aIndex)) != 0);
    }

    public static synchronized void setAction(int aIndex) {
        // The bit goes into released, not mask; updateState moves it into mask at the start of the
        // next update.
        released |= (1 << aIndex);
    }

    public static void bindKey(int action, int key) {
        // Bindings last across states until reset(). Entering the help screen from the menu
        // leaves action 2 bound to key 5.
        keyMap[action] = key;
    }

    // Sets the action bound to the released key.
    private static void unlock(int code) {
        // The lowest action bound to the code wins, so a key bound to two actions sets only the
        // first.
        for (int i = 0; i < KEY_MAP_SIZE; i++) {
            if (keyMap[i] == code) {
                setAction(i);
                return;
            }
        }
    }
    /**
     * The index is an action and the value is the key code from EnginF.mapKeyToAction bound to it;
     * the value is 0 until bound.
     */
    private static int[] keyMap = new int[KEY_MAP_SIZE];
    /**
     * mask holds the actions readable in the current update; released collects those set since it
     * began.
     */
    private static int mask;
    private static int released;

    public static void reset() {
        // Every action stays bound to code 0 until bindKey runs again.
        for (int index = 0; index < KEY_MAP_SIZE; index++) {
            keyMap[index] = 0;
        }
    }
    public static final int EVENT_KEY_PRESSED = 1;
    public static final int EVENT_KEY_RELEASED = 2;
    /**
     * Counts ints, not pairs. push keeps at most 126 ints, 63 pairs, because one slot stays free
     * to tell full from empty.
     */
    private static final int QUEUE_SIZE = 128;
    // ring buffer of (event, key) pairs filled by the key handlers
    private static int[] queue = new int[QUEUE_SIZE];
    /**
     * head is the next int to read and tail the next to write; when they are equal the queue is
     * empty.
     */
    private static int head;
    private static int tail;
    /**
     * locks marks codes held down; times holds the ts of each code's first press.
     */
    public static boolean[] locks = new boolean[19];
    public static int[] times = new int[19];
    /**
     * Scratch target for the pairs that push drops.
     */
    private static int[] discard = new int[3];

    public static synchronized void flush() {

        // Empties the queue and releases all locks; times keep their values.
        head = 0;
        tail = 0;
        for (int i = 0; i < 19; i++) {
            locks[i] = false;
        }

    }

    public static synchronized int getsize() {

        // Counts the queued ints across the wrap: head 120 and tail 4 give (4 + 128 - 120) % 128 =
        // 12, six pairs.
        return (tail + QUEUE_SIZE - head) % QUEUE_SIZE;
    }

    public static synchronized void gain(int[] out) {

        // Callers must check getsize first: on an empty queue this reads stale slots and moves
        // head past tail.
        out[0] = queue[head];
        head = (head + 1) % QUEUE_SIZE;
        out[1] = queue[head];
        head = (head + 1) % QUEUE_SIZE;

    }

    public static synchronized void push(int t, int va, int c) {


        int need = 2;

        // drop the oldest events while the buffer is full
        while (getsize() + need > (QUEUE_SIZE - 1)) {
            // With 126 ints queued, 126 + 2 > 127, so one pair is dropped to leave 124, and the
            // new pair brings the count back to 126.
            gain(discard);
        }

        queue[tail] = t;
        tail = (tail + 1) % QUEUE_SIZE;

        queue[tail] = va;
        tail = (tail + 1) % QUEUE_SIZE;

    }

    public static class GameLoop extends Thread {

        private final GameCanvas owner;
        /**
         * frameTime is the target number of ms between frame starts; lastTime is the start of the
         * last frame.
         */
        private long frameTime;
        private long lastTime;
        public long elapsed;

        public GameLoop(GameCanvas canvas) {

            this.owner = canvas;

            frameTime = FRAME_TIME;
            lastTime = 0;
            elapsed = 1;
        }

        public void setFrameRate(int rate) {
            // Rounds to the nearest ms: rate 7 gives (1000 + 3) / 7 = 143.
            frameTime = (1000 + (rate / 2)) / rate;
        }

        public void run() {


            while (running) {
                // Waits in 5 ms sleeps until it is within 5 ms of frameTime since the last frame.
                // At frameTime 142 and elapsed 100, interval is 42, so it sleeps until elapsed
                // reaches 137. The first frame runs at once, because lastTime starts at 0.
                long now = 0, interval = 0;
                try {
                    do {
                        if (interval > 5) {
                            sleep(5);
                        }
                        now = System.currentTimeMillis();
                        elapsed = now - lastTime;
                        interval = frameTime - elapsed;
                    } while (interval > 5);
                } catch (Exception e) {
                }
                lastTime = now;
                updateState();
                paint = true;
                if (repaintflag) {
                    this.owner.repaint(0, 0, screenWidth, screenHeight);
                    // serviceRepaints blocks until paint returns, so the frame is drawn before ts
                    // advances.
                    this.owner.serviceRepaints();
                }
                paint = false;

                ts++;
            }



        }
    }
}
