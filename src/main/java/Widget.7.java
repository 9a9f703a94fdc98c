/*
 * Saves game state to MIDP record stores and reads it back. There are three kinds of store: a
 * "setting" store of option bytes, a "records" store holding 36 ints, two strings and a checksum,
 * and per-slot stores named "slot" plus a number. Each save method has a load counterpart that
 * uses the same record ids and byte offsets, so a layout change must be made in both. Values move
 * between static fields of Config and Widget, mostly as single bytes or as big-endian ints written
 * by DataOutputStream. Widget instances also serve as the slot units, children and cache entries
 * whose fields are packed into those records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Widget {

    public static Random random;
    public static int mode;
    public static int phase;
    public static int total;
    public static int offset;
    public static int cursor;
    public static int[] xValues;
    public static int[] yValues;
    public static String message;
    public static int selection;
    public static int target;

    public int charHeight;
    public int count;
    public int capacity;
    public int defense;
    public int charWidth;
    public int[] primaryValues;
    public int[] secondaryValues;
    public int[] extraValues;
    public int posX;
    public int level;
    public int armor;

    public static int initialDelay;
    public static int anchor;
    public static int pending;
    public static int activeCount;
    public static int recordIndex;
    public static int recordFlags;
    public static int recordMask;
    public static String currentText;
    public static String currentName;
    public static int columnCount;
    public static int mapWidth;
    public static int mapHeight;
    public static int languageIndex;

    public Image image;

    /**
     * Level cache entries; saveLevel stores each one as 5 bytes, and loadLevel replaces this
     * Vector with a new one before refilling it.
     */
    public static Vector cache;
    /**
     * Default option bytes; its length sizes the buffer that loadSettings reads record 1 into, and
     * initSettings writes records 1 to 3 from its leading bytes.
     */
    public static byte[] defaultData;

    public Object lock2;
    public short[] pixelData;
    /**
     * Adds 2 to capacity in the image constructor; saveUnits stores it as byte 7 of a unit (1 or
     * 0).
     */
    public boolean compressed;
    /**
     * Holds the three slot units; saveUnits stores an enabled unit at the index given by its
     * capacity, so capacity must be 0, 1 or 2 there.
     */
    public static Widget[] slots;
    public int posY;
    public int heading;
    public int kind;
    public boolean enabled;
    public boolean active;
    public int atkBonus;
    public int defBonus;
    public int drawY;
    public int colour;
    public int skillB;
    public int armorId;
    public int armorCount;
    /**
     * Child Widgets of a slot unit; each one is saved as its capacity byte plus its count split
     * into two bytes.
     */
    public Vector children2;

    /**
     * Reads the "setting" store into Config and languageIndex. The store is opened with create set
     * to false, so a missing store throws and lands in the catch, which sets Config.childCount to
     * true. If the store is empty, the method returns and leaves every setting unchanged.
     */
    public static void loadSettings() {
        byte buffer[] = new byte[defaultData.length];
        try {
            RecordStore recordstore = RecordStore.openRecordStore("setting", false);
            if (recordstore.getNumRecords() == 0)
                return;
            // Record 1 must fit in a buffer of defaultData.length bytes; bytes 0 to 9 map to the
            // options in this fixed order.
            recordstore.getRecord(1, buffer, 0);
            Config.applyPrimaryOption(buffer[0]);
            Config.applySecondaryOption(buffer[1]);
            Config.displayMode = buffer[2];
            Config.soundMode = buffer[3];
            Config.volume = buffer[4];
            languageIndex = buffer[5];
            // Only the stored value 1 turns scrollX on; any other byte means off.
            Config.scrollX = buffer[6] == 1;
            Config.speed = buffer[7];
            Config.textSpeed = buffer[8];
            Config.brightness = buffer[9];

            recordstore.getRecord(2, buffer, 0);
            // Record 2 holds one value split across two bytes, which joinBytes recombines.
            Config.settingValue = joinBytes(buffer[0], buffer[1]);
            byte checksumRecord[] = recordstore.getRecord(3);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(checksumRecord);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            // Record 3 is a 4-byte big-endian int and goes into checksums[1]; checksums[0] belongs
            // to the "records" store.
            Config.checksums[1] = datainputstream.readInt();
            recordstore.closeRecordStore();
            return;
        } catch (Exception e1) {
            Config.childCount = true;
        }
    }

    /**
     * Creates the "setting" store on first use with three records: all of defaultData, its first 2
     * bytes, and its first 4 bytes. These sizes match what loadSettings reads as records 1, 2 and
     * 3. It returns true only when it added those records; it returns false when they already
     * existed or when a RecordStoreException was swallowed.
     */
    public static boolean initSettings() {
        boolean created = false;
        try {
            RecordStore recordstore = RecordStore.openRecordStore("setting", true);
            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(defaultData, 0, defaultData.length);
                recordstore.addRecord(defaultData, 0, 2);
                recordstore.addRecord(defaultData, 0, 4);
                created = true;
            }
            recordstore.closeRecordStore();
        } catch (RecordStoreException recordstoreexception) {
        }
        return created;
    }

    /**
     * Overwrites records 1 to 4 of the "records" store with the 36 values, the two texts and
     * checksums[0]. If the store is empty, only record 1 is added first, so records 2 to 4 must
     * already exist for the setRecord calls to succeed; loadRecords creates all four on first use.
     * Any failure sets Config.childCount to true.
     */
    public static void saveRecords() {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("records", true);
            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(null, 0, 0);
            }
            ByteArrayOutputStream valueBuffer = new ByteArrayOutputStream();
            DataOutputStream valueOut = new DataOutputStream(valueBuffer);
            for (int i = 0; i < 36; i++) {
                // 36 ints at 4 bytes each give a 144-byte record, the minimum that loadRecords
                // accepts.
                valueOut.writeInt(Config.recordValues[i]);
            }
            byte valueBytes[] = valueBuffer.toByteArray();
            recordstore.setRecord(1, valueBytes, 0, valueBytes.length);
            byte firstText[] = encodeString(Config.firstRecordText);
            recordstore.setRecord(2, firstText, 0, firstText.length);
            byte secondText[] = encodeString(Config.secondRecordText);
            recordstore.setRecord(3, secondText, 0, secondText.length);
            ByteArrayOutputStream checksumBuffer = new ByteArrayOutputStream();
            DataOutputStream checksumOut = new DataOutputStream(checksumBuffer);
            // Writes the checksum as it stands in Config; this method does not recompute it from
            // the values just written.
            checksumOut.writeInt(Config.checksums[0]);
            byte checksumBytes[] = checksumBuffer.toByteArray();
            recordstore.setRecord(4, checksumBytes, 0, 4);
            recordstore.closeRecordStore();
            return;
        } catch (Exception exception) {
            Config.childCount = true;
        }
        return;
    }

    /**
     * Loads the "records" store into Config, or creates it if it is empty. On creation it adds
     * four records in id order: 144 zero bytes, two encoded empty strings, and a 4-byte checksum.
     * It also zeroes recordValues and clears both texts so that Config matches the new store. Any
     * exception sets Config.childCount to true.
     */
    public static void loadRecords() {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("records", true);
            if (recordstore.getNumRecords() == 0) {
                byte emptyValues[] = new byte[144];
                recordstore.addRecord(emptyValues, 0, emptyValues.length);
                ByteArrayOutputStream valueBuffer = new ByteArrayOutputStream();
                DataOutputStream valueOut = new DataOutputStream(valueBuffer);
                for (int i = 0; i < 36; i++) {
                    Config.recordValues[i] = 0;
                    valueOut.writeInt(Config.recordValues[i]);
                }
                // The checksum covers the same 144 zero bytes that the loop serialized, matching
                // record 1 just added.
                Config.checksums[0] = checksum(valueBuffer.toByteArray());
                byte emptyText[] = encodeString("");
                recordstore.addRecord(emptyText, 0, emptyText.length);
                recordstore.addRecord(emptyText, 0, emptyText.length);
                ByteArrayOutputStream checksumBuffer = new ByteArrayOutputStream();
                DataOutputStream checksumOut = new DataOutputStream(checksumBuffer);
                checksumOut.writeInt(Config.checksums[0]);
                byte checksumBytes[] = checksumBuffer.toByteArray();
                recordstore.addRecord(checksumBytes, 0, 4);
                Config.firstRecordText = "";
                Config.secondRecordText = "";
            } else {
                byte valueBytes[] = recordstore.getRecord(1);
                // 36 ints of 4 bytes each
                if (valueBytes.length >= 144) {
                    ByteArrayInputStream valueSource = new ByteArrayInputStream(valueBytes);
                    DataInputStream valueIn = new DataInputStream(valueSource);
                    for (int i = 0; i < 36; i++) {
                        Config.recordValues[i] = valueIn.readInt();
                    }
                    byte recordBytes[] = recordstore.getRecord(2);
                    Config.firstRecordText = decodeString(recordBytes);
                    recordBytes = recordstore.getRecord(3);
                    Config.secondRecordText = decodeString(recordBytes);
                    recordBytes = recordstore.getRecord(4);
                    ByteArrayInputStream checksumSource = new ByteArrayInputStream(recordBytes);
                    DataInputStream checksumIn = new DataInputStream(checksumSource);
                    Config.checksums[0] = checksumIn.readInt();
                } else {
                    recordstore.closeRecordStore();
                    return;
                }
            }
            recordstore.closeRecordStore();
            return;
        } catch (Exception exception) {
            Config.childCount = true;
        }
    }

    /**
     * Opens or creates the store for one slot; for example, openSlot(2) opens "slot2".
     */
    public static RecordStore openSlot(int i) throws RecordStoreException {
        return RecordStore.openRecordStore(new StringBuffer().append("slot").append(i).toString(), true);
    }

    /**
     * Adds 41 empty records, giving a new store the ids 1 to 41 that the save methods later
     * overwrite with setRecord. The highest of them is 33 + i in saveLevel, so i can go up to 8. A
     * failed add is ignored, and later setRecord calls then fail on the missing ids.
     */
    public static void createEmptyRecords(RecordStore recordstore) {
        try {
            for (int i = 0; i < 41; i++)
                recordstore.addRecord(null, 0, 0);

        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Writes the slot header and the settings records: record 1 is the current stage, 2 is
     * scrollY, 3 is chapter, 4 is the first 4 slotFlags bytes, 5 is slotMode, 6 holds four stage
     * ints, and 7 is the save time. Records 8 to 12 hold the totals and one column of bytes taken
     * from each of four Config tables. Values in the single-byte records are truncated to a byte.
     */
    public static void saveSettings(RecordStore recordstore) throws RecordStoreException {
        byte header[] = new byte[9];
        header[0] = (byte) Config.currentStage;
        long time = System.currentTimeMillis();
        // The time is stored least-significant byte first. header[1] gets bits 0 to 7 and the loop
        // fills header[2] to header[7] with bits 8 to 55, so header[8] stays 0.
        header[1] = (byte) (time & 255L);
        for (int i = 1; i < 7; i++)
            header[i + 1] = (byte) ((time >> i * 8) & 255L);

        recordstore.setRecord(1, header, 0, 1);
        // Writes header[1..8] as record 7 before header[0] is reused for the one-byte records
        // below.
        recordstore.setRecord(7, header, 1, 8);
        header[0] = (byte) Config.scrollY;
        recordstore.setRecord(2, header, 0, 1);
        header[0] = (byte) Config.chapter;
        recordstore.setRecord(3, header, 0, 1);
        recordstore.setRecord(4, Config.slotFlags, 0, 4);
        header[0] = (byte) Config.slotMode;
        recordstore.setRecord(5, header, 0, 1);
        ByteArrayOutputStream stageBuffer = new ByteArrayOutputStream();
        DataOutputStream stageOut = new DataOutputStream(stageBuffer);
        try {
            stageOut.writeInt((Config.eventEnabled ? 1 : 0));
            stageOut.writeInt(Config.stageProgress);
            stageOut.writeInt(Config.stageTarget);
            stageOut.writeInt(Config.stageBonus);
        } catch (IOException ex) {
        }
        byte stageBytes[] = stageBuffer.toByteArray();
        // Four ints at 4 bytes each make the 16 bytes written here; an IOException above would
        // leave fewer bytes.
        recordstore.setRecord(6, stageBytes, 0, 16);
        ByteArrayOutputStream totalsBuffer = new ByteArrayOutputStream();
        DataOutputStream totalsOut = new DataOutputStream(totalsBuffer);
        try {
            totalsOut.writeInt(Config.totalGold);
            totalsOut.writeInt(Config.totalFood);
            totalsOut.writeInt(Config.playTime);
        } catch (IOException ex) {
        }
        byte totalsBytes[] = totalsBuffer.toByteArray();
        recordstore.setRecord(8, totalsBytes, 0, 12);
        // Keeps one byte from every 6-byte row: element 0 of each row. For example, a 60-byte
        // mapName gives 10 bytes. restoreSettings writes them back to the same positions.
        byte mapBytes[] = new byte[Config.mapName.length / 6];
        for (int j = 0; j < mapBytes.length; j++)
            mapBytes[j] = Config.mapName[j * 6];

        recordstore.setRecord(9, mapBytes, 0, mapBytes.length);
        // Keeps byte 3 of every 4-byte row of defaultSpeed.
        byte speedBytes[] = new byte[Config.defaultSpeed.length / 4];
        for (int j1 = 0; j1 < speedBytes.length; j1++)
            speedBytes[j1] = Config.defaultSpeed[j1 * 4 + 3];

        recordstore.setRecord(10, speedBytes, 0, speedBytes.length);
        // Keeps byte 4 of every 6-byte row of baseWidth.
        byte widthBytes[] = new byte[Config.baseWidth.length / 6];
        for (int k1 = 0; k1 < widthBytes.length; k1++)
            widthBytes[k1] = Config.baseWidth[k1 * 6 + 4];

        recordstore.setRecord(11, widthBytes, 0, widthBytes.length);
        // Keeps byte 6, the last byte, of every 7-byte row of extraTable.
        byte extraBytes[] = new byte[Config.extraTable.length / 7];
        for (int l1 = 0; l1 < extraBytes.length; l1++)
            extraBytes[l1] = Config.extraTable[l1 * 7 + 6];

        recordstore.setRecord(12, extraBytes, 0, extraBytes.length);
    }

    /**
     * Saves the three slot units into record 13 as 16 bytes each, in slots order. Their children
     * go into record 14. Each field is cast to a byte, so a value only survives the round trip
     * through loadUnits if it is within -128..127.
     */
    public static void saveUnits(RecordStore recordstore) throws RecordStoreException {
        Widget[] units = slots;
        for (int j = 0; j < 3; j++) {
            Widget unit = getUnit(j);
            // Units 0 to 2 that are enabled are first copied into slots at the position given by
            // their capacity.
            if (unit != null && unit.enabled) {
                units[unit.capacity] = unit;
            }
        }

        int childTotal = 0;
        // 16 bytes per slot unit
        byte unitData[] = new byte[48];
        for (int j1 = 0; j1 < 3; j1++) {
            Widget unit = units[j1];
            unitData[j1 * 16 + 0] = (byte) unit.capacity;
            unitData[j1 * 16 + 1] = (byte) unit.armor;
            unitData[j1 * 16 + 2] = (byte) unit.charHeight;
            unitData[j1 * 16 + 3] = (byte) unit.posX;
            unitData[j1 * 16 + 4] = (byte) unit.posY;
            unitData[j1 * 16 + 5] = (byte) unit.heading;
            unitData[j1 * 16 + 6] = (byte) unit.kind;
            unitData[j1 * 16 + 7] = (byte) (unit.compressed ? 1 : 0);
            unitData[j1 * 16 + 8] = (byte) (unit.active ? 1 : 0);
            unitData[j1 * 16 + 9] = (byte) unit.colour;
            unitData[j1 * 16 + 10] = (byte) unit.skillB;
            unitData[j1 * 16 + 11] = (byte) unit.armorId;
            unitData[j1 * 16 + 12] = (byte) unit.armorCount;
            unitData[j1 * 16 + 13] = (byte) unit.defense;
            unitData[j1 * 16 + 14] = (byte) unit.charWidth;
            unitData[j1 * 16 + 15] = (byte) unit.level;
            // Children are counted while packing so that record 14 can be sized exactly; a null
            // children2 counts as zero here.
            if (units[j1].children2 != null)
                childTotal += units[j1].children2.size();
        }

        recordstore.setRecord(13, unitData, 0, unitData.length);
        // per slot: one count byte, then 3 bytes per child
        int childDataSize = childTotal * 3 + 3;
        int pos = 0;
        byte shortBytes[] = new byte[2];
        byte childData[] = new byte[childDataSize];
        for (int i2 = 0; i2 < 3; i2++) {
            Widget unit = units[i2];
            // The count is written as a signed byte, so loadUnits can only read back counts up to
            // 127.
            int size = (unit.children2).size();
            childData[pos] = (byte) size;
            pos++;
            for (int k = 0; k < size; k++) {
                Widget child = (Widget) (unit.children2).elementAt(k);
                childData[pos] = (byte) child.capacity;
                pos++;
                splitShort(shortBytes, (short) child.count);
                childData[pos] = shortBytes[0];
                pos++;
                childData[pos] = shortBytes[1];
                pos++;
            }

        }

        recordstore.setRecord(14, childData, 0, childData.length);
    }

    /**
     * Saves the units that are not enabled and whose state is 0 into record 15 + i (12 bytes
     * each), the cache into record 24 + i (5 bytes each), and map objects into record 33 + i (4
     * bytes each). The three id ranges are 9 apart, so slot index i must stay within 0..8.
     */
    public static void saveLevel(RecordStore recordstore, int i) throws RecordStoreException {
        int readyCount = countReadyUnits();
        // The buffer is sized from countReadyUnits, which must count exactly the units this loop
        // selects, or the offsets run past the buffer or leave zero bytes at the end.
        byte unitData[] = new byte[readyCount * 12];
        int written = 0;
        for (int j1 = 0; j1 < getUnitCount(); j1++)
            if (!isEnabled(j1) & (getState(j1) == 0)) {
                Widget unit = getUnit(j1);
                unitData[written * 12 + 0] = (byte) unit.capacity;
                unitData[written * 12 + 1] = (byte) unit.armor;
                unitData[written * 12 + 2] = (byte) unit.posX;
                unitData[written * 12 + 3] = (byte) unit.posY;
                unitData[written * 12 + 4] = (byte) unit.heading;
                unitData[written * 12 + 5] = (byte) unit.atkBonus;
                unitData[written * 12 + 6] = (byte) unit.defBonus;
                unitData[written * 12 + 7] = (byte) unit.drawY;
                unitData[written * 12 + 8] = (byte) unit.colour;
                unitData[written * 12 + 9] = (byte) unit.skillB;
                unitData[written * 12 + 10] = (byte) unit.armorId;
                unitData[written * 12 + 11] = (byte) unit.armorCount;
                written++;
            }

        recordstore.setRecord(15 + i, unitData, 0, unitData.length);
        // The 5-byte order is level, armor, width, capacity, count, which loadLevel reads back by
        // the same offsets.
        byte cacheData[] = new byte[cache.size() * 5];
        for (int k1 = 0; k1 < cache.size(); k1++) {
            cacheData[k1 * 5 + 0] = (byte) getCachedLevel(k1);
            cacheData[k1 * 5 + 1] = (byte) getCachedArmor(k1);
            cacheData[k1 * 5 + 2] = (byte) getCachedWidth(k1);
            cacheData[k1 * 5 + 3] = (byte) getCachedCapacity(k1);
            cacheData[k1 * 5 + 4] = (byte) getCachedCount(k1);
        }

        recordstore.setRecord(24 + i, cacheData, 0, cacheData.length);
        int objectCount = 0;
        // x, y, type, state for each stored map object
        byte objectData[] = new byte[120];
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int index;
                // Layer 1 is checked only for type 5 and layer 2 only for type 6; an object is
                // recorded as x, y, type and its current state.
                if ((index = objectAt(x, y, 1)) >= 0 && objectType(index) == 5) {
                    objectData[objectCount * 4 + 0] = (byte) x;
                    objectData[objectCount * 4 + 1] = (byte) y;
                    objectData[objectCount * 4 + 2] = 5;
                    objectData[objectCount * 4 + 3] = (byte) objectState(index);
                    objectCount++;
                }
                if ((index = objectAt(x, y, 2)) >= 0 && objectType(index) == 6) {
                    objectData[objectCount * 4 + 0] = (byte) x;
                    objectData[objectCount * 4 + 1] = (byte) y;
                    objectData[objectCount * 4 + 2] = 6;
                    objectData[objectCount * 4 + 3] = (byte) objectState(index);
                    objectCount++;
                }
            }

        }

        // Only the filled part is written, so the record size divided by 4 gives the object count
        // on load.
        recordstore.setRecord(33 + i, objectData, 0, objectCount * 4);
    }

    /**
     * Reverses saveSettings for records 2 to 6 and 8 to 12, writing the saved bytes back into the
     * same table positions. Record 1 (stage) and record 7 (time) are not read here. The
     * destination arrays must have the same lengths as when the records were saved, because the
     * buffers are sized from them.
     */
    public static void restoreSettings(RecordStore recordstore) throws RecordStoreException {
        byte mapBytes[] = new byte[Config.mapName.length / 6];
        recordstore.getRecord(9, mapBytes, 0);
        for (int j = 0; j < mapBytes.length; j++)
            Config.mapName[j * 6] = mapBytes[j];

        byte speedBytes[] = new byte[Config.defaultSpeed.length / 4];
        recordstore.getRecord(10, speedBytes, 0);
        for (int i1 = 0; i1 < speedBytes.length; i1++)
            Config.defaultSpeed[i1 * 4 + 3] = speedBytes[i1];

        byte widthBytes[] = new byte[Config.baseWidth.length / 6];
        recordstore.getRecord(11, widthBytes, 0);
        for (int j1 = 0; j1 < widthBytes.length; j1++)
            Config.baseWidth[j1 * 6 + 4] = widthBytes[j1];

        byte extraBytes[] = new byte[Config.extraTable.length / 7];
        recordstore.getRecord(12, extraBytes, 0);
        for (int k1 = 0; k1 < extraBytes.length; k1++)
            Config.extraTable[k1 * 7 + 6] = extraBytes[k1];

        byte single[] = new byte[1];
        recordstore.getRecord(2, single, 0);
        Config.scrollY = single[0];
        recordstore.getRecord(3, single, 0);
        Config.chapter = single[0];
        recordstore.getRecord(4, Config.slotFlags, 0);
        recordstore.getRecord(5, single, 0);
        Config.slotMode = single[0];
        // slotMode is both stored and passed to applySlotMode, so the restored mode also takes
        // effect.
        Config.applySlotMode(single[0]);
        byte stageBytes[] = recordstore.getRecord(6);
        ByteArrayInputStream stageSource = new ByteArrayInputStream(stageBytes);
        DataInputStream stageIn = new DataInputStream(stageSource);
        try {
            // Only the value 1 turns eventEnabled on; an IOException from a short record leaves
            // the remaining fields unchanged.
            Config.eventEnabled = stageIn.readInt() == 1;
            Config.stageProgress = stageIn.readInt();
            Config.stageTarget = stageIn.readInt();
            Config.stageBonus = stageIn.readInt();
        } catch (IOException ex) {
        }
        byte totalsBytes[] = recordstore.getRecord(8);
        ByteArrayInputStream totalsSource = new ByteArrayInputStream(totalsBytes);
        DataInputStream totalsIn = new DataInputStream(totalsSource);
        try {
            Config.totalGold = totalsIn.readInt();
            Config.totalFood = totalsIn.readInt();
            Config.playTime = totalsIn.readInt();
        } catch (IOException ex) {
        }
    }

    /**
     * Fills the existing three slot units in place from record 13, using the same 16-byte layout
     * as saveUnits. Their child lists are rebuilt from record 14. Bytes are read as signed values,
     * so any field saved above 127 comes back negative.
     */
    public static void loadUnits(RecordStore recordstore) throws RecordStoreException {
        new Widget(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        Widget[] units = slots;
        byte unitData[] = new byte[48];
        recordstore.getRecord(13, unitData, 0);
        for (int j = 0; j < 3; j++) {
            Widget unit = units[j];
            unit.capacity = unitData[j * 16 + 0];
            unit.armor = unitData[j * 16 + 1];
            unit.charHeight = unitData[j * 16 + 2];
            unit.posX = unitData[j * 16 + 3];
            unit.posY = unitData[j * 16 + 4];
            unit.heading = unitData[j * 16 + 5];
            unit.kind = unitData[j * 16 + 6];
            unit.compressed = unitData[j * 16 + 7] == 1;
            unit.active = unitData[j * 16 + 8] == 1;
            unit.colour = unitData[j * 16 + 9];
            unit.skillB = unitData[j * 16 + 10];
            unit.armorId = unitData[j * 16 + 11];
            unit.armorCount = unitData[j * 16 + 12];
            unit.defense = unitData[j * 16 + 13];
            unit.charWidth = unitData[j * 16 + 14];
            unit.level = unitData[j * 16 + 15];
            units[j] = unit;
            // Each restored unit is placed again at its posX and posY position.
            updateUnitAt(unit.posX, unit.posY, true);
        }

        // Record 14 has a variable length, so the buffer is sized from the stored record.
        byte childData[] = new byte[recordstore.getRecordSize(14)];
        recordstore.getRecord(14, childData, 0);
        int pos = 0;
        for (int k3 = 0; k3 < 3; k3++) {
            Widget unit = units[k3];
            byte childCount = childData[pos];
            // Existing children are dropped before reading, so a load replaces the list and does
            // not append to it.
            unit.children2.removeAllElements();
            pos++;
            for (int i = 0; i < childCount; i++) {
                Widget child = new Widget(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                child.capacity = childData[pos];
                pos++;
                byte shortBytes[] = new byte[2];
                shortBytes[0] = childData[pos];
                pos++;
                shortBytes[1] = childData[pos];
                pos++;
                // The two bytes are recombined with joinBytes, the counterpart of the splitShort
                // call in saveUnits.
                child.count = joinBytes(shortBytes[0], shortBytes[1]);
                unit.children2.addElement(child);
            }

        }

    }

    /**
     * Rebuilds level i from records 15 + i, 24 + i and 33 + i. It first starts a new cache and
     * calls initUnitList, so earlier level state is replaced. An empty record skips its part, and
     * any trailing bytes that do not make a full entry are ignored by the integer division.
     */
    public static void loadLevel(RecordStore recordstore, int i1) throws Exception {
        int size = 0;
        cache = new Vector();
        initUnitList();
        if ((size = recordstore.getRecordSize(15 + i1)) > 0) {
            byte unitData[] = new byte[size];
            recordstore.getRecord(15 + i1, unitData, 0);
            for (int i = 0; i < size / 12; i++) {
                Widget unit = new Widget(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                unit.children2 = null;
                // Each 12-byte entry uses saveLevel's order; bytes 2 to 4 go to setPlacement and
                // bytes 5 to 7 go to setBonuses.
                setCapacity(unit, (unitData[i * 12 + 0]));
                unit.armor = unitData[i * 12 + 1];
                setPlacement(unit, unitData[i * 12 + 2], unitData[i * 12 + 3], unitData[i * 12 + 4]);
                setBonuses(unit, unitData[i * 12 + 5], unitData[i * 12 + 6], unitData[i * 12 + 7]);
                setColourAndSkill(unit, unitData[i * 12 + 8], unitData[i * 12 + 9]);
                unit.armorId = unitData[i * 12 + 10];
                unit.armorCount = unitData[i * 12 + 11];
                Assets.load(unit.count);
                addUnit(unit);
            }

        }
        if ((size = recordstore.getRecordSize(24 + i1)) > 0) {
            byte cacheData[] = new byte[size];
            recordstore.getRecord(24 + i1, cacheData, 0);
            for (int j = 0; j < size / 5; j++) {
                Widget entry = new Widget(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                entry.capacity = cacheData[j * 5 + 3];
                entry.count = cacheData[j * 5 + 4];
                entry.level = cacheData[j * 5 + 0];
                entry.armor = cacheData[j * 5 + 1];
                entry.charWidth = cacheData[j * 5 + 2];
                cache.addElement(entry);
            }

            // Each cache entry is then placed by its level and armor values.
            for (int j1 = 0; j1 < cache.size(); j1++)
                updateCacheAt(getCachedLevel(j1), getCachedArmor(j1), true);

        }
        if ((size = recordstore.getRecordSize(33 + i1)) > 0) {
            byte objectData[] = new byte[size];
            recordstore.getRecord(33 + i1, objectData, 0);
            // restore map objects whose stored state differs from the current one
            for (int k = 0; k < size / 4; k++)
                if (objectData[k * 4 + 2] == 5) {
                    if (objectState(objectAt((objectData[k * 4 + 0]), (objectData[k * 4 + 1]), 1)) != (objectData[k * 4 + 3]))
                        setObjectAt((objectData[k * 4 + 0]), (objectData[k * 4 + 1]), 1, alternateObject(objectAt(
                                (objectData[k * 4 + 0]), (objectData[k * 4 + 1]), 1)));
                } else if (objectState(objectAt((objectData[k * 4 + 0]), (objectData[k * 4 + 1]), 2)) != (objectData[k * 4 + 3]))
                    setObjectAt((objectData[k * 4 + 0]), (objectData[k * 4 + 1]), 2, alternateObject(objectAt(
                            (objectData[k * 4 + 0]), (objectData[k * 4 + 1]), 2)));

        }
    }

    /**
     * Leaves every field at its default value: zero, false or null.
     */
    public Widget(int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10, int i11, int i12,
            int i13, int i14) {
    }

    /**
     * Delegates to init so that an existing instance can be set up again with the same four
     * values.
     */
    public Widget(int capacity, int count, int level, Object lock2) {
        init(capacity, count, level, lock2);
    }

    public void init(int capacity, int count, int level, Object lock2) {
        this.capacity = capacity;
        this.count = count;
        this.level = level;
        this.lock2 = lock2;
    }

    /**
     * Sets capacity to 4, or to 6 when compressed is true, and keeps the image and pixel data
     * passed in.
     */
    public Widget(Image image, short[] pixelData, boolean compressed) {
        this.image = null;
        this.pixelData = null;
        capacity = 4;
        this.compressed = compressed;
        if (this.compressed) {
            capacity += 2;
        }
        this.image = image;
        this.pixelData = pixelData;
    }

}
