/**
 * Static game data tables. Each spec entry holds one level as
 * { row of 18 values, bonuses, extra data }.
 */
public final class LevelTable {

    /**
     * Four masks shared as the extra data of every level in groups 0 and 2; getEntryData hands
     * this same array back to callers for those levels rather than a copy.
     */
    private static final int[] flagMasks;
    /**
     * Shared in the same way as the extra data of the three levels of group 4.
     */
    private static final int[] extraFlagMasks;
    /**
     * Part 1 can be null (group 0, level 0), and part 2 is absent in groups 1, 3 and 13 to 16, so
     * an entry has two or three parts. Only getEntryData checks the length before reading part 2.
     * Every row holds 18 values, which are read by position through getSpecValue.
     */
    private static final int[][][][] specTable;

    public static final int[][] bonusTable;

    /**
     * Five rows of seven values, reached only by index through getGroupValue; its row count is
     * independent of specTable's twenty groups.
     */
    private static int[][] groupTable;

    /**
     * Ascending limits whose last entry is Integer.MAX_VALUE, so no int is greater than every
     * entry.
     */
    public static final int[] thresholds;

    public static final int[] defaultMasks;

    static {
        flagMasks = new int[]{
            0x80000000, 0xF0000000, 0x21000000, 0xF0000000
        };

        extraFlagMasks = new int[]{
            0x400000C8, 0x51000000
        };

        int[] val1 = {0xF0000000, 0xF0000000, 0x07000000};

        defaultMasks = new int[]{
            0x90000000, 0x91000000
        };

        // spec table: indexed by group, then level; each level is {row, bonuses, extra data}
        specTable = new int[][][][]{
            new int[][][]{
                {
                    new int[]{25, 7, -1, -1, 0, 1, 2, 0, 2000, 14, 3, 3, 0x22221111, 47, 0, 4, -1, -1},
                    null,
                    flagMasks
                },
                {
                    new int[]{25, 7, -1, -1, 0, 1, 3, 0, 4000, 14, 3, 3, 0x22221111, 48, 0, 5, -1, -1},
                    new int[]{200},
                    flagMasks
                },
                {
                    new int[]{25, 7, -1, -1, 0, 1, 3, 0, 7000, 14, 3, 3, 0x22221111, 49, 0, 6, -1, -1},
                    new int[]{200},
                    flagMasks
                }
            },
            new int[][][]{
                {
                    new int[]{29, 0x01000001, 52, -1, 0, 256, 0, 0, 12, 0, 2, 2, 0, 58, 0, 0, -1, -1},
                    new int[]{65636}
                },
                {
                    new int[]{30, 0x01000001, 52, -1, 0, 256, 0, 0, 20, 0, 2, 2, 0, 59, 0, 0, -1, -1},
                    new int[]{65636}
                },
                {
                    new int[]{31, 0x01000001, 52, -1, 0, 256, 0, 0, 30, 0, 2, 2, 0, 60, 0, 0, -1, -1},
                    new int[]{65736, 131172}
                },
                {
                    new int[]{32, 0x01000001, 52, -1, 0, 256, 0, 0, 40, 0, 2, 2, 0, 61, 0, 0, -1, -1},
                    new int[]{65836, 131272, 196708}
                },
                {
                    new int[]{33, 0x01000001, 52, -1, 0, 256, 0, 0, 50, 0, 2, 2, 0, 62, 0, 0, -1, -1},
                    new int[]{65936, 131372, 196808}
                }
            },
            new int[][][]{
                {
                    new int[]{23, 3, 51, -1, 0, 10, 2, 10, 500, 0, 4, 4, 0, 67, 0, 4, 8, -1},
                    new int[]{200, 66136},
                    flagMasks
                },
                {
                    new int[]{23, 3, 51, -1, 0, 10, 3, 15, 1000, 0, 4, 4, 0, 68, 0, 4, 8, -1},
                    new int[]{100},
                    flagMasks
                },
                {
                    new int[]{23, 3, 51, -1, 0, 10, 3, 20, 1500, 0, 4, 4, 0, 69, 0, 6, 8, -1},
                    new int[]{100},
                    flagMasks
                }
            },
            new int[][][]{
                {
                    new int[]{34, 1, 50, -1, 0, 2, 1, 20, 1, 0, 3, 3, 0x000F0000, 73, 0, 4, 9, -1},
                    new int[]{600, 66736, 131372}
                },
                {
                    new int[]{34, 1, -1, -1, 0, 2, 1, 30, 2, 0, 3, 3, 0x000F0000, 74, 0, 5, 9, -1},
                    new int[]{300}
                },
                {
                    new int[]{34, 1, -1, -1, 0, 2, 1, 40, 3, 0, 3, 3, 0x000F0000, 75, 0, 6, 9, -1},
                    new int[]{300}
                }
            },
            new int[][][]{
                {
                    new int[]{11, 1, 49, -1, 0, 5, 1, 100, 0, 0, 3, 3, 0, 70, 0, 4, 10, -1},
                    new int[]{400, 66536, 131272, 196808},
                    extraFlagMasks
                },
                {
                    new int[]{11, 1, -1, -1, 0, 5, 1, 150, 0, 0, 3, 3, 0, 71, 0, 5, 10, -1},
                    new int[]{200},
                    extraFlagMasks
                },
                {
                    new int[]{11, 1, -1, -1, 0, 5, 1, 200, 0, 0, 3, 3, 0, 72, 0, 6, 10, -1},
                    new int[]{200},
                    extraFlagMasks
                }
            },
            new int[][][]{
                {
                    new int[]{22, 33554433, 2, -1, 0, 10, 1, 4, 500, 1, 2, 2, 0, 50, 37, 0, -1, 11},
                    new int[]{100},
                    new int[]{65636, -218103803, 67108864, 1090519110, 536936548, -268435456}
                }
            },
            new int[][][]{
                {
                    new int[]{26, 33816577, 1, -1, 0, 10, 1, 12, 500, 0, 2, 2, 0, 51, 0, 0, -1, 12},
                    new int[]{150, 66036},
                    new int[]{131172, 50331648, 1073742004, 537002084, -268435456}
                }
            },
            new int[][][]{
                {
                    new int[]{24, 33816577, 0, -1, 0, 10, 1, 18, 500, 0, 2, 2, 0, 52, 0, 0, -1, 12},
                    new int[]{600, 66036, 131572},
                    new int[]{196708, 50331648, 1073742044, 537067620, -268435456}
                }
            },
            new int[][][]{
                {
                    new int[]{18, 33554433, 3, -1, 0, 10, 1, 8, 500, 1, 2, 2, 0, 53, 33, 0, 14, -1},
                    new int[]{120, 65936},
                    new int[]{262244, 67108864, -1509949435, 1073741834, -1526726647, 1090519080, -234618780, 1090519080, 570687588, -268435456}
                }
            },
            new int[][][]{
                {
                    new int[]{15, 33554433, 4, -1, 0, 10, 1, 12, 500, 1, 2, 2, 0, 54, 38, 0, 13, -1},
                    new int[]{150, 65936},
                    new int[]{327780, 67108864, -1509949435, -268435406, -1526726647, 1090519085, -234553244, 1090519085, 570753124, -268435456}
                }
            },
            new int[][][]{
                {
                    new int[]{20, 33554433, 16, -1, 0, 10, 1, 24, 500, 1, 2, 2, 0, 55, 34, 0, 14, -1},
                    new int[]{200, 65936, 131272},
                    new int[]{393316, 67108864, -1509949435, 1073741834, -1526726647, 1090519090, -234487708, 1090519090, 570818660, -268435456}
                }
            },
            new int[][][]{
                {
                    new int[]{35, 33554433, 17, -1, 0, 10, 1, 36, 500, 1, 2, 2, 0, 56, 35, 0, 14, -1},
                    new int[]{300, 65936, 131672, 196808},
                    new int[]{458852, 67108864, -1509949435, 1073741834, -1526726647, 1090519095, -234422172, 1090519095, 570884196, -268435456}
                }
            },
            new int[][][]{
                {
                    new int[]{16, 33554433, 18, -1, 0, 10, 1, 48, 500, 1, 2, 2, 0, 57, 36, 0, 14, -1},
                    new int[]{500, 66036, 131872, 197008},
                    new int[]{524388, 67108864, -1509949435, 1073741834, -1526726647, 1090519100, -234356636, 1090519100, 570949732, -268435456}
                }
            },
            new int[][][]{
                {
                    new int[]{14, 50331649, 19, 6, 0, 10, 0, 8, 0, 6, 2, 2, 0, 63, 0, 0, 15, -1},
                    new int[]{150, 66036}
                }
            },
            new int[][][]{
                {
                    new int[]{36, 50331649, 20, 19, 0, 10, 0, 16, 0, 8, 3, 3, 0, 64, 0, 0, 16, -1},
                    new int[]{500, 65936, 131672}
                }
            },
            new int[][][]{
                {
                    new int[]{12, 50331649, 32, 7, 0, 10, 0, 28, 0, 10, 3, 3, 0, 65, 0, 0, 17, -1},
                    new int[]{1200, 66136, 132072, 196908}
                }
            },
            new int[][][]{
                {
                    new int[]{37, 50331649, 33, 23, 0, 10, 0, 48, 0, 12, 3, 3, 0, 66, 0, 0, 18, -1},
                    new int[]{1600, 66136, 132972, 197108}
                }
            },
            new int[][][]{
                {
                    new int[]{19, 67108865, 35, -1, 0, 1, 1, 15, 0, 0, 2, 2, 0, 76, 0, 0, 19, -1},
                    new int[]{150, 66036, 131372},
                    new int[]{1879048193, 1895825408}
                }
            },
            new int[][][]{
                {
                    new int[]{27, 67108865, 36, -1, 0, 1, 1, 30, 0, 0, 2, 2, 0, 77, 0, 0, 20, -1},
                    new int[]{400, 66036, 131472, 196808},
                    new int[]{1879048194, 1895825408}
                }
            },
            new int[][][]{
                {
                    new int[]{21, 67108865, 48, -1, 0, 1, 1, 40, 0, 0, 2, 2, 0, 78, 0, 0, 21, -1},
                    new int[]{700, 66036, 131872, 197008},
                    new int[]{1879048195, 1895825408}
                }
            }
        };

        bonusTable = new int[][]{
            {200, 66036},
            {500, 66536, 197108}
        };

        groupTable = new int[][]{
            {46, 0, 16, 0, 0x2000, 0, 35},
            {47, 1, 48, 0x2000, 0x6000, 2, 48},
            {48, 2, 112, 0x6000, 0xE000, 6, 60},
            {49, 3, 240, 0xE000, 0x1C000, 14, 75},
            {50, 4, 496, 0x1E000, 0x18000, 14, 90}
        };

        thresholds = new int[]{200, 400, 800, 1300, 2000, Integer.MAX_VALUE};

        int[] val2 = {2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24};
        int[] val3 = {30, 20, 10};
        int[] val4 = {0, 1, 2};
        int[] val5 = {100, 150, 200};
        int[] val6 = {100, 125, 150};
    }

    /**
     * Returns the number of first-level entries of specTable. That is the twenty groups, not the
     * levels inside one group, which getMaxLevel gives. hasAnyFlag uses the same length to bound
     * its scan.
     */
    public static int getLevelCount() {
        return specTable.length;
    }

    /**
     * Reads one position of a level's row with no bounds checks: a group, level or index outside
     * the table (index runs 0 to 17) throws ArrayIndexOutOfBoundsException.
     */
    public static int getSpecValue(int group, int level, int index) {
        return specTable[group][level][0][index];
    }

    /**
     * Tests only bit 1 of row value 1. Groups 0 (value 7) and 2 (value 3) give true, while rows
     * holding 1 or 0x01000001 give false.
     */
    public static boolean isOneShot(int group, int level) {
        return (getSpecValue(group, level, 1) & 2) != 0;
    }

    /**
     * Returns -1 both when the level has no part 2 and when the first extra value has any bit set
     * in its top byte. That covers flagMasks, extraFlagMasks and groups 17 to 19, so in the data
     * shown only groups 5 to 12 reach ResourceManager.groupMask.
     */
    public static int getTechId(int group, int level) {
        int[] entry = getEntryData(group, level);
        if (entry == null) return -1;
        int id = entry[0];
        if ((id & 0xFF000000) != 0) {
            return -1;
        }
        return ResourceManager.groupMask(id) >> 16;
    }

    public static int getGroupCount() {
        return groupTable.length;
    }

    /**
     * Indexes groupTable directly and throws for a group outside 0 to 4 or an index outside 0 to
     * 6.
     */
    public static int getGroupValue(int group, int index) {
        return groupTable[group][index];
    }

    // unlock bit helpers
    public static final void setUnlockBit(int bit) {
        // 1 << bit is an int shift, so Java uses only the low five bits of bit: bits 0 to 31 are
        // distinct, and bit 32 sets bit 0 again.
        GameWorld.step |= (1 << bit);
    }

    /**
     * Reads the bits setUnlockBit sets in GameWorld.step; getLevelBonuses checks bits 0 and 1, and
     * ProductionJob checks bit 3.
     */
    public static final boolean isUnlockBit(int bit) {
        return (GameWorld.step & (1 << bit)) != 0;
    }

    /**
     * Returns part 2 only when level lies below the group's level count and the entry has three
     * parts; otherwise it returns null, which getTechId turns into -1. The group is not checked,
     * and a negative level passes the first test and then throws on the array access.
     */
    public static int[] getEntryData(int group, int level) {
        if (specTable[group].length > level &&
            specTable[group][level].length - 2 > 0) {
            return specTable[group][level][2];
        }
        return null;
    }

    /**
     * Row value 6 of the given level, read without clamping the level.
     */
    public static int getUpkeep(int group, int level) {
        return getSpecValue(group, level, 6);
    }

    /**
     * Index of a group's last level: 0 for the single-level groups 5 to 19, and 4 for group 1.
     */
    public static int getMaxLevel(int group) {
        return specTable[group].length - 1;
    }

    public static int getUpgradeTime(int group, int level) {
        // Clamps level to the group's last level before reading row value 5, so asking past the
        // end gives the top level's value: getUpgradeTime(0, 7) reads level 2 and returns 1.
        // canUnlock uses this value as the limit for the player's counters.
        return specTable[group][Math.min(level, getMaxLevel(group))][0][5];
    }

    public static int[] getLevelBonuses(int group, int level) {
        // Returns an empty array instead of null for levels with no bonuses, such as group 0 level
        // 0, so callers can always loop over the result.
        if (specTable[group][level][1] == null) {
            return new int[0];
        }

        // Works on a fresh copy, so the scaling below never alters part 1 of the table.
        int[] bonuses = new int[specTable[group][level][1].length];
        System.arraycopy(specTable[group][level][1], 0, bonuses, 0, bonuses.length);

        int percent = 100;
        // The top byte of row value 1 picks the discount. Group 1 rows hold 0x01000001 and get 75
        // percent above level 0 once unlock bit 0 is set. Groups 13 to 16 hold 50331649, which is
        // 0x03000001, and get 75 percent once unlock bit 1 is set. Any other top byte keeps 100,
        // and the copy is returned unchanged.
        switch (getSpecValue(group, level, 1) & 0xFF000000) {
            case 0x1000000:
                if (level > 0 && isUnlockBit(0x00)) {
                    percent = 75;
                }
                break;
            case 0x3000000:
                if (isUnlockBit(0x01)) {
                    percent = 75;
                }
                break;
        }

        if (percent != 100) {
            int i = bonuses.length;
            while (--i >= 0) {
                int mask = ResourceManager.groupMask(bonuses[i]);
                int amount = ResourceManager.amountOf(bonuses[i]);
                int scale = ResourceManager.displayScale(mask);
                // Keeps the mask bits and scales only the amount, then rounds down to a multiple
                // of the display scale. Amount 130 at 75 percent with scale 10 gives 9750 / 100 =
                // 97, then 97 / 10 * 10 = 90. Multiplication and division bind tighter than |, so
                // the mask is joined last.
                bonuses[i] = mask | amount * percent / 100 / scale * scale;
            }
        }
        return bonuses;
    }

    // sums up the level-0 bonuses, grouped by resource type
    public static int[] getTotalsByTech(int group, int level) {
        // One slot per value of groupMask >> 16; a bonus whose shifted mask falls outside 0 to 8
        // throws ArrayIndexOutOfBoundsException.
        int[] totals = new int[9];

        for (int i = 0; i <= 0; i++) {
            int[] bonuses = getLevelBonuses(group, i);
            for (int j = 0; j < bonuses.length; j++) {
                totals[ResourceManager.groupMask(bonuses[j]) >> 16] +=
                    ResourceManager.amountOf(bonuses[j]);
            }
        }

        // A first pass counts the types with a positive total so the result array is sized
        // exactly; types that sum to zero or less are left out.
        int nonZero = 0;
        for (int i = 0; i < totals.length; i++) {
            if (totals[i] > 0) nonZero++;
        }

        int[] result = new int[nonZero];
        nonZero = 0;
        for (int i = 0; i < totals.length; i++) {
            if (totals[i] > 0) {
                // Packs the type into the upper bits and the total into the low 16: type 2 with
                // total 300 gives 131372. A total of 65536 or more spills into the type bits.
                result[nonZero++] = i << 16 | totals[i];
            }
        }
        return result;
    }

    public static void setActive() {
        // Until this sets GameWorld.running, hasAnyFlag returns false for any mask.
        GameWorld.running = true;
    }

    public static void setFlagBit(int index, boolean set) {
        // Uses a long shift, so bits 0 to 63 of GameWorld.timer are distinct. Bit n set here is
        // what canUnlock checks for group n, and Requirement reads bits 55 and 56.
        if (set) {
            GameWorld.timer = GameWorld.timer | 1L << index;
        } else {
            GameWorld.timer = GameWorld.timer & ~(1L << index);
        }
    }

    public static boolean isFlagBit(int index) {
        return (GameWorld.timer & (1L << index)) != 0L;
    }

    public static boolean hasAnyFlag(long mask) {
        if (!GameWorld.running) {
            return false;
        }

        // Bit i of the mask stands for group i. The scan shifts the masked bits right one group at
        // a time and stops when none remain or after the last group, so bits 20 and above are
        // never tested. For mask 0b101 with only bit 2 set in the timer, groups 0 and 1 are
        // skipped and the result is canUnlock(2, 0).
        long remaining = mask & GameWorld.timer;
        for (int i = 0; remaining != 0L && i < specTable.length; i++) {
            if ((remaining & 1L) != 0L && canUnlock(i, 0)) {
                return true;
            }
            remaining >>= 1;
        }
        return false;
    }

    public static boolean canUnlock(int group, int step) {
        // Steps outside 0 to 2, or above the group's last level, are refused first, so groups 5 to
        // 19 accept only step 0.
        if (step < 0 || step > 2 || step > getMaxLevel(group)) {
            return false;
        }

        boolean ok;
        // Group 0 passes only at step 0 while the player has no capital. Any other group needs a
        // capital, team 0, and the sum of its three counters below the step's upgrade time.
        switch (group) {
            case 0:
                ok = (GameWorld.getPlayer().capital == null && step == 0);
                break;
            default:
                ok = GameWorld.getPlayer().capital != null &&
                     GameWorld.getPlayer().team == 0 &&
                     GameWorld.getPlayer().counters[group][0] +
                     GameWorld.getPlayer().counters[group][1] +
                     GameWorld.getPlayer().counters[group][2] <
                     getUpgradeTime(group, step);
                break;
        }

        // Both paths also need the group's flag bit in GameWorld.timer, and Prompt.shownMask at
        // least the row's value 4, which is 0 in every row here.
        return Prompt.shownMask >= getSpecValue(group, Math.min(step, getMaxLevel(group)), 4) &&
               isFlagBit(group) && ok;
    }

    public static boolean isSixthState() {
        return GameWorld.levelIndex == 6;
    }

    private LevelTable() {
        // constant class, should never be instantiated
    }
}
