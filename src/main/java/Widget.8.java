/*
 * Keeps a list of game units in the static Vector items. Each unit is a Widget whose instance
 * fields hold its stats, tile position, equipped weapon and armor, and an inventory of item
 * Widgets in children2. Base stats come from unitTable, a flat byte table of recordSize-byte
 * records indexed by type. loadUnits builds units from 10-byte records, while activateSlots and
 * placeUnit put the three persistent slot units at the front of items. Inventory methods find a
 * unit by its index in items through getUnit, and pruneInventory removes stacks whose count has
 * fallen to zero or below. Widgets also act as sprite sheets, where frameData holds capacity
 * shorts per frame for drawFrame to draw.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Widget
{
    public static Random random;
    public static int maxX;
    public static int maxY;
    public static Graphics[] graphicsBuffers;
    public static int[] levelUpStats;
    public static int fontHeight;
    public static int margin;
    public static int animPos;
    public static byte[] moveTable;
    public static byte[] coordTable;
    public static byte[] moveChoices;
    public static byte[] offsetTable;
    public static boolean dirty;
    public static int[] heights;
    public static int[] widths;
    public static int[] coords;
    public static String name;
    public static int gold;
    public static int kills;
    public static OutputStream outputStream;
    public static byte[] buffer;
    public static Object lock;
    public int speed;
    public int attack;
    /**
     * For a unit this is column 6 of its type record and is passed to Assets.preload and
     * getLootObject; for an inventory entry it is the stack quantity, and entries at 0 or below
     * are removed by pruneInventory.
     */
    public int count;
    /**
     * Has several roles: the frame stride of frameData on a sprite, the type id (unitTable column
     * 0) on a unit, and the item id on an inventory entry.
     */
    public int capacity;
    public int magic;
    public int defense;
    public int[] path;
    public String label;
    public int posX;
    public Widget previous;
    public Widget next;
    public int maxHealth;
    public int health;
    public static int deaths;
    public static int events;
    public static byte[] unitData;
    public static byte[] imageData;
    public static int[] positions;
    public static int anim;
    public static int text1Y;
    public static int text2Y;
    public static int column;
    public static int columnCount;
    public static String[] labels;
    public static int aiState;
    public static int aiMode;
    public static int cursor;
    public static int counter;
    public static boolean paused;
    public static int[] stats;
    public static StringBuffer textBuffer;
    public static String text1;
    public static String text2;
    public static int difficulty;
    public Image image;
    public short[] frameData;
    public boolean compressed;
    /**
     * Index into items of the selected unit, or -1 after selectUnit rejects an index.
     */
    public static int selectedUnit;
    /**
     * The unit list that every index-based method reads; it is null after releaseUnits until
     * initUnitList runs again.
     */
    public static Vector items;
    /**
     * Bytes per unitTable record; column k of type t is at t * recordSize + k.
     */
    public static int recordSize;
    public static byte[] unitTable;
    /**
     * Must have room for three units before initSlots runs; releaseUnits writes units back here by
     * their type id.
     */
    public static Widget[] slots;
    public int posY;
    public int animFrame;
    public int facing;
    public int targetX;
    public int targetY;
    /**
     * 0 for an active unit, 1 once killUnit runs, 2 once takeDamage drops health to 0 or below;
     * selection only accepts 0.
     */
    public int status;
    /**
     * Checked by initUnit, so it must be set before that call: enabled units keep raw table stats,
     * others are scaled by Config.
     */
    public boolean enabled;
    public boolean joined;
    public boolean hasActed;
    public boolean active2;
    public int atkBonus;
    public int defBonus;
    public int xpValue;
    /**
     * Equipped weapon item id, or -1 when there is none; ammo holds the quantity loaded into it.
     */
    public int weaponId;
    public int ammo;
    /**
     * Equipped armor item id, or -1 when there is none; armorValue holds its remaining value,
     * capped at getRowCount(armor).
     */
    public int armor;
    public int armorValue;
    public int timer;
    public int action;
    /**
     * Inventory of item Widgets (capacity = item id, count = quantity); null for units built by
     * loadUnits.
     */
    public Vector children2;
    public int terrainColor;

    public void clearSprite()
    {
        image = null;
        frameData = null;
    }

    /**
     * The stride comes from capacity and the width is the third short of the record, e.g. capacity
     * 6 and frame 2 read frameData[14]; a negative frame returns 0.
     */
    public int getFrameWidth(int frame)
    {
        if (frame > frameData.length / capacity || frame < 0)
            return 0;
        return frameData[frame * capacity + 2];
    }

    public int getFrameHeight(int frame)
    {
        if (frame > frameData.length / capacity || frame < 0)
            return 0;
        return frameData[frame * capacity + 3];
    }

    /**
     * Each frame record starts with srcX, srcY, width, height; compressed records add two more
     * shorts that offset the draw position.
     */
    public void drawFrame(Graphics graphics, int frame, int x, int y)
    {
        Graphics target;
        Image sheet;
        short srcX;
        short srcY;
        short width;
        short height;
        int drawX;
        int drawY;
        if (compressed)
        {
            if (frame > frameData.length || frame < 0)
                return;
            target = graphics;
            sheet = this.image;
            srcX = frameData[frame * capacity];
            srcY = frameData[frame * capacity + 1];
            width = frameData[frame * capacity + 2];
            height = frameData[frame * capacity + 3];
            // Compressed frames carry their own draw offsets.
            drawX = x + frameData[frame * capacity + 4];
            drawY = y + frameData[frame * capacity + 5];
        } else
        {
            // The uncompressed path reads the same first four shorts and draws at (x, y) with no
            // offset.
            if (frame > frameData.length / 4 || frame < 0)
                return;
            target = graphics;
            sheet = this.image;
            srcX = frameData[frame * capacity];
            srcY = frameData[frame * capacity + 1];
            width = frameData[frame * capacity + 2];
            height = frameData[frame * capacity + 3];
            drawX = x;
            drawY = y;
        }
        drawImageRegion(target, sheet, srcX, srcY, width, height, drawX, drawY);
    }

    /**
     * Draws untransformed, and anchor 0 is treated by MIDP as TOP|LEFT, so (x, y) is the region's
     * top-left corner; the call is skipped only when both width and height are zero or negative.
     */
    public static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y)
    {
        if (((width > 0 ? 1 : 0) | (height > 0 ? 1 : 0)) != 0)
            g.drawRegion(image, srcX, srcY, width, height, 0, x, y, 0);
    }

    /**
     * Builds the three persistent units: enabled is set before initUnit so their stats stay
     * unscaled, and weaponId and armor of -1 mean nothing is equipped.
     */
    public static void initSlots()
    {
        for (int slot = 0; slot < 3; slot++)
        {
            Widget unit = new Widget(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            unit.joined = false;
            unit.children2 = new Vector<>();
            unit.enabled = true;
            initUnit(unit, slot);
            unit.weaponId = -1;
            unit.armor = -1;
            unit.armorValue = 0;
            // Must follow initUnit, which resets active2 to false.
            unit.active2 = true;
            slots[slot] = unit;
        }
    }

    /**
     * Reads one length-prefixed byte block and replaces items with a fresh list, so any earlier
     * units are dropped. Each record's bytes are type, tileX, tileY, facing, atkBonus, defBonus,
     * xpValue, weapon, ammo, armor.
     */
    public static void loadUnits(DataInputStream stream)
            throws IOException
    {
        byte[] data = Assets.readBytes(stream, Assets.readLength(stream));
        initUnitList();
        // Each unit record is 10 bytes: type, position, stats, weapon, armor.
        for (int index = 0; index < data.length / 10; index++)
        {
            Widget unit = new Widget(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            // These units get no inventory; the equip, use and check methods that test children2
            // for null return early for them.
            unit.children2 = null;
            initUnit(unit, data[index * 10 + 0]);
            setUnitPosition(unit, data[index * 10 + 1], data[index * 10 + 2], data[index * 10 + 3]);
            setStats(unit, data[index * 10 + 4], data[index * 10 + 5], data[index * 10 + 6]);
            setWeapon(unit, data[index * 10 + 7], data[index * 10 + 8]);
            setArmor(unit, data[index * 10 + 9]);
            Assets.preload(unit.count);
            Config.setProgress(65 + 20 * index / (data.length / 10));
            items.addElement(unit);
        }
    }

    /**
     * Walks slots from 2 down to 0 and inserts each at index 0, so the accepted slots end up first
     * in items in the order 0, 1, 2. Only slots with joined set and status 0 are inserted.
     * placements holds three ints per slot (tileX, tileY, facing) and may be null.
     */
    public static void activateSlots(int[] placements)
    {
        for (int slot = 2; slot >= 0; slot--)
        {
            if (slots[slot].joined & slots[slot].status == 0)
            {
                items.insertElementAt(slots[slot], 0);
                // Reports progress as 85, 88 and 91 for slots 2, 1 and 0, because 10 * (2 - slot)
                // / 3 gives 0, 3 and 6.
                Config.setProgress(85 + 10 * (2 - slot) / 3);
                if (placements != null)
                    setUnitPosition(slots[slot], placements[slot * 3], placements[slot * 3 + 1], placements[slot * 3 + 2]);
            }
            // Runs for every slot, inserted or not.
            Assets.preload(slot);
        }
    }

    /**
     * The insert index is the count of leading units for which isEnabled holds among the first
     * two: true then false gives 1, and true then true gives 2. getUnit(index) is therefore the
     * slot just inserted, and that unit is the one positioned.
     */
    public static void placeUnit(int slot, int tileX, int tileY, int facing)
    {
        int index = isEnabled(0) ? isEnabled(1) ? 2 : 1 : 0;
        slots[slot].joined = true;
        items.insertElementAt(slots[slot], index);
        setUnitPosition(getUnit(index), tileX, tileY, facing);
    }

    /**
     * Copies any enabled unit among the first three back into slots at its type id, then clears
     * every entry and drops the list.
     */
    public static void releaseUnits()
    {
        if (items == null)
            return;
        for (int index = 0; index < 3; index++)
        {
            if (getUnit(index) != null && getUnit(index).enabled)
            {
                Widget unit = getUnit(index);
                slots[unit.capacity] = unit;
            }
        }
        for (int index = 0; index < items.size(); index++)
        {
            items.elementAt(index);
            items.setElementAt(null, index);
        }
        items = null;
    }

    public static void updateAll()
    {
        for (int index = 0; index < items.size(); index++)
            finishMove(index);
    }

    /**
     * Reads the unit's type record, where columns 1 to 5 hold base health, attack, defense, speed
     * and magic, and column 6 holds count. For non-enabled units the Config scales are
     * percentages: base health 40 with healthScale 150 gives 60. Defense is never scaled, health
     * starts full, and status 0 marks the unit active.
     */
    public static void initUnit(Widget unit, int type)
    {
        unit.capacity = unitTable[type * recordSize + 0];
        if (!unit.enabled)
        {
            unit.maxHealth = getBaseHealth(type) * Config.healthScale / 100;
            unit.attack = getBaseAttack(type) * Config.attackScale / 100;
            unit.speed = getBaseSpeed(type) * Config.speedScale / 100;
            unit.magic = getBaseMagic(type) * Config.magicScale / 100;
        } else
        {
            unit.maxHealth = getBaseHealth(type);
            unit.attack = getBaseAttack(type);
            unit.speed = getBaseSpeed(type);
            unit.magic = getBaseMagic(type);
        }
        unit.health = unit.maxHealth;
        unit.defense = getBaseDefense(type);
        unit.count = unitTable[type * recordSize + 6];
        unit.status = 0;
        unit.compressed = false;
        unit.hasActed = false;
        unit.active2 = false;
        unit.action = 50;
        unit.timer = 60;
    }

    /**
     * Clears the mark on the old tile before overwriting the coordinates and marks the new tile
     * afterwards; in the other order the old tile would stay marked.
     */
    public static void setUnitPosition(Widget unit, int tileX, int tileY, int facing)
    {
        markTile(unit.posX, unit.posY, false);
        unit.posX = tileX;
        unit.posY = tileY;
        unit.animFrame = 0;
        unit.facing = facing;
        // Called after the new coordinates are stored, so getColor receives the unit at its new
        // tile.
        unit.terrainColor = getColor(unit);
        markTile(unit.posX, unit.posY, true);
        // Any pending target is discarded by the move.
        unit.targetX = -1;
        unit.targetY = -1;
    }

    /**
     * An ammo value of -1 means the loaded quantity is taken from getSoundId(weapon) instead.
     */
    public static void setWeapon(Widget unit, int weapon, int ammo)
    {
        unit.weaponId = weapon;
        if (ammo == -1)
            unit.ammo = getSoundId(weapon);
        else
            unit.ammo = ammo;
    }

    /**
     * Armor at -1 leaves armorValue at 0; any other id fills armorValue to getRowCount(armor).
     */
    public static void setArmor(Widget unit, int armor)
    {
        unit.armor = armor;
        if (armor > -1)
            unit.armorValue = getRowCount(armor);
        else
            unit.armorValue = 0;
    }

    public static void setStats(Widget unit, int atkBonus, int defBonus, int xpValue)
    {
        unit.atkBonus = atkBonus;
        unit.defBonus = defBonus;
        unit.xpValue = xpValue;
    }

    public static int getBaseHealth(int type)
    {
        return unitTable[type * recordSize + 1];
    }

    public static int getBaseAttack(int type)
    {
        return unitTable[type * recordSize + 2];
    }

    public static int getBaseDefense(int type)
    {
        return unitTable[type * recordSize + 3];
    }

    public static int getBaseSpeed(int type)
    {
        return unitTable[type * recordSize + 4];
    }

    public static int getBaseMagic(int type)
    {
        return unitTable[type * recordSize + 5];
    }

    /**
     * Column 7 of the type record is the flag; only the value 1 counts.
     */
    public static boolean isElite(int type)
    {
        if (unitTable[type * recordSize + 7] == 1)
            return true;
        return false;
    }

    /**
     * Sums getSpeed over the inventory by getFrame category. Category 1 counts whole multiples of
     * getSoundId, so getSpeed 3, count 25 and getSoundId 10 add 7. Category 2 adds getSpeed once,
     * and other categories add getSpeed times count. The equipped weapon and armor are added on
     * top. children2 must not be null.
     */
    public static int getLoad(int index)
    {
        Widget unit = getUnit(index);
        int load = 0;
        for (int slot = 0; slot < unit.children2.size(); slot++)
        {
            Widget item = (Widget) unit.children2.elementAt(slot);
            if (getFrame(item.capacity) == 1)
                load += getSpeed(item.capacity) * item.count / getSoundId(item.capacity);
            else if (getFrame(item.capacity) == 2)
                load += getSpeed(item.capacity);
            else
                load += getSpeed(item.capacity) * item.count;
        }
        if (unit.weaponId >= 0)
            load += getSpeed(unit.weaponId);
        if (unit.armor >= 0)
            load += getSpeed(unit.armor);
        return load;
    }

    /**
     * The limit is eight times the base defense of the unit's type: defense 5 gives 40, so a load
     * of 38 plus an item of 4 fails with message 12. A negative itemId skips the sum and always
     * passes.
     */
    public static boolean canCarry(int index, int itemId)
    {
        int limit = getBaseDefense(getUnit(index).capacity) * 8;
        int load = 0;
        if (itemId >= 0)
            load = getLoad(index) + getSpeed(itemId);
        if (load > limit)
        {
            Config.showMessage(12);
            return false;
        }
        return true;
    }

    /**
     * Only category 0 items are equipped. A current weapon goes back into the inventory as a
     * single item, and its loaded quantity goes back into the stack of getEndFrame(old weapon).
     * This happens before weaponId changes so the old id is still known. The new loaded quantity is
     * drawn from the new weapon's getEndFrame stack, and the used entry is pruned when its count
     * reaches 0.
     */
    public static void equipWeapon(int index, int slot)
    {
        Widget unit = getUnit(index);
        if (unit.children2 == null)
            return;
        if (((slot < 0 ? 1 : 0) | (slot >= unit.children2.size() ? 1 : 0)) != 0)
            return;
        Widget item = (Widget) unit.children2.elementAt(slot);
        if (getFrame(item.capacity) == 0)
        {
            if (unit.weaponId != -1)
            {
                Widget old = new Widget(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                old.capacity = unit.weaponId;
                old.count = 1;
                addItem(index, old);
                addStack(index, getEndFrame(unit.weaponId), unit.ammo);
            }
            unit.weaponId = item.capacity;
            unit.ammo = takeFromStack(index, getEndFrame(item.capacity));
            item.count--;
            unit.children2.setElementAt(item, slot);
            pruneInventory(index);
            unit.action = 50;
            unit.timer = 60;
        }
    }

    /**
     * Only category 2 items are equipped.
     */
    public static void equipArmor(int index, int slot)
    {
        Widget unit = getUnit(index);
        if (unit.children2 == null)
            return;
        if (((slot < 0 ? 1 : 0) | (slot >= unit.children2.size() ? 1 : 0)) != 0)
            return;
        Widget item = (Widget) unit.children2.elementAt(slot);
        if (getFrame(item.capacity) == 2)
        {
            if (unit.armor != -1)
            {
                // Same armor tops up armorValue and caps it at getRowCount: with a cap of 20, 15
                // plus an item of 10 gives 20. When already full it returns without using the
                // item.
                if (unit.armor == item.capacity)
                {
                    if (unit.armorValue == getRowCount(item.capacity))
                        return;
                    unit.armorValue += item.count;
                    if (unit.armorValue > getRowCount(item.capacity))
                        unit.armorValue = getRowCount(item.capacity);
                } else
                {
                    // Different armor is swapped, and the old armor returns to the inventory with
                    // its remaining armorValue as its count.
                    Widget old = new Widget(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                    old.capacity = unit.armor;
                    old.count = unit.armorValue;
                    addItem(index, old);
                    unit.armor = item.capacity;
                    unit.armorValue = item.count;
                }
            } else
            {
                unit.armor = item.capacity;
                unit.armorValue = item.count;
            }
            // Marks the entry for removal by pruneInventory even when only part of its count was
            // used in a top-up.
            item.count = -1;
            unit.children2.setElementAt(item, slot);
            pruneInventory(index);
        }
    }

    /**
     * Items outside category 2 merge into the first entry with the same id, adding 1 whatever
     * item.count holds, or enter the inventory with count forced to 1. Category 2 items are always
     * appended with their count unchanged.
     */
    public static void addItem(int index, Widget item)
    {
        Widget unit = getUnit(index);
        if (getFrame(item.capacity) != 2)
        {
            for (int slot = 0; slot < unit.children2.size(); slot++)
            {
                Widget stack = (Widget) unit.children2.elementAt(slot);
                if (stack.capacity == item.capacity)
                {
                    stack.count++;
                    unit.children2.setElementAt(stack, slot);
                    return;
                }
            }
            item.count = 1;
        }
        unit.children2.addElement(item);
    }

    /**
     * Adds amount to the first entry with this id, or appends a new entry holding amount.
     */
    public static void addStack(int index, int itemId, int amount)
    {
        Widget unit = getUnit(index);
        for (int slot = 0; slot < unit.children2.size(); slot++)
        {
            Widget stack = (Widget) unit.children2.elementAt(slot);
            if (stack.capacity == itemId)
            {
                stack.count += amount;
                unit.children2.setElementAt(stack, slot);
                return;
            }
        }
        Widget stack = new Widget(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        stack.capacity = itemId;
        stack.count = amount;
        unit.children2.addElement(stack);
    }

    /**
     * Takes at most getSoundId(itemId) from the first matching stack. With a maximum of 10, a
     * stack of 25 gives 10 and leaves 15, while a stack of 6 gives 6 and leaves 0. An emptied
     * stack stays in the list until pruneInventory runs. Returns 0 when no stack matches.
     */
    public static int takeFromStack(int index, int itemId)
    {
        Widget unit = getUnit(index);
        for (int slot = 0; slot < unit.children2.size(); slot++)
        {
            Widget stack = (Widget) unit.children2.elementAt(slot);
            if (stack.capacity == itemId)
            {
                int max = getSoundId(itemId);
                if (stack.count <= max)
                {
                    int taken = stack.count;
                    stack.count = 0;
                    return taken;
                }
                stack.count -= max;
                return max;
            }
        }
        return 0;
    }

    public static int getQuantity(int index)
    {
        return getUnit(index).ammo;
    }

    /**
     * Returns false when the decrement reaches 0, including on the last unit: ammo 1 becomes 0
     * and returns false. The value never goes below 0.
     */
    public static boolean useQuantity(int index)
    {
        Widget unit = getUnit(index);
        unit.ammo--;
        if (unit.ammo <= 0)
        {
            unit.ammo = 0;
            return false;
        }
        return true;
    }

    /**
     * True only when the slot holds a category 1 item whose id is getEndFrame of the equipped
     * weapon.
     */
    public static boolean isEquipped(int index, int slot)
    {
        Widget unit = getUnit(index);
        if (unit.children2 == null)
            return false;
        Widget item = (Widget) unit.children2.elementAt(slot);
        if (getFrame(item.capacity) == 1 && getEndFrame(unit.weaponId) == item.capacity)
            return true;
        return false;
    }

    /**
     * Fills the equipped weapon's loaded quantity up to getSoundId(weapon). With a maximum of 10
     * and ammo 3, 7 are missing: an entry of 5 is used up and removed, leaving ammo 8, while
     * an entry of 12 fills ammo to 10 and keeps 5.
     */
    public static void refillEquipped(int index, int slot)
    {
        Widget unit = getUnit(index);
        if (unit.children2 == null)
            return;
        Widget item = (Widget) unit.children2.elementAt(slot);
        if (getFrame(item.capacity) == 1 && getEndFrame(unit.weaponId) == item.capacity)
        {
            int missing = getSoundId(unit.weaponId) - unit.ammo;
            if (missing >= item.count)
            {
                unit.ammo += item.count;
                removeItemAt(index, slot);
                return;
            }
            unit.ammo = getSoundId(unit.weaponId);
            item.count -= missing;
            unit.children2.setElementAt(item, slot);
        }
    }

    /**
     * Category 3 items add getRowCount to health, capped at maxHealth, and use one from the stack.
     */
    public static void restoreHp(int index, int slot)
    {
        Widget unit = getUnit(index);
        if (unit.children2 == null)
            return;
        Widget item = (Widget) unit.children2.elementAt(slot);
        if (getFrame(item.capacity) == 3)
        {
            unit.health += getRowCount(item.capacity);
            if (unit.health > unit.maxHealth)
                unit.health = unit.maxHealth;
            item.count--;
            unit.children2.setElementAt(item, slot);
            pruneInventory(index);
        }
    }

    /**
     * Category 5 items raise the stat chosen by getDamage: 1 raises maxHealth and fully heals, 2
     * raises magic, 3 raises defense. Any other value still uses the item with no effect.
     */
    public static void applyBoost(int index, int slot)
    {
        Widget unit = getUnit(index);
        if (unit.children2 == null)
            return;
        Widget item = (Widget) unit.children2.elementAt(slot);
        if (getFrame(item.capacity) == 5)
        {
            int amount = getRowCount(item.capacity);
            switch (getDamage(item.capacity))
            {
                case 1:
                    unit.maxHealth += amount;
                    unit.health = unit.maxHealth;
                    break;

                case 2:
                    unit.magic += amount;
                    break;

                case 3:
                    unit.defense += amount;
                    break;

                default:
                    break;
            }
            item.count--;
            unit.children2.setElementAt(item, slot);
            pruneInventory(index);
        }
    }

    /**
     * Drops the weapon as a map object at the unit's position, carrying its loaded quantity.
     */
    public static void unequipWeapon(int index)
    {
        Widget unit = getUnit(index);
        if (unit.weaponId == -1)
            return;
        addObject(unit.weaponId, unit.ammo, unit.posX, unit.posY, unit.animFrame);
        unit.weaponId = -1;
        unit.ammo = 0;
    }

    public static void unequipArmor(int index)
    {
        Widget unit = getUnit(index);
        if (unit.armor == -1)
            return;
        addObject(unit.armor, unit.armorValue, unit.posX, unit.posY, unit.animFrame);
        unit.armor = -1;
        unit.armorValue = 0;
    }

    /**
     * Walks from the end so that removing an entry does not shift entries still to be checked.
     */
    public static void pruneInventory(int index)
    {
        Widget unit = getUnit(index);
        for (int slot = unit.children2.size() - 1; slot >= 0; slot--)
        {
            if (((Widget) unit.children2.elementAt(slot)).count <= 0)
                removeItemAt(index, slot);
        }
    }

    public static void removeItemAt(int index, int slot)
    {
        getUnit(index).children2.removeElementAt(slot);
    }

    /**
     * Picks up a map object. Outside category 2, a matching entry is merged: category 0 adds one
     * item and moves the object's amount into the getEndFrame stack, category 1 adds the amount to
     * the stack, and other categories add one. Category 2 always gets a new entry whose count is
     * the amount. The map object is removed in every case.
     */
    public static void stashItem(int index, int objectIndex)
    {
        Widget unit = getUnit(index);
        int itemId = getObjectId(objectIndex);
        int amount = getObjectLayer(objectIndex);
        if (getFrame(itemId) != 2)
        {
            for (int slot = 0; slot < unit.children2.size(); slot++)
            {
                Widget stack = (Widget) unit.children2.elementAt(slot);
                if (itemId == stack.capacity)
                {
                    if (getFrame(itemId) == 0)
                    {
                        stack.count++;
                        if (amount > 0)
                            addStack(index, getEndFrame(itemId), amount);
                    } else
                    if (getFrame(itemId) == 1)
                        addStack(index, itemId, amount);
                    else
                        stack.count++;
                    unit.children2.setElementAt(stack, slot);
                    removeObject(objectIndex);
                    return;
                }
            }
        }
        Widget item = new Widget(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        item.capacity = itemId;
        if (getFrame(itemId) == 0)
        {
            item.count = 1;
            if (amount > 0)
                addStack(index, getEndFrame(itemId), amount);
        } else
        if (getFrame(itemId) == 2)
            item.count = amount;
        else
        if (getFrame(itemId) == 1)
            item.count = amount;
        else
            item.count = 1;
        unit.children2.addElement(item);
        removeObject(objectIndex);
    }

    /**
     * Category 1 drops at most getSoundId per call, so a stack of 25 with a maximum of 10 leaves
     * 15. Category 2 drops the whole entry with its count. Other categories drop one item with
     * amount 0.
     */
    public static void dropItem(int index, int slot)
    {
        Widget unit = getUnit(index);
        Widget item = (Widget) unit.children2.elementAt(slot);
        if (getFrame(item.capacity) == 1)
        {
            int max = getSoundId(item.capacity);
            if (item.count <= max)
            {
                addObject(item.capacity, item.count, unit.posX, unit.posY, unit.animFrame);
                item.count = 0;
            } else
            {
                item.count -= max;
                addObject(item.capacity, max, unit.posX, unit.posY, unit.animFrame);
            }
        } else
        if (getFrame(item.capacity) == 2)
        {
            addObject(item.capacity, item.count, unit.posX, unit.posY, unit.animFrame);
            item.count = -1;
        } else
        {
            item.count--;
            addObject(item.capacity, 0, unit.posX, unit.posY, unit.animFrame);
        }
        pruneInventory(index);
    }

    /**
     * The effect played depends on the type id: 9 for types 0 and 2, 10 for type 1, 8 above 2, and
     * only when effectMode is 1.
     */
    public static boolean takeDamage(int index, int damage)
    {
        Widget unit = (Widget) items.elementAt(index);
        if (((unit.capacity == 0 ? 1 : 0) | (unit.capacity == 2 ? 1 : 0)) != 0 && Config.effectMode == 1)
            playEffect(9);
        if (unit.capacity == 1 && Config.effectMode == 1)
            playEffect(10);
        if (unit.capacity > 2 && Config.effectMode == 1)
            playEffect(8);
        // Armor absorbs part of the hit and wears down.
        if (unit.armor > -1)
        {
            unit.armorValue -= damage / 3;
            if (unit.armorValue < 0)
                unit.armorValue = 0;
            unit.health = unit.health - getDamage(unit.armor) * damage / 100;
        } else
        {
            unit.health = unit.health - damage;
        }
        if (unit.enabled & Config.damageTracking)
        {
            // Read before damageTaken grows, so it reflects the state before this hit.
            boolean untouched = Config.isUntouched();
            Config.damageTaken += damage;
            if (untouched)
                Config.penalize(1);
        }
        if (unit.enabled & false)
            return false;
        // Returns true and sets status 2 when this hit brings health to 0 or below.
        if (unit.health <= 0)
        {
            unit.status = 2;
            return true;
        }
        return false;
    }

    /**
     * Marks the unit killed, leaves a loot object for its count, and frees its tile. It then drops
     * the weapon, the armor and every inventory entry onto that same tile, walking the inventory
     * backwards and dropping from each entry until dropItem prunes it.
     */
    public static void killUnit(int index)
    {
        Widget unit = (Widget) items.elementAt(index);
        if (isEnabled(index))
            Config.penalize(1);
        unit.status = 1;
        addObject(getLootObject(unit.count), 0, unit.posX, unit.posY, unit.animFrame);
        markTile(unit.posX, unit.posY, false);
        unequipWeapon(index);
        unequipArmor(index);
        if (unit.children2 != null)
        {
            for (int slot = unit.children2.size() - 1; slot >= 0; slot--)
                while (slot < unit.children2.size())
                    dropItem(index, slot);
        }
    }

    public static int getState(int index)
    {
        return ((Widget) items.elementAt(index)).status;
    }

    /**
     * Sets selectedUnit to -1 for an index out of range or a unit whose status is not 0.
     */
    public static void selectUnit(int index)
    {
        selectedUnit = ((index < 0 ? 1 : 0) | (index >= items.size() ? 1 : 0)) != 0 || ((Widget) items.elementAt(index)).status != 0 ? -1 : index;
    }

    /**
     * Selects the first active unit whose isEnabled result equals player; selectedUnit is left
     * unchanged when none matches.
     */
    public static boolean selectFirst(boolean player)
    {
        boolean found = false;
        for (int index = 0; index < getUnitCount(); index++)
        {
            if (((isEnabled(index) == player ? 1 : 0) & (getState(index) == 0 ? 1 : 0)) != 0)
            {
                selectedUnit = index;
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Starts just after selectedUnit, so -1 starts at 0; selectedUnit is left unchanged when no
     * later unit matches.
     */
    public static boolean selectNext(boolean player)
    {
        boolean found = false;
        for (int index = selectedUnit + 1; index < getUnitCount(); index++)
        {
            if (((isEnabled(index) == player ? 1 : 0) & (getState(index) == 0 ? 1 : 0)) != 0)
            {
                selectedUnit = index;
                found = true;
                break;
            }
        }
        return found;
    }

    public static int getUnitCount()
    {
        return items.size();
    }

    /**
     * Counts units that are neither enabled nor killed: five units with two enabled and one other
     * killed give 2. Units with status 2 still count.
     */
    public static int countRemaining()
    {
        int remaining = getUnitCount();
        for (int index = 0; index < getUnitCount(); index++)
        {
            if (isEnabled(index) | getState(index) == 1)
                remaining--;
        }
        return remaining;
    }

    public static void initUnitList()
    {
        items = new Vector<>();
    }

    public static void addUnit(Widget unit)
    {
        items.addElement(unit);
    }

    /**
     * Returns null for an index outside the list.
     */
    public static Widget getUnit(int index)
    {
        if (((index < 0 ? 1 : 0) | (index >= items.size() ? 1 : 0)) != 0)
            return null;
        return (Widget) items.elementAt(index);
    }
}
