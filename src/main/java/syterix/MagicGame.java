/*
 * Runs a tile-map action role-playing game whose whole state lives in static fields. loadMap,
 * started on a LoadThread, parses a text map into the bit-packed mapCells array, spawns the player
 * and enemies as Role objects, loads images and music, and sets loadProgress to 10 as its final
 * step. The game loop calls updateGame and drawFrame, which both dispatch on gameState; loading
 * states 20 and 21 poll loadProgress before switching to play. During play, updateEnemyAI and
 * setPlayerAction set each Role's requested action, and Role.act turns it into movement, hits, box
 * openings and experience, while Role.draw renders through the nested sprite tables. Saving writes
 * two record stores, and loading applies the second only after the saved map is rebuilt.
 */
package syterix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All members are static, so there is a single game state; LoadThread writes it from its own
 * thread while the game loop polls loadProgress, and the nested Role class reaches these fields
 * directly.
 */
public class MagicGame {

    /**
     * Both sizes are copied from GameCanvas once, when this class is first initialized, so a later
     * change to GameCanvas.screenWidth or screenHeight is not seen here; the drawing code reads
     * GameCanvas directly instead.
     */
    public static final int SCREEN_WIDTH = GameCanvas.screenWidth;     // 屏幕宽度：与 GameCanvas 共享
    public static final int SCREEN_HEIGHT = GameCanvas.screenHeight;   // 屏幕高度：与 GameCanvas 共享
    /**
     * updateCamera clamps and Role.canMoveTo use this value, while the drawing loops divide by a
     * literal 16, so both places have to change together.
     */
    public static final int TILE_SIZE = 16;                   // 图块大小：每个地图格子 16×16 像素
    /**
     * tileCenterX and tileCenterY use it: column c maps to world pixel c × 16 + 8, the centre of
     * that cell.
     */
    public static final int TILE_PIXELS = 16;                 // 图块像素尺寸：与 TILE_SIZE 一致，用于坐标计算
    /**
     * Set by loadMap from the WT key; mapCells is row-major, so cell (col, row) sits at row ×
     * MAP_WIDTH + col.
     */
    public static int MAP_WIDTH = 0;                // 地图宽度（格数）：从地图文件中读取
    public static int MAP_HEIGHT = 0;               // 地图高度（格数）：从地图文件中读取
    /**
     * Taken from the ROLE key. roles[0] is never created; slot 1 is the player and loadMap fills
     * enemies from slot 2 upward, so the map value must be at least two more than its enemy count.
     */
    public static int ROLE_COUNT = 0;               // 角色数量（含未用的 0 号位）
    /**
     * When the BOX key is 0 this stays 0 and boxStates keeps whatever array it held before; every
     * box loop runs from 1 to below BOX_COUNT, so none of them reads it then.
     */
    static int BOX_COUNT = 0;                       // 宝箱数量 + 1（0 号位不用）
    public static int NPC_COUNT = 0;                // NPC 数量

    /**
     * The stored X and Y are tile-centre pixels, so dividing each by 16 gives back the box's cell,
     * which is how opened boxes find the cell that receives their drop.
     */
    public static int[][] boxStates;                // 宝箱状态表：[宝箱序号][状态(1=未开/2=刚打开/3=已开), 世界X, 世界Y]

    // 飞行弹道队列：每个元素为 int[9]: {-, 方向(1=左/3=右/4=下), 伤害, 速度, 状态(3=飞行/0=移除), 世界X, 世界Y, 类型(2=敌方弹), 帧计数}
    public static Vector attackEffects = new Vector(3, 1);
    // 飘字队列：每个元素为 int[5]: {世界X, 世界Y, 数值, 上移次数, 类型(1=恢复/0=伤害)}
    public static Vector floatingNumbers = new Vector(3, 1);

    // 当前加载进度：0 → 10 加载完成
    public static int loadProgress = 0;
    // 异步加载线程
    public static LoadThread loadThread = null;

    // 地图上尚未拾取的掉落道具数量
    public static int dropCount = 0;

    // 受击震屏：{计数, 世界X, 世界Y}
    public static int[] hitCombo = new int[3];

    // 任务进度：1=已见村长，2=已见国王
    public static int questStage = 0;

    /**
     * Indexed by the level just reached: after a level-up, nextLevelExp becomes
     * levelExpTable[playerLevel]. Experience is never reset, so thresholds are cumulative. Enemy
     * kills stop adding experience once the total would reach entry 20, so levelling ends at level
     * 20.
     */
    static final int[] levelExpTable = {0, 70, 140, 240, 360, 480, 600, 800, 1000, 1300, 1700, 2200, 2800, 3400, 4100, 4800, 5600, 6400, 7200, 8000, 9999}; // 各等级升级所需经验

    // sprites[] 索引
    public static final int SPRITE_ID_0  = 0;
    public static final int SPRITE_ID_1  = 1;
    public static final int SPRITE_ID_2  = 2;
    public static final int SPRITE_ID_3  = 3;
    public static final int SPRITE_ID_4  = 4;
    public static final int SPRITE_ID_5  = 5;
    public static final int SPRITE_ID_6  = 6;
    public static final int SPRITE_ID_7  = 7;
    public static final int SPRITE_ID_8  = 8;
    /**
     * Slots 8 to 21 hold enemy sheets in pairs. For an enemy value k from 55, loadMap sets
     * sprites[8 + 2(k − 55)] from enemy(2(k − 55) + 1).png and the next slot from the following
     * file; for example value 55 fills slots 8 and 9 from enemy1 and enemy2. clearLoadedImages
     * empties exactly this range.
     */
    public static final int SPRITE_ID_9  = 9;
    public static final int SPRITE_ID_10 = 10;
    public static final int SPRITE_ID_11 = 11;
    public static final int SPRITE_ID_12 = 12;
    public static final int SPRITE_ID_13 = 13;
    public static final int SPRITE_ID_14 = 14;
    public static final int SPRITE_ID_15 = 15;
    public static final int SPRITE_ID_16 = 16;
    public static final int SPRITE_ID_17 = 17;
    public static final int SPRITE_ID_18 = 18;
    public static final int SPRITE_ID_19 = 19;
    public static final int SPRITE_ID_20 = 20;
    public static final int SPRITE_ID_21 = 21;
    public static final int SPRITE_ID_22 = 22;  // ui0.png
    public static final int SPRITE_ID_23 = 23;  // effect1.png
    public static final int SPRITE_ID_24 = 24;  // effect2.png
    public static final int SPRITE_ID_25 = 25;  // effect0.png
    public static final int SPRITE_ID_26 = 26;  // num.png
    public static final int SPRITE_ID_27 = 27;  // num1.png
    public static final int SPRITE_ID_28 = 28;

    // 地图文件字符 → 图块序号的字形表
    public static final String GLYPH_STRING = "/0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnop";
    /**
     * The glyph string is a run of consecutive ASCII characters starting at '/', so a character's
     * index equals its code minus 47; for example '0' is 1 and 'A' is 18.
     */
    public static final char[] GLYPH_CHARS = GLYPH_STRING.toCharArray();

    // 精灵图：0~7 = role0~7，8~21 = 敌人图，22 = ui0，23~25 = 特效，26/27 = 数字
    public static Image[] sprites = new Image[28];
    /**
     * Loaded by loadMap only for maps 0, 3, 5, 8 and 9, and drawBackground draws these images only
     * on those same maps.
     */
    public static Image backgroundImage = null;       // 背景图 (bk0.png)
    public static Image backgroundImageLow = null;    // 下层背景 (bk0a.png)

    // 按图块集编号传给 EnginF.loadBaseTiles 的数据表
    public static final int baseTileSizes[][] = {
        { 0, 197, 205, 190, 201, 205, 194, 204, 200, 165, 243, 224, 245, 250, 201, 245, 243, 224, 243, 168, 502, 434, 510, 637, 631, 631, 255, 167, 232, 215, 221, 223, 233, 213, 202, 256, 225, 207, 224, 251, 234, 251, 248, 244, 247, 235, 192, 233, 248, 245, 248},
        { 0, 253, 271, 283, 193, 195, 192, 194},
        { 0, 197, 200, 204, 206, 207, 209, 210, 256, 213, 214, 217, 220, 407, 412, 522, 146, 167, 234, 235, 237, 239, 242, 243, 245, 247, 251, 294, 335, 231},
    };
    /**
     * Both box images are loaded once by loadMap and are not released by clearLoadedImages, so
     * they carry over between maps.
     */
    public static Image[] boxImages = new Image[2]; // 宝箱贴图：[0] = box1.png (未开启)，[1] = box2.png (已开启)
    /**
     * drawBaseLayer indexes this array by the cell's base value and skips 0, so every base value
     * used by a map must be below its length. clearLoadedImages nulls each element but keeps the
     * array.
     */
    public static Image baseTileImages[];               // 底层图块图

    /**
     * drawObjectTile reads entry type − 1, so object types 1 to 45 use slots 0 to 44.
     */
    public static Image objectTileImages[];             // 物件层图块图

    // 按图块集编号传给 EnginF.loadObjectTiles 的数据表
    public static int[][] objectTileSizes = {
        { 257, 314, 780, 528, 479, 508, 370, 463, 440, 328, 247, 250, 304, 280, 278, 424, 427, 288, 365, 282, 187, 191, 681, 646, 557, 371, 457, 200 },
        { 424, 420, 605, 732, 320, 317, 245, 435, 399, 106, 589, 338, 561, 223 },
        { 254, 255, 255, 258, 457, 794, 326, 337, 342, 355, 364, 387, 482, 511, 624, 761, 199, 234, 248, 252, 269, 715, 215, 225 },
    };

    /**
     * drawUpperLayer reads entry effect, plus 1 or 2 for the animated tiles, so those following
     * slots must exist in the loaded set.
     */
    public static Image upperTileImages[];              // 上层图块图

    // 按图块集编号传给 EnginF.loadUpperTiles 的数据表
    public static int[][] upperTileSizes = {
        {0, 283, 280, 309, 406, 396, 303, 271, 273, 223, 204, 172, 424, 186, 285, 182, 278, 278, 274, 279, 275, 322},
        {0, 300, 225, 280, 748, 270},
        {0, 534, 540, 998, 1047, 350, 378, 415, 215, 225, 234},
    };

    // 角色图块定义表：{srcX, srcY, 宽, 高, offsetX, offsetY, sprites 索引}；0 号为空项
    static final int roleSpriteInfo[][] = {
        {0}, {0, 0, 60, 37, 35, 30, 1}, {60, 0, 60, 38, 35, 31, 1}, {0, 37, 60, 36, 40, 29, 1},
        {0, 37, 60, 36, 51, 29, 1}, {0, 37, 60, 36, 67, 29, 1}, {60, 38, 60, 36, 35, 29, 1},
        {0, 73, 70, 36, 0, 29, 1}, {70, 74, 50, 44, 30, 37, 1}, {0, 0, 41, 41, 11, 33, 3},
        {41, 0, 61, 45, 9, 37, 3}, {102, 1, 42, 44, -7, 74, 3}, {0, 41, 44, 47, -26, 61, 3},
        {44, 45, 59, 51, -38, 29, 3}, {103, 45, 26, 46, -5, 50, 3}, {103, 45, 26, 46, -5, 68, 3},
        {0, 3, 42, 58, 19, 51, 5}, {42, 0, 54, 43, 7, 36, 5}, {46, 43, 35, 45, 13, 38, 5},
        {0, 61, 46, 62, 12, 55, 5}, {46, 88, 29, 20, 41, 40, 5}, {0, 2, 21, 49, -28, 69, 7},
        {0, 2, 21, 49, -36, 88, 7}, {21, 0, 20, 62, -49, 89, 7}, {21, 0, 20, 62, -57, 108, 7},
        {41, 0, 29, 43, -20, 38, 7}, {70, 0, 36, 46, 33, 33, 7}, {0, 51, 21, 11, 22, 5, 7},
        {41, 43, 22, 12, 21, 4, 7}, {1, 65, 40, 22, -34, 16, 7}, {41, 55, 30, 28, 23, 51, 7},
        {71, 46, 32, 37, -70, 15, 7}, {29, 0, 29, 27, 14, 20, 9}, {58, 1, 30, 27, 15, 23, 9},
        {0, 0, 29, 27, 0, 20, 9}, {0, 0, 31, 45, 15, 38, 11}, {31, 0, 33, 45, 15, 38, 11},
        {31, 0, 33, 45, 0, 38, 11}, {0, 0, 38, 37, 19, 30, 13}, {0, 37, 40, 45, 20, 38, 13},
        {0, 37, 40, 45, 0, 30, 13}, {0, 0, 30, 43, 15, 36, 15}, {30, 0, 36, 44, 16, 37, 15},
        {0, 44, 68, 57, 15, 50, 15}, {1, 101, 68, 35, 15, 28, 15}, {0, 0, 49, 49, 24, 42, 17},
        {49, 0, 51, 49, 25, 42, 17}, {100, 0, 71, 49, 24, 42, 17}, {171, 0, 31, 43, -15, 45, 17},
        {92, 0, 46, 45, 23, 40, 19}, {0, 0, 37, 47, 18, 40, 19}, {39, 0, 53, 55, 18, 48, 19},
        {103, 45, 26, 46, -5, 68, 3}, {129, 45, 22, 32, -31, 80, 3}, {0, 0, 80, 80, 40, 60, 21},
        {0, 0, 22, 23, 40, 60, 20}, {0, 0, 44, 23, 40, 60, 20}, {0, 0, 66, 23, 40, 60, 20},
        {0, 0, 22, 23, -20, 60, 20}, {0, 0, 80, 80, -20, 60, 20}, {0, 0, 80, 80, -20, 60, 20}
    };

    // 动画帧 → roleSpriteInfo 序号列表（一帧由多块拼成）
    static final int spriteFrames[][] = {
        {0},{8},{1},{2},{6},{16},{17, 25},{17},{19},{18, 30},{18, 20},{8, 26},{9},{10},{14, 21, 23},{15, 22, 24},{9},{11},{12},{13, 31},
        {13},{3, 6},{3, 4, 5, 6},{3, 6},{6},{7, 27},{7, 28, 29},{7, 27},{7, 28, 29},{32},{33},{34},{35},{36},{37},{38},{39},{40},{41},
        {42},{43},{44},{45},{46},{47, 48},{47},{49},{50},{51},{52, 53},{54},{54, 55, 58},{54, 56, 59},{54, 57, 60},
    };

    // 动画表：[角色种类 - 54][动画][帧] → spriteFrames 序号；0 = 主角，1~6 = 普通敌人，7 = Boss
    public static final int animationFrames[][][] = {
        {{1},{2, 3, 4, 3},{7, 7, 6, 5},{10, 10, 9, 8},{49, 15, 14, 13, 12, 11},{20, 19, 18, 17, 16},{24, 23, 22, 21, 24},{28, 27, 26, 25},{1, 0, 1, 0},{1, 0, 1, 0},{20, 20, 20, 20, 20, 19, 18, 17, 17, 17, 17, 16}},
        {{30},{29, 30},{31, 31},{30, 0, 30, 0},{30, 0, 30, 0}},
        {{32},{32, 33},{34, 34},{32, 0, 32, 0},{32, 0, 32, 0}},
        {{35},{35, 36},{37, 37},{35, 0, 35, 0},{35, 0, 35, 0}},
        {{38},{38, 39},{41, 40},{38, 0, 38, 0},{38, 0, 38, 0}},
        {{43},{42, 43},{45, 44},{43, 0, 43, 0},{43, 0, 43, 0}},
        {{46},{46, 46},{47, 48},{46, 0, 46, 0},{46, 0, 46, 0}},
        {{50},{51, 52, 53},{50, 0, 50, 0}},
    };

    // 特效图块定义表：{srcX, srcY, 宽, 高, offsetX, offsetY, sprites 索引}
    public static final int effectSpriteInfo[][] = {
        {0, 0, 9, 67, 17, 49, 25}, {9, 0, 3, 49, 12, 39, 25}, {12, 0, 29, 30, 27, 27, 25},
        {41, 0, 30, 29, 28, 27, 25}, {12, 31, 27, 30, 16, 25, 25}, {45, 29, 21, 22, 25, 22, 25},
        {12, 61, 24, 3, 82, 13, 25}, {12, 64, 24, 3, -34, 13, 25}, {45, 51, 18, 21, 10, 21, 25},
        {0, 67, 45, 3, 36, 13, 25}, {0, 72, 62, 9, 44, 16, 25}, {0, 0, 41, 3, 116, 2, 23},
        {3, 3, 36, 3, -25, 2, 23}, {4, 6, 38, 3, 64, 2, 23}, {0, 4, 3, 30, 1, 59, 23},
        {3, 9, 38, 22, 19, 11, 23}, {0, 34, 51, 67, 26, 31, 23}, {0, 0, 41, 3, -68, 2, 23},
        {0, 0, 41, 3, -102, 2, 23}, {0, 0, 41, 3, 139, 2, 23}, {0, 4, 3, 30, 1, -43, 23},
        {0, 4, 3, 30, 1, -32, 23}, {0, 4, 3, 30, 1, 33, 23}, {0, 0, 35, 70, 0, 0, 24},
        {38, 0, 36, 64, 0, 0, 24}, {0, 71, 57, 20, 0, 0, 24},
    };

    // 特效帧 → effectSpriteInfo 序号列表（69 = 空）
    public static final int effectSpriteIds[][] = {
        {69},{8},{4},{5, 0},{2, 1},{3},{5, 9},{5, 10},{15},{12, 13, 16},{11, 17, 21, 22},{18, 19, 14, 20},{27},{23, 27, 26},
    };

    // 特效序列：按动画帧取 effectSpriteIds 序号
    public static final int effectSequences[][] = {
        {2, 1},{5, 4, 3},{5, 7, 6},{0},{0, 35, 36, 37},{8, 9, 10, 11},{11, 10, 9, 8},{15, 13, 15, 13, 15, 13},{15, 0, 13, 0, 15, 0},
    };

    /**
     * loadMap builds every cell from three map layers: layer 0 assigns the whole value and layers
     * 1 and 2 add their fields with the setters, so the base layer has to be read first.
     */
    public static int[] mapCells;                          // 地图格子数组（各层数据按位打包）
    /**
     * No case handles type 47: drawObjectLayer draws nothing for it and canMoveTo treats it, like
     * any non-box object, as blocking.
     */
    public static final int TILE_ID_47 = 47;
    public static final int TILE_BOX = 48;               // 物件层：宝箱
    public static final int TILE_GATE = 46;               // 物件层：传送口
    /**
     * In the map file's object layer, glyph values 49 to 53 place NPCs and 55 to 63 spawn enemies;
     * loadMap tests these ranges with literals, and value 54 places nothing.
     */
    public static final int TILE_ID_49 = 49;
    public static final int TILE_ID_53 = 53;
    public static final int TILE_ID_54 = 54;
    public static final int TILE_ID_55 = 55;
    public static final int TILE_ID_63 = 63;

    /**
     * drawFrame assigns this at its start and sets it back to null at its end, so the draw helpers
     * may only run inside a drawFrame call.
     */
    static Graphics graphics;      // 当前绘制用 Graphics（取自 GameCanvas.g）
    /**
     * Reset to 0 by loadMap and startFromMenu and advanced once per updateGame in every state. It
     * drives the prologue scroll, the dialogue arrow blink, animated upper tiles, walking frames
     * and the player's MP regeneration.
     */
    static int frameCounter;       // 帧计数器：每帧 +1，动画时基

    // 摄像机（世界像素坐标）
    public static int cameraX, cameraRight;
    /**
     * cameraRight and cameraBottom are always recomputed at the end of updateCamera as cameraX
     * plus screen width and cameraY plus screen height; all visibility tests use these four
     * values.
     */
    public static int cameraY, cameraBottom;

    /**
     * Values used here: 1 play, 2 dialogue, 5 prologue, 6 pause menu, 7 status or sound panel, 8
     * respawn after death, 9 ending, 20 loading after a map change and 21 loading a saved game.
     */
    public static int gameState;             // 当前游戏状态
    public static int spareCounter;
    public static DialogueScript dialogue;   // 对话脚本
    public static boolean dialogueActive;        // 对话进行中
    static String hintMessage;               // 顶部提示文本
    static int playerLevel, experience, nextLevelExp;  // 玩家等级 / 经验 / 升级所需经验

    /**
     * resetGameState overwrites these on every new or loaded game and sets MP and its cap to 80.
     */
    static int playerHp = 100, attackPower = 7, maxHp = 100, playerMp = 100, maxMp = 100, remainingLives = 1;

    /**
     * Entry flag − 1 is drawn for drop kinds 1 to 4, loaded from p0.png to p3.png.
     */
    static Image dropImages[] = new Image[4];  // 掉落道具图标 p0~p3
    /**
     * loadMap always writes 1 to column 4, and drawObjectLayer draws only rows where it is 1.
     * Column 3 doubles as the event number passed to startEvent when the player investigates
     * nearby.
     */
    public static int[][] npcTable;               // NPC 表：[序号][世界X, 世界Y, 图片序号, 对话编号, 是否显示]
    /**
     * Maps an NPC kind to its image number. With map 1's base of 4, glyph 50 becomes kind 5, which
     * reads 3 here and loads n3.png.
     */
    static final int[] npcImageIndex = {
        0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10
    };
    /**
     * loadNpcImages fills only the slots named by the current map's NPCs; the others keep whatever
     * they held.
     */
    public static Image npcSprites[] = new Image[12];   // NPC 图 n0~n11

    // 敌人属性表（按种类 - 55）：{生命, 生命上限, 攻击力, 移动步长, 类型}
    static final int[][] enemyStats = {
        {200, 200, 2, 4, 1},
        {200, 200, 3, 3, 1},
        {250, 250, 2, 4, 2},
        {250, 250, 6, 3, 1},
        {500, 500, 10, 4, 1},
        {500, 500, 10, 4, 1},
        {3000, 3000, 20, 8, 1}
    };

    static int mapId = 0;                               // 当前地图编号
    /**
     * Chooses the player's spawn tile in loadMap's per-map switch. enterMap is always called with
     * the current map id as entrance, so the entrance number names the map the player came from;
     * for example leaving map 9 loads map 0 with entrance 9.
     */
    static int mapVariant = 0, reserveA, reserveB;      // 入口编号（决定主角出生点）

    /**
     * Advanced only in play state 1; drawRoles uses its parity to alternate the shake offset.
     */
    public static int frameTick = 0;                    // 游戏中帧计数

    /**
     * drawPrologue scrolls these lines upward, 13 px apart.
     */
    static final String[] prologueLines = {
        "  利昂，出身在一个","普通骑士的家庭，从",
        "小向往冒险家的生活","。在成人的那一天，",
        "他终于决定做一名冒","险家。在一次机缘巧",
        "合下，利昂拔出了石","碑中的的魔剑，导致",
        "被魔剑封印的妖魔逃","脱，结果不得不背负",
        "起拯救世界的责任。"
    };

    // 菜单项：0=继续/1=状态/2=存档/3=读档/4=音效/5=帮助/6=退出
    static String[] menuItems = {"继  续", "状  态", "存  档", "读  档", "音  效", "帮  助", "退  出"};
    /**
     * Besides the menu cursor, updateSettings and drawStatusPanel read it to decide whether state
     * 7 shows status (1) or sound options (4).
     */
    static int menuIndex = 0;

    // 音效选项：0=开启，1=关闭
    public static String[] optionLabels = {"开启音效", "关闭音效"};
    /**
     * Set from GameCanvas.soundEnabled when the sound item is opened, so the highlighted choice
     * matches the current setting.
     */
    public static int optionIndex = 0;

    /**
     * Also the key passed to DialogueScript.nextLine and the switch value in applyEventResult once
     * the dialogue ends.
     */
    static int pendingEvent;                      // 当前对话编号
    /**
     * Set true by startEvent and by releasing key code 5 or 7 during dialogue; drawDialogue
     * fetches new lines only while it is true and clears it after each draw.
     */
    static boolean needsRefresh = true;           // 需要读取下一段对话
    /**
     * drawDialogue is called with 2 lines, so only the first two slots are used by the calls here.
     */
    static String[] dialogLines = new String[8];  // 当前显示的对话行
    /**
     * drawRoles sets cameraOffsetY to 2 or 0 during a hit shake, and tile, role and effect drawing
     * subtract it from their screen positions.
     */
    public static int scrollPhase = 0, cameraOffsetX = 0, cameraOffsetY = 0;   // cameraOffsetX/Y：绘制时的震屏偏移

    static final int KIND_1 = 1, KIND_2 = 2, KIND_3 = 3, KIND_4 = 4, KIND_5 = 5, KIND_6 = 6, KIND_7 = 7, KIND_8 = 8, KIND_9 = 9, KIND_10 = 10, KIND_11 = 11, KIND_12 = 12, KIND_13 = 13, KIND_17 = 17, KIND_18 = 18, KIND_19 = 19;
    static final int STATE_0 = 0, STATE_1 = 1, STATE_2 = 2, STATE_3 = 3, STATE_4 = 4, STATE_5 = 5, STATE_6 = 6, STATE_7 = 7, STATE_8 = 8, STATE_9 = 9, STATE_10 = 10, STATE_11 = 11, STATE_12 = 12, STATE_13 = 13;

    public static int unusedCounter = 0, unusedFlag = 0;
    /**
     * Read by the player's hurt state to push the player away from this role; a bullet hit does
     * not change it.
     */
    public static int lastAttackerIndex = 2;       // 最近一次击中主角的角色序号
    /**
     * Shared by every role, so one role's detour result decides the direction the next blocked
     * role tries first.
     */
    public static boolean moveFlip = true;      // 横向受阻时的绕行方向：true=向上，false=向下
    /**
     * Selects the effectSequences row drawn over a hurt enemy; player attacks set it to 1 or 2.
     */
    public static int attackType = 1;           // 受击特效类型（effectSequences 序号）
    /**
     * Set by the player's state 8 and 13 skills. While set, enemies skip AI and their melee and
     * bullet attacks; it is cleared when the skill animation draws its last frame or when the
     * player is hurt.
     */
    public static boolean blackout = false;     // 技能黑屏中

    // 主角大招特效的绘制位置
    static final int[][] ultimatePosA = {{0, 75}, {40, 97}, {80, 120}, {120, 143}, {150, 160}};
    /**
     * One screen position per release frame of the ultimate, indexed by animFrame 4 down to 0.
     */
    static final int[][] ultimatePosB = {{156, 87}, {120, 107}, {80, 130}, {47, 150}, {16, 160}};
    public static final int[][] moveOffsets = {{36, 29}, {65, 12}, {29, -7}, {-29, -7}, {-75, -16}, {-38, 31}};
    /**
     * Cycled with pathIndex modulo 3 each time a teleport animation ends.
     */
    public static final int[][] bossWaypoints = {{259, 84}, {313, 72}, {440, 101}};   // Boss 瞬移落点 (x,y)

    /**
     * Rebuilt by loadMap for every map, so Role references do not survive a map change.
     */
    public static Role[] roles;                 // 角色表：1 号为主角
    /**
     * Enemies are set to 0 when their death animation ends; drawing, AI and act all skip slots
     * that are not 1.
     */
    public static int[] roleActive;             // 角色是否存活/显示：1=是
    /**
     * Set to 0 whenever an enemy's hurt animation registers a hit; updateHitCombo counts it up to
     * 7 and then resets the combo.
     */
    public static int hitComboTimer = 0;            // 震屏计时
    /**
     * Set by an enemy's hurt state, counted by updateHitCombo and cleared by drawHitCounter after
     * the digits are drawn.
     */
    public static boolean hitLanded = false;   // 震屏进行中
    // 镜像绘制时使用的各精灵图宽度，按 sprites 索引
    public static final int[] spriteWidths = {120, 0, 151, 0, 96, 0, 106, 0, 88, 0, 64, 0, 40, 0, 69, 0, 202, 0, 139};
    /**
     * Starting at −1 means the first checkMapEntered call always shows the map name.
     */
    static int lastMapId = -1;                  // 上次已提示的地图编号
    static int currentMap = 0;                  // 当前地图编号（用于地名提示）
    static boolean hintVisible = false;         // 提示消息显示中
    static int hintTimer = 0;                   // 提示消息计时器（帧数）

    // 查找字符在字形表中的序号，找不到时返回 0
    public static int indexOfGlyph(char param) {
        // Linear search over all glyphs. A character not in the table returns 0, the same as '/',
        // so it reads as an empty cell in every layer.
        int i = GLYPH_CHARS.length;
        for (int _pos = 0; _pos < i; _pos++) {
            if (param == GLYPH_CHARS[_pos]) {
                return _pos;
            }
        }
        return 0;
    }

    // 绘制受击连击数
    public static void drawHitCounter() {
        // hitLanded is still set on the frame of a hit, which makes drawNumber draw the digits 10
        // px higher for that one frame. Clearing it after drawing keeps the lift to a single
        // frame.
        if (hitCombo[0] > 0) {
            // The count is drawn 20 px left of and 70 px above the world position of the enemy hit
            // most recently, converted to screen coordinates.
            drawNumber(toScreenX(hitCombo[1] - 20), toScreenY(hitCombo[2]) - 70, hitCombo[0], true, 0);
        }
        hitLanded = false;
    }

    // 用数字图绘制数值：large=true 时用大号数字，否则用小号数字并带符号
    public static void drawNumber(int x, int y, int value, boolean large, int sign) {
        // value must not be negative, since every character is parsed as a digit. Large digits
        // are 12 px each from num1, followed by a 31 px label at x + length × 13. Small digits are
        // 7 px each from num, with a 7 px sign to the left picked by sign (1 selects the glyph
        // at 70, anything else the one at 77). Example: 25 in large digits covers 24 px, and its
        // label starts at x + 26.
        String _str = Integer.toString(value);
        int _strLong = _str.length();
        if (large) {
            for (int _i = 0; _i < _strLong; _i += 1) {
                int _digit = Integer.parseInt(_str.substring(_i, _i + 1));
                if (hitLanded) {
                    GameCanvas.drawImage(sprites[27], x + _i * 12, y - 10, _digit * 12, 0, 12, 16);
                } else {
                    GameCanvas.drawImage(sprites[27], x + _i * 12, y, _digit * 12, 0, 12, 16);
                }
            }
            GameCanvas.drawImage(sprites[27], x + _strLong * 13, y, 120, 0, 31, 16);
        } else {
            if (sign == 1) {
                GameCanvas.drawImage(sprites[26], x - 7, y, 70, 0, 7, 8);
            } else {
                GameCanvas.drawImage(sprites[26], x - 7, y, 77, 0, 7, 8);
            }
            for (int _j = 0; _j < _strLong; _j += 1) {
                int _digit = Integer.parseInt(_str.substring(_j, _j + 1));
                GameCanvas.drawImage(sprites[26], x + _j * 7, y, _digit * 7, 0, 7, 8);
            }
        }
    }

    // 格子数据访问器
    // base:    bits 0-5   底层图块
    // type:    bits 6-11  物件层（1~45 地面物件，46 传送口，48 宝箱）
    // subtype: bits 12-15 NPC 种类
    // index:   bits 16-19 传送口编号
    // variant: bits 20-23 宝箱编号
    // effect:  bits 24-28 上层图块
    // flag:    bits 29-31 掉落道具（1~4）
    static int getCellBase(int param) {
        // Six bits give base tiles 0 to 63; drawBaseLayer treats 0 as no tile.
        return (param & 0x3F);
    }

    static int getCellType(int param) {
        return (param >> 6) & 0x3F;
    }

    static int clearCellType(int param) {
        // The mask keeps every bit except 6 to 11, so the object type becomes 0 and all other
        // layers survive.
        return (param & 0xFFFFF03F);
    }

    static int setCellType(int param, int param2) {
        // Adding after clearing the field acts as a bitwise OR, as long as param2 fits in six bits
        // (0 to 63). Example: setCellType(5, 46) gives 5 + 2944 = 2949, and getCellType(2949)
        // returns 46.
        return (param & 0xFFFFF03F) + (param2 << 6);
    }

    static int getCellSubtype(int param) {
        // Four bits: NPC kinds 1 to 15, where 0 means no NPC. canMoveTo blocks any cell with a
        // nonzero value here.
        return (param >> 12) & 0x0F;
    }

    static int setCellSubtype(int param, int param2) {
        // loadMap's largest kind is 53 − 49 + 9 = 13 on map 5, which fits in these four bits.
        return (param & 0xFFFF0FFF) + (param2 << 12);
    }

    static int getCellIndex(int param) {
        // Read by updateGame from the cell in front of a walking player to decide which gate was
        // reached.
        return (param >> 16) & 0x0F;
    }

    /**
     * Four bits, 0..15. Gate numbers come from a running counter in loadMap, so a map can
     * number at most 15 gates this way.
     */
    static int setCellIndex(int param, int param2) {
        return (param & 0xFFF0FFFF) + (param2 << 16);
    }

    static int getCellVariant(int param) {
        // Box numbers 1 to 15 index boxStates directly; 0 means the cell holds no numbered box.
        return (param >> 20) & 0x0F;
    }

    static int setCellVariant(int param, int param2) {
        // loadMap numbers boxes with a running counter, so a map can number at most 15 boxes this
        // way.
        return (param & 0xFF0FFFFF) + (param2 << 20);
    }

    static int getCellEffect(int param) {
        // Five bits give upper tiles 0 to 31, and 0 draws nothing.
        return (param >> 24) & 0x1F;
    }

    static int setCellEffect(int param, int param2) {
        // Example: setCellEffect(0, 18) stores 18 << 24, and getCellEffect returns 18 again.
        return (param & 0xE0FFFFFF) + (param2 << 24);
    }

    static int getCellFlag(int param) {
        // These top bits include the sign bit, so a cell value can be negative; the arithmetic
        // shift copies the sign bit in, and the & 0x07 mask removes those copies.
        return (param >> 29) & 0x07;
    }

    static int setCellFlag(int param, int param2) {
        // Flag 4 becomes 4 << 29, which is 0x80000000, a negative int; the addition still sets
        // exactly bits 29 to 31 because they were cleared first.
        return (param & 0x1FFFFFFF) + (param2 << 29);
    }

    // 新游戏时重置玩家属性与对话状态
    public static void resetGameState() {
        // The DialogueScript is created once and reused; each new or loaded game only resets its
        // NPC states.
        if (dialogue == null) {
            dialogue = new DialogueScript();
        }
        dialogue.resetNpcStates();
        dialogueActive = false;
        remainingLives = 1;
        questStage = 0;
        playerHp = 100;
        maxHp = 100;
        playerMp = 80;
        maxMp = 80;
        playerLevel = 0;
        experience = 0;
        // This first threshold does not come from levelExpTable: at 20 experience the player
        // reaches level 1 and the next threshold becomes table entry 1, which is 70.
        nextLevelExp = 20;
        attackPower = 7;
        dropCount = 0;
    }

    public static void loadNpcImages() {
        try {
            // Reloads every listed image even if the slot is already filled. The catch sits
            // outside the loop, so one missing file skips all later NPC images without any error.
            for (int _i = 0; _i < NPC_COUNT; _i += 1) {
                int _imageNo = npcTable[_i][2];
                npcSprites[_imageNo] = Image.createImage("/res/n" + _imageNo + ".png");
            }
        } catch (IOException e) {
        }
    }

    // 加载当前地图 (map<mapId>.txt)、对话、图块与角色资源，进度写入 loadProgress
    public static void loadMap() {
        try {
            // Role sheets, box images, UI, number and effect images are loaded only while their
            // slots are null, and clearLoadedImages never empties these slots, so they load once
            // per session. An IOException skips every image after the failing one in this block.
            for (int _i = 0; _i <= 7; _i += 1) {
                if (sprites[_i] == null) {
                    sprites[_i] = Image.createImage("/res/role" + _i + ".png");
                }
            }
            if (boxImages[0] == null) {
                boxImages[0] = Image.createImage("/res/box1.png");
            }
            if (boxImages[1] == null) {
                boxImages[1] = Image.createImage("/res/box2.png");
            }
            if (sprites[22] == null) {
                sprites[22] = Image.createImage("/res/ui0.png");
            }
            if (sprites[26] == null) {
                sprites[26] = Image.createImage("/res/num.png");
            }
            if (sprites[27] == null) {
                sprites[27] = Image.createImage("/res/num1.png");
            }
            if (sprites[23] == null) {
                sprites[23] = Image.createImage("/res/effect1.png");
            }
            if (sprites[24] == null) {
                sprites[24] = Image.createImage("/res/effect2.png");
            }
            if (sprites[25] == null) {
                sprites[25] = Image.createImage("/res/effect0.png");
            }
            for (int _i = 0; _i < 4; _i += 1) {
                if (dropImages[_i] == null) {
                    dropImages[_i] = Image.createImage("/res/p" + _i + ".png");
                }
            }
        } catch (IOException e) {
        }
        // drawFrame shows a loading bar 15 px wide per step, so each assignment to loadProgress
        // moves the bar visibly.
        loadProgress = 1;
        // One flag per enemy value from 55, set while reading the object layer, so only the enemy
        // sheets this map uses get loaded afterwards.
        boolean[] _enemiesLoaded = {false, false, false, false, false, false, false, false};
        // Boxes and gates are numbered from 1 because 0 in their cell fields means none; enemies
        // start at role slot 2 because slot 1 is the player.
        int _boxNo = 1;
        int _gateNo = 1;
        int _npcBase = 1;
        int _npcNo = 0;
        int _roleNo = 2;
        // Offset that turns NPC glyph values into NPC kinds: on map 0 glyph 49 becomes kind 2, on
        // map 1 kind 4, on map 5 kind 9, and on every other map kind 1.
        switch (mapId) {
            case 0:
                _npcBase = 2;
                break;
            case 1:
                _npcBase = 4;
                break;
            case 5:
                _npcBase = 9;
                break;
            default:
                break;
        }
        EnginF.TextTable _r = new EnginF.TextTable();
        // The keys are then read in order WT, HT, ROLE, NPC, BOX and DT, each with findKey
        // followed by getInt.
        _r.load("/res/map" + mapId + "." + EnginF.TextTable.EXTENSION, true);
        _r.findKey("WT");
        MAP_WIDTH = _r.getInt();
        _r.findKey("HT");
        MAP_HEIGHT = _r.getInt();
        // A new array starts all zero, so layers 1 and 2 can add their fields with the setters
        // without clearing first.
        mapCells = new int[MAP_HEIGHT * MAP_WIDTH];
        _r.findKey("ROLE");
        ROLE_COUNT = _r.getInt();
        // New Role objects replace the previous map's roles entirely, and roleActive starts at 0,
        // so enemies become active only where the map places them.
        roles = new Role[ROLE_COUNT];
        roleActive = new int[ROLE_COUNT];
        for (int _i = 1; _i < ROLE_COUNT; _i += 1) {
            roleActive[_i] = 0;
            roles[_i] = new Role();
            roles[_i].index = _i;
        }
        _r.findKey("NPC");
        NPC_COUNT = _r.getInt();
        // With no NPCs, npcTable keeps the previous map's array, but every loop over it stops at
        // NPC_COUNT, so it is not read.
        if (NPC_COUNT != 0) {
            npcTable = new int[NPC_COUNT][5];
        }
        _r.findKey("BOX");
        BOX_COUNT = _r.getInt();
        if (BOX_COUNT != 0) {
            // One extra slot so box numbers 1 to N index boxStates directly; state 1 marks every
            // box as closed.
            BOX_COUNT += 1;
            boxStates = new int[BOX_COUNT][3];
            for (int _i = 1; _i < BOX_COUNT; _i += 1) {
                boxStates[_i][0] = 1;
            }
        }
        // After DT come three blocks of MAP_HEIGHT text lines each, one character per cell, so
        // every line must hold at least MAP_WIDTH characters.
        _r.findKey("DT");
        // 三层数据依次为：底层图块、物件/NPC/敌人、上层图块
        for (int _layer = 0; _layer < 3; _layer += 1) {
            for (int _rty = 0; _rty < MAP_HEIGHT; _rty += 1) {
                _r.advance();
                char[] _strA = _r.getLine().toCharArray();
                // _idx starts at the row's first cell and advances with _rtx, so each character
                // lands in its own cell.
                int _idx = _rty * MAP_WIDTH;
                int _sortY = 0;
                int _rtx = 0;
                while (_rtx < MAP_WIDTH) {
                    int _v = indexOfGlyph(_strA[_rtx]);
                    switch (_layer) {
                        case 0:
                            // Layer 0 assigns the whole cell value, which is why it has to come
                            // before the layers that only add fields.
                            mapCells[_idx] = _v;
                            break;
                        case 1:
                            if (_v >= 1 && _v <= 48) {
                                mapCells[_idx] = setCellType(mapCells[_idx], _v);
                                if (_v == TILE_GATE) {
                                    // Gates are numbered in reading order, top row first and left
                                    // to right, and updateGame's per-map gate checks rely on those
                                    // numbers.
                                    mapCells[_idx] = setCellIndex(mapCells[_idx], _gateNo);
                                    _gateNo += 1;
                                } else if (_v == TILE_BOX) {
                                    mapCells[_idx] = setCellVariant(mapCells[_idx], _boxNo);
                                    // The box's tile centre is stored so attacks can test distance
                                    // to it without scanning the map.
                                    boxStates[_boxNo][1] = tileCenterX(_rtx);
                                    boxStates[_boxNo][2] = tileCenterY(_rty);
                                    _boxNo += 1;
                                }
                            } else if (_v >= 49 && _v <= 53) {
                                // Example: on map 1, glyph 50 gives kind 50 − 49 + 4 = 5, which
                                // selects image 3 and event 5.
                                int _npcKind = _v - 49 + _npcBase;
                                mapCells[_idx] = setCellSubtype(mapCells[_idx], _npcKind);
                                npcTable[_npcNo][0] = tileCenterX(_rtx);
                                npcTable[_npcNo][1] = tileCenterY(_rty);
                                npcTable[_npcNo][2] = npcImageIndex[_npcKind];
                                npcTable[_npcNo][3] = _npcKind;
                                npcTable[_npcNo][4] = 1;
                                _npcNo += 1;
                            } else if (_v >= 55 && _v <= 63) {
                                // Enemy health and its cap rise by the map id; for example value
                                // 55 on map 4 gets 204 of 204 HP. Enemies spawn facing left (1).
                                _enemiesLoaded[_v - 55] = true;
                                roles[_roleNo].spawn(_v, tileCenterX(_rtx), tileCenterY(_rty), 1);
                                roles[_roleNo].setStats(enemyStats[_v - 55][0] + mapId, enemyStats[_v - 55][1] + mapId, enemyStats[_v - 55][2], enemyStats[_v - 55][3], enemyStats[_v - 55][4]);
                                roleActive[_roleNo] = 1;
                                _roleNo += 1;
                            }
                            break;
                        case 2:
                            // Layer 2 only fills the upper-tile field, leaving the base, object
                            // and NPC data from earlier layers intact.
                            mapCells[_idx] = setCellEffect(mapCells[_idx], _v);
                            break;
                        default:
                            break;
                    }
                    _rtx += 1;
                    _idx += 1;
                }
            }
        }

        loadProgress = 2;
        // Maps 3, 6, 7 and 9 read no talk file, so DialogueScript.lines keeps the lines of the map
        // loaded before.
        if (mapId != 3 && mapId != 6 && mapId != 7 && mapId != 9) {
            _r.load("/res/talk" + mapId + "." + EnginF.TextTable.EXTENSION, false);
            _r.findKey("DTLength");
            int _lineCount = _r.getInt();
            DialogueScript.lines = new String[_lineCount];
            _r.findKey("sTalk");
            // Reads DTLength lines after the sTalk key into DialogueScript.lines, one value per
            // line.
            for (int _i = 0; _i < _lineCount; _i += 1) {
                _r.advance();
                DialogueScript.lines[_i] = null;
                DialogueScript.lines[_i] = _r.getValue();
            }
        }
        loadProgress = 3;
        // Maps 0, 2, 3, 6 and 9 use tile set 0, map 1 uses set 1, and maps 4, 5, 7 and 8 use set
        // 2; only maps 0, 1 and 5 load NPC images. Only the row lengths of the size tables are
        // passed as tile counts here.
        switch (mapId) {
            case 0: {
                loadNpcImages();
                loadProgress = 4;
                EnginF.loadBaseTiles("/res/m0.txt", baseTileSizes[0].length, 0);
                loadProgress = 6;
                EnginF.loadObjectTiles("/res/d0.txt", objectTileSizes[0].length, 0);
                loadProgress = 8;
                EnginF.loadUpperTiles("/res/f0.txt", upperTileSizes[0].length, 0);
                // The player's spawn tile depends on the entrance; for example entrance 0 puts the
                // player at tile (6, 5), world pixel (104, 88), facing right (3).
                if (mapVariant == 0) {
                    roles[1].spawn(54, tileCenterX(6), tileCenterY(5), 3);
                } else if (mapVariant == 9) {
                    roles[1].spawn(54, tileCenterX(21), tileCenterY(11), 1);
                } else if (mapVariant == 3) {
                    roles[1].spawn(54, tileCenterX(3), tileCenterY(15), 3);
                }
                break;
            }
            case 1: {
                loadNpcImages();
                loadProgress = 4;
                EnginF.loadBaseTiles("/res/m1.txt", baseTileSizes[1].length, 1);
                loadProgress = 6;
                EnginF.loadObjectTiles("/res/d1.txt", objectTileSizes[1].length, 1);
                loadProgress = 8;
                EnginF.loadUpperTiles("/res/f1.txt", upperTileSizes[1].length, 1);
                if (mapVariant == 3) {
                    roles[1].spawn(54, tileCenterX(3), tileCenterY(12), 3);
                } else if (mapVariant == 2) {
                    roles[1].spawn(54, tileCenterX(26), tileCenterY(12), 1);
                } else if (mapVariant == 4) {
                    roles[1].spawn(54, tileCenterX(16), tileCenterY(13), 2);
                }
                break;
            }
            case 2: {
                loadProgress = 4;
                EnginF.loadBaseTiles("/res/m0.txt", baseTileSizes[0].length, 0);
                loadProgress = 6;
                EnginF.loadObjectTiles("/res/d0.txt", objectTileSizes[0].length, 0);
                loadProgress = 8;
                EnginF.loadUpperTiles("/res/f0.txt", upperTileSizes[0].length, 0);
                if (mapVariant == 1) {
                    roles[1].spawn(54, tileCenterX(3), tileCenterY(8), 3);
                }
                break;
            }
            case 3: {
                loadProgress = 4;
                EnginF.loadBaseTiles("/res/m0.txt", baseTileSizes[0].length, 0);
                loadProgress = 6;
                EnginF.loadObjectTiles("/res/d0.txt", objectTileSizes[0].length, 0);
                loadProgress = 8;
                EnginF.loadUpperTiles("/res/f0.txt", upperTileSizes[0].length, 0);
                if (mapVariant == 0) {
                    roles[1].spawn(54, tileCenterX(21), tileCenterY(3), 1);
                } else if (mapVariant == 1) {
                    roles[1].spawn(54, tileCenterX(21), tileCenterY(13), 3);
                }
                break;
            }
            case 4: {
                loadProgress = 4;
                EnginF.loadBaseTiles("/res/m2.txt", baseTileSizes[2].length, 2);
                loadProgress = 6;
                EnginF.loadObjectTiles("/res/d2.txt", objectTileSizes[2].length, 2);
                loadProgress = 8;
                EnginF.loadUpperTiles("/res/f2.txt", upperTileSizes[2].length, 2);
                if (mapVariant == 5) {
                    roles[1].spawn(54, tileCenterX(32), tileCenterY(7), 1);
                } else if (mapVariant == 1) {
                    roles[1].spawn(54, tileCenterX(3), tileCenterY(10), 3);
                }
                break;
            }
            case 5: {
                loadNpcImages();
                loadProgress = 4;
                EnginF.loadBaseTiles("/res/m2.txt", baseTileSizes[2].length, 2);
                loadProgress = 6;
                EnginF.loadObjectTiles("/res/d2.txt", objectTileSizes[2].length, 2);
                loadProgress = 8;
                EnginF.loadUpperTiles("/res/f2.txt", upperTileSizes[2].length, 2);
                if (mapVariant == 4) {
                    roles[1].spawn(54, tileCenterX(9), tileCenterY(3), 4);
                } else if (mapVariant == 6) {
                    roles[1].spawn(54, tileCenterX(3), tileCenterY(9), 3);
                } else if (mapVariant == 7) {
                    roles[1].spawn(54, tileCenterX(26), tileCenterY(10), 1);
                } else if (mapVariant == 8) {
                    roles[1].spawn(54, tileCenterX(19), tileCenterY(11), 2);
                }
                break;
            }
            case 6: {
                loadProgress = 4;
                EnginF.loadBaseTiles("/res/m0.txt", baseTileSizes[0].length, 0);
                loadProgress = 6;
                EnginF.loadObjectTiles("/res/d0.txt", objectTileSizes[0].length, 0);
                loadProgress = 8;
                EnginF.loadUpperTiles("/res/f0.txt", upperTileSizes[0].length, 0);
                if (mapVariant == 5) {
                    roles[1].spawn(54, tileCenterX(26), tileCenterY(7), 1);
                }
                break;
            }
            case 7: {
                loadProgress = 4;
                EnginF.loadBaseTiles("/res/m2.txt", baseTileSizes[2].length, 2);
                loadProgress = 6;
                EnginF.loadObjectTiles("/res/d2.txt", objectTileSizes[2].length, 2);
                loadProgress = 8;
                EnginF.loadUpperTiles("/res/f2.txt", upperTileSizes[2].length, 2);
                if (mapVariant == 5) {
                    roles[1].spawn(54, tileCenterX(3), tileCenterY(7), 3);
                }
                break;
            }
            case 8: {
                loadProgress = 4;
                EnginF.loadBaseTiles("/res/m2.txt", baseTileSizes[2].length, 2);
                loadProgress = 6;
                EnginF.loadObjectTiles("/res/d2.txt", objectTileSizes[2].length, 2);
                loadProgress = 8;
                EnginF.loadUpperTiles("/res/f2.txt", upperTileSizes[2].length, 2);
                if (mapVariant == 5) {
                    roles[1].spawn(54, tileCenterX(3), tileCenterY(26), 3);
                }
                break;
            }
            case 9: {
                loadProgress = 4;
                EnginF.loadBaseTiles("/res/m0.txt", baseTileSizes[0].length, 0);
                loadProgress = 6;
                EnginF.loadObjectTiles("/res/d0.txt", objectTileSizes[0].length, 0);
                loadProgress = 8;
                EnginF.loadUpperTiles("/res/f0.txt", upperTileSizes[0].length, 0);
                if (mapVariant == 0) {
                    roles[1].spawn(54, tileCenterX(3), tileCenterY(8), 3);
                }
                break;
            }
            default:
                break;
        }
        // State 3 is the investigate state, so on the first play update updateGame runs the story
        // triggers and the NPC proximity check before Role.act returns the player to idle.
        roleActive[1] = 1;
        roles[1].state = 3;
        try {
            // Sheets are loaded in pairs only for enemy values this map used, into the slots that
            // clearLoadedImages empties on the next map change.
            for (int _i = 0; _i < _enemiesLoaded.length; _i += 1) {
                if (_enemiesLoaded[_i]) {
                    int _one = _i * 2 + 1;
                    sprites[7 + _one] = Image.createImage("/res/enemy" + _one + ".png");
                    int _two = _one + 1;
                    sprites[7 + _two] = Image.createImage("/res/enemy" + _two + ".png");
                }
            }
            // Maps 0, 3 and 9 load both background images, maps 5 and 8 only the upper one, and
            // other maps none; clearLoadedImages has already set them to null.
            switch (mapId) {
                case 0:
                case 3:
                case 9:
                    backgroundImage = Image.createImage("/res/bk0.png");
                    backgroundImageLow = Image.createImage("/res/bk0a.png");
                    break;
                case 5:
                case 8:
                    backgroundImage = Image.createImage("/res/bk0.png");
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
        }
        loadProgress = 9;
        frameCounter = 0;
        // Places the camera around the newly spawned player, so the first play frame shows the
        // right area.
        updateCamera();
        if (GameCanvas.soundEnabled) {
            // Maps 0 and 5 share country1, map 1 uses country2, maps 2, 3, 6 and 9 forest, and
            // maps 4, 7 and 8 other; updateSettings repeats this table when sound is switched back
            // on.
            switch (mapId) {
                case 0:
                case 5:
                    GameCanvas.music.playMusic("/res/country1.mid");
                    break;
                case 1:
                    GameCanvas.music.playMusic("/res/country2.mid");
                    break;
                case 2:
                case 3:
                case 6:
                case 9:
                    GameCanvas.music.playMusic("/res/forest.mid");
                    break;
                case 4:
                case 7:
                case 8:
                    GameCanvas.music.playMusic("/res/other.mid");
                    break;
                default:
                    break;
            }
        }
        // This must stay the last assignment, because updateGame starts play as soon as it sees
        // 10.
        loadProgress = 10;
    }

    // 从主菜单开始：1=新游戏，2=读取存档
    public static void startFromMenu(int mode) {
        // Mode 1 starts a new game at map 0 entrance 0 and shows the prologue, which starts the
        // load itself. Mode 2 reads the saved map first and waits in state 21, which applies the
        // rest of the save after loading.
        switch (mode) {
            case 1:
                mapVariant = 0;
                mapId = 0;
                resetGameState();
                bindGameKeys();
                frameCounter = 0;
                gameState = 5;
                if (GameCanvas.soundEnabled) {
                    GameCanvas.music.playMusic("/res/country1.mid");
                }
                break;
            case 2:
                resetGameState();
                bindGameKeys();
                frameCounter = 0;
                // The result is not checked; if reading fails, mapVariant and mapId keep their
                // current values and that map is loaded.
                loadPlayerMap();
                loadThread = new LoadThread();
                loadThread.start();
                gameState = 21;
                break;
            default:
                break;
        }
    }

    // 切换地图：从 entrance 号入口进入 map 号地图
    public static void enterMap(int entrance, int map) {
        // Frees the old map's tile, enemy and background images and empties the bullet and
        // floating-number queues before the loader starts on the new map.
        clearLoadedImages();
        mapVariant = entrance;
        mapId = map;
        if (GameCanvas.soundEnabled) {
            GameCanvas.music.stopMusic();
        }
        // Every map change refills HP to its cap; MP is left as it is.
        playerHp = maxHp;
        loadThread = new LoadThread();
        loadThread.start();
        // Play resumes only when state 20 sees loadProgress reach 10.
        gameState = 20;
    }

    /**
     * sign selects the sign drawn in front: 1 for recovery, 0 for damage.
     */
    public static void addFloatingText(int x, int y, int value, int sign) {
        // Slot 3 counts upward steps from 0; updateFloatingTexts removes the entry once it reaches
        // 6.
        int[] _number = new int[5];
        _number[0] = x;
        _number[1] = y;
        _number[2] = value;
        _number[3] = 0;
        _number[4] = sign;
        floatingNumbers.addElement(_number);
    }

    // 每帧的游戏逻辑，按 gameState 分派
    public static void updateGame() {
        switch (gameState) {
            case 1: {
                // Counts only play frames, unlike frameCounter, which advances in every state.
                frameTick += 1;
                // Opening the menu is allowed only while the player is idle, and the break skips
                // the rest of this frame's play logic, including AI, objects and camera.
                if (GameCanvas.isActionSet(2)) {
                    if (roles[1].state == 1) {
                        gameState = 6;
                    }
                    break;
                } else {
                    int _xx = roles[1].x;
                    int _yy = roles[1].y;
                    int _dy = 0;
                    int _dx = 0;
                    // Example: a player at (104, 88) facing right looks at cell (104 / 16 + 1, 88
                    // / 16), which is (7, 5).
                    if (roles[1].facing == 2) {
                        _dy = -1;
                    } else if (roles[1].facing == 1) {
                        _dx = -1;
                    } else if (roles[1].facing == 3) {
                        _dx = 1;
                    } else if (roles[1].facing == 4) {
                        _dy = 1;
                    }
                    // 主角面前的格子
                    int _xc = _xx / 16 + _dx;
                    int _yc = _yy / 16 + _dy;
                    int _index = cellIndex(_xc, _yc);
                    int _cell = mapCells[_index];
                    // On map 9, once every enemy slot is inactive and NPC 2 is in state 1, NPC 2
                    // moves to state 2; talking to NPC 2 then sets state 3, which opens map 0's
                    // gates 4 to 6.
                    if (mapId == 9) {
                        int _cleared = 1;
                        for (int _i = 2; _i < ROLE_COUNT; _i += 1) {
                            if (roleActive[_i] == 1) {
                                _cleared = 0;
                                break;
                            }
                        }
                        if (_cleared != 0 && DialogueScript.getNpcState(2) == 1) {
                            DialogueScript.setNpcState(2, 2);
                        }
                    } else if (mapId == 2) {
                        int _cleared = 1;
                        for (int _i = 2; _i < ROLE_COUNT; _i += 1) {
                            if (roleActive[_i] == 1) {
                                _cleared = 0;
                                break;
                            }
                        }
                        if (_cleared != 0 && DialogueScript.getNpcState(4) == 1) {
                            DialogueScript.setNpcState(4, 2);
                            startEvent(1);
                        }
                    }
                    // Investigating starts the map's event 1 when NPC 1 is at the stage listed for
                    // this map; applyEventResult advances NPC 1 after each such dialogue, so each
                    // trigger fires once per stage.
                    if (roles[1].state == 3) {
                        switch (mapId) {
                            case 0:
                                if (DialogueScript.getNpcState(1) == 1) {
                                    startEvent(1);
                                }
                                break;
                            case 1:
                                if (DialogueScript.getNpcState(1) == 3) {
                                    startEvent(1);
                                }
                                break;
                            case 2:
                                if (DialogueScript.getNpcState(1) == 4) {
                                    startEvent(1);
                                }
                                break;
                            case 8:
                                if (DialogueScript.getNpcState(1) == 6) {
                                    startEvent(1);
                                }
                                break;
                            default:
                                break;
                        }
                        // Every NPC within 30 px by 30 px calls startEvent, and each call
                        // overwrites pendingEvent, so with several NPCs in range the last one in
                        // table order talks.
                        for (int _i = 0; _i < NPC_COUNT; _i += 1) {
                            if (EnginF.isWithin(roles[1].x, roles[1].y, npcTable[_i][0], npcTable[_i][1], 30, 30)) {
                                startEvent(npcTable[_i][3]);
                            }
                        }
                    } else if (roles[1].state == 2) {
                        // 拾取掉落道具
                        if (getCellFlag(_cell) > 0 && getCellFlag(_cell) < 5) {
                            // Kinds 1 and 3 restore 10 and 15 HP, kinds 2 and 4 restore 10 and 15
                            // MP, each capped at the maximum; the floating number shows the
                            // nominal amount even when capped.
                            switch (getCellFlag(_cell)) {
                                case 1:
                                    if (playerHp + 10 <= maxHp) {
                                        playerHp += 10;
                                    } else {
                                        playerHp = maxHp;
                                    }
                                    addFloatingText(tileCenterX(_xc), tileCenterY(_yc), 10, 1);
                                    break;
                                case 2:
                                    if (playerMp + 10 <= maxMp) {
                                        playerMp += 10;
                                    } else {
                                        playerMp = maxMp;
                                    }
                                    addFloatingText(tileCenterX(_xc), tileCenterY(_yc), 10, 1);
                                    break;
                                case 3:
                                    if (playerHp + 15 <= maxHp) {
                                        playerHp += 15;
                                    } else {
                                        playerHp = maxHp;
                                    }
                                    addFloatingText(tileCenterX(_xc), tileCenterY(_yc), 15, 1);
                                    break;
                                case 4:
                                    if (playerMp + 15 <= maxMp) {
                                        playerMp += 15;
                                    } else {
                                        playerMp = maxMp;
                                    }
                                    addFloatingText(tileCenterX(_xc), tileCenterY(_yc), 15, 1);
                                    break;
                                default:
                                    break;
                            }
                            // Clearing the flag and decrementing dropCount together keep the count
                            // equal to the number of flagged cells that savePlayerData writes.
                            mapCells[_index] = setCellFlag(mapCells[_index], 0);
                            dropCount -= 1;
                        }
                        // 走到传送口时切换地图
                        switch (mapId) {
                            // Gate numbers follow reading order in loadMap. Some exits are
                            // locked. On map 0, gates 1-3 need questStage 1 and gates 4-6 need NPC
                            // 2 past state 2. On map 1, gates 2, 4 and 6 need questStage 2 and
                            // gates 7-10 need NPC 4 past state 2. On map 5, gates 10-12 need level
                            // 10 or more. A refused gate only shows a hint.
                            case 0:
                                if (getCellType(_cell) == TILE_GATE) {
                                    int _sub = getCellIndex(_cell);
                                    if (_sub == 1 || _sub == 2 || _sub == 3) {
                                        if (questStage >= 1) {
                                            enterMap(0, 9);
                                        } else {
                                            hintMessage = "先见见村长";
                                            hintVisible = true;
                                            hintTimer = 0;
                                        }
                                    } else if (_sub == 4 || _sub == 5 || _sub == 6) {
                                        if (DialogueScript.getNpcState(2) > 2) {
                                            enterMap(0, 3);
                                        } else {
                                            hintMessage = "道路损坏";
                                            hintVisible = true;
                                            hintTimer = 0;
                                        }
                                    }
                                }
                                break;
                            case 1:
                                if (getCellType(_cell) == TILE_GATE) {
                                    int _sub = getCellIndex(_cell);
                                    if (_sub == 1 || _sub == 3 || _sub == 5) {
                                        enterMap(1, 3);
                                    } else if (_sub == 2 || _sub == 4 || _sub == 6) {
                                        if (questStage >= 2) {
                                            enterMap(1, 2);
                                        } else {
                                            hintMessage = "先见见国王";
                                            hintVisible = true;
                                            hintTimer = 0;
                                        }
                                    } else if (_sub == 7 || _sub == 8 || _sub == 9 || _sub == 10) {
                                        if (DialogueScript.getNpcState(4) > 2) {
                                            enterMap(1, 4);
                                        } else {
                                            hintMessage = "有结界";
                                            hintVisible = true;
                                            hintTimer = 0;
                                        }
                                    }
                                }
                                break;
                            case 2:
                                if (getCellType(_cell) == TILE_GATE) {
                                    int _sub = getCellIndex(_cell);
                                    if (_sub == 1 || _sub == 2) {
                                        enterMap(2, 1);
                                    }
                                }
                                break;
                            case 3:
                                if (getCellType(_cell) == TILE_GATE) {
                                    int _sub = getCellIndex(_cell);
                                    if (_sub == 1 || _sub == 2 || _sub == 3) {
                                        enterMap(3, 0);
                                    } else if (_sub == 4 || _sub == 5 || _sub == 6) {
                                        enterMap(3, 1);
                                    }
                                }
                                break;
                            case 4:
                                if (getCellType(_cell) == TILE_GATE) {
                                    int _sub = getCellIndex(_cell);
                                    if (_sub == 1 || _sub == 2 || _sub == 3 || _sub == 4) {
                                        enterMap(4, 5);
                                    } else if (_sub == 6 || _sub == 5 || _sub == 7) {
                                        enterMap(4, 1);
                                    }
                                }
                                break;
                            case 5:
                                if (getCellType(_cell) == TILE_GATE) {
                                    int _sub = getCellIndex(_cell);
                                    if (_sub == 2 || _sub == 3 || _sub == 1 || _sub == 4) {
                                        enterMap(5, 4);
                                    } else if (_sub == 6 || _sub == 5) {
                                        enterMap(5, 6);
                                    } else if (_sub == 8 || _sub == 9 || _sub == 7) {
                                        enterMap(5, 7);
                                    } else if (_sub == 10 || _sub == 11 || _sub == 12) {
                                        if (playerLevel > 9) {
                                            enterMap(5, 8);
                                        } else {
                                            hintMessage = "等级不够";
                                            hintVisible = true;
                                            hintTimer = 0;
                                        }
                                    }
                                }
                                break;
                            case 6:
                                if (getCellType(_cell) == TILE_GATE) {
                                    int _sub = getCellIndex(_cell);
                                    if (_sub == 1 || _sub == 2 || _sub == 3 || _sub == 4) {
                                        enterMap(6, 5);
                                    }
                                }
                                break;
                            case 7:
                                if (getCellType(_cell) == TILE_GATE) {
                                    int _sub = getCellIndex(_cell);
                                    if (_sub == 1 || _sub == 2) {
                                        enterMap(7, 5);
                                    }
                                }
                                break;
                            case 8:
                                if (getCellType(_cell) == TILE_GATE) {
                                    int _sub = getCellIndex(_cell);
                                    if (_sub == 1 || _sub == 2 || _sub == 3) {
                                        enterMap(8, 5);
                                    }
                                }
                                break;
                            case 9:
                                if (getCellType(_cell) == TILE_GATE) {
                                    int _sub = getCellIndex(_cell);
                                    if (_sub == 1 || _sub == 3 || _sub == 2) {
                                        enterMap(9, 0);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Runs every play frame but shows the map name only when mapId differs from the
                // map last announced.
                checkMapEntered();
                // If a dialogue or a map change began earlier in this frame, enemies, bullets and
                // roles stand still for this update.
                if (gameState == 1) {
                    updateEnemyAI();
                    updateObjects();
                }
                // Floating numbers and the hit counter keep advancing even when the state changed
                // this frame.
                updateFloatingTexts();
                updateHitCombo();
                // After a gate the loader thread is rebuilding roles and places the camera itself.
                if (gameState != 20) {
                    updateCamera();
                }
                break;
            }
            case 5:
                updatePrologue();
                break;
            case 6:
                updateMenu();
                break;
            case 7:
                updateSettings();
                break;
            case 8:
                // 主角阵亡：回到所在区域的起点
                if (GameCanvas.soundEnabled) {
                    GameCanvas.music.stopMusic();
                }
                clearLoadedImages();
                // The player restarts at the hub of the area: maps 5 to 8 return to map 5 entrance
                // 4, maps 0, 3 and 9 to map 0 entrance 0, and maps 1, 2 and 4 to map 1 entrance 3.
                if (mapId >= 5 && mapId <= 8) {
                    mapVariant = 4;
                    mapId = 5;
                } else if (mapId == 0 || mapId == 3 || mapId == 9) {
                    mapVariant = 0;
                    mapId = 0;
                } else if (mapId == 1 || mapId == 2 || mapId == 4) {
                    mapVariant = 3;
                    mapId = 1;
                }
                // HP and MP are refilled and one spare life is granted again before the reload;
                // level, experience and story state are kept.
                playerHp = maxHp;
                playerMp = maxMp;
                remainingLives = 1;
                loadThread = new LoadThread();
                loadThread.start();
                gameState = 20;
                break;
            case 9:
                updateEnding();
                break;
            case 20:
                // loadMap sets loadProgress to 10 as its last step, and play starts as soon as
                // this is seen. Every value the game reads therefore has to be assigned before
                // that step.
                if (loadProgress == 10) {
                    gameState = 1;
                    loadThread = null;
                    loadProgress = 0;
                }
                break;
            case 21:
                if (loadProgress == 10) {
                    gameState = 1;
                    loadThread = null;
                    loadProgress = 0;
                    // Runs after the map load so the saved player position, enemies, boxes and
                    // drops overwrite what loadMap just built from the map file.
                    loadPlayerData();
                }
                break;
            default:
                break;
        }
        // Advances in every state, including loading and dialogue, which drives the dialogue arrow
        // blink and the prologue scroll.
        frameCounter += 1;
    }

    public static void updatePrologue() {
        // The prologue ends on action 2 or after 110 frames; the map and entrance were already set
        // by startFromMenu, and loadMap starts the map's own music.
        if (GameCanvas.isActionSet(2) || frameCounter > 110) {
            if (GameCanvas.soundEnabled) {
                GameCanvas.music.stopMusic();
            }
            loadThread = new LoadThread();
            loadThread.start();
            gameState = 20;
        }
    }

    public static void drawPrologue() {
        // The prologue text rises 2 px per frame from the bottom edge. The second clip keeps it
        // out of the bottom 14 px, where the skip label stays readable.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.setFont(EnginF.smallFont);
        graphics.drawString("略过", 0, GameCanvas.screenHeight - 12, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 14);
        for (int _i = 0; _i < prologueLines.length; _i++) {
            // Example: at frame 0 the first line is at screenHeight − 14; by frame 110 every line
            // has moved up 220 px.
            graphics.drawString(prologueLines[_i], 28, GameCanvas.screenHeight - 14 - frameCounter * 2 + _i * 13, Graphics.LEFT | Graphics.TOP);
        }
    }

    public static void clearLoadedImages() {
        // baseTileImages and objectTileImages must already be allocated; they are emptied element by
        // element.
        for (int _i = 0; _i < MagicGame.baseTileImages.length; _i++) {
            MagicGame.baseTileImages[_i] = null;
        }
        for (int _i1 = 0; _i1 < MagicGame.objectTileImages.length; _i1++) {
            MagicGame.objectTileImages[_i1] = null;
        }
        // Only the enemy sheets in slots 8 to 21 are freed; role, UI, effect and number images
        // stay loaded for the next map.
        for (int i = 8; i < 22; i++) {
            MagicGame.sprites[i] = null;
        }
        MagicGame.backgroundImage = null;
        MagicGame.backgroundImageLow = null;
        // Resetting the count matches loadMap, which rebuilds mapCells without any drops.
        dropCount = 0;
        attackEffects.removeAllElements();
        floatingNumbers.removeAllElements();
        // Asks the VM to collect the freed images before the next map's images are loaded.
        System.gc();
    }

    public static void updateMenu() {
        // Actions 0 and 1 move the cursor with wrap-around over the seven menu items.
        if (GameCanvas.isActionSet(0)) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = menuItems.length - 1;
            }
        } else if (GameCanvas.isActionSet(1)) {
            menuIndex++;
            if (menuIndex > menuItems.length - 1) {
                menuIndex = 0;
            }
        } else if (GameCanvas.isActionSet(2)) {
            switch (menuIndex) {
                case 0:
                    gameState = 1;
                    break;
                case 1:
                    gameState = 7;
                    break;
                case 2:
                    // Both records must be written; && skips the data save if the map save fails,
                    // and either failure reports the failure message.
                    if (savePlayerMap() && savePlayerData()) {
                        hintMessage = "存档成功！";
                        GameCanvas.hasSave = true;
                    } else {
                        hintMessage = "存档失败！";
                    }
                    hintVisible = true;
                    hintTimer = 0;
                    break;
                case 3:
                    // Loading is ignored when no save exists; otherwise images and music are
                    // released and startFromMenu(2) resets the game and starts the saved map's
                    // load.
                    if (GameCanvas.hasSave) {
                        clearLoadedImages();
                        if (GameCanvas.soundEnabled) {
                            GameCanvas.music.stopMusic();
                        }
                        menuIndex = 0;
                        startFromMenu(2);
                    }
                    break;
                // Status and sound items both open state 7; drawStatusPanel and updateSettings
                // choose the content from menuIndex.
                case 4:
                    gameState = 7;
                    if (GameCanvas.soundEnabled) {
                        optionIndex = 0;
                    } else {
                        optionIndex = 1;
                    }
                    break;
                case 5:
                    GameCanvas.changeState(GameCanvas.STATE_HELP, 2);
                    break;
                case 6:
                    clearLoadedImages();
                    menuIndex = 0;
                    if (GameCanvas.soundEnabled) {
                        GameCanvas.music.stopMusic();
                    }
                    GameCanvas.changeState(GameCanvas.STATE_MENU, 2);
                    break;
                default:
                    break;
            }

        } else if (GameCanvas.isActionSet(3)) {
            gameState = 1;
            menuIndex = 0;
        }
    }

    public static void drawScene() {
        // Draws the world without roles, floating numbers or hints, as the frozen backdrop behind
        // the menu states 6 and 7.
        drawBackground();
        drawMap();
        drawMapObjects();
        drawHud();
    }

    public static void drawMenuPanel() {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(205, 157, 0);
        graphics.fillRect(0, 184, GameCanvas.screenWidth, 24);
        graphics.setColor(50, 11, 1);
        graphics.fillRoundRect(2, 186, GameCanvas.screenWidth - 4, 20, 5, 5);
        graphics.setFont(EnginF.smallFont);
        graphics.setColor(255, 255, 255);
        graphics.drawString("返回", GameCanvas.screenWidth - 27, GameCanvas.screenHeight - 18, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("确定", 5, GameCanvas.screenHeight - 18, Graphics.LEFT | Graphics.TOP);
        // Eight 55 × 20 px strips from ui0 form the menu column, starting 22 px from the top.
        for (int _i = 0; _i < 8; _i++) {
            GameCanvas.drawImage(sprites[22], 0, _i * 20 + 22, 0, 21, 55, 20);
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(255, 255, 255);
        // Drawing the title four times, offset one pixel each way in white, and then in red on top
        // gives the text a white outline.
        graphics.drawString("菜    单", 8, 24, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("菜    单", 7, 25, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("菜    单", 9, 25, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("菜    单", 8, 26, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(225, 0, 0);
        graphics.drawString("菜    单", 8, 25, Graphics.LEFT | Graphics.TOP);
        for (int _i1 = 0; _i1 < menuItems.length; _i1++) {
            if (_i1 == menuIndex) {
                // The load item is shown grey only when it is selected and no save exists;
                // unselected items are always white.
                if (menuIndex == 3) {
                    // 无存档时“读档”显示为灰色
                    if (GameCanvas.hasSave) {
                        graphics.setColor(255, 255, 0);
                    } else {
                        graphics.setColor(0xB6B6B6);
                    }
                } else {
                    graphics.setColor(255, 255, 0);
                }
                graphics.drawString(menuItems[_i1], 10, _i1 * 20 + 45, Graphics.LEFT | Graphics.TOP);
            } else {
                graphics.setColor(255, 255, 255);
                graphics.drawString(menuItems[_i1], 10, _i1 * 20 + 45, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public static void updateSettings() {
        // Action 3 leaves either panel and returns to the menu.
        if (GameCanvas.isActionSet(3)) {
            gameState = 6;
        }
        // Only the sound panel reacts to confirm, up and down; with two options, both up and down
        // simply toggle between them.
        if (menuIndex == 4) {
            if (GameCanvas.isActionSet(2)) {
                if (optionIndex == 1) {
                    if (GameCanvas.soundEnabled) {
                        GameCanvas.music.stopMusic();
                    }
                    GameCanvas.soundEnabled = false;
                } else {
                    // Music starts only when sound was off, so confirming "on" again does not
                    // restart the current track.
                    if (!GameCanvas.soundEnabled) {
                        switch (mapId) {
                            case 0:
                            case 5:
                                GameCanvas.music.playMusic("/res/country1.mid");
                                break;
                            case 1:
                                GameCanvas.music.playMusic("/res/country2.mid");
                                break;
                            case 2:
                            case 3:
                            case 6:
                            case 9:
                                GameCanvas.music.playMusic("/res/forest.mid");
                                break;
                            case 4:
                            case 7:
                            case 8:
                                GameCanvas.music.playMusic("/res/other.mid");
                                break;
                            default:
                                break;
                        }
                    }
                    GameCanvas.soundEnabled = true;
                }
            } else if (GameCanvas.isActionSet(0)) {
                if (optionIndex == 0) {
                    optionIndex = 1;
                } else {
                    optionIndex--;
                }
            } else if (GameCanvas.isActionSet(1)) {
                if (optionIndex == 1) {
                    optionIndex = 0;
                } else {
                    optionIndex++;
                }
            }

        } else if (menuIndex == 1 && GameCanvas.isActionSet(2)) {
            gameState = 6;
        }
    }

    public static void drawStatusPanel() {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(205, 157, 0);
        graphics.fillRect(55, 25, GameCanvas.screenWidth - 55, GameCanvas.screenHeight - 44);
        graphics.setColor(50, 11, 1);
        graphics.fillRoundRect(57, 27, GameCanvas.screenWidth - 59, GameCanvas.screenHeight - 40, 5, 5);

        graphics.setFont(EnginF.smallFont);
        graphics.setColor(255, 255, 255);

        if (menuIndex == 1) {

            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Values are printed live from the static fields, so the panel reflects the state at
            // the moment the menu was opened.
            graphics.drawString("等级：" + playerLevel, 56, 40, Graphics.LEFT | Graphics.TOP);
            graphics.drawString("生命：" + playerHp + "/" + maxHp, 56, 58, Graphics.LEFT | Graphics.TOP);
            graphics.drawString("魔法：" + playerMp + "/" + maxMp, 56, 76, Graphics.LEFT | Graphics.TOP);
            graphics.drawString("攻击：" + attackPower, 56, 94, Graphics.LEFT | Graphics.TOP);
            graphics.drawString("经验：" + experience + "/" + nextLevelExp, 56, 112, Graphics.LEFT | Graphics.TOP);

        } else if (menuIndex == 4) {

            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            for (int _i1 = 0; _i1 < 2; _i1++) {
                graphics.setColor(255, 255, 255);
                graphics.drawString(optionLabels[_i1], 70, 60 + (_i1 * 20), Graphics.LEFT | Graphics.TOP);
                if (optionIndex == _i1) {
                    graphics.setColor(255, 255, 0);
                    graphics.drawString(optionLabels[_i1], 70, 60 + (_i1 * 20), Graphics.LEFT | Graphics.TOP);
                }
            }

        }
    }

    // 清空输入并绑定按键
    public static void bindGameKeys() {
        // Clears this update's actions, the queued key events and the held keys before the key
        // bindings below are set. A key released while this update runs counts in the next one.
        resetState();

        GameCanvas.bindKey(0, 2);
        GameCanvas.bindKey(1, 4);
        GameCanvas.bindKey(2, 5);
        GameCanvas.bindKey(3, 6);

        GameCanvas.bindKey(5, 1);
        GameCanvas.bindKey(6, 3);

        GameCanvas.bindKey(8, 9);
        GameCanvas.bindKey(9, 8);
    }

    public static int differenceOrZero(int param1, int param2) {
        // Returns param1 − param2 when positive and 0 otherwise; for example (5, 8) gives 0.
        if (param1 - param2 > 0) {
            return param1 - param2;
        }
        return 0;
    }

    public static void drawBackground() {
        // Backgrounds are drawn at fixed screen positions in three 64 px columns and do not scroll
        // with the camera; maps 0, 3 and 9 add the lower image at y 96, maps 5 and 8 draw only two
        // rows, and other maps draw none.
        if (mapId == 0 || mapId == 3 || mapId == 9) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            for (int _i = 0; _i < 3; _i++) {
                graphics.drawImage(backgroundImage, _i * 64, 0, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(backgroundImage, _i * 64, 48, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(backgroundImageLow, _i * 64, 96, Graphics.LEFT | Graphics.TOP);
            }
            return;
        } else if (mapId == 5 || mapId == 8) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            for (int _i2 = 0; _i2 < 3; _i2++) {
                graphics.drawImage(backgroundImage, _i2 * 64, 0, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(backgroundImage, _i2 * 64, 48, Graphics.LEFT | Graphics.TOP);
            }
            return;
        }
    }

    public static void drawFrame() {
        // The Graphics reference is valid only during this call; every draw helper reads it
        // through this field.
        graphics = GameCanvas.g;
        switch (gameState) {
            case 1:
                drawBackground();
                drawMap();
                drawMapObjects();
                drawRoles();
                drawFloatingTexts();
                drawHitCounter();
                drawHud();
                drawHint();
                // The menu label is drawn twice, first black one pixel lower and to the right,
                // then white, to give it a shadow.
                graphics.setClip(0, GameCanvas.screenHeight - (20 - 2), GameCanvas.screenWidth, 18);
                graphics.setFont(EnginF.smallFont);
                graphics.setColor(0, 0, 0);
                graphics.drawString("菜单", 3, GameCanvas.screenHeight - (20 - 3), Graphics.LEFT | Graphics.TOP);
                graphics.setColor(255, 255, 255);
                graphics.drawString("菜单", 2, GameCanvas.screenHeight - (20 - 2), Graphics.LEFT | Graphics.TOP);
                break;
            case 2:
                // Dialogue is driven from the draw side. updateGame has no case for state 2, so
                // the world stands still, and drawDialogue returning -1 both ends the dialogue
                // and applies its story result.
                if (dialogueActive && pendingEvent != 0) {
                    dialogueActive = drawDialogue(2) != -1;
                    if (!dialogueActive) {
                        applyEventResult();
                    }
                }
                break;

            case 5:
                drawPrologue();
                break;

            case 6:
                drawScene();
                drawMenuPanel();
                drawHint();
                break;

            case 7:
                drawScene();
                drawStatusPanel();
                drawMenuPanel();
                break;

            case 9:
                drawEnding();
                break;

            case 20:
            case 21:
                // Both loading states share this screen; the red bar grows 15 px per loadProgress
                // step, reaching 150 px at 10.
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(255, 255, 255);
                graphics.setFont(EnginF.smallFont);
                graphics.drawString("加载数据...", 20, GameCanvas.screenHeight / 2, Graphics.LEFT | Graphics.TOP);
                graphics.setColor(255, 0, 0);
                graphics.fillRect(15, GameCanvas.screenHeight / 2 + 20, loadProgress * 15, 3);
                break;

            default:
                break;
        }
        graphics = null;
    }

    public static void updateEnding() {
        // Action 3 releases the map's images, stops music and returns to the main menu.
        if (GameCanvas.isActionSet(3)) {
            clearLoadedImages();
            if (GameCanvas.soundEnabled) {
                GameCanvas.music.stopMusic();
            }
            GameCanvas.changeState(GameCanvas.STATE_MENU, 2);
        }
    }

    public static void drawEnding() {
        String[] endingLines = {
            "利昂：终于结束了!",
            "艾丝娜：是啊，我可",
            "以把我的过去告诉你",
            "了。我以前是一名魔",
            "法剑士，在征讨维克",
            "洛尔大帝的时候用了",
            "禁忌的魔法将自己的",
            "灵魂融合在我的剑上",
            "封印了他。"
        };
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.setFont(EnginF.smallFont);
        for (int _i = 0; _i < endingLines.length; _i++) {
            graphics.drawString(endingLines[_i], 30, 10 + _i * 18, Graphics.LEFT | Graphics.TOP);
        }
        // An anchor of 0 is treated by MIDP Graphics as TOP | LEFT.
        graphics.drawString("结束", GameCanvas.screenWidth - 27, GameCanvas.screenHeight - 18, 0);
    }

    // 开始第 event 号对话
    public static void startEvent(int event) {
        // State 2 stops the world; dialogueActive and needsRefresh make the next drawFrame read the
        // first lines.
        pendingEvent = event;
        gameState = 2;
        dialogueActive = true;
        needsRefresh = true;
    }

    // 对话结束后推进剧情状态
    public static void applyEventResult() {
        // Each event advances one story counter. Event 1 moves NPC 1 through 1, 3, 4, 5, 6 and 7.
        // Event 2 sets questStage 1, which opens map 0's gates 1 to 3, or moves NPC 2 from 2 to 3.
        // Event 4 sets questStage 2, which opens map 1's gates 2, 4 and 6, or moves NPC 4 from 2
        // to 3. Other events change nothing.
        switch (pendingEvent) {
            case 1:
                switch (DialogueScript.getNpcState(1)) {
                    case 1:
                        DialogueScript.setNpcState(1, 3);
                        break;
                    case 3:
                        DialogueScript.setNpcState(1, 4);
                        break;
                    case 4:
                        DialogueScript.setNpcState(1, 5);
                        break;
                    case 5:
                        DialogueScript.setNpcState(1, 6);
                        break;
                    case 6:
                        DialogueScript.setNpcState(1, 7);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (DialogueScript.getNpcState(2)) {
                    case 1:
                        questStage = 1;
                        break;
                    case 2:
                        DialogueScript.setNpcState(2, 3);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                if (DialogueScript.getNpcState(4) == 1) {
                    questStage = 2;
                } else if (DialogueScript.getNpcState(4) == 2) {
                    DialogueScript.setNpcState(4, 3);
                }
                break;
            case 9:
                if (DialogueScript.getNpcState(9) == 1) {
                    DialogueScript.setNpcState(9, 2);
                }
                break;
            default:
                break;
        }
    }

    // 绘制对话框，每次显示 lineCount 行；对话结束时返回 -1
    public static int drawDialogue(int lineCount) {
        // The world is redrawn without roles behind the dialogue box on every frame, since state 2
        // does not run drawRoles.
        drawBackground();
        drawMap();
        drawMapObjects();
        drawHud();

        // Four 16 px corner pieces from ui0 frame the 48 px high box at the bottom of the screen.
        GameCanvas.drawImage(sprites[22], 0, GameCanvas.screenHeight - 48, 55, 20, 16, 17);
        GameCanvas.drawImage(sprites[22], 0, GameCanvas.screenHeight - 16, 87, 21, 16, 16);
        GameCanvas.drawImage(sprites[22], GameCanvas.screenWidth - 16, GameCanvas.screenHeight - 48, 71, 20, 16, 17);
        GameCanvas.drawImage(sprites[22], GameCanvas.screenWidth - 16, GameCanvas.screenHeight - 16, 103, 21, 16, 16);

        graphics.setClip(0, GameCanvas.screenHeight - 48, GameCanvas.screenWidth, 48);
        graphics.setColor(248, 250, 5);
        graphics.fillRect(8, GameCanvas.screenHeight - 47, GameCanvas.screenWidth - 16, 1);
        graphics.setColor(96, 27, 2);
        graphics.fillRect(8, GameCanvas.screenHeight - 46, GameCanvas.screenWidth - 16, 1);
        graphics.fillRect(8, GameCanvas.screenHeight - 2, GameCanvas.screenWidth - 16, 1);
        graphics.setColor(201, 155, 4);
        graphics.fillRect(8, GameCanvas.screenHeight - 1, GameCanvas.screenWidth - 16, 1);
        graphics.setColor(50, 11, 1);
        graphics.fillRect(8, GameCanvas.screenHeight - 45, GameCanvas.screenWidth - 16, 43);

        graphics.setColor(73, 1, 1);
        graphics.fillRect(0, GameCanvas.screenHeight - 35, 1, 25);
        graphics.fillRect(GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 35, 1, 25);

        graphics.setColor(246, 250, 5);
        graphics.fillRect(1, GameCanvas.screenHeight - 35, 1, 25);
        graphics.fillRect(GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 35, 1, 25);

        graphics.setColor(208, 163, 4);
        graphics.fillRect(2, GameCanvas.screenHeight - 35, 1, 25);
        graphics.fillRect(GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 35, 1, 25);

        graphics.setColor(96, 25, 2);
        graphics.fillRect(3, GameCanvas.screenHeight - 35, 1, 25);
        graphics.fillRect(GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 35, 1, 25);

        graphics.setColor(50, 11, 1);
        graphics.fillRect(4, GameCanvas.screenHeight - 35, 5, 25);
        graphics.fillRect(GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 35, 6, 25);

        graphics.setFont(EnginF.smallFont);

        // Fetches up to lineCount new lines for this event and stops early at the end marker, so
        // later slots may still hold text from an earlier page.
        if (needsRefresh) {
            for (int _i4 = 0; _i4 < lineCount; _i4++) {
                dialogLines[_i4] = DialogueScript.nextLine(pendingEvent);
                if (dialogLines[_i4].equals(DialogueScript.endMarker)) {
                    break;
                }
            }
        }

        for (int _i5 = 0; _i5 < lineCount; _i5++) {
            // Reaching the end marker ends the dialogue: the player returns to idle with its
            // queued action cleared, play state 1 resumes, and -1 tells drawFrame to apply the
            // story result.
            if (dialogLines[_i5].equals(DialogueScript.endMarker)) {
                roles[1].state = 1;
                roles[1].setAction(0);
                gameState = 1;
                needsRefresh = false;
                return -1;
            }

            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(0);
            graphics.drawString(dialogLines[_i5], 30, GameCanvas.screenHeight - 24 + 12 * (_i5 - 1) + _i5 * 2 + 1, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(dialogLines[_i5], 29, GameCanvas.screenHeight - 24 + 12 * (_i5 - 1) + _i5 * 2, Graphics.LEFT | Graphics.TOP);

            // The arrow bobs one pixel every two frames, using frameCounter, which keeps advancing
            // during dialogue.
            if (frameCounter % 4 < 2) {
                GameCanvas.drawImage(GameCanvas.uiImage, 158, GameCanvas.screenHeight - 13, 9, 0, 9, 12);
            } else {
                GameCanvas.drawImage(GameCanvas.uiImage, 158, GameCanvas.screenHeight - 12, 9, 0, 9, 12);
            }
        }

        needsRefresh = false;
        return 0;
    }

    // 绘制底层图块
    static void drawBaseLayer() {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Rows run from cameraY / 16 up to but not including the row holding cameraBottom rounded
        // up; columns include cameraRight / 16. Example: with cameraX 20, column 1 starts at
        // screen x 16 − 20 = −4, partly off-screen.
        for (int _rty = cameraY / 16; _rty < (cameraBottom + 16 - 1) / 16; _rty++) {
            // _idx walks the row's cells in step with _rtx, so each tile is read from its own cell
            // without recomputing the index.
            int _idx = _rty * MAP_WIDTH + cameraX / 16;
            int _dy = toScreenY(tileCenterY(_rty)) - 8;
            for (int _rtx = cameraX / 16; _rtx <= cameraRight / 16; _rtx++) {
                int _base = getCellBase(mapCells[_idx]);
                int _dx = toScreenX(tileCenterX(_rtx)) - 8;
                if (_base > 0) {
                    graphics.drawImage(baseTileImages[_base], _dx - cameraOffsetX, _dy - cameraOffsetY, Graphics.TOP | Graphics.LEFT);
                }
                _idx += 1;
            }
        }
    }

    public static void drawMap() {
        drawBaseLayer();
    }

    // 震屏或技能黑屏时，角色画在最上层
    public static void drawRoles() {
        // During a multi-hit (count above 2) or a skill blackout, the screen is filled white on
        // every count that is 3 mod 4, or filled black. The roles are then drawn again on top so
        // they stay visible; drawObjectLayer skips them in this case so each is drawn once. The
        // shake alternates cameraOffsetY between 2 and 0 with frameTick.
        if (hitCombo[0] > 2 || blackout) {
            if (hitCombo[0] > 2) {
                if (frameTick % 2 == 0) {
                    cameraOffsetY = 2;
                } else {
                    cameraOffsetY = 0;
                }
            }
            if (hitCombo[0] % 4 == 3) {
                graphics.setColor(255, 255, 255);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            if (blackout) {
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            // Roles are drawn row by row from top to bottom, so a role lower on the map covers one
            // standing behind it.
            int _startRow = cameraY / 16;
            int _endRow = (cameraBottom + 16 - 1) / 16;
            for (int _rty = _startRow; _rty < _endRow; _rty++) {
                for (int _i = 1; _i < ROLE_COUNT; _i++) {
                    if (roleActive[_i] == 1 && roles[_i].y < (_rty + 1) * 16 && roles[_i].y >= _rty * 16 && roles[_i].x > cameraX && roles[_i].x < cameraRight) {
                        roles[_i].draw();
                    }
                }
            }
            return;
        }
        // Outside a multi-hit or a blackout the shake offset is always reset, so no leftover
        // offset stays on the screen.
        cameraOffsetY = 0;
    }

    public static void drawHud() {
        // The HUD frame is a fixed 123 × 21 px strip from ui0; lives are drawn as small digits
        // from x 23.
        GameCanvas.drawImage(sprites[22], 0, 0, 0, 0, 123, 21);
        String str = Integer.toString(remainingLives);
        int _len = str.length();
        for (int i = 0; i < _len; i += 1) {
            int _digit = Integer.parseInt(str.substring(i, i + 1));
            GameCanvas.drawImage(sprites[26], 23 + i * 7, 0, _digit * 7, 0, 7, 8);
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        // The bars are part of the HUD image; the empty part is covered in black. Example: 50 of
        // 100 HP fills 50 × 97 / 100 = 48 px, so black covers 49 px from x 70. The MP bar is 69 px
        // wide from x 21.
        graphics.fillRect(22 + (playerHp * 97 / maxHp), 8, 97 - (playerHp * 97 / maxHp), 5);
        graphics.fillRect(21 + (playerMp * 69 / maxMp), 16, 69 - (playerMp * 69 / maxMp), 3);
    }

    // 更新宝箱、弹道与视野内的角色
    public static void updateObjects() {
        // A box opened during the last update (state 2) becomes 3 here, before this frame's
        // attacks open new ones. drawObjectLayer draws the open image only in state 2 and nothing in
        // state 3.
        for (int _i = 1; _i < BOX_COUNT; _i++) {
            if (boxStates[_i][0] == 2) {
                boxStates[_i][0] = 3;
            }
        }
        // Flying bullets move by their speed each update: direction 1 to the left, 3 to the right,
        // 4 downward; any other direction stays in place.
        for (int _i = 0; _i < attackEffects.size(); _i++) {
            int[] _bullet = (int[]) attackEffects.elementAt(_i);
            if (_bullet[4] == 3) {
                _bullet[8] += 1;
                switch (_bullet[1]) {
                    case 1:
                        _bullet[5] = _bullet[5] - _bullet[3];
                        break;
                    case 3:
                        _bullet[5] = _bullet[5] + _bullet[3];
                        break;
                    case 4:
                        _bullet[6] = _bullet[6] + _bullet[3];
                        break;
                    default:
                        break;
                }
                // An enemy bullet hits when it comes within 20 × 22 px of a point 15 px above the
                // player, unless the player is already hurt or dead; the bullet is then marked for
                // removal.
                if (_bullet[7] == 2 && EnginF.isWithin(_bullet[5], _bullet[6], roles[1].x, roles[1].y - 15, 20, 22) && roles[1].state != 5 && roles[1].state != 6) {
                    roles[1].state = 5;
                    roles[1].animFrame = 4;
                    playerHp = subtractOrZero(playerHp, _bullet[2]);
                    addFloatingText(roles[1].x - 10, roles[1].y - 50, _bullet[2], 0);
                    _bullet[4] = 0;
                    attackEffects.setElementAt(_bullet, _i);
                } else if (_bullet[5] < cameraX || _bullet[5] > cameraRight || _bullet[6] < cameraY || _bullet[6] > cameraBottom) {
                    _bullet[4] = 0;
                    attackEffects.setElementAt(_bullet, _i);
                }
            }
        }
        // Removal is a separate pass so the first loop's indices stay valid; the index advances
        // only when nothing was removed.
        int _i = 0;
        while (_i < attackEffects.size()) {
            if (((int[]) attackEffects.elementAt(_i))[4] == 0) {
                attackEffects.removeElementAt(_i);
            } else {
                _i++;
            }
        }
        // Only roles within the camera plus a 16 px margin act, so off-screen enemies freeze in
        // place.
        for (int _i2 = 1; _i2 < ROLE_COUNT; _i2++) {
            if (roleActive[_i2] == 1 && roles[_i2].x > cameraX - 16 && roles[_i2].x < cameraRight + 16 && roles[_i2].y > cameraY - 16 && roles[_i2].y < cameraBottom + 16) {
                roles[_i2].act();
            }
        }
    }

    // 飘字每帧上移 10 像素，6 次后移除
    public static void updateFloatingTexts() {
        // Each entry rises 10 px per update for 6 updates, 60 px in all; removal happens in a
        // second pass so indices stay valid.
        for (int _i = 0; _i < floatingNumbers.size(); _i++) {
            int[] _number = (int[]) floatingNumbers.elementAt(_i);
            if (_number[3] < 6) {
                _number[3] += 1;
                _number[1] -= 10;
            }
        }
        int _i2 = 0;
        while (_i2 < floatingNumbers.size()) {
            if (((int[]) floatingNumbers.elementAt(_i2))[3] == 6) {
                floatingNumbers.removeElementAt(_i2);
            } else {
                _i2 += 1;
            }
        }
    }

    public static void updateHitCombo() {
        // Counts hit frames. Each update with hitLanded set adds one while fewer than 7 updates
        // have passed since the last hit, which set hitComboTimer to 0; after that the count returns
        // to 0. drawHitCounter clears hitLanded again.
        if (hitComboTimer < 7) {
            if (hitLanded) {
                hitCombo[0] += 1;
            }
            hitComboTimer += 1;
        } else {
            // Seven updates without a new hit end the combo and clear its count.
            hitCombo[0] = 0;
        }
    }

    public static void drawMapObjects() {
        // The object layer is drawn before the upper layer, so upper tiles cover roles and
        // objects.
        drawObjectLayer();
        drawUpperLayer();
    }

    // 逐行绘制 NPC、角色、弹道、物件层、宝箱与掉落道具
    static void drawObjectLayer() {
        // Within each row NPCs, roles and bullets are drawn before that row's object tiles, so an
        // object covers roles standing in its own row, while roles one row lower cover it.
        for (int _startRow = cameraY / 16, _endRow = (cameraBottom + 16 - 1) / 16; _startRow < _endRow; _startRow++) {
            for (int _i = 0; _i < NPC_COUNT; _i++) {
                if (npcTable[_i][4] == 1 && npcTable[_i][0] > cameraX && npcTable[_i][0] < cameraRight && npcTable[_i][1] < (_startRow + 1) * 16 && npcTable[_i][1] >= _startRow * 16) {
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // NPC images are placed 15 px left of and 20 px above the NPC's tile centre.
                    graphics.drawImage(npcSprites[npcTable[_i][2]], toScreenX(npcTable[_i][0] - 15 - MagicGame.cameraOffsetX), toScreenY(npcTable[_i][1]) - 20 - cameraOffsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
            // When drawRoles will draw the roles over the flash, they are skipped here so each is
            // drawn once.
            if (hitCombo[0] <= 2 && !blackout) {
                for (int _i2 = 1; _i2 < ROLE_COUNT; _i2++) {
                    if (roleActive[_i2] == 1 && roles[_i2].y < (_startRow + 1) * 16 && roles[_i2].y >= _startRow * 16 && roles[_i2].x > cameraX && roles[_i2].x < cameraRight) {
                        roles[_i2].draw();
                    }
                }
            }
            for (int _i3 = 0; _i3 < attackEffects.size(); _i3++) {
                int[] _bullet = (int[]) attackEffects.elementAt(_i3);
                if (_bullet[6] < (_startRow + 1) * 16 && _bullet[6] >= _startRow * 16 && _bullet[5] > cameraX && _bullet[5] < cameraRight && _bullet[7] == 2) {
                    // Enemy bullets use sprites[20], the first sheet loaded for enemy value 61,
                    // and cycle through three 22 px frames with their frame count.
                    GameCanvas.drawImage(sprites[20], toScreenX(_bullet[5] - 10), toScreenY(_bullet[6] - 10), _bullet[8] % 3 * 22, 0, 22, 23);
                }
            }
            // Columns start two tiles left of the camera so wide objects whose cell is off-screen
            // still show their visible part.
            int _startCol = cameraX / 16;
            int _endCol = cameraRight / 16;
            if (_startCol - 2 < 0) {
                _startCol = 0;
            } else {
                _startCol -= 2;
            }
            int _idx = _startRow * MAP_WIDTH + _startCol;
            for (int _rtx = _startCol; _rtx <= _endCol; _rtx++) {
                int _type = MagicGame.getCellType(MagicGame.mapCells[_idx]);
                // Types 1-45 come from objectTileImages at type - 1. Gates (46) and 47 draw nothing,
                // and boxes draw only while closed (1) or just opened (2).
                if (_type > 0 && _type < TILE_GATE) {
                    MagicGame.drawObjectTile(_type - 1, MagicGame.tileCenterX(_rtx), MagicGame.tileCenterY(_startRow));
                } else if (_type == TILE_BOX) {
                    // After the one frame in state 2, updateObjects moves an opened box to state
                    // 3, which draws nothing, so an opened box disappears and canMoveTo then lets
                    // roles pass.
                    if (boxStates[getCellVariant(MagicGame.mapCells[_idx])][0] == 1) {
                        GameCanvas.drawImage(boxImages[0], toScreenX(tileCenterX(_rtx) - 13), toScreenY(tileCenterY(_startRow) - 11), 0, 0, 26, 22);
                    } else if (boxStates[getCellVariant(MagicGame.mapCells[_idx])][0] == 2) {
                        GameCanvas.drawImage(boxImages[1], toScreenX(tileCenterX(_rtx) - 13), toScreenY(tileCenterY(_startRow) - 11), 0, 0, 26, 22);
                    }
                }
                int _flag = MagicGame.getCellFlag(MagicGame.mapCells[_idx]);
                if (_flag > 0 && _flag < 5) {
                    // Drop kinds 1..4 use dropImages 0..3, loaded from p0 to p3.
                    GameCanvas.drawImage(dropImages[getCellFlag(MagicGame.mapCells[_idx]) - 1], toScreenX(tileCenterX(_rtx) - 8), toScreenY(tileCenterY(_startRow) - 8), 0, 0, 16, 16);
                }
                _idx += 1;
            }
        }
    }

    /**
     * centerX and centerY are tile centers; - 8 gives the tile's top-left corner.
     */
    static void drawObjectTile(int tile, int centerX, int centerY) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(objectTileImages[tile], toScreenX(centerX - 8) - cameraOffsetX, toScreenY(centerY - 8) - cameraOffsetY, Graphics.TOP | Graphics.LEFT);
    }

    static void drawUpperTile(int tile, int centerX, int centerY) {
        // Placed like object tiles, by the tile's top-left corner, minus the shake offset.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(upperTileImages[tile], toScreenX(centerX - 8) - cameraOffsetX, toScreenY(centerY - 8) - cameraOffsetY, Graphics.TOP | Graphics.LEFT);
    }

    // 绘制上层图块（向上、向左多画 4 格以覆盖高大的图块）
    static void drawUpperLayer() {
        int _startRow = cameraY / 16;
        int _endRow = (cameraBottom + 16 - 1) / 16;
        // Drawing starts four rows and four columns before the camera, clamped at 0, so tall or
        // wide upper tiles anchored outside the view still show.
        if (_startRow - 4 < 0) {
            _startRow = 0;
        } else {
            _startRow -= 4;
        }
        for (int _i = _startRow; _i < _endRow; _i++) {
            int _startCol = cameraX / 16;
            int _endCol = cameraRight / 16;
            if (_startCol - 4 < 0) {
                _startCol = 0;
            } else {
                _startCol -= 4;
            }
            int _idx = _i * MAP_WIDTH + _startCol;
            for (int _rtx = _startCol; _rtx <= _endCol; _rtx++) {
                int _sprId = MagicGame.getCellEffect(MagicGame.mapCells[_idx]);
                if (_sprId > 0) {
                    // On maps 3-6, tile 18 cycles through 18, 19 and 20 with frameCounter; on maps
                    // 7-11, tile 20 cycles through 20 and 21. upperTileImages must hold those
                    // following slots.
                    if (mapId >= 3 && mapId <= 6) {
                        // 18 号图块在 3 帧间轮换
                        if (_sprId == 18) {
                            drawUpperTile(_sprId + MagicGame.frameCounter % 3, MagicGame.tileCenterX(_rtx), MagicGame.tileCenterY(_i));
                        } else {
                            drawUpperTile(_sprId, MagicGame.tileCenterX(_rtx), MagicGame.tileCenterY(_i));
                        }
                    } else if (mapId >= 7 && mapId <= 11) {
                        // 20 号图块在 2 帧间轮换
                        if (_sprId == 20) {
                            drawUpperTile(_sprId + MagicGame.frameCounter % 2, MagicGame.tileCenterX(_rtx), MagicGame.tileCenterY(_i));
                        } else {
                            drawUpperTile(_sprId, MagicGame.tileCenterX(_rtx), MagicGame.tileCenterY(_i));
                        }
                    } else {
                        drawUpperTile(_sprId, MagicGame.tileCenterX(_rtx), MagicGame.tileCenterY(_i));
                    }
                }
                _idx++;
            }
        }
    }

    public static void drawFloatingTexts() {
        // Floating numbers use the small digits with their sign; world positions are converted to
        // the screen on every frame.
        for (int _i = 0; _i < floatingNumbers.size(); _i++) {
            int[] _number = (int[]) floatingNumbers.elementAt(_i);
            drawNumber(toScreenX(_number[0]), toScreenY(_number[1]), _number[2], false, _number[4]);
        }
    }

    // 摄像机跟随主角：面向左时主角在屏幕 2/3 处，面向右时在 1/3 处，并限制在地图内
    public static void updateCamera() {
        // Panning toward the new side moves at most 8 px per update, while the camera snaps at
        // once when the target lies the other way. Example on a 180 px screen: player at x 300
        // facing right gives target 240, so a camera at 200 moves to 208.
        if (roles[1].moveDir == 1) {
            if (cameraX > (roles[1].x - (GameCanvas.screenWidth * 2 / 3))) {
                cameraX -= 8;
            } else {
                cameraX = roles[1].x - (GameCanvas.screenWidth * 2 / 3);
            }
        } else {
            if (cameraX < (roles[1].x - (GameCanvas.screenWidth / 3))) {
                cameraX += 8;
            } else {
                cameraX = roles[1].x - (GameCanvas.screenWidth / 3);
            }
        }
        // Vertical position follows the player exactly, keeping the player two thirds of the way
        // down the screen.
        cameraY = roles[1].y - (GameCanvas.screenHeight * 2 / 3);
        // The clamps keep a one-tile margin on each edge; the far-edge clamp runs last, so on a
        // map smaller than the screen plus two tiles it wins and the camera can start inside the
        // first tile.
        if (cameraY < TILE_SIZE) {
            cameraY = TILE_SIZE;
        }
        if ((cameraY + GameCanvas.screenHeight) > ((MAP_HEIGHT - 1) * TILE_SIZE)) {
            cameraY = ((MAP_HEIGHT - 1) * TILE_SIZE) - GameCanvas.screenHeight;
        }
        if (cameraX < TILE_SIZE) {
            cameraX = TILE_SIZE;
        }
        if ((cameraX + GameCanvas.screenWidth) > ((MAP_WIDTH - 1) * TILE_SIZE)) {
            cameraX = ((MAP_WIDTH - 1) * TILE_SIZE) - GameCanvas.screenWidth;
        }
        cameraBottom = cameraY + GameCanvas.screenHeight;
        cameraRight = cameraX + GameCanvas.screenWidth;
    }

    // 敌人 AI、死亡判定与主角升级
    public static void updateEnemyAI() {
        for (int _i = 2; _i < ROLE_COUNT; _i++) {
            // Only living, active enemies within the camera plus 16 px think, and none do during a
            // skill blackout.
            if (!blackout && roleActive[_i] == 1 && roles[_i].state != 6 && roles[_i].x > cameraX - 16 && roles[_i].x < cameraRight + 16 && roles[_i].y > cameraY - 16 && roles[_i].y < cameraBottom + 16) {
                // Kinds 55 to 60 use the chasing AI; the loop starts at slot 2, so the player
                // never goes through it.
                if ((roles[_i].kind - 54) < 7) {
                    // For frameCounter mod 50 in 20 to 25 or 40 to 45, or when the player is
                    // outside 80 × 70 px, the enemy pauses and still swings whenever frameCounter
                    // mod 5 is 2.
                    if ((roles[_i].frameCounter % 50 >= 20 && (roles[_i].frameCounter % 50 <= 25 || roles[_i].frameCounter % 50 >= 40) && roles[_i].frameCounter % 50 <= 45) || !EnginF.isWithin(roles[_i].x, roles[_i].y, roles[1].x, roles[1].y, 80, 70)) {
                        if (roles[_i].frameCounter % 5 == 2) {
                            roles[_i].action = 6;
                        } else {
                            roles[_i].action = 0;
                        }
                    } else if (roles[1].x + 45 < roles[_i].x) {
                        roles[_i].action = 3;
                    } else if (roles[1].x - 45 > roles[_i].x) {
                        roles[_i].action = 4;
                    } else if (roles[1].y - 7 > roles[_i].y) {
                        roles[_i].action = 2;
                    } else if (roles[1].y + 7 < roles[_i].y) {
                        roles[_i].action = 1;
                    } else {
                        // Once lined up, the enemy steps toward the player's side and attacks
                        // whenever frameCounter mod 15 is 2.
                        if (roles[1].x >= roles[_i].x) {
                            roles[_i].action = 4;
                        } else if (roles[1].x < roles[_i].x) {
                            roles[_i].action = 3;
                        }
                        if (roles[_i].frameCounter % 15 == 2) {
                            roles[_i].action = 6;
                        }
                    }
                } else if ((roles[_i].kind - 54) == 7) {
                    // The boss teleports at count 5 of every 40 and attacks at counts 20 and 39;
                    // it always faces right.
                    if (roles[_i].frameCounter % 40 == 5) {
                        roles[_i].action = 13;
                    }
                    if (roles[_i].frameCounter % 40 == 20 || roles[_i].frameCounter % 40 == 39) {
                        roles[_i].action = 6;
                    }
                    roles[_i].moveDir = 3;
                }
                // Each enemy keeps its own clock, which savePlayerData stores so the AI rhythm
                // survives a save.
                roles[_i].frameCounter++;
                // A dead enemy enters state 6 with a 4-frame countdown; act grants the experience
                // and deactivates it at the end, and the state-6 test at the loop's top keeps this
                // from repeating.
                if (roles[_i].hp <= 0) {
                    roles[_i].state = 6;
                    roles[_i].animFrame = 4;
                }
            }
        }
        // Zero HP starts the player's death countdown once; Role.act then spends a life or
        // switches to respawn state 8.
        if (playerHp <= 0 && roles[1].state != 6) {
            roles[1].state = 6;
            roles[1].animFrame = 4;
        }
        // At most one level per update: each level adds 2 to the HP and MP caps, refills both and
        // adds 1 attack. Example from a new game: 20 experience gives level 1, next threshold 70,
        // caps 102 and 82.
        if (experience >= nextLevelExp) {
            playerLevel++;
            nextLevelExp = levelExpTable[playerLevel];
            playerHp = maxHp += 2;
            playerMp = maxMp += 2;
            attackPower++;
            hintMessage = "升到第" + playerLevel + "级*能力提升";
            hintVisible = true;
            hintTimer = 0;
        }
    }

    /**
     * State 3 marks the bullet as flying. The frame count drives the three-frame, 22 px-wide
     * bullet animation in drawObjectLayer.
     */
    public static void addAttackEffect(int direction, int damage, int speed, int type, int x, int y) {
        // Slot 0 is never written and nothing reads it.
        int[] tmp_bullet = new int[9];
        tmp_bullet[1] = direction;
        tmp_bullet[2] = damage;
        tmp_bullet[3] = speed;
        tmp_bullet[4] = 3;
        tmp_bullet[7] = type;
        tmp_bullet[8] = 0;
        tmp_bullet[5] = x;
        tmp_bullet[6] = y;
        attackEffects.addElement(tmp_bullet);
    }

    public static int subtractOrZero(int param1, int param2) {
        // Damage goes through here so HP never drops below 0; for example 5 HP hit for 8 becomes
        // 0.
        if (param1 - param2 > 0) {
            return param1 - param2;
        }
        return 0;
    }

    // 按键 → 主角动作
    public static boolean setPlayerAction(int event, int code) {
        // In play, key codes map to requested actions: 1 left, 2 up, 3 right, 4 down, 7 attack, 14
        // investigate, 12 state 9, and 10, 11 and 13 skills. The MP checks only gate the request;
        // Role.act subtracts the cost.
        switch (gameState) {
            case 1:
                switch (code) {
                    case 1:
                        roles[1].action = 3;
                        break;
                    case 2:
                        roles[1].action = 1;
                        break;
                    case 3:
                        roles[1].action = 4;
                        break;
                    case 4:
                        roles[1].action = 2;
                        break;
                    case 7:
                        roles[1].action = 6;
                        break;
                    case 10:
                        if (playerMp - 30 >= 0) {
                            roles[1].action = 12;
                        }
                        break;
                    case 11:
                        if (playerMp - 5 >= 0) {
                            roles[1].action = 8;
                        }
                        break;
                    case 12:
                        roles[1].action = 9;
                        break;
                    case 13:
                        if (playerMp - 5 >= 0) {
                            roles[1].action = 10;
                        }
                        break;
                    case 14:
                        roles[1].action = 5;
                        break;
                    default:
                        break;
                }
                break;
            // During dialogue, releasing code 5 or 7 turns the page by asking drawDialogue for new
            // lines.
            case 2:
                if (event == GameCanvas.EVENT_KEY_RELEASED && (code == 5 || code == 7)) {
                    needsRefresh = true;
                }
                break;
            default:
                break;
        }
        return true;
    }

    public static int tileCenterX(int param) {
        // Example: column 6 gives 6 × 16 + 8 = 104, the centre of that tile.
        return param * TILE_PIXELS + TILE_PIXELS / 2;
    }

    public static int tileCenterY(int param) {
        return param * TILE_PIXELS + TILE_PIXELS / 2;
    }

    public static int cellIndex(int col, int row) {
        // No bounds check: the caller must pass a cell inside the map.
        return (row * MAP_WIDTH) + col;
    }

    public static int toScreenX(int param) {
        // Subtracts only the camera position; callers apply the shake offsets themselves.
        return param - cameraX;
    }

    public static int toScreenY(int param) {
        return param - MagicGame.cameraY;
    }

    // 绘制一块角色图块；param4 == 1 时使用前一张（镜像）图
    static void drawCharacterFrame(int param1, int param2, int param3, int param4) {
        // Entry 0 is the empty piece {0}. Animations use it to blink a role, and returning here
        // keeps the missing columns from being read.
        if (param1 == 0) {
            return;
        }

        int _w = roleSpriteInfo[param1][2];
        int _h = roleSpriteInfo[param1][3];
        int _srcX = roleSpriteInfo[param1][0];
        int _srcY = roleSpriteInfo[param1][1];

        int _offsetX = roleSpriteInfo[param1][4];
        int _offsetY = roleSpriteInfo[param1][5];
        int _imgIndex = roleSpriteInfo[param1][6];

        // Mirroring uses the sheet one index below, flips srcX within that sheet's width from
        // spriteWidths, and flips the anchor. Example: entry 1 {0, 0, 60, 37, 35, 30, 1} mirrored
        // reads sprites[0] at srcX 120 - 0 - 60 = 60 with anchor x 60 - 35 - 1 = 24. The sprites
        // index in roleSpriteInfo is therefore always odd, and only even spriteWidths entries are
        // read.
        if (param4 == 1) {
            _imgIndex = _imgIndex - 1;
            _srcX = spriteWidths[_imgIndex] - _srcX - _w;
            _offsetX = (_w - _offsetX - 1);
        }

        // The offsets give the anchor point inside the piece, so the piece's top-left corner sits
        // at (param2 − offsetX, param3 − offsetY) in world pixels. Role.draw passes moveDir as
        // param4, so left-facing roles use the mirrored sheet.
        GameCanvas.drawImage(sprites[_imgIndex], toScreenX(param2 - _offsetX) - cameraOffsetX, toScreenY(param3 - _offsetY) - cameraOffsetY, _srcX, _srcY, _w, _h);
    }

    static void drawEffectSprite(int param1, int param2, int param3) {
        // 69 is the empty marker used in effectSpriteIds. Effect pieces have no mirroring, so they
        // look the same for both facings.
        if (param1 == 69) {
            return;
        }

        int _w = effectSpriteInfo[param1][2];
        int _h = effectSpriteInfo[param1][3];
        int _srcX = effectSpriteInfo[param1][0];
        int _srcY = effectSpriteInfo[param1][1];

        int _offsetX = effectSpriteInfo[param1][4];
        int _offsetY = effectSpriteInfo[param1][5];
        int _imgIndex = effectSpriteInfo[param1][6];

        GameCanvas.drawImage(sprites[_imgIndex], toScreenX(param2 - _offsetX) - cameraOffsetX, toScreenY(param3 - _offsetY) - cameraOffsetY, _srcX, _srcY, _w, _h);
    }

    // 读取存档中的入口与地图编号
    static boolean loadPlayerMap() {
        RecordStore _store = null;
        try {
            _store = RecordStore.openRecordStore("magicmap", false);
            if (_store == null) {
                return false;
            }
            // Record 1 holds two ints, the entrance and then the map id, in the order
            // savePlayerMap writes them.
            byte[] _record = _store.getRecord(1);
            DataInputStream _in = new DataInputStream(new ByteArrayInputStream(_record));
            mapVariant = _in.readInt();
            mapId = _in.readInt();
            _in.close();
            if (_store != null) {
                _store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            if (_store != null) {
                try {
                    _store.closeRecordStore();
                } catch (Exception _ignored) {
                }
            }
            return false;
        }
    }

    // 读取存档中的玩家、剧情、角色、宝箱与掉落数据
    static boolean loadPlayerData() {
        // The number of roles and boxes read here comes from the map file, so this must run only
        // after loadMap has rebuilt roles, boxStates and mapCells for the saved map. State 21
        // waits for loadProgress 10 before calling it. Any exception, including a store that does
        // not exist, returns false; values read before the exception stay applied.
        RecordStore _store = null;
        try {
            _store = RecordStore.openRecordStore("magicShu", false);
            if (_store == null) {
                return false;
            }
            byte[] _record = _store.getRecord(1);
            DataInputStream _in = new DataInputStream(new ByteArrayInputStream(_record));
            playerHp = _in.readInt();
            maxHp = _in.readInt();
            playerMp = _in.readInt();
            maxMp = _in.readInt();
            playerLevel = _in.readInt();
            experience = _in.readInt();
            nextLevelExp = _in.readInt();
            attackPower = _in.readInt();
            remainingLives = _in.readInt();
            questStage = _in.readInt();
            roles[1].x = _in.readInt();
            roles[1].y = _in.readInt();
            // Twelve NPC states, 1 to 12, follow the player's twelve fields.
            for (int _ns = 1; _ns < 13; _ns += 1) {
                DialogueScript.setNpcState(_ns, _in.readInt());
            }
            // Twelve ints per enemy slot, in the same order savePlayerData writes them. Example:
            // ROLE_COUNT 5 and BOX_COUNT 3 give 12 + 12 + 36 + 2 + 1 = 63 ints before the drop
            // pairs.
            for (int _i = 2; _i < ROLE_COUNT; _i += 1) {
                roles[_i].x = _in.readInt();
                roles[_i].y = _in.readInt();
                roles[_i].frameCounter = _in.readInt();
                roles[_i].facing = _in.readInt();
                roles[_i].moveDir = _in.readInt();
                roles[_i].state = _in.readInt();
                roles[_i].animFrame = _in.readInt();
                roles[_i].pathIndex = _in.readInt();
                roles[_i].attackDamage = _in.readInt();
                roles[_i].hp = _in.readInt();
                roles[_i].maxHealth = _in.readInt();
                roleActive[_i] = _in.readInt();
            }
            for (int _i = 1; _i < BOX_COUNT; _i += 1) {
                boxStates[_i][0] = _in.readInt();
            }
            dropCount = _in.readInt();
            for (int _i = 0; _i < dropCount; _i += 1) {
                // Each drop is a pair: the cell index, then the flag written into that cell's drop
                // bits.
                int _idx = _in.readInt();
                mapCells[_idx] = setCellFlag(mapCells[_idx], _in.readInt());
            }
            _in.close();
            if (_store != null) {
                _store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            if (_store != null) {
                try {
                    _store.closeRecordStore();
                } catch (Exception _ignored) {
                }
            }
            return false;
        }
    }

    public static boolean savePlayerMap() {
        RecordStore _store = null;
        ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
        DataOutputStream _out = new DataOutputStream(_bytes);
        try {
            // Passing true creates the store if needed; record ids start at 1 in RMS, so the first
            // save adds record 1 and later saves overwrite it.
            _store = RecordStore.openRecordStore("magicmap", true);
            _out.writeInt(mapVariant);
            _out.writeInt(mapId);
            byte[] _data = _bytes.toByteArray();
            if (_store.getNumRecords() > 0) {
                _store.setRecord(1, _data, 0, _data.length);
            } else {
                _store.addRecord(_data, 0, _data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Streams and store are closed only when the store was opened, and close errors are
            // ignored so the returned result stands.
            if (_store != null) {
                try {
                    _out.close();
                    _bytes.close();
                    _store.closeRecordStore();
                } catch (Exception _ignored) {
                }
            }
        }
    }

    public static boolean savePlayerData() {
        RecordStore _store = null;
        ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
        DataOutputStream _out = new DataOutputStream(_bytes);
        try {
            _store = RecordStore.openRecordStore("magicShu", true);
            _out.writeInt(playerHp);
            _out.writeInt(maxHp);
            _out.writeInt(playerMp);
            _out.writeInt(maxMp);
            _out.writeInt(playerLevel);
            _out.writeInt(experience);
            _out.writeInt(nextLevelExp);
            _out.writeInt(attackPower);
            _out.writeInt(remainingLives);
            _out.writeInt(questStage);
            _out.writeInt(roles[1].x);
            _out.writeInt(roles[1].y);
            // Writes NPC states 1 to 12 in the order loadPlayerData reads them.
            for (int _ns = 1; _ns < 13; _ns += 1) {
                _out.writeInt(DialogueScript.getNpcState(_ns));
            }
            for (int _i = 2; _i < ROLE_COUNT; _i += 1) {
                _out.writeInt(roles[_i].x);
                _out.writeInt(roles[_i].y);
                _out.writeInt(roles[_i].frameCounter);
                _out.writeInt(roles[_i].facing);
                _out.writeInt(roles[_i].moveDir);
                _out.writeInt(roles[_i].state);
                _out.writeInt(roles[_i].animFrame);
                _out.writeInt(roles[_i].pathIndex);
                _out.writeInt(roles[_i].attackDamage);
                _out.writeInt(roles[_i].hp);
                _out.writeInt(roles[_i].maxHealth);
                _out.writeInt(roleActive[_i]);
            }
            for (int _i = 1; _i < BOX_COUNT; _i += 1) {
                _out.writeInt(boxStates[_i][0]);
            }
            // The count written here must equal the number of pairs the loop below writes, because
            // loadPlayerData reads exactly that many pairs. dropCount keeps that number:
            // opening a box adds one, picking up a drop subtracts one and clearLoadedImages sets
            // it to 0.
            _out.writeInt(dropCount);
            // Cells are scanned in index order; only cells with a nonzero drop flag produce a
            // pair.
            for (int _num = 0; _num < MAP_WIDTH * MAP_HEIGHT; _num += 1) {
                if (getCellFlag(mapCells[_num]) > 0) {
                    _out.writeInt(_num);
                    _out.writeInt(getCellFlag(mapCells[_num]));
                }
            }
            byte[] _data = _bytes.toByteArray();
            if (_store.getNumRecords() > 0) {
                _store.setRecord(1, _data, 0, _data.length);
            } else {
                _store.addRecord(_data, 0, _data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (_store != null) {
                try {
                    _out.close();
                    _bytes.close();
                    _store.closeRecordStore();
                } catch (Exception _ignored) {
                }
            }
        }
    }

    public static void resetState() {
        // Clears the pending actions and then the queued key input, so nothing pressed before the
        // switch carries into play.
        GameCanvas.clearActions();
        GameCanvas.flush();
    }

    public static void markHintShown() {
        // Recording the announced map stops checkMapEntered from repeating the name, and resetting
        // the timer shows it for the full time.
        hintVisible = true;
        lastMapId = currentMap;
        hintTimer = 0;
    }

    // 进入新地图时显示地名
    public static void checkMapEntered() {
        // Every map id sets the hint to its area name the first time it is entered in a row;
        // entering the same map again keeps the hint hidden.
        switch (mapId) {
            case 0:
                currentMap = 0;
                if (currentMap != lastMapId) {
                    hintMessage = "进入鲁瑟兰";
                    markHintShown();
                }
                break;
            case 1:
                currentMap = 1;
                if (currentMap != lastMapId) {
                    hintMessage = "进入亚奥斯城";
                    markHintShown();
                }
                break;
            case 2:
                currentMap = 2;
                if (currentMap != lastMapId) {
                    hintMessage = "进入安塔拉山脉";
                    markHintShown();
                }
                break;
            case 3:
                currentMap = 3;
                if (currentMap != lastMapId) {
                    hintMessage = "进入天险地";
                    markHintShown();
                }
                break;
            case 4:
                currentMap = 4;
                if (currentMap != lastMapId) {
                    hintMessage = "进入托尔大峡谷";
                    markHintShown();
                }
                break;
            case 5:
                currentMap = 5;
                if (currentMap != lastMapId) {
                    hintMessage = "进入乌塔克营地";
                    markHintShown();
                }
                break;
            case 6:
                currentMap = 6;
                if (currentMap != lastMapId) {
                    hintMessage = "进入艾帕斯林地";
                    markHintShown();
                }
                break;
            case 7:
                currentMap = 7;
                if (currentMap != lastMapId) {
                    hintMessage = "进入塔克拉玛";
                    markHintShown();
                }
                break;
            case 8:
                currentMap = 8;
                if (currentMap != lastMapId) {
                    hintMessage = "进入亡者之城";
                    markHintShown();
                }
                break;
            case 9:
                currentMap = 9;
                if (currentMap != lastMapId) {
                    hintMessage = "进入野外";
                    markHintShown();
                }
                break;
            default:
                break;
        }
    }

    public static void drawHint() {
        // The timer counts drawn frames, so in state 7, which does not call drawHint, the hint
        // pauses; after 16 counted frames it hides.
        if (hintVisible) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, 20);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, 20);
            graphics.setFont(EnginF.smallFont);
            graphics.setColor(0xffffff);
            // The message is centred using the small font's measured width.
            graphics.drawString(hintMessage, (GameCanvas.screenWidth / 2) - EnginF.smallFont.stringWidth(hintMessage) / 2, 4, Graphics.LEFT | Graphics.TOP);
            hintTimer++;
        }
        if (hintTimer > 15) {
            hintVisible = false;
        }
    }

    /**
     * Runs loadMap off the game loop; the loop polls loadProgress instead of waiting for the
     * thread.
     */
    public static class LoadThread extends Thread {

        public void run() {
            // Exceptions from loadMap stop this thread before loadProgress reaches 10, and the
            // loading state then keeps waiting.
            MagicGame.loadMap();
        }
    }

    public static class Role {

        public int state;      // 状态：1=静止 2=行走 3=调查 4=攻击 5=受击 6=死亡 7/11=连击 8/9/10/13=技能 19=Boss 瞬移

        /**
         * World pixel coordinates; roles spawn at tile centres, and canMoveTo tests a 16 px box
         * around this point.
         */
        int x;

        int y;

        /**
         * Only enemies use this field; the player's health is MagicGame.playerHp.
         */
        int hp;                // 生命值

        int maxHealth;             // 生命上限

        int attackDamage;      // 攻击力

        /**
         * Stored from column 4 of enemyStats by setStats.
         */
        int typeId;

        int index;             // 在 roles[] 中的序号

        int frameCounter;      // AI 计时

        public int kind;       // 角色种类：54=主角，55~60=普通敌人，61=Boss

        public int facing;     // 朝向：1=左 2=上 3=右 4=下

        public int moveDir;    // 水平朝向（绘制镜像用）：1=左 3=右

        public int moveStep;   // 每步移动像素

        int pathIndex;         // Boss 瞬移落点序号

        /**
         * Counts down in most states and is also the index into the current animation row; walking
         * sets it from the global frameCounter instead.
         */
        int animFrame;         // 动画帧计数

        /**
         * act reads the requested action and resets it to 0 at the end, so a request lasts for one
         * update only.
         */
        private int action = 0;

        public static final int SIZE_W = 16;

        public static final int SIZE_H = 16;

        public void spawn(int kind, int x, int y, int facing) {
            state = 1;
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.facing = facing;
            // moveDir copies facing, so a role spawned facing up or down draws unmirrored until it
            // moves sideways.
            moveDir = facing;
            // The player keeps 8 px per step; setStats replaces it for enemies with their
            // enemyStats step.
            moveStep = 8;
            animFrame = 0;
            action = 0;
        }

        /**
         * Enemy health bars divide hp by maxHealth.
         */
        public void setStats(int hp, int maxHealth, int attackDamage, int moveStep, int typeId) {
            this.hp = hp;
            this.maxHealth = maxHealth;
            this.attackDamage = attackDamage;
            this.moveStep = moveStep;
            this.typeId = typeId;
        }

        // 按当前动作切换状态，再按种类与状态执行每帧逻辑
        public void act() {
            // The ultimate and the boss's attack and teleport take effect immediately, even in the
            // middle of another animation; other actions wait for the check below.
            if (action == 12 && kind == 54) {
                state = 13;
                MagicGame.playerMp -= 30;
                // Each animation start stores the row length and the state code below decrements
                // it within the same call, so drawing starts at the row's last index. Example: row
                // 10 has 12 entries, so drawing starts at 11.
                animFrame = MagicGame.animationFrames[kind - 54][10].length;
                MagicGame.blackout = true;
            }
            if (action == 6 && kind == 61) {
                state = 4;
                animFrame = MagicGame.animationFrames[kind - 54][1].length;
            }
            if (action == 13 && kind == 61) {
                state = 19;
                animFrame = MagicGame.animationFrames[kind - 54][2].length;
            }
            // New actions are accepted only when the current animation has run out or while
            // walking; idle sets animFrame to 1 and immediately counts it back to 0, so idle
            // accepts input every update.
            if (animFrame == 0 || state == 2) {
                switch (action) {
                    case 0:
                        state = 1;
                        animFrame = 1;
                        break;
                    case 1:
                        state = 2;
                        tryMove(0, -1);
                        break;
                    case 2:
                        state = 2;
                        tryMove(0, 1);
                        break;
                    case 3:
                        state = 2;
                        moveDir = 1;
                        // tryMove returns 0 both after a move and after only turning, so the
                        // detour runs only when the horizontal step was blocked.
                        if (tryMove(-1, 0) == 0) {
                            break;
                        }
                        // 横向受阻时沿纵向绕行，纵向也受阻则换绕行方向
                        if (MagicGame.moveFlip) {
                            if (tryMove(0, -1) == 0) {
                                MagicGame.moveFlip = true;
                            } else {
                                MagicGame.moveFlip = false;
                            }
                        } else {
                            if (tryMove(0, 1) == 0) {
                                MagicGame.moveFlip = false;
                            } else {
                                MagicGame.moveFlip = true;
                            }
                        }
                        break;
                    case 4:
                        state = 2;
                        moveDir = 3;
                        if (tryMove(1, 0) == 0) {
                            break;
                        }
                        if (MagicGame.moveFlip) {
                            if (tryMove(0, -1) == 0) {
                                MagicGame.moveFlip = true;
                            } else {
                                MagicGame.moveFlip = false;
                            }
                        } else {
                            if (tryMove(0, 1) == 0) {
                                MagicGame.moveFlip = false;
                            } else {
                                MagicGame.moveFlip = true;
                            }
                        }
                        break;
                    case 5:
                        state = 3;
                        animFrame = 1;
                        break;
                    // The player's swing row has 4 frames and an enemy's 2; act decrements once in
                    // the same call, so hits are tested at frames 3 down to 0.
                    case 6:
                        state = 4;
                        switch (this.kind) {
                            case 54:
                                animFrame = MagicGame.animationFrames[kind - 54][2].length;
                                break;
                            case 55:
                            case 56:
                            case 57:
                            case 58:
                            case 59:
                            case 60:
                                animFrame = MagicGame.animationFrames[kind - 54][2].length;
                                break;
                            case 61:
                                animFrame = MagicGame.animationFrames[kind - 54][1].length;
                                break;
                            default:
                                break;
                        }
                        break;
                    // Costs 5 MP and blacks out the screen until the animation ends;
                    // setPlayerAction already checked the MP.
                    case 8:
                        MagicGame.playerMp -= 5;
                        state = 8;
                        animFrame = MagicGame.animationFrames[kind - 54][5].length;
                        MagicGame.blackout = true;
                        break;
                    // Only the player gets a duration here; row 6 has 5 entries, so state 9 moves
                    // the player on 5 updates.
                    case 9:
                        state = 9;
                        if (this.kind == 54) {
                            animFrame = MagicGame.animationFrames[kind - 54][6].length;
                        }
                        break;
                    case 10:
                        MagicGame.playerMp -= 5;
                        state = 10;
                        animFrame = MagicGame.animationFrames[kind - 54][7].length;
                        break;
                    case 12:
                        state = 13;
                        MagicGame.playerMp -= 30;
                        animFrame = MagicGame.animationFrames[kind - 54][10].length;
                        MagicGame.blackout = true;
                        break;
                    case 13:
                        if (kind == 61) {
                            state = 19;
                            animFrame = MagicGame.animationFrames[kind - 54][2].length;
                        }
                        break;
                    default:
                        break;
                }
            }
            switch (this.kind) {
                case 54:
                    switch (state) {
                        case 1:
                            // MP regenerates by 1 every 10 frames while idle and below maxMp − 1,
                            // so regeneration alone tops out one point below the cap.
                            if (animFrame > 0) {
                                animFrame--;
                            }
                            // 静止时缓慢回复魔法
                            if (MagicGame.playerMp + 1 < MagicGame.maxMp && MagicGame.frameCounter % 10 == 0) {
                                MagicGame.playerMp++;
                            }
                            break;
                        case 2:
                            // The walk animation cycles four frames on the global frameCounter.
                            animFrame = MagicGame.frameCounter % 4;
                            break;
                        case 3:
                            if (animFrame > 0) {
                                animFrame--;
                            }
                            break;
                        // Swings open closed boxes within 55 × 30 px and hit enemies within 65 ×
                        // 30 px in front on every even animFrame, so a 4-frame swing can hit
                        // twice. Example: attackPower 7 deals 8 per hit.
                        case 4:
                        case 7:
                            if (animFrame > 0) {
                                animFrame--;
                            }
                            for (int i = 1; i < MagicGame.BOX_COUNT; i++) {
                                if (EnginF.isWithin(x, y, boxStates[i][1], boxStates[i][2], 55, 30) && boxStates[i][0] == 1) {
                                    int _cell = MagicGame.cellIndex(MagicGame.boxStates[i][1] / 16, MagicGame.boxStates[i][2] / 16);
                                    MagicGame.boxStates[i][0] = 2;
                                    // EnginF.randomInt(4) + 1 picks the drop kind placed in the
                                    // box's own cell, and dropCount tracks it for saving.
                                    MagicGame.mapCells[_cell] = MagicGame.setCellFlag(MagicGame.mapCells[_cell], EnginF.randomInt(4) + 1);
                                    MagicGame.dropCount++;
                                }
                            }
                            for (int i = 2; i < MagicGame.ROLE_COUNT; i++) {
                                if (MagicGame.roleActive[i] == 1 && MagicGame.roles[i].x > MagicGame.cameraX && MagicGame.roles[i].x < MagicGame.cameraRight && MagicGame.roles[i].y < MagicGame.cameraBottom
                                        && MagicGame.roles[i].y > MagicGame.cameraY && this.animFrame % 2 == 0 && MagicGame.roles[i].state != 6
                                        && MagicGame.roles[i].state != 19
                                        && EnginF.isWithin(x, y, MagicGame.roles[i].x, MagicGame.roles[i].y, 65, 30)
                                        && ((this.moveDir == 1 && MagicGame.roles[i].x <= x) || (this.moveDir == 3 && MagicGame.roles[i].x >= x))) {
                                    MagicGame.roles[i].state = 5;
                                    MagicGame.roles[i].animFrame = 4;
                                    if (state == 4) {
                                        MagicGame.attackType = 1;
                                    } else {
                                        MagicGame.attackType = 2;
                                    }
                                    MagicGame.roles[i].hp = MagicGame.subtractOrZero(MagicGame.roles[i].hp, 1 + MagicGame.attackPower);
                                }
                            }
                            // 攻击键按住时接连击
                            if (animFrame == 0 && action == 6) {
                                if (state == 4) {
                                    state = 7;
                                    animFrame = MagicGame.animationFrames[kind - 54][3].length - 1;
                                } else if (state == 7) {
                                    state = 11;
                                    animFrame = MagicGame.animationFrames[kind - 54][4].length - 1;
                                }
                            }
                            break;
                        case 5:
                            // Being hit cancels any skill blackout. While animFrame is above 1 the
                            // player is pushed one step away from the last attacker each update.
                            blackout = false;
                            if (animFrame > 0) {
                                animFrame--;
                            }
                            // 被击退
                            if (animFrame > 1) {
                                if (MagicGame.roles[MagicGame.lastAttackerIndex].x < x) {
                                    tryMove(1, 0);
                                } else {
                                    tryMove(-1, 0);
                                }
                            }
                            break;
                        case 6:
                            if (animFrame > 0) {
                                animFrame--;
                            }
                            // When the death countdown ends with a spare life, that life is spent
                            // and HP and MP refilled; the next act sees animFrame 0 and returns
                            // the player to idle. With no lives left the game switches to respawn
                            // state 8.
                            if (animFrame == 0) {
                                if (MagicGame.remainingLives <= 0) {
                                    MagicGame.gameState = 8;
                                } else {
                                    MagicGame.remainingLives--;
                                    MagicGame.playerHp = MagicGame.maxHp;
                                    MagicGame.playerMp = MagicGame.maxMp;
                                }
                            }
                            break;
                        // The state 8 skill reaches boxes within 40 × 30 px and enemies within 70
                        // × 30 px in front, dealing 30 + attackPower.
                        case 8:
                            if (animFrame > 0) {
                                animFrame--;
                            }
                            for (int i = 1; i < MagicGame.BOX_COUNT; i++) {
                                if (EnginF.isWithin(x, y, MagicGame.boxStates[i][1], MagicGame.boxStates[i][2], 40, 30) && MagicGame.boxStates[i][0] == 1) {
                                    int _cell = MagicGame.cellIndex(MagicGame.boxStates[i][1] / 16, MagicGame.boxStates[i][2] / 16);
                                    MagicGame.boxStates[i][0] = 2;
                                    MagicGame.mapCells[_cell] = MagicGame.setCellFlag(MagicGame.mapCells[_cell], EnginF.randomInt(4) + 1);
                                    MagicGame.dropCount++;
                                }
                            }
                            for (int i = 2; i < MagicGame.ROLE_COUNT; i++) {
                                if (MagicGame.roleActive[i] == 1 && MagicGame.roles[i].x > MagicGame.cameraX && MagicGame.roles[i].x < MagicGame.cameraRight && MagicGame.roles[i].y < MagicGame.cameraBottom
                                        && MagicGame.roles[i].y > MagicGame.cameraY && this.animFrame % 2 == 0 && MagicGame.roles[i].state != 6
                                        && EnginF.isWithin(x, y, MagicGame.roles[i].x, MagicGame.roles[i].y, 70, 30)
                                        && ((this.moveDir == 1 && MagicGame.roles[i].x <= x) || (this.moveDir == 3 && MagicGame.roles[i].x >= x))) {
                                    MagicGame.roles[i].state = 5;
                                    MagicGame.roles[i].animFrame = 4;
                                    MagicGame.attackType = 2;
                                    MagicGame.roles[i].hp = MagicGame.subtractOrZero(MagicGame.roles[i].hp, 30 + MagicGame.attackPower);
                                }
                            }
                            break;
                        case 9:
                            if (animFrame > 0) {
                                animFrame--;
                            }
                            // Moves two steps, 16 px, per update in the facing direction; with no
                            // directional action pending, tryMove does not turn, so 5 updates
                            // cover 80 px unless blocked.
                            if (moveDir == 1) {
                                tryMove(-2, 0);
                            } else {
                                tryMove(2, 0);
                            }
                            break;
                        // Moves like state 9 for its 4 frames while hitting boxes within 60 × 30
                        // px and enemies within 60 × 25 px for 20 + attackPower.
                        case 10:
                            if (animFrame > 0) {
                                animFrame--;
                            }
                            if (moveDir == 1) {
                                tryMove(-2, 0);
                            } else {
                                tryMove(2, 0);
                            }
                            for (int i = 1; i < MagicGame.BOX_COUNT; i++) {
                                if (EnginF.isWithin(x, y, MagicGame.boxStates[i][1], MagicGame.boxStates[i][2], 60, 30) && MagicGame.boxStates[i][0] == 1) {
                                    int _cell = MagicGame.cellIndex(MagicGame.boxStates[i][1] / 16, MagicGame.boxStates[i][2] / 16);
                                    MagicGame.boxStates[i][0] = 2;
                                    MagicGame.mapCells[_cell] = MagicGame.setCellFlag(MagicGame.mapCells[_cell], EnginF.randomInt(4) + 1);
                                    MagicGame.dropCount++;
                                }
                            }
                            for (int i = 2; i < MagicGame.ROLE_COUNT; i++) {
                                if (MagicGame.roleActive[i] == 1 && MagicGame.roles[i].x > MagicGame.cameraX && MagicGame.roles[i].x < MagicGame.cameraRight && MagicGame.roles[i].y < MagicGame.cameraBottom
                                        && MagicGame.roles[i].y > MagicGame.cameraY && this.animFrame % 2 == 0 && MagicGame.roles[i].state != 6
                                        && EnginF.isWithin(x, y, MagicGame.roles[i].x, MagicGame.roles[i].y, 60, 25)
                                        && ((this.moveDir == 1 && MagicGame.roles[i].x <= x) || (this.moveDir == 3 && MagicGame.roles[i].x >= x))) {
                                    MagicGame.roles[i].state = 5;
                                    MagicGame.roles[i].animFrame = 4;
                                    MagicGame.roles[i].hp = MagicGame.subtractOrZero(MagicGame.roles[i].hp, 20 + MagicGame.attackPower);
                                    MagicGame.attackType = 2;
                                }
                            }
                            break;
                        // The third combo swing hits for 3 + attackPower and ends the chain.
                        case 11:
                            if (animFrame > 0) {
                                animFrame--;
                            }
                            for (int i = 1; i < MagicGame.BOX_COUNT; i++) {
                                if (EnginF.isWithin(x, y, boxStates[i][1], boxStates[i][2], 55, 30) && boxStates[i][0] == 1) {
                                    int _cell = MagicGame.cellIndex(MagicGame.boxStates[i][1] / 16, MagicGame.boxStates[i][2] / 16);
                                    MagicGame.boxStates[i][0] = 2;
                                    MagicGame.mapCells[_cell] = MagicGame.setCellFlag(MagicGame.mapCells[_cell], EnginF.randomInt(4) + 1);
                                    MagicGame.dropCount++;
                                }
                            }
                            for (int i = 2; i < MagicGame.ROLE_COUNT; i++) {
                                if (MagicGame.roleActive[i] == 1 && MagicGame.roles[i].x > MagicGame.cameraX && MagicGame.roles[i].x < MagicGame.cameraRight && MagicGame.roles[i].y < MagicGame.cameraBottom
                                        && MagicGame.roles[i].y > MagicGame.cameraY && this.animFrame % 2 == 0 && MagicGame.roles[i].state != 6
                                        && MagicGame.roles[i].state != 19
                                        && EnginF.isWithin(x, y, MagicGame.roles[i].x, MagicGame.roles[i].y, 65, 30)
                                        && ((this.moveDir == 1 && MagicGame.roles[i].x <= x) || (this.moveDir == 3 && MagicGame.roles[i].x >= x))) {
                                    MagicGame.roles[i].state = 5;
                                    MagicGame.roles[i].animFrame = 4;
                                    MagicGame.attackType = 1;
                                    MagicGame.roles[i].hp = MagicGame.subtractOrZero(MagicGame.roles[i].hp, 3 + MagicGame.attackPower);
                                }
                            }
                            break;
                        // The ultimate hits every active on-screen enemy once, on the update where
                        // animFrame reaches 3, for 70 + attackPower, including a teleporting boss.
                        case 13:
                            if (animFrame > 0) {
                                animFrame--;
                            }
                            // 大招：第 3 帧时击中屏幕内所有敌人
                            for (int i = 2; i < MagicGame.ROLE_COUNT; i++) {
                                if (MagicGame.roleActive[i] == 1 && MagicGame.roles[i].x > MagicGame.cameraX && MagicGame.roles[i].x < MagicGame.cameraRight && MagicGame.roles[i].y < MagicGame.cameraBottom
                                        && MagicGame.roles[i].y > MagicGame.cameraY && animFrame == 3 && MagicGame.roles[i].state != 6) {
                                    MagicGame.roles[i].state = 5;
                                    MagicGame.roles[i].animFrame = 4;
                                    MagicGame.roles[i].hp = MagicGame.subtractOrZero(MagicGame.roles[i].hp, 70 + MagicGame.attackPower);
                                    MagicGame.attackType = 2;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                    switch (state) {
                        case 1:
                            if (animFrame > 0) {
                                animFrame--;
                            }
                            break;
                        case 2:
                            // Enemy walking alternates two frames on the global frameCounter.
                            animFrame = MagicGame.frameCounter % 2;
                            break;
                        case 4:
                            if (animFrame > 0) {
                                animFrame--;
                            }
                            // The blow lands when the wind-up reaches frame 0, within 46 × 25 px
                            // in front; a player already hurt, dead or in state 9 is not hit.
                            if (!blackout && animFrame == 0 && EnginF.isWithin(x, y, MagicGame.roles[1].x, MagicGame.roles[1].y, 46, 25)
                                    && MagicGame.roles[1].state != 5 && MagicGame.roles[1].state != 6 && MagicGame.roles[1].state != 9
                                    && ((this.moveDir == 1 && MagicGame.roles[1].x <= x) || (this.moveDir == 3 && MagicGame.roles[1].x >= x))) {
                                MagicGame.roles[1].state = 5;
                                MagicGame.roles[1].animFrame = 3;
                                MagicGame.lastAttackerIndex = this.index;
                                MagicGame.playerHp = subtractOrZero(MagicGame.playerHp, this.attackDamage);
                                MagicGame.addFloatingText(MagicGame.roles[1].x - 10, MagicGame.roles[1].y - 50, this.attackDamage, 0);
                            }
                            break;
                        case 5:
                            if (animFrame > 0) {
                                animFrame--;
                            }
                            // Knockback pushes the enemy one step away from the player while
                            // animFrame is above 1.
                            if (animFrame > 1) {
                                if (MagicGame.roles[1].x < x) {
                                    tryMove(1, 0);
                                } else {
                                    tryMove(-1, 0);
                                }
                            }
                            // Starting from 4, the decrement reaches 2 once, so each hit marks
                            // exactly one combo step at the enemy's position.
                            if (animFrame % 4 == 2) {
                                MagicGame.hitLanded = true;
                                MagicGame.hitCombo[1] = x;
                                MagicGame.hitCombo[2] = y;
                                MagicGame.hitComboTimer = 0;
                            }
                            break;
                        case 6:
                            if (animFrame > 0) {
                                animFrame--;
                            }
                            if (animFrame == 0) {
                                // Experience is 15 + 2 × (kind − 54), so kind 55 gives 17 and kind
                                // 60 gives 27; none is added if the total would reach
                                // levelExpTable[20].
                                if (MagicGame.experience + 15 + (kind - 54) * 2 < MagicGame.levelExpTable[20]) {
                                    MagicGame.experience = 15 + (kind - 54) * 2 + MagicGame.experience;
                                }
                                MagicGame.roleActive[index] = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 61:
                    switch (state) {
                        case 1:
                            if (animFrame > 0) {
                                animFrame--;
                            }
                            break;
                        case 4:
                            if (animFrame > 0) {
                                animFrame--;
                            }
                            // 向六个方向发射弹道
                            if (!blackout && animFrame == 0) {
                                MagicGame.addAttackEffect(1, attackDamage, 15, 2, x - 40, y - 40);
                                MagicGame.addAttackEffect(1, attackDamage, 15, 2, x - 40, y - 20);
                                MagicGame.addAttackEffect(3, attackDamage, 15, 2, x + 40, y - 40);
                                MagicGame.addAttackEffect(3, attackDamage, 15, 2, x + 40, y - 20);
                                MagicGame.addAttackEffect(4, attackDamage, 15, 2, x - 20, y);
                                MagicGame.addAttackEffect(4, attackDamage, 15, 2, x + 20, y);
                            }
                            break;
                        case 5:
                            if (animFrame > 0) {
                                animFrame--;
                            }
                            if (animFrame > 1) {
                                if (MagicGame.roles[1].x < x) {
                                    tryMove(1, 0);
                                } else {
                                    tryMove(-1, 0);
                                }
                            }
                            if (animFrame % 4 == 2) {
                                MagicGame.hitLanded = true;
                                MagicGame.hitCombo[1] = x;
                                MagicGame.hitCombo[2] = y;
                                MagicGame.hitComboTimer = 0;
                            }
                            break;
                        case 6:
                            if (animFrame > 0) {
                                animFrame--;
                            }
                            // The boss's death ends the game by switching to ending state 9.
                            if (animFrame == 0 && kind == 61) {
                                MagicGame.roleActive[index] = 0;
                                MagicGame.gameState = 9;
                            }
                            break;
                        case 19:
                            if (animFrame > 0) {
                                animFrame--;
                            }
                            // When the teleport animation ends the boss jumps to the next of the
                            // three waypoints. Example: pathIndex 0 lands at (259, 84) and leaves
                            // pathIndex at 1.
                            if (animFrame == 0 && kind == 61) {
                                x = MagicGame.bossWaypoints[pathIndex % 3][0];
                                y = MagicGame.bossWaypoints[pathIndex++ % 3][1];
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Clearing the request here means a held key has to be reported again on each update
            // to keep acting.
            action = 0;
        }

        public void draw() {
            switch (kind) {
                case 54:
                    switch (state) {
                        case 1:
                        case 3:
                            // Idle and investigating both show the first frame of animation 0.
                            for (int j = 0; j < MagicGame.spriteFrames[MagicGame.animationFrames[0][0][0]].length; j++) {
                                drawCharacterFrame(MagicGame.spriteFrames[MagicGame.animationFrames[0][0][0]][j], x, y, moveDir);
                            }
                            break;
                        case 2:
                            for (int k = 0; k < MagicGame.spriteFrames[MagicGame.animationFrames[0][1][animFrame]].length; k++) {
                                drawCharacterFrame(MagicGame.spriteFrames[MagicGame.animationFrames[0][1][animFrame]][k], x, y, moveDir);
                            }
                            break;
                        case 4:
                            for (int k1 = 0; k1 < MagicGame.spriteFrames[MagicGame.animationFrames[0][2][animFrame]].length; k1++) {
                                drawCharacterFrame(MagicGame.spriteFrames[MagicGame.animationFrames[0][2][animFrame]][k1], x, y, moveDir);
                            }
                            break;
                        case 5:
                            // The hurt row {1, 0, 1, 0} alternates the body with the empty piece,
                            // so the player flickers while hurt.
                            for (int l1 = 0; l1 < MagicGame.spriteFrames[MagicGame.animationFrames[0][8][animFrame]].length; l1++) {
                                drawCharacterFrame(MagicGame.spriteFrames[MagicGame.animationFrames[0][8][animFrame]][l1], x, y, moveDir);
                            }
                            // For the player's hurt effect, animFrame 3 and 2 map to entries 1 and
                            // 0 of effectSequences[0].
                            if (animFrame > 1) {
                                for (int j4 = 0; j4 < MagicGame.effectSpriteIds[MagicGame.effectSequences[0][animFrame - 2]].length; j4++) {
                                    drawEffectSprite(MagicGame.effectSpriteIds[MagicGame.effectSequences[0][animFrame - 2]][j4], x, y);
                                }
                            }
                            break;
                        case 6:
                            for (int i2 = 0; i2 < MagicGame.spriteFrames[MagicGame.animationFrames[0][9][animFrame]].length; i2++) {
                                drawCharacterFrame(MagicGame.spriteFrames[MagicGame.animationFrames[0][9][animFrame]][i2], x, y, moveDir);
                            }
                            break;
                        case 7:
                            // The second combo swing uses row 3 and the third (state 11) row 4.
                            if (kind == 54) {
                                for (int i2 = 0; i2 < MagicGame.spriteFrames[MagicGame.animationFrames[0][3][animFrame]].length; i2++) {
                                    drawCharacterFrame(MagicGame.spriteFrames[MagicGame.animationFrames[0][3][animFrame]][i2], x, y, moveDir);
                                }
                            }
                            break;
                        case 8:
                            for (int i4 = 0; i4 < MagicGame.spriteFrames[MagicGame.animationFrames[0][5][animFrame]].length; i4++) {
                                drawCharacterFrame(MagicGame.spriteFrames[MagicGame.animationFrames[0][5][animFrame]][i4], x, y, moveDir);
                            }
                            // The blackout is cleared on the draw side, when the last frame of the
                            // skill is drawn.
                            if (animFrame == 0) {
                                blackout = false;
                            }
                            break;
                        case 9:
                            for (int j4 = 0; j4 < MagicGame.spriteFrames[MagicGame.animationFrames[0][6][animFrame]].length; j4++) {
                                drawCharacterFrame(MagicGame.spriteFrames[MagicGame.animationFrames[0][6][animFrame]][j4], x, y, moveDir);
                            }
                            break;
                        case 10:
                            for (int k4 = 0; k4 < MagicGame.spriteFrames[MagicGame.animationFrames[0][7][animFrame]].length; k4++) {
                                drawCharacterFrame(MagicGame.spriteFrames[MagicGame.animationFrames[0][7][animFrame]][k4], x, y, moveDir);
                            }
                            break;
                        case 11:
                            for (int l4 = 0; l4 < MagicGame.spriteFrames[MagicGame.animationFrames[0][4][animFrame]].length; l4++) {
                                drawCharacterFrame(MagicGame.spriteFrames[MagicGame.animationFrames[0][4][animFrame]][l4], x, y, moveDir);
                            }
                            break;
                        case 13:
                            for (int i5 = 0; i5 < MagicGame.spriteFrames[MagicGame.animationFrames[0][10][animFrame]].length; i5++) {
                                drawCharacterFrame(MagicGame.spriteFrames[MagicGame.animationFrames[0][10][animFrame]][i5], x, y, moveDir);
                            }
                            // 蓄力阶段：面前收缩的光圈
                            if (animFrame > 6 && animFrame < 11) {
                                // Charge ring for animFrame 10 down to 7. With k = 9 - animFrame,
                                // the ellipse shrinks by 20 × 14 px per frame, and the +10 and +7
                                // shifts keep its center fixed. animFrame 10 gives 100 × 74, 9
                                // gives 80 × 60, and 7 gives 40 × 32. effectSequences[5] has the four
                                // entries these frames index.
                                if (moveDir == 3) {
                                    // The charge effect is drawn 20 px in front of and 40 px above
                                    // the player on whichever side the player faces.
                                    for (int j5 = 0; j5 < effectSpriteIds[effectSequences[5][animFrame - 7]].length; j5++) {
                                        drawEffectSprite(effectSpriteIds[effectSequences[5][animFrame - 7]][j5], x + 20, y - 40);
                                    }
                                    MagicGame.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                    MagicGame.graphics.setColor(0, 248, 248);
                                    MagicGame.graphics.drawArc(MagicGame.toScreenX(x + 20) - 40 + ((9 - animFrame) * 10), MagicGame.toScreenY(y - 30) - 40 + ((9 - animFrame) * 7), 80 - ((9 - animFrame) * 20), 60 - ((9 - animFrame) * 14), 0, 360);
                                } else if (moveDir == 1) {
                                    for (int j5 = 0; j5 < effectSpriteIds[effectSequences[5][animFrame - 7]].length; j5++) {
                                        drawEffectSprite(effectSpriteIds[effectSequences[5][animFrame - 7]][j5], x - 20, y - 40);
                                    }
                                    MagicGame.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                    MagicGame.graphics.setColor(0, 248, 248);
                                    MagicGame.graphics.drawArc(MagicGame.toScreenX(x - 20) - 40 + ((9 - animFrame) * 10), MagicGame.toScreenY(y - 30) - 40 + ((9 - animFrame) * 7), 80 - ((9 - animFrame) * 20), 60 - ((9 - animFrame) * 14), 0, 360);
                                }
                            }
                            // 释放阶段：全屏特效
                            if (animFrame < 5) {
                                // Release frames 4 down to 0 index ultimatePosA and ultimatePosB, five
                                // entries each. They are drawn at fixed screen positions, not
                                // moved by the camera.
                                GameCanvas.drawImage(MagicGame.sprites[MagicGame.effectSpriteInfo[24][6]], MagicGame.ultimatePosA[animFrame][0], MagicGame.ultimatePosA[animFrame][1] - 64 - 10,
                                        MagicGame.effectSpriteInfo[24][0], MagicGame.effectSpriteInfo[24][1], MagicGame.effectSpriteInfo[24][2], MagicGame.effectSpriteInfo[24][3]);
                                GameCanvas.drawImage(MagicGame.sprites[MagicGame.effectSpriteInfo[23][6]], MagicGame.ultimatePosA[animFrame][0], MagicGame.ultimatePosA[animFrame][1] - 70 - 64 - 9,
                                        MagicGame.effectSpriteInfo[23][0], MagicGame.effectSpriteInfo[23][1], MagicGame.effectSpriteInfo[23][2], MagicGame.effectSpriteInfo[23][3]);
                                GameCanvas.drawImage(MagicGame.sprites[MagicGame.effectSpriteInfo[25][6]], MagicGame.ultimatePosA[animFrame][0], MagicGame.ultimatePosA[animFrame][1] - 10,
                                        MagicGame.effectSpriteInfo[25][0], MagicGame.effectSpriteInfo[25][1], MagicGame.effectSpriteInfo[25][2], MagicGame.effectSpriteInfo[25][3]);
                                GameCanvas.drawImage(MagicGame.sprites[MagicGame.effectSpriteInfo[24][6]], MagicGame.ultimatePosB[animFrame][0], MagicGame.ultimatePosB[animFrame][1] - 64 - 25,
                                        MagicGame.effectSpriteInfo[24][0], MagicGame.effectSpriteInfo[24][1], MagicGame.effectSpriteInfo[24][2], MagicGame.effectSpriteInfo[24][3]);
                                GameCanvas.drawImage(MagicGame.sprites[MagicGame.effectSpriteInfo[23][6]], MagicGame.ultimatePosB[animFrame][0], MagicGame.ultimatePosB[animFrame][1] - 64 - 70 - 24,
                                        MagicGame.effectSpriteInfo[23][0], MagicGame.effectSpriteInfo[23][1], MagicGame.effectSpriteInfo[23][2], MagicGame.effectSpriteInfo[23][3]);
                                GameCanvas.drawImage(MagicGame.sprites[MagicGame.effectSpriteInfo[25][6]], MagicGame.ultimatePosB[animFrame][0], MagicGame.ultimatePosB[animFrame][1] - 25,
                                        MagicGame.effectSpriteInfo[25][0], MagicGame.effectSpriteInfo[25][1], MagicGame.effectSpriteInfo[25][2], MagicGame.effectSpriteInfo[25][3]);
                            }
                            // Clearing the blackout on the last drawn frame ends the black
                            // background that drawRoles paints.
                            if (animFrame == 0) {
                                blackout = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                    switch (state) {
                        case 1:
                            // Enemy rows: 0 idle, 1 walk (2 frames), 2 attack (2 frames), 3 hurt
                            // and 4 death, both alternating with the empty piece so the enemy
                            // blinks.
                            for (int i = 0; i < MagicGame.spriteFrames[MagicGame.animationFrames[kind - 54][0][0]].length; i++) {
                                drawCharacterFrame(MagicGame.spriteFrames[MagicGame.animationFrames[kind - 54][0][0]][i], x, y, moveDir);
                            }
                            break;
                        case 2:
                            for (int i = 0; i < MagicGame.spriteFrames[MagicGame.animationFrames[kind - 54][1][animFrame]].length; i++) {
                                drawCharacterFrame(MagicGame.spriteFrames[MagicGame.animationFrames[kind - 54][1][animFrame]][i], x, y, moveDir);
                            }
                            break;
                        case 4:
                            for (int i = 0; i < MagicGame.spriteFrames[MagicGame.animationFrames[kind - 54][2][animFrame]].length; i++) {
                                drawCharacterFrame(MagicGame.spriteFrames[MagicGame.animationFrames[kind - 54][2][animFrame]][i], x, y, moveDir);
                            }
                            break;
                        case 5:
                            for (int i = 0; i < MagicGame.spriteFrames[MagicGame.animationFrames[kind - 54][3][animFrame]].length; i++) {
                                drawCharacterFrame(MagicGame.spriteFrames[MagicGame.animationFrames[kind - 54][3][animFrame]][i], x, y, moveDir);
                            }
                            // For the enemy's hurt effect, animFrame 1..3 reads
                            // effectSequences[attackType][0..2]; rows 1 and 2 both have three entries.
                            if (animFrame > 0) {
                                // The effect is drawn at the enemy's own position, so it follows
                                // the knockback.
                                for (int i = 0; i < MagicGame.effectSpriteIds[MagicGame.effectSequences[MagicGame.attackType][animFrame - 1]].length; i++) {
                                    drawEffectSprite(MagicGame.effectSpriteIds[MagicGame.effectSequences[MagicGame.attackType][animFrame - 1]][i], x, y);
                                }
                            }
                            // 血条
                            MagicGame.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            MagicGame.graphics.setColor(255, 0, 0);
                            if (kind == 55) {
                                // Example: 100 of 200 HP draws 20 of the
                                // 40 px. The break keeps kind 55 from also getting the higher bar
                                // below.
                                MagicGame.graphics.fillRect(MagicGame.toScreenX(x - 20), MagicGame.toScreenY(y - 45), hp * 40 / maxHealth, 3);
                                break;
                            }
                            // Kinds 56 and above draw the bar 15 px higher than kind 55.
                            if (kind >= 56) {
                                MagicGame.graphics.fillRect(MagicGame.toScreenX(x - 20), MagicGame.toScreenY(y - 60), hp * 40 / maxHealth, 3);
                            }
                            break;
                        case 6:
                            for (int i = 0; i < MagicGame.spriteFrames[MagicGame.animationFrames[kind - 54][4][animFrame]].length; i++) {
                                drawCharacterFrame(MagicGame.spriteFrames[MagicGame.animationFrames[kind - 54][4][animFrame]][i], x, y, moveDir);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 61:
                    switch (state) {
                        case 1:
                            for (int i = 0; i < MagicGame.spriteFrames[MagicGame.animationFrames[kind - 54][0][0]].length; i++) {
                                // The boss always draws facing right, so its pieces are never
                                // mirrored.
                                drawCharacterFrame(MagicGame.spriteFrames[MagicGame.animationFrames[kind - 54][0][0]][i], x, y, 3);
                            }
                            break;
                        case 4:
                            for (int i = 0; i < MagicGame.spriteFrames[MagicGame.animationFrames[kind - 54][1][animFrame]].length; i++) {
                                drawCharacterFrame(MagicGame.spriteFrames[MagicGame.animationFrames[kind - 54][1][animFrame]][i], x, y, 3);
                            }
                            break;
                        case 5:
                            // Hurt, death and teleport all use row 2, which blinks the boss with
                            // the empty piece.
                            for (int i = 0; i < MagicGame.spriteFrames[MagicGame.animationFrames[kind - 54][2][animFrame]].length; i++) {
                                drawCharacterFrame(MagicGame.spriteFrames[MagicGame.animationFrames[kind - 54][2][animFrame]][i], x, y, 3);
                            }
                            if (animFrame > 0) {
                                for (int i = 0; i < MagicGame.effectSpriteIds[MagicGame.effectSequences[MagicGame.attackType][animFrame - 1]].length; i++) {
                                    drawEffectSprite(MagicGame.effectSpriteIds[MagicGame.effectSequences[MagicGame.attackType][animFrame - 1]][i], x, y);
                                }
                            }
                            MagicGame.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            MagicGame.graphics.setColor(255, 0, 0);
                            // The boss's bar sits 65 px above its position, higher than any other
                            // enemy's.
                            MagicGame.graphics.fillRect(MagicGame.toScreenX(x - 20), MagicGame.toScreenY(y - 65), hp * 40 / maxHealth, 3);
                            break;
                        case 6:
                            for (int i = 0; i < MagicGame.spriteFrames[MagicGame.animationFrames[kind - 54][2][animFrame]].length; i++) {
                                drawCharacterFrame(MagicGame.spriteFrames[MagicGame.animationFrames[kind - 54][2][animFrame]][i], x, y, 3);
                            }
                            break;
                        case 19:
                            for (int i = 0; i < MagicGame.spriteFrames[MagicGame.animationFrames[kind - 54][2][animFrame]].length; i++) {
                                drawCharacterFrame(MagicGame.spriteFrames[MagicGame.animationFrames[kind - 54][2][animFrame]][i], x, y, 3);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        public int getAction() {
            return this.action;
        }

        public void setAction(int nextAction) {
            // drawDialogue uses this to drop any action queued during the dialogue.
            this.action = nextAction;
        }

        // 检查角色中心移到 (xPos, yPos) 时周围格子是否可通行
        public boolean canMoveTo(int xPos, int yPos) {
            int pixHalf = TILE_SIZE / 2;
            // Start and end are widened by one cell and then skipped below, so only the cells
            // under a 16 px box centred on the target are tested, while the widened range must
            // stay inside the map. Example: x 23 gives a start column of 15 / 16 − 1 = −1, so the
            // move is refused; the centre has to stay at least 24 px from the left edge.
            int colStart = (xPos - pixHalf) / TILE_SIZE - 1;
            int colEnd = ((xPos + pixHalf) - 1) / TILE_SIZE + 1;
            int rowStart = (yPos - pixHalf) / TILE_SIZE - 1;
            int rowEnd = ((yPos + pixHalf) - 1) / TILE_SIZE + 1;
            if (colStart < 0 || colEnd >= MagicGame.MAP_WIDTH || rowStart < 0 || rowEnd >= MagicGame.MAP_HEIGHT) {
                return false;
            }
            for (int col = colStart; col <= colEnd; col++) {
                for (int row = rowStart; row <= rowEnd; row++) {
                    // 只检查范围内部的格子
                    if (!(col > colStart && col < colEnd
                            && row > rowStart && row < rowEnd)) {
                        continue;
                    }
                    int cv = MagicGame.mapCells[MagicGame.cellIndex(col, row)];
                    int type = MagicGame.getCellType(cv);
                    if (type > 0) {
                        // 只有已打开的宝箱可以通过
                        if (type != MagicGame.TILE_BOX) {
                            return false;
                        }
                        if (MagicGame.boxStates[MagicGame.getCellVariant(cv)][0] == 1) {
                            return false;
                        }
                    }
                    // NPC cells block too, but other roles do not: canMoveTo never looks at roles.
                    if (MagicGame.getCellSubtype(cv) > 0) {
                        return false;
                    }
                }
            }
            return true;
        }

        // 按当前动作转向；已转向则本次只转身不移动（返回 0），移动受阻返回 -1
        public int tryMove(int dx, int dy) {
            int turned = 0;
            // Only the directional actions 1 to 4 turn the role; knockback and the state 9 and 10
            // moves run with other actions and move without turning.
            switch (this.action) {
                case 1:
                    if (this.facing != 2) {
                        turned = 1;
                    }
                    this.facing = 2;
                    break;
                case 2:
                    if (this.facing != 4) {
                        turned = 1;
                    }
                    this.facing = 4;
                    break;
                case 3:
                    if (this.facing != 1) {
                        turned = 1;
                    }
                    this.facing = 1;
                    break;
                case 4:
                    if (this.facing != 3) {
                        turned = 1;
                    }
                    this.facing = 3;
                    break;
                default:
                    break;
            }
            // Turning uses up the move: the first press toward a new direction only changes facing
            // and returns 0.
            if (turned != 0) {
                return 0;
            }

            // Only the destination is tested, scaled by moveStep; the result is -1 when blocked
            // and 0 after moving.
            if (!canMoveTo(x + dx * moveStep, y + dy * moveStep)) {
                return -1;
            }
            x += dx * moveStep;
            y += dy * moveStep;
            return 0;
        }
    }
}
