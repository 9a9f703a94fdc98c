/*
 * Writes the placeholder resources that the game reads from /res (the jar's res/ folder):
 * logo.png, the archives g1, g2, g3, l, d1 and d2, and the sound file s.
 *
 *     java tools/MakeResources.java src/main/resources/res
 *
 * Art is blank: every picture is a PNG of one colour, sized as the code measures it; a sprite
 * sheet's frames are rectangles cut from that picture. The tables hold only what the code needs
 * to run: two maps (4, where a new game starts, and 5, reached through the level-exit panel),
 * three party slots, one enemy per map, a gun, its ammunition, an armour, a medkit and a boost,
 * a door and a usable object on map 4, three scripts and two string tables ("en" and "de").
 * Each block below names the reader it feeds. Multi-byte numbers are big-endian
 * (DataOutputStream), as DataInputStream reads them.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class MakeResources {

    static File dir;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        dir = new File(args.length > 0 ? args[0] : "src/main/resources/res");
        dir.mkdirs();

        // LoadingCanvas.init: Image.createImage("/res/logo.png"), drawn centred while loading.
        write("logo.png", png(64, 32, 0x806040));

        write("g1", archive(
                // Assets.loadTitleImage: entry 0 is a bare PNG whose length is the entry size.
                "title", png(128, 160, 0x304050),
                // Assets.loadSpriteSheets: entry 1 holds 13 sheets and the background.
                "sprites", spritePack()));
        write("g2", archive(
                // Assets.loadBodySheet(body): unit bodies, read by ChunkRecord.drawTile/drawSprite.
                // Every body record in "cd" block 7 is zero, so frame 0 is the only frame used.
                // The frame sits on the tile: 16x24 from 8 left of the tile centre to 4 below it.
                "ut0", sheet(16, 24, 0x2060C0, rects6(1, 16, 24, 12, 16)),
                "ut1", sheet(16, 24, 0x20A060, rects6(1, 16, 24, 12, 16)),
                "ut2", sheet(16, 24, 0xC0A020, rects6(1, 16, 24, 12, 16)),
                "ut3", sheet(16, 24, 0xC02020, rects6(1, 16, 24, 12, 16))));
        write("g3", archive(
                // Assets.loadTileSheet(tileset): tile art, one frame per tile of "t<n>".
                // ChunkRecord.drawUnitTile draws at the lattice point minus (20, 36); the offset
                // (0, 26) puts the 40x20 frame on the tile's 40x20 diamond. Three tiles: the
                // floor and the door, closed and open.
                "mt0", sheet(40, 20, 0x507030, rects6(3, 40, 20, 0, 26)),
                // Loaded at start-up by Assets.loadAll; no map uses tileset 1.
                "mt1", sheet(40, 20, 0x705030, rects6(1, 40, 20, 0, 26))));
        write("l", archive(
                // Assets.loadFonts: entry 0, the two fonts.
                "fnt", fonts(),
                // Assets.loadListBytes / ChunkRecord.loadLanguages: 2-letter codes.
                "lst", ascii("ende"),
                // ChunkRecord.loadStrings(code) through Assets.openStream(code).
                "en", strings(true),
                "de", strings(false)));
        write("d2", archive(
                // Assets.loadConfig: the seven engine tables.
                "cd", config(),
                // GameState.loadLevelData: "ec" for campaign games, "e"+map for challenges.
                "ec", campaignScripts(),
                "e4", challengeScripts(),
                "e5", challengeScripts(),
                // GameState.loadLevelData: the level tables, shared by all maps.
                "ld", levelTables(),
                // ChunkRecord.loadTerrain: tile definitions of tileset 0.
                "t0", tileDefinitions()));
        write("d1", archive(
                // Assets.loadMapTileSheets and GameState.loadMap/loadStage/loadSlot: the maps.
                "m4", map(true),
                "m5", map(false)));
        // Assets.loadSounds: a plain file of 8 clips.
        write("s", sounds());
    }

    // ---------------------------------------------------------------------------------------
    // g1 entry 1: Assets.loadSpriteSheets reads, for k = 0..12, one sheet into sprites[k],
    // then length-prefixed PNGs into Assets.background and Assets.statusBar. Sheets 0, 1, 2
    // and 4 are loaded with 6 shorts per frame (x, y, w, h, offset x, offset y), the others
    // with 4 (x, y, w, h). A sheet needs one frame more than the highest frame number the code draws or measures.
    // ---------------------------------------------------------------------------------------
    static byte[] spritePack() throws IOException {
        Out out = new Out();
        // 0: ground objects. ChunkRecord.drawObjectsAt draws frame "cd" item byte 3 (0) at the
        // lattice point minus (20, 36); the offset centres the 8x8 frame on the tile. Frame 1 is
        // the item frame + 1 that the blinking object markers (ChunkRecord.drawMarkers) draw.
        out.raw(sheet(8, 8, 0x8B5A2B, concat(rects6(1, 8, 8, 16, 30), rects6(1, 8, 8, 0, 0))));
        // 1: items held by units, ChunkRecord.drawOverlay: frame item byte 2 (0) * 4 + facing.
        out.raw(sheet(8, 4, 0x404040, rects6(4, 8, 4, 16, 18)));
        // 2: item icons, ChunkRecord.drawIcon: frame item byte 1 (gun 0, ammo 1, armour 2, medkit
        // 3, boost 4).
        out.raw(sheet(16, 16, 0xA0A0A0, rects6(5, 16, 16, 0, 0)));
        // 3: impact frames, ChunkRecord.drawImpact: impact code (traceLine's last code, at most
        // 6) * 3 + 0..2, so frames 0..20.
        out.raw(sheet(16, 16, 0xFF8000, rects4(21, 16, 16)));
        // 4: projectile, ChunkRecord.drawProjectile: frames item byte 5 (0) * 2 and * 2 + 1, centred
        // on the tile by the offset.
        out.raw(sheet(4, 4, 0xFFFF00, rects6(2, 4, 4, 18, 34)));
        // 5: icons: action ring (code - 10 = 0..7), unit detail (8, 11, 13, 14, 17) and item
        // info (8..17) in Screen.paint and ChunkRecord.drawItemInfo.
        out.raw(sheet(10, 10, 0xC0C0FF, rects4(18, 10, 10)));
        // 6: map cursor, ChunkRecord.drawMapCursor: frame cursorMode (0..3) * 2 + blink (0..1).
        out.raw(sheet(16, 8, 0xFFFFFF, rects4(8, 16, 8)));
        // 7: marker over the selected unit, ChunkRecord.drawHealthBars: frames 0..3.
        out.raw(sheet(6, 6, 0x00FFFF, rects4(4, 6, 6)));
        // 8: 0..2 fire-mode icon (status bar), 3/4 action-ring button, 5 ring counter, 6 ring
        // panel (ChunkRecord.drawSlots), 7..14 path dots (ChunkRecord.drawRoute), 15..18 off-screen
        // arrows (drawOffscreenArrows), 19 hit-chance icon (drawMapCursor).
        out.raw(sheet(56, 56, 0x6080A0, concat(
                rects4(3, 8, 8), rects4(2, 16, 16), rects4(1, 8, 8), rects4(1, 56, 56),
                rects4(8, 4, 4), rects4(4, 5, 5), rects4(1, 6, 6))));
        // 9: menu rows. ChunkRecord.initMenu takes the row pitch from the height of frame 0 (+2)
        // and sizes the scrolling row icons (frames 15..18) from frame 5, which must be more than
        // 4 pixels taller than them; openScreen and drawBottomBar use the height of frames 10..14.
        // With rows 14 apart and a bar 10 high, 4 rows fit below y 86 on the main menu.
        out.raw(sheet(16, 12, 0xB09060, concat(rects4(10, 16, 12), rects4(5, 16, 10), rects4(4, 4, 4))));
        // 10: level-exit panel, ChunkRecord.initLayout/drawLevelSelect: 0..4 map buttons, 5/6 board
        // cells (12 x 9 of them), 7/8 corners. The panel comes out 84x106.
        out.raw(sheet(24, 14, 0x90A6BB, concat(rects4(5, 24, 14), rects4(4, 4, 4))));
        // 11: panel borders and corners, ChunkRecord.paintFrame/paintButton/drawSlotFrames and
        // Screen: frames 0..14.
        out.raw(sheet(6, 6, 0x604020, rects4(15, 6, 6)));
        // 12: portraits, ChunkRecord.paintFrame: frame = party unit or unit kind, 0..3.
        out.raw(sheet(24, 24, 0xE0B090, rects4(4, 24, 24)));
        // Assets.background: drawn at (0, 0) behind the menus by ChunkRecord.drawBackground.
        out.block(png(128, 160, 0x203040));
        // Assets.statusBar: drawn at (0, 140) under the map by ChunkRecord.drawInfoPanel.
        out.block(png(128, 20, 0x302010));
        return out.bytes();
    }

    // ---------------------------------------------------------------------------------------
    // l entry 0: Assets.loadFonts reads a set count, then for each of the two fonts that many
    // glyph sets: short first char, short last char, short rows, short columns, one width byte
    // per char, then a length-prefixed PNG. The cell is image width / columns by image height /
    // rows. Both fonts: characters 32..126 in a 10 x 10 grid of 6x8 cells, 5 pixels wide and
    // 3 for the space.
    // ---------------------------------------------------------------------------------------
    static byte[] fonts() throws IOException {
        Out out = new Out();
        out.i8(1);
        byte[] glyphs = png(60, 80, 0xFFFFFF);
        for (int font = 0; font < 2; font++) {
            out.i16(32);
            out.i16(126);
            out.i16(10);
            out.i16(10);
            for (int c = 32; c <= 126; c++) {
                out.i8(c == ' ' ? 3 : 5);
            }
            out.block(glyphs);
        }
        return out.bytes();
    }

    // ---------------------------------------------------------------------------------------
    // l "en" and "de": ChunkRecord.loadStrings reads writeUTF key/value pairs until "###".
    // The keys are the ones the code looks up on the paths this data reaches; "en" has short
    // English words, "de" gives each key its own name as text. Every text has at least 2
    // characters (Screen.drawWrappedText reads 2) and fits on one line, but for "inst", which
    // its panel wraps.
    // ---------------------------------------------------------------------------------------
    static byte[] strings(boolean english) throws IOException {
        Map<String, String> t = new LinkedHashMap<>();
        // GameState.paint (splash); ChunkRecord.buildLabels (option 30 shows the language).
        t.put("cop", "Copyright");
        t.put("lang", english ? "English" : "Deutsch");
        // Menu rows and soft keys: "m" + command code (ChunkRecord.buildLabels).
        t.put("m20", "New game");
        t.put("m58", "Challenge");
        t.put("m24", "Options");
        t.put("m33", "Quit");
        t.put("m67", "Online");
        t.put("m61", "My scores");
        t.put("m65", "Top list");
        t.put("m66", "My place");
        t.put("m69", "All maps");
        // Score panels (Screen.openHighScores "h9", Screen.openRecords rows "s15" + map).
        t.put("h9", "Scores");
        t.put("s15", "Map");
        t.put("m22", "Save");
        t.put("m23", "Load");
        t.put("m41", "Exit to menu");
        t.put("m30", "Language");
        t.put("m76", "Music");
        t.put("m75", "Sounds");
        t.put("m78", "on");
        t.put("m79", "off");
        t.put("m77", "Volume");
        t.put("m25", "More options");
        // Page 15 and the option values of buildLabels: m36 / m40 for the toggles, m37..m39 for
        // animation speed, scroll speed and the volume (0 off, 1 low, 2 medium).
        t.put("m26", "Vibration");
        t.put("m27", "Fast mode");
        t.put("m28", "Speed");
        t.put("m29", "Difficulty");
        t.put("m73", "Auto scroll");
        t.put("m36", "off");
        t.put("m37", "low");
        t.put("m38", "medium");
        t.put("m39", "high");
        t.put("m40", "on");
        // Stat preset on the new-game page: "m" + (preset + 54).
        t.put("m57", "Units:");
        t.put("m54", "weak");
        t.put("m55", "normal");
        t.put("m56", "strong");
        // Main menu: instructions and about (GameState.showInstructions / showAbout, whose text
        // is "abt1", the MIDlet-Version, "abt2"), the two web links, and the left soft key that
        // opens a link from these panels (Screen.paint, modes 7 and 8).
        t.put("m44", "Instructions");
        t.put("m43", "About");
        t.put("m72", "Web site");
        t.put("m80", "More games");
        t.put("inst", "Move the party to the exit and defeat the enemy.");
        t.put("abt1", "Version");
        t.put("abt2", ", placeholder data.");
        t.put("s38", "Web");
        // Online page: reset the score table (page 14 asks).
        t.put("m70", "Reset scores");
        t.put("m35", "Yes");
        t.put("m34", "No");
        t.put("m60", "Start");
        t.put("m59", "Map");
        t.put("m31", "Select");
        t.put("m32", "Back");
        // Soft-key labels of the status bar (ChunkRecord.drawInfoPanel).
        t.put("m1", "Menu");
        t.put("m2", "Actions");
        t.put("m3", "Go");
        t.put("m4", "Skip");
        // Action ring: opening it and moving in it shows "g" + (code + 100).
        t.put("g110", "Stance");
        t.put("g111", "Door");
        t.put("g112", "Leave map");
        t.put("g113", "Use object");
        t.put("g114", "Items");
        t.put("g115", "Mission");
        t.put("g116", "Unit info");
        t.put("g117", "End turn");
        // GameState.showMessage(n) shows "g" + n.
        t.put("g1", "No door here");
        t.put("g3", "No points left");
        t.put("g4", "Party not at exit");
        t.put("g5", "Nothing to use");
        t.put("g6", "No path");
        t.put("g7", "No weapon");
        t.put("g9", "No charges");
        t.put("g10", "No line of fire");
        t.put("g11", "Enemy in sight");
        t.put("g18", "Not in challenge");
        t.put("g19", "Too few points");
        t.put("g151", "No connection");
        t.put("g152", "Login refused");
        t.put("g153", "Scores sent");
        t.put("g154", "Not logged in");
        t.put("g155", "Save failed");
        t.put("g160", "Nothing unlocked");
        // One-time hints (Screen.openText of "g77" ... "g83").
        t.put("g77", "Hint: attack");
        t.put("g78", "Hint: points");
        t.put("g80", "Hint: enemy seen");
        t.put("g81", "Hint: no charges");
        t.put("g83", "Hint: your turn");
        // Queued texts: end of mission (GameState.update) and the level script's message.
        t.put("g90", "Party lost");
        t.put("g91", "Mission left");
        t.put("g93", "Units left behind");
        t.put("g94", "Challenge lost");
        t.put("g20", "Script message");
        // The usable object's script (script 2), and its second use.
        t.put("g21", "Object used");
        t.put("g17", "Already used");
        // Loading bar (ChunkRecord.paintCurtains) and enemy-turn bar (drawEnemyTurnBar).
        t.put("g14", "Loading");
        t.put("g15", "Enemy turn");
        // Mission texts "b" + messageIndex (0 campaign, 50 challenge), GameState.showMission.
        t.put("b0", "Mission text");
        t.put("b50", "Challenge text");
        // Text-panel headings "h" + (speaker + 5), Screen.openText; h0 heads the result panel.
        t.put("h0", "Result");
        t.put("h1", "Mission over");
        t.put("h2", "Mission failed");
        t.put("h3", "Mission");
        t.put("h4", "Hint");
        t.put("h5", "Unit");
        // Unit detail (Screen.openDetail): "d" + unit index, "u" + unit kind.
        t.put("d0", "Unit 0 details");
        t.put("d1", "Unit 1 details");
        t.put("d2", "Unit 2 details");
        t.put("u0", "Unit A");
        t.put("u1", "Unit B");
        t.put("u2", "Unit C");
        t.put("s19", "Unit");
        t.put("s31", "Details");
        t.put("s20", "Stats");
        t.put("s8", "Carried");
        // Item menus (ChunkRecord.openItemMenu/openEquipMenu/refreshLabels/paintMenu); "i" + item id.
        t.put("s18", "Items");
        t.put("s1", "Equipment");
        t.put("s7", "Ground");
        t.put("s9", "Weapon");
        t.put("s10", "Armor");
        t.put("s17", "Info");
        t.put("s3", "Take");
        t.put("s5", "Reload");
        t.put("s13", "Drop");
        t.put("i0", "Gun");
        t.put("i1", "Ammo");
        t.put("i2", "Armour");
        t.put("i3", "Medkit");
        t.put("i4", "Boost");
        // Equipment menu hints beside the cost: armour (s12), medkit and boost (s6).
        t.put("s12", "Wear");
        t.put("s6", "Apply");
        // Panel footer (Screen.paint, refreshLabels).
        t.put("s2", "Back");
        // Boxes while saving and while talking to the score server (GameState.paintMessage).
        t.put("s24", "Saving");
        t.put("s36", "Connecting");
        // Challenge result panel (Screen.openResult) and its "send" soft key.
        t.put("s25", "Result");
        t.put("s26", "Hits");
        t.put("s27", "Damage");
        t.put("s28", "Turns");
        t.put("s29", "Score");
        t.put("s30", "New record");
        t.put("s35", "Send");
        // Score-server login form (InputForm).
        t.put("s32", "Login");
        t.put("s33", "Name");
        t.put("s34", "Password");
        t.put("g150", "Enter name");
        t.put("BACK", "Back");

        Out out = new Out();
        for (Map.Entry<String, String> e : t.entrySet()) {
            out.utf(e.getKey());
            out.utf(english || e.getKey().equals("lang") ? e.getValue() : e.getKey());
        }
        // The entry stream runs on past the entry's end, so the table ends with the marker.
        out.utf("###");
        out.utf("###");
        return out.bytes();
    }

    // ---------------------------------------------------------------------------------------
    // d2 "cd": Assets.loadConfig reads seven length-prefixed blocks (block 4 as shorts).
    // ---------------------------------------------------------------------------------------
    static byte[] config() throws IOException {
        Out out = new Out();

        // Block 1, ChunkRecord.layout (ChunkRecord.drawSlots): the action ring (menu page 0).
        // 5 bytes per slot: number shown, button x, y, counter x, y, all offsets from (48, 114);
        // then the panel offset. Each slot shows the key that picks it in GameCanvas (state 4)
        // and sits where that key is on a phone keypad, around the centre (64, 108).
        int[] keys = {2, 3, 6, 9, 8, 7, 4, 1};
        Out layout = new Out();
        for (int key : keys) {
            int col = (key - 1) % 3 - 1;
            int row = (key - 1) / 3 - 1;
            int x = 8 + 18 * col;
            int y = -14 + 18 * row;
            layout.i8(key, x, y, x, y);
        }
        layout.i8(-12, -34);
        out.block(layout.bytes());

        // Block 2, ChunkRecord.menuTable (ChunkRecord.openScreen): menu pages. Bytes 0..16
        // are where pages 0..16 start in this same table; a page's entries are command codes
        // for GameState.handleCommand, its last two the left and right soft keys (31 runs the
        // row, 32 goes back). Page 0 is the action ring: exactly the 8 codes 10..17. Each page sits
        // where the back command (GameState.handleCommand case 32 and ChunkRecord.drawMenu's
        // slide-out on 32) returns from it. Pages 5, 6 and 12 are empty: no command in these pages
        // opens them. Page 16 (the map choice of the two downloads) is built by openScreen itself.
        int[][] pages = {
                {10, 11, 12, 13, 14, 15, 16, 17}, // 0 action ring
                // 1 main menu: new game, challenge, options, instructions, about, the two links, quit
                {20, 58, 24, 44, 43, 72, 80, 33, 31, 32},
                {22, 23, 24, 41, 31, 32},         // 2 game menu: save, load, options, exit
                {30, 76, 75, 77, 25, 31, 32},     // 3 options: language, music, sounds, volume, more
                {35, 34, 31, 32},                 // 4 exit to menu? yes, no
                {},                               // 5
                {},                               // 6
                {35, 34, 31, 32},                 // 7 first start, music? yes, no
                {35, 34, 31, 32},                 // 8 quit? yes, no
                {24, 41, 31, 32},                 // 9 menu during the enemy turn
                {57, 60, 23, 31, 32},             // 10 new game: stat preset, start, load
                {59, 60, 23, 67, 31, 32},         // 11 challenge: map, start, load, online
                {},                               // 12
                {61, 65, 66, 70, 31, 32},         // 13 online: own scores (send), top list, own place, reset
                {35, 34, 31, 32},                 // 14 reset the scores? yes, no
                {26, 27, 28, 29, 73, 31, 32}};    // 15 more options: vibration, follow unit, speeds, smooth scroll
        Out menu = new Out();
        int start = 17;
        for (int[] page : pages) {
            menu.i8(start);
            start += page.length;
        }
        menu.i8(start); // where page 16 would start: the end of page 15
        for (int[] page : pages) {
            menu.i8(page);
        }
        out.block(menu.bytes());

        // Block 3, ChunkRecord.objectDefs: item definitions, 15 bytes each: type, icon frame
        // (sprites[2]), held frame base (sprites[1], -1 none), ground frame (sprites[0]), power,
        // group (projectile frame), accuracy %, shot cost, amount (damage / value), weight,
        // ammunition item, charges (default ammunition, or magazine size), burst allowed,
        // listed on the ground, drawn on the ground.
        out.block(bytes(
                0, 0, 0, 0, 1, 0, 80, 10, 12, 2, 1, 6, 0, 1, 1,   // 0 gun (type 0), 6 charges
                1, 1, -1, 0, 0, 0, 0, 0, 0, 1, 0, 6, 0, 1, 1,    // 1 ammunition (type 1) of the gun
                // 2 armour (type 2): byte 7 is the share of damage let through (%), byte 8 the
                // most armour the slot holds (ChunkRecord.applyDamage, getBaseAmount).
                2, 2, -1, 0, 0, 0, 0, 50, 10, 2, 0, 0, 0, 1, 1,
                // 3 medkit (type 3): byte 8 is the health it restores (restoreHp).
                3, 3, -1, 0, 0, 0, 0, 0, 10, 1, 0, 0, 0, 1, 1,
                // 4 boost (type 5): byte 7 = 1 raises the most health by byte 8 and heals fully
                // (applyBoost).
                5, 4, -1, 0, 0, 0, 0, 1, 5, 1, 0, 0, 0, 1, 1));

        // Block 4, ChunkRecord.glyphRows: glyph rows of the level-exit board (drawGlyphs). Empty:
        // every row draws blank.
        out.block(new byte[0]);

        // Block 5, ChunkRecord.unitTypes: unit types, 8 bytes each: own id, health, aim, defence
        // (carry limit / 8), action points, strength, body, elite. Types 0..2 are the party
        // slots (ChunkRecord.initParty), type 3 the enemy.
        out.block(bytes(
                0, 40, 50, 10, 40, 20, 0, 0,
                1, 40, 50, 10, 40, 20, 1, 0,
                2, 40, 50, 10, 40, 20, 2, 0,
                3, 8, 50, 10, 20, 10, 3, 0));

        // Block 6, ChunkRecord.bodyHeights: height of each body 0..3 (getUnitHeight, line of fire,
        // health-bar height).
        out.block(bytes(20, 20, 20, 20));

        // Block 7, ChunkRecord.bodyTable: 16 bytes per body 0..3 of frame numbers into "ut<n>"
        // (getRow, getCol, getStandFrame, getWalkFrame...). All zero: every unit frame is frame 0.
        out.block(new byte[4 * 16]);
        return out.bytes();
    }

    // ---------------------------------------------------------------------------------------
    // d2 "ec" / "e<n>": GameState.loadLevelData reads the script bytes (length-prefixed), then
    // the script offsets (a byte length, then shorts). GameState.runScript(i) starts at
    // scriptOffsets[i]; an entry is: length (not read), opcode, next entry index (-1 ends),
    // count, arguments.
    // ---------------------------------------------------------------------------------------
    static byte[] campaignScripts() throws IOException {
        Out out = new Out();
        out.block(bytes(
                // offset 0, script 0 (before the level starts): opcode 7 gives the party
                // member of kind 0 weapon item 0 with its default charges (-1).
                7, 7, -1, 0, 0, 0, -1,
                // offset 7, script 1 (after the level starts): opcode 3 queues text "g20",
                // spoken by the selected unit (speaker 4).
                6, 3, -1, 0, 20, 4,
                // offset 13, script 2 (the usable object of "ld"): opcode 3 queues text "g21".
                6, 3, -1, 0, 21, 4));
        out.i32(6);
        out.i16(0);
        out.i16(7);
        out.i16(13);
        return out.bytes();
    }

    // Challenge games run only script 0 (GameState.startChallenge).
    static byte[] challengeScripts() throws IOException {
        Out out = new Out();
        out.block(bytes(7, 7, -1, 0, 0, 0, -1));
        out.i32(2);
        out.i16(0);
        return out.bytes();
    }

    // ---------------------------------------------------------------------------------------
    // d2 "ld": GameState.loadLevelData reads four length-prefixed tables.
    // ---------------------------------------------------------------------------------------
    static byte[] levelTables() throws IOException {
        Out out = new Out();
        // mapData, 6 bytes per entry: flag, x1, y1, x2, y2, side. Entry map + 1 belongs to a
        // map: decodeRegions places the party at (x1, y1 + i) facing side 0, isPartyInArea tests
        // the rectangle as the exit area, and the flag makes the entry's button usable in the
        // level-exit panel (isMapFlagged). The party starts inside its map's exit area.
        Out mapData = new Out();
        for (int entry = 0; entry <= 6; entry++) {
            if (entry == 5 || entry == 6) {
                mapData.i8(1, 10, 10, 10, 12, 0); // 5: map 4, 6: map 5
            } else {
                mapData.i8(0, 0, 0, 0, 0, 0);
            }
        }
        out.block(mapData.bytes());
        // flagTable (map, x, y, allowed): empty, so every door spot is allowed (isDoorAllowed).
        out.block(new byte[0]);
        // eventTable, 7 bytes per entry: map, x1, y1, x2, y2, script, done. 19 entries, since
        // GameState reads the done bytes of entries 13..18 as one-time hint flags. Map -1 keeps
        // every entry from firing. Entry 1 is done: endTurn starts the enemy turn only then.
        Out events = new Out();
        for (int entry = 0; entry < 19; entry++) {
            events.i8(-1, 0, 0, 0, 0, 0, entry == 1 ? 1 : 0);
        }
        out.block(events.bytes());
        // objectTable (usable objects: map, x, y, side, status, script), GameState.useObject: one on
        // map 4 at unit 0's start tile, available (status 1), that runs script 2.
        out.block(bytes(4, 10, 10, 0, 1, 2));
        return out.bytes();
    }

    // d2 "t0": ChunkRecord.loadTerrain reads 3 bytes per tile: code, flags, replacement. Tile 0
    // is the floor. Tiles 1 and 2 are a door (code 6, the wall kind GameState.toWallCell gives
    // a tile's side 2): closed, whose flags block walks and shots, and open; ChunkRecord.tryConsume
    // swaps each for the other.
    static byte[] tileDefinitions() {
        return bytes(0, 0, 0,
                6, 4, 2,
                6, 0, 1);
    }

    // ---------------------------------------------------------------------------------------
    // d1 "m<n>": the map stream, read in this order by GameState.loadMap.
    // ---------------------------------------------------------------------------------------
    static byte[] map(boolean map4) throws IOException {
        Out out = new Out();
        // Assets.loadMapTileSheets and ChunkRecord.loadTerrain: the tileset list.
        out.block(bytes(0));
        // ChunkRecord.loadTerrain: the 50x50 terrain block (see terrain()).
        out.block(terrain(map4));
        // ChunkRecord.loadAiTables: the four AI tables. Neighbours (4 node ids per node) and
        // positions (x, y per node) of two nodes; the enemy's drawY (unit byte 6) is node 0,
        // where it stands. AI mode 2 falls back on these (moveStep) when it finds no one to
        // shoot or approach. No patrol paths, which only modes 3 and 4 follow.
        out.block(bytes(1, -1, -1, -1, 0, -1, -1, -1));
        out.block(bytes(13, 11, 15, 11));
        out.block(new byte[0]);
        out.block(new byte[0]);
        // ChunkRecord.loadMapObjects: ground objects, 5 bytes each: item, quantity, x, y, height.
        // A gun with 6 charges in front of the party, within one cell of all three members. On
        // map 4, listed before it, also a medkit and a boost in reach of unit 0 (10, 10), and one
        // round of ammunition and an armour worth 10 in reach of unit 1 (10, 11); a unit that
        // leaves the items menu unarmed equips the last item it carries (ChunkRecord.exitMenu).
        out.block(map4 ? bytes(3, 1, 9, 9, 0, 4, 1, 9, 9, 0, 1, 1, 9, 12, 0, 2, 10, 9, 12, 0, 0, 6, 11, 11, 0)
                : bytes(0, 6, 11, 11, 0));
        // ChunkRecord.loadUnits: units, 10 bytes each: type, x, y, facing, AI mode, AI path,
        // AI node, weapon, charges, armor. The enemy faces the party 3 cells away and hunts
        // (AI mode 2): it fires while it has charges and points, then walks up to the party.
        out.block(bytes(3, 13, 11, 2, 2, 0, 0, 0, 2, -1));
        return out.bytes();
    }

    // The terrain block (ChunkRecord.loadTerrain): bytes 0..9 are the 16-bit offsets of layers 0..4.
    // Layer 0 is dense, one tile index per cell at offset + x + 50 * y: tile 0 everywhere.
    // Layers 1..4 are sparse: 50 16-bit row offsets each, 0 for an empty row; all four share
    // one empty table. Every offset has two equal bytes (0x0101, 0x0B0B), so it reads the same
    // in either byte order; the zero bytes between the parts are padding. On map 4, layer 2
    // (the walls on a tile's side 2, ChunkRecord.findEntry) has its own table: row 10 points at
    // 0x0D0D, one entry (byte count 2) that puts the closed door (tile 1) at x 10, the west side
    // of unit 0's start tile.
    static byte[] terrain(boolean map4) {
        int dense = 0x0101;
        int sparse = 0x0B0B;
        int walls = 0x0C0C;
        byte[] t = new byte[map4 ? 0x0D0D + 3 : sparse + 100];
        for (int layer = 0; layer < 5; layer++) {
            int offset = layer == 0 ? dense : layer == 2 && map4 ? walls : sparse;
            t[layer * 2] = (byte) (offset >> 8);
            t[layer * 2 + 1] = (byte) offset;
        }
        if (map4) {
            t[walls + 2 * 10] = 0x0D;
            t[walls + 2 * 10 + 1] = 0x0D;
            t[0x0D0D] = 2;
            t[0x0D0D + 1] = 10;
            t[0x0D0D + 2] = 1;
        }
        return t;
    }

    // ---------------------------------------------------------------------------------------
    // s: Assets.loadSounds reads 8 clips: type byte, int length, data. Type 3 (MIDI) with an
    // empty MIDI file: a header and one track holding only its end.
    // ---------------------------------------------------------------------------------------
    static byte[] sounds() throws IOException {
        byte[] midi = bytes(
                'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, 0xFF, 0x2F, 0);
        Out out = new Out();
        for (int clip = 0; clip < 8; clip++) {
            out.i8(3);
            out.block(midi);
        }
        return out.bytes();
    }

    // ---------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------

    // The archive read by ChunkRecord(String) and openEntry: 4 bytes not read, int 32 * entry
    // count, then per entry a 24-byte name with every byte inverted (padding 0xFF decodes as the
    // end), int offset from the start of the file, int size; then the entries' data. Lookup by
    // name takes the first entry whose name starts with the name asked for.
    static byte[] archive(Object... namesAndData) throws IOException {
        int count = namesAndData.length / 2;
        Out out = new Out();
        out.i32(0);
        out.i32(32 * count);
        int offset = 8 + 32 * count;
        for (int i = 0; i < count; i++) {
            byte[] name = ((String) namesAndData[2 * i]).getBytes("US-ASCII");
            byte[] data = (byte[]) namesAndData[2 * i + 1];
            for (int j = 0; j < 24; j++) {
                out.i8(j < name.length ? ~name[j] : 0xFF);
            }
            out.i32(offset);
            out.i32(data.length);
            offset += data.length;
        }
        for (int i = 0; i < count; i++) {
            out.raw((byte[]) namesAndData[2 * i + 1]);
        }
        return out.bytes();
    }

    // A sheet as Assets reads it: int PNG length, PNG, int metadata length in bytes, shorts.
    static byte[] sheet(int width, int height, int colour, int[] frames) throws IOException {
        Out out = new Out();
        out.block(png(width, height, colour));
        out.i32(frames.length * 2);
        for (int v : frames) {
            out.i16(v);
        }
        return out.bytes();
    }

    // count frames (0, 0, w, h): sheets loaded with 4 shorts per frame.
    static int[] rects4(int count, int w, int h) {
        int[] f = new int[count * 4];
        for (int i = 0; i < count; i++) {
            f[i * 4 + 2] = w;
            f[i * 4 + 3] = h;
        }
        return f;
    }

    // count frames (0, 0, w, h, dx, dy): sheets loaded with 6 shorts per frame.
    static int[] rects6(int count, int w, int h, int dx, int dy) {
        int[] f = new int[count * 6];
        for (int i = 0; i < count; i++) {
            f[i * 6 + 2] = w;
            f[i * 6 + 3] = h;
            f[i * 6 + 4] = dx;
            f[i * 6 + 5] = dy;
        }
        return f;
    }

    static int[] concat(int[]... parts) {
        int n = 0;
        for (int[] p : parts) {
            n += p.length;
        }
        int[] all = new int[n];
        n = 0;
        for (int[] p : parts) {
            System.arraycopy(p, 0, all, n, p.length);
            n += p.length;
        }
        return all;
    }

    // A PNG of one colour.
    static byte[] png(int width, int height, int colour) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    static byte[] ascii(String s) throws IOException {
        return s.getBytes("US-ASCII");
    }

    static void write(String name, byte[] data) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        System.out.println(file.getPath() + ": " + data.length + " bytes");
    }

    // Big-endian writer.
    static class Out {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(buffer);

        void i8(int... values) throws IOException {
            for (int v : values) {
                data.writeByte(v);
            }
        }

        void i16(int v) throws IOException {
            data.writeShort(v);
        }

        void i32(int v) throws IOException {
            data.writeInt(v);
        }

        void utf(String s) throws IOException {
            data.writeUTF(s);
        }

        void raw(byte[] b) throws IOException {
            data.write(b);
        }

        // int length, then the bytes (Assets.readInt + Assets.readByteArray).
        void block(byte[] b) throws IOException {
            data.writeInt(b.length);
            data.write(b);
        }

        byte[] bytes() throws IOException {
            data.flush();
            return buffer.toByteArray();
        }
    }
}
