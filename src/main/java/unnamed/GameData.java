/*
 * Holds the shared state of a three-truck race: the trucks and standings, their damage, hit timing
 * and places, the tile and sprite layers, and the tune bytes for sounds. buildSprites turns a flat
 * table of triples into sprites added to screen. initActors creates the trucks and the cursor
 * once. setDepth and layoutActor compute the packed depth that orders sprites by how low they sit
 * on screen. Many of the arrays have three entries, one per truck.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class GameData {

    public static int hitSound;

    public static final byte[] offsets = new byte[]{
        1, 0, 4, -1, 2, -1, 4, -7, 0, -1, -4, -7, -2, -1, -4, -1,
        -1, 0, -4, 1, -2, 1, -4, 7, 0, 1, 4, 7, 2, 1, 4, 1
    };

    public static Truck[] standings;

    public static int[] derbyPlaces = new int[]{5, 5, 5};

    public static final int[] cornerOffsets = new int[]{
        13, 2, 13, 8, 13, 2, 14, 6, 12, 1, 13, 4, 8, 0, 13, 2,
        5, 1, 10, 1, 2, 2, 6, 1, 2, 4, 4, 2, 1, 6, 2, 3, 1, 8,
        1, 3, 1, 5, 2, 9, 1, 7, 4, 10, 1, 8, 6, 11, 4, 12, 10, 12,
        8, 11, 13, 9, 12, 10, 13, 7, 13, 2, 13, 8
    };

    public static TileLayer layer;

    /**
     * buildSprites stores effect sprites here, at index spriteCount; 150 slots.
     */
    public static Sprite[] elements = new Sprite[150];

    public static boolean soundEnabled = true;

    public static Truck[] actors;

    public static int nextPlace;

    public static AnimatedSprite[] sprites;

    public static AnimatedSprite cursor;

    public static int level;

    /**
     * Next free index in elements; buildSprites only ever advances it.
     */
    public static int spriteCount;

    public static long[] hitTimes = new long[3];

    public static int phase = 0;

    public static int[] maxDamage = new int[3];

    public static boolean soundOn = true;

    public static int flashCount = 0;

    public static SpriteLayer screen;

    public static boolean quit;

    public static int elementTotal;

    public static int stageIndex = -10;

    public static long[] sinceHit = new long[]{1000000L, 1000000L, 1000000L};

    private static boolean initialized = false;

    public static byte[] hitTune = new byte[]{2, 74, 58, 64, 4, 0, 7, 28, -125, 12, 0};

    public static byte[] goTune = new byte[]{2, 74, 58, 64, 4, 0, 15, 32, 94, 36, -30, -125, 108, 46, -62, 100, 0};

    public static byte[] beepTune = new byte[]{2, 74, 58, 64, 4, 0, 7, 28, -126, 104, 0};

    public static long resultTime = 0L;

    public static int goSound = -10;

    public static int beepSound = -10;

    public static int wreckSound = -10;

    public static int lastY = -10;

    public static int[] lives;

    public static boolean[] enabledFlags = {true, true, true};

    public static boolean flashing;

    public static byte[] musicTune = new byte[]{
        2, 74, 58, 64, 4, 0, -123, 28, 70, 4, 32, 70, 4, 24, 66, 8, 49, 3, 112, 73, 24, 17, -127, 6, 40,
        -116, 8, 48, -124, 8, -63, 38, 32, 86, 5, 96, 98, 10, 35, 2, -80, 49, 5, -111, -127, -72, 17, -127, 24,
        27, -127, 24, 16, 98, -120, -63, 38, 96, 82, 5, 32, 102, 10, 35, 2, 12, 73, 56, 22, -127, -72, 40, -100,
        8, 33, 36, 96, 66, 4, 96, 65, -124, 32, -125, 16, 55, 4, -111, -127, 24, 16, 97, 24, -128, 0
    };

    public static int[] positions = new int[3];

    public static long raceStart;

    public static int[] damage = new int[]{0, 0, 0};

    public static byte[] wreckTune = new byte[]{2, 74, 58, 64, 4, 0, 11, 28, -125, 48, 73, 70, 0, 0};

    public static int player = 3;

    /**
     * Packs a draw order into one int: the row posY + placeY + 120 in the high 16 bits and placeX
     * + 1 in the low bits, so sprites lower on screen sort later and x breaks ties. Example: posY
     * 10, placeY 13 and placeX 50 give (143 << 16) + 51.
     */
    public static final void setDepth(AnimatedSprite sprite, int placeX, int placeY) {
        sprite.depth = ((sprite.posY + placeY + 120) << 16) + placeX + 1;
    }

    /**
     * Arenas 16 to 20 map to the offsets of their next-hop tables, with 17 and 18 sharing one and 19
     * and 20 sharing another. All other levels give 0.
     */
    public static final int getRouteTable(int level) {
        int code = 0;

        switch (level) {
            case 16:
                code = 4769;
                break;
            case 19:
                code = 5519;
                break;
            case 17:
                code = 5294;
                break;
            case 18:
                code = 5294;
                break;
            case 20:
                code = 5519;
                break;
        }

        return code;
    }

    /**
     * Reads data as (type, x, y) triples and ignores any trailing partial triple. Each kept type
     * gets a sprite with image 21 + type, added to screen.
     */
    public static final void buildSprites(int[] data, int spawnX, int spawnY, boolean seamless, boolean effects) {
        int collisionFlags = 0;
        int filter = 0;
        int phase = 0;

        int count = data.length / 3;

        for (int i = 0; i < count * 3; i += 3) {
            int flag = 0;
            int type;

            // Negative type bytes are moved up by 128 and positive ones of 64 or more lose 64, so
            // -1 becomes 127 and 70 becomes 6.
            if ((type = data[i]) < 0) {
                type = 128 + type;
            } else if (type >= 64) {
                type -= 64;
            }

            filter = type;

            // Only type 1 and types above 7 go on to get a sprite.
            if (type == 0 || filter == 2 || filter == 3 || filter == 4 || filter == 5 || filter == 6 || filter == 7) {
                continue;
            }

            int sprSpeed = 0;
            Image image = GfxUtil.getImage(21 + filter);
            AnimatedSprite sprite;

            if (filter == 0) {
                int phaseOffset = Math.abs(GfxUtil.random.nextInt() % 250);

                // An animated sprite of three frames.
                sprite = new AnimatedSprite(image, image.getWidth() / 3, image.getHeight());

                // The sequence: (time, frame) pairs.
                sprite.setSequence(new int[]{
                    phaseOffset, 0,
                    phaseOffset + 250, 1,
                    phaseOffset + 500, 2,
                    phaseOffset + 750, 1,
                    250 - phaseOffset, 0
                }, 130);

            } else {
                // A still sprite of the whole image.
                sprite = new AnimatedSprite(image, image.getWidth(), image.getHeight());
            }

            // Seamless coordinates are scaled by 40/64, so a stored 128 places the sprite at 80.
            if (seamless) {
                sprite.setPosition(data[i + 1] * 40 / 64, data[i + 2] * 40 / 64);
            } else {
                sprite.setPosition(data[i + 1], data[i + 2]);
            }

            // Stays -1 when effects is off or the type has no case below, which gives a depth row
            // of posY + 119.
            int sprDepth = -1;

            if (effects) {
                int elemType = 0;
                switch (filter) {
                    case 0:
                        elemType = 1;
                        sprDepth = 13;
                        break;
                    case 1:
                        sprDepth = 0;
                        break;
                    case 2:
                        elemType = 1;
                        sprDepth = 24;
                        break;
                    case 3:
                        elemType = 1;
                        sprDepth = 21;
                        break;
                    case 4:
                        elemType = 1;
                        sprDepth = 16;
                        break;
                    case 5:
                        elemType = 1;
                        sprDepth = 17;
                        break;
                    case 6:
                        elemType = 1;
                        sprDepth = 16;
                        break;
                    case 7:
                        elemType = 1;
                        sprDepth = 17;
                        break;
                }

                // Types with elemType 1 also go into elements; type 1 gets a depth but is not
                // stored there.
                if (elemType != 0) {
                    elements[spriteCount++] = sprite;
                }
            }

            // The sprite's own posX goes in the low bits, so sprites on one row sort left to
            // right.
            setDepth(sprite, sprite.posX, sprDepth);
            screen.add(sprite);
        }
    }

    /**
     * Runs once only. The standings array is allocated but left empty.
     */
    public static final void initActors() {
        if (!initialized) {
            initialized = true;
            actors = new Truck[3];
            actors[0] = new Truck(0);
            actors[1] = new Truck(1);
            actors[2] = new Truck(2);
            standings = new Truck[3];
            cursor = new AnimatedSprite(GfxUtil.getImage(44), 16, 16);
        }
    }

    /**
     * Sets the body's depth from the truck's bottom edge: posY + calc1 equals boundBottom, plus
     * 160 for a heavy truck or 120 otherwise, all shifted into the high 16 bits and clamped at 0.
     * Example: boundBottom 50, not heavy, gives 170 << 16. Because the low bits are 0, a light
     * truck sorts just before setDepth sprites on the same row.
     */
    public static final void layoutActor(Truck actor) {
        Sprite sprite = actor.body;
        int calc1 = actor.boundBottom - sprite.posY;
        int oscY = actor.heavy != 0 ? 4 : 3;

        sprite.depth = Math.max(0, sprite.posY + calc1 + 40 * oscY << 16);
    }
}
