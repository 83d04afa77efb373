/*
 * Persists sound settings and five per-level progress slots in one MIDP record store. Each record
 * is identified by a tag byte at index 0: 79 for settings and 82 for levels. Save methods encode
 * values into a byte array and pass it to writeRecord, which replaces any record with the same
 * tag. Loads go through readRecord. Both open and close the store on every call and locate records
 * with findRecord's scan. Flags are stored as the byte 116 for true and 102 for false; numbers are
 * stored as digit bytes offset by '0'.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveManager {
    /**
     * Reads index 2 of the settings record written by saveSettings. When no settings record
     * exists, or the read fails (readRecord then returns null), sound effects default to on.
     */
    public static final boolean isSfxEnabled() {
        byte[] data = readRecord((byte) 79);
        if (data == null) {
            return true;
        }
        return data[2] == 116;
    }

    public static final PlayerState2[] loadLevels() {
        // Parsing assumes the record has exactly the layout saveLevels writes. The cursor starts
        // at 1 to skip the tag byte.
        byte[] data = readRecord((byte) 82);
        int pos = 1;
        PlayerState2[] levels = new PlayerState2[5];
        for (int i = 0; i < 5; i++) {
            levels[i] = new PlayerState2();
            // With no saved record, every slot is disabled and keeps whatever else the
            // PlayerState2 constructor set.
            if (data == null) {
                levels[i].enabled = false;
            } else {
                levels[i].enabled = data[pos++] == 116;
                levels[i].character = (byte) (data[pos++] - 48);
                // The counts 14, 10 and 7 must match the loops in saveLevels, or every later field
                // is read from the wrong offset.
                for (int j = 0; j < 14; j++) {
                    levels[i].missions[j] = (byte) (data[pos++] - 48);
                }
                for (int j = 0; j < 10; j++) {
                    levels[i].weapons[j] = (byte) (data[pos++] - 48);
                }
                for (int j = 0; j < 7; j++) {
                    levels[i].equipment[j] = (byte) (data[pos++] - 48);
                }
                // Each of the six counters is eight digit bytes, most significant first.
                // Subtracting 48 undoes the + '0' in writeNumber, so the bytes 00001234 rebuild
                // 1234. The counters are read in the order saveLevels writes them: kills,
                // headShots, damageTaken, coins, missionsDone, money.
                int score = 0;
                score = (((data[pos++] - 48) * 10000000) + ((data[pos++] - 48) * 1000000)
                        + ((data[pos++] - 48) * 100000) + ((data[pos++] - 48) * 10000) + ((data[pos++] - 48) * 1000)
                        + ((data[pos++] - 48) * 100) + ((data[pos++] - 48) * 10) + (data[pos++] - 48));
                levels[i].kills = score;

                int lives = 0;
                lives = (((data[pos++] - 48) * 10000000) + ((data[pos++] - 48) * 1000000)
                        + ((data[pos++] - 48) * 100000) + ((data[pos++] - 48) * 10000) + ((data[pos++] - 48) * 1000)
                        + ((data[pos++] - 48) * 100) + ((data[pos++] - 48) * 10) + (data[pos++] - 48));
                levels[i].headShots = lives;

                int bombs = 0;
                bombs = (((data[pos++] - 48) * 10000000) + ((data[pos++] - 48) * 1000000)
                        + ((data[pos++] - 48) * 100000) + ((data[pos++] - 48) * 10000) + ((data[pos++] - 48) * 1000)
                        + ((data[pos++] - 48) * 100) + ((data[pos++] - 48) * 10) + (data[pos++] - 48));
                levels[i].damageTaken = bombs;

                int coins = 0;
                coins = (((data[pos++] - 48) * 10000000) + ((data[pos++] - 48) * 1000000)
                        + ((data[pos++] - 48) * 100000) + ((data[pos++] - 48) * 10000) + ((data[pos++] - 48) * 1000)
                        + ((data[pos++] - 48) * 100) + ((data[pos++] - 48) * 10) + (data[pos++] - 48));
                levels[i].coins = coins;

                int timer = 0;
                timer = (((data[pos++] - 48) * 10000000) + ((data[pos++] - 48) * 1000000)
                        + ((data[pos++] - 48) * 100000) + ((data[pos++] - 48) * 10000) + ((data[pos++] - 48) * 1000)
                        + ((data[pos++] - 48) * 100) + ((data[pos++] - 48) * 10) + (data[pos++] - 48));
                levels[i].missionsDone = timer;

                int health = 0;
                health = (((data[pos++] - 48) * 10000000) + ((data[pos++] - 48) * 1000000)
                        + ((data[pos++] - 48) * 100000) + ((data[pos++] - 48) * 10000) + ((data[pos++] - 48) * 1000)
                        + ((data[pos++] - 48) * 100) + ((data[pos++] - 48) * 10) + (data[pos++] - 48));
                levels[i].money = health;
            }
        }
        return levels;
    }

    /**
     * Layout is tag, music flag, sfx flag. Only the sfx flag is read back here.
     */
    public static final boolean saveSettings(boolean music, boolean sfx) {
        byte[] data = new byte[3];
        data[0] = 79;
        data[1] = music ? (byte) 116 : (byte) 102;
        data[2] = sfx ? (byte) 116 : (byte) 102;
        return writeRecord((byte) 79, data);
    }

    /**
     * Writes the low eight decimal digits of num and returns that width so the caller can advance
     * its cursor. Values from 100,000,000 up lose their leading digits: 123,456,789 is stored as
     * 23456789.
     */
    private static final int writeNumber(byte[] data, int pos, int num) {
        data[pos++] = (byte) (num / 10000000 % 10 + '0');
        data[pos++] = (byte) (num / 1000000 % 10 + '0');
        data[pos++] = (byte) (num / 100000 % 10 + '0');
        data[pos++] = (byte) (num / 10000 % 10 + '0');
        data[pos++] = (byte) (num / 1000 % 10 + '0');
        data[pos++] = (byte) (num / 100 % 10 + '0');
        data[pos++] = (byte) (num / 10 % 10 + '0');
        data[pos++] = (byte) (num % 10 + '0');
        return 8;
    }

    /**
     * Writes nothing and returns false unless exactly five slots are given. The elements
     * themselves are not checked.
     */
    public static final boolean saveLevels(PlayerState2[] data) {
        if (data == null) {
            return false;
        }
        if (5 != data.length) {
            return false;
        }
        byte[] saveData = new byte[406]; // 每关 81 字节 * 5 + 1 = 406
        saveData[0] = 82;
        int pos = 1;
        for (int i = 0; i < 5; i++) {
            saveData[pos++] = data[i].enabled ? (byte) 116 : (byte) 102;
            saveData[pos++] = (byte) (data[i].character + '0');
            for (int j = 0; j < 14; j++) {
                saveData[pos++] = (byte) (data[i].missions[j] + '0');
            }
            for (int j = 0; j < 10; j++) {
                saveData[pos++] = (byte) (data[i].weapons[j] + '0');
            }
            for (int j = 0; j < 7; j++) {
                saveData[pos++] = (byte) (data[i].equipment[j] + '0');
            }
            pos += writeNumber(saveData, pos, data[i].kills);
            pos += writeNumber(saveData, pos, data[i].headShots);
            pos += writeNumber(saveData, pos, data[i].damageTaken);
            pos += writeNumber(saveData, pos, data[i].coins);
            pos += writeNumber(saveData, pos, data[i].missionsDone);
            pos += writeNumber(saveData, pos, data[i].money);
        }
        return writeRecord((byte) 82, saveData);
    }

    /**
     * Opens the store, creating it if absent, and returns the bytes of the first record whose tag
     * matches. Returns null when nothing matches or when an exception was caught and printed.
     */
    private static final byte[] readRecord(byte id) {
        RecordStore rs = null;
        byte[] result = null;
        try {
            rs = RecordStore.openRecordStore("HKCS.rs", true);
            result = (byte[]) findRecord(rs, id, false/* isId */);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The store is closed on both the success and failure paths, so every call leaves it
        // closed.
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The old record is deleted before the new one is added. If addRecord then fails, no record
     * with that tag remains and the method returns false.
     */
    private static boolean writeRecord(byte id, byte[] data) {
        RecordStore rs = null;
        boolean done = false;
        try {
            rs = RecordStore.openRecordStore("HKCS.rs", true);
            Integer rid = (Integer) findRecord(rs, id, true/* isId */);
            if (rid != null) {
                rs.deleteRecord(rid.intValue());
            }
            rs.addRecord(data, 0, data.length);
            done = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return done;
    }

    /**
     * Scans records and stops at the first whose first byte equals rid. Returns its record id as
     * an Integer when isId is true, otherwise its bytes, or null if none match. With no comparator
     * the order is the store's own, so when tags are duplicated, which record is found is not
     * fixed.
     */
    private static Object findRecord(RecordStore rs, byte rid, boolean isId) throws RecordStoreException {
        RecordEnumeration re = rs.enumerateRecords(null/* filter */, null/* comparator */, false/* keepUpdated */);
        Object result = null;
        while (re.hasNextElement() && (result == null)) {
            int id = -1;
            byte[] data = rs.getRecord(id = re.nextRecordId());
            if (data[0] == rid) {
                if (isId) {
                    result = new Integer(id);
                } else {
                    result = data;
                }
            }
        }
        return result;
    }
}
