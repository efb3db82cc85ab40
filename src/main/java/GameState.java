/*
 * Keeps the working copy of one profile slot in static fields: a five-by-three grid, three marks
 * and four part-done flags, plus the slot's saved names. loadState copies the slot picked by slot
 * out of GameData's per-slot arrays, and saveState writes the fields back and calls GameData.save,
 * so slot must be set before either runs. Other methods in this class match and filter the four
 * names and read a date typed into layer 11 sprites. The date path runs readDate, then
 * isValidDate, then computeLevels, which counts the days up to today and turns them into three
 * levels through a lazily loaded sine table. pickMessages uses levels kept in GameData to choose
 * texts, and the rest computes a score from stage, time, swaps and hints and inserts it into a
 * four-entry high-score table.
 */
import java.util.Calendar;

/**
 * All members are static, so every caller shares the single copy of this state.
 */
public final class GameState {

    // ========================= Slot & cursor =========================

    public static int slot;

    /**
     * Row index that moveCursor moves with wrap over 0..4. After resetAll sets it to -1, a forward
     * move gives (-1+1)%5 = 0 and a backward move gives (5-1-1)%5 = 3.
     */
    public static int cursor = 0;

    // ========================= Names =========================

    public static byte[][] savedNames = null;

    // ========================= Pieces =========================

    // Done flags of the profile's four parts, mirrored into GameData.partsDone
    public static byte[] partsDone = new byte[4];

    // ========================= Grid =========================

    public static int[][] grid = new int[5][3];   // -1 marks an empty cell

    // ========================= Slot metadata =========================

    public static byte firstMark  = -1;
    /**
     * For each of the three marks, -1 means unset; hasEntries and updateEnabled test against that
     * value.
     */
    public static byte secondMark = -1;
    public static byte thirdMark  = -1;

    // ========================= UI state =========================

    public static boolean[] enabled = new boolean[GameData.menuSizes[3]];

    // Date today
    public static int currentYear;
    /**
     * One-based, so January is 1, because loadToday adds one to Calendar.MONTH.
     */
    public static int currentMonth;
    public static int currentDay;

    /**
     * Holds the entered date as {day, month, year}. It stays null until loadToday allocates it, so
     * readDate must run before isValidDate or computeLevels.
     */
    public static int[] date = null;

    /**
     * February holds 29 here; isValidDate and computeLevels remove the extra day themselves for
     * non-leap years.
     */
    public static int[] daysInMonth = new int[]{ 31, 29, 31, 30, 31, 30,
                                                 31, 31, 30, 31, 30, 31 };

    /**
     * computeLevels sets this back to null after use, so the next sine call reloads it.
     */
    public static byte[] sineTable;   // lookup table for sine(), loaded lazily

    /**
     * elapsedSeconds, stage, hintCount and swapCount are the inputs of computeScore; score keeps
     * its last result, which isHighScore and addHighScore compare and store.
     */
    public static int elapsedSeconds = 0;
    public static byte stage = 0;
    public static byte hintCount = 0;
    public static int swapCount = 0;
    public static int score = 0;

    // ========================= Names =========================

    public static final byte[][] initNames() {
        // Fills savedNames and a five-row menu list from the same four names, calling
        // GameData.copyOf separately for each; the fifth menu row is text 20.
        GameState.savedNames = new byte[4][];
        byte[][] menuStrings = new byte[5][];
        for (int slot = 0; slot < 4; slot++) {
            GameState.savedNames[slot] = GameData.copyOf(GameData.names[slot]);
            menuStrings[slot] = GameData.copyOf(GameData.names[slot]);
        }
        menuStrings[4] = GameData.text(20);
        return menuStrings;
    }

    /**
     * Part 0 is the grid, and parts 1 to 3 are the first, second and third marks, each cleared
     * here and also in GameData for the current slot. The closing saveState writes every part of
     * the slot, not only this one.
     */
    public static final void resetPart(final int part) {
        switch (part) {
            case 0:
                clearGrid();
                break;
            case 1:
                firstMark = -1;
                GameData.firstMarks[GameState.slot] = -1;
                break;
            case 2:
                secondMark = -1;
                GameData.secondMarks[GameState.slot] = -1;
                break;
            case 3:
                thirdMark = -1;
                GameData.thirdMarks[GameState.slot] = -1;
                break;
            default:
                break;
        }

        // This runs for every argument, so a part outside 0..3 falls through the switch and then
        // fails on partsDone.
        partsDone[part] = 0;
        saveState();
    }

    /**
     * Unlike resetPart, this leaves GameData's mark arrays to saveState, which copies the -1
     * values over at the end.
     */
    public static final void resetAll() {
        clearGrid();
        GameState.secondMark = -1;
        GameState.firstMark = -1;
        GameState.thirdMark = -1;
        GameState.cursor = -1;

        for (int i = 0; i < 4; i++) {
            GameState.partsDone[i] = 0;
        }

        saveState();
    }

    /**
     * Nothing is persisted here; resetPart and resetAll follow it with saveState.
     */
    public static final void clearGrid() {
        // Clearing the grid also clears the done flag of part 0.
        partsDone[0] = 0;
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 3; j++) {
                grid[i][j] = -1;
            }
        }
    }

    /**
     * Each row is reallocated and then filled from the slot's stored bytes, widened to int, so a
     * stored -1 stays -1.
     */
    public static final void loadGrid() {
        for (int i = 0; i < 5; i++) {
            grid[i] = new int[3];
            for (int j = 0; j < 3; j++) {
                grid[i][j] = GameData.grids[slot][i][j];
            }
        }
    }

    /**
     * Narrows each int cell to a byte for GameData.grids, the reverse of loadGrid, and then saves.
     */
    public static final void saveGrid() {
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 3; j++) {
                GameData.grids[slot][i][j] = (byte)grid[i][j];
            }
        }

        GameData.save();
    }

    /**
     * Reads only the slot named by slot; cursor and enabled are left as they are.
     */
    public static final void loadState() {
        for (int i = 0; i < 4; i++) {
            GameState.partsDone[i] = GameData.partsDone[slot][i];
        }

        loadGrid();

        GameState.firstMark  = GameData.firstMarks[slot];
        GameState.secondMark = GameData.secondMarks[slot];
        GameState.thirdMark  = GameData.thirdMarks[slot];
    }

    /**
     * Checks GameData's stored copies, not the live fields, so edits that are not yet saved do not
     * count.
     */
    public static final boolean hasEntries() {
        // immediate "has anything" checks
        if (GameData.firstMarks[GameState.slot] != -1) return true;
        if (GameData.secondMarks[GameState.slot] != -1) return true;
        if (GameData.thirdMarks[GameState.slot] != -1) return true;

        // grid scan
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 3; j++) {
                if (GameData.grids[GameState.slot][i][j] != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds space-separated text from the grid, row by row. Each cell picks a codeTable entry
     * through codeOffsets for its column, and that entry plus row*10 is the text index. Reading a
     * row stops at its first empty cell, and the next row still follows.
     */
    public static final byte[] encodeGrid() {
        byte[] result = GameData.bytes("");

        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 3; col++) {

                // end-of-row marker: first -1 encountered
                if (grid[row][col] == -1) {
                    break;
                }

                // offset into the precomputed encoding table
                int tableOffset = grid[row][col] + GameData.codeOffsets[col];
                int encodedIndex = GameData.codeTable[tableOffset];

                // codes above 148 are written as two tokens, starting from the entry two places back
                if (encodedIndex > 148) {
                    // The pair starts two entries back. After its first token is written,
                    // encodedIndex is increased, so the code below writes the following text
                    // index.
                    tableOffset = grid[row][col] + GameData.codeOffsets[col] - 2;
                    encodedIndex = GameData.codeTable[tableOffset];

                    byte[] token = GameData.text(encodedIndex + row * 10);
                    result = GameData.concat(result, token);
                    result = GameData.concat(result, " ".getBytes());

                    encodedIndex++;
                }

                // A table entry of -1 ends the row just as an empty cell does.
                if (encodedIndex == -1) {
                    break;
                }

                byte[] token = GameData.text(encodedIndex + row * 10);
                result = GameData.concat(result, token);
                result = GameData.concat(result, " ".getBytes());
            }
        }

        // trim trailing separator
        return GameData.subarray(result, 0, result.length - 1);
    }

    /**
     * Mirrors loadState: partsDone, the grid and the marks go into GameData at index slot.
     */
    public static final void saveState() {
        for (int i = 0; i < 4; i++) {
            GameData.partsDone[slot][i] = GameState.partsDone[i];
        }

        saveGrid();

        GameData.firstMarks[GameState.slot] = GameState.firstMark;
        GameData.secondMarks[GameState.slot] = GameState.secondMark;
        GameData.thirdMarks[GameState.slot] = GameState.thirdMark;

        GameData.save();
    }

    /**
     * Moving forward goes one row down, wrapping 4 to 0, but only onto a row whose first cell is
     * empty. Moving backward goes one row up, wrapping 0 to 4, only onto a row whose first cell is
     * filled. A refused backward move also sets GameData.cursorBlocked, while a refused forward
     * move does not.
     */
    public static final boolean moveCursor(boolean forward) {
        int target = 0;

        if (forward) {
            // Forward search (wrap)
            target = (cursor + 1) % 5;
            if (grid[target][0] == -1) {
                cursor = target;
                return true;
            }
            return false;
        }

        // Backward search (wrap)
        target = (5 + cursor - 1) % 5;
        if (grid[target][0] != -1) {
            cursor = target;
            return true;
        }

        GameData.cursorBlocked = true;
        return false;
    }

    /**
     * The first branch never returns row 0, because its loop stops at 1, so an all-empty grid
     * falls through to 0. In the second branch a row is open when its first cell is empty, or when
     * its first cell is not 2 and its third cell is empty; a row starting with 2 counts as done.
     */
    public static final int findActiveRow() {
        // If top row empty, return bottom-most filled row
        if (grid[0][0] == -1) {
            for (int i = 4; i > 0; i--) {
                if (grid[i][0] != -1) {
                    return i;
                }
            }
        } else {
            // Return first partially filled or empty row
            for (int i = 0; i < 5; i++) {
                if (grid[i][0] == -1 ||
                    (grid[i][0] != 2 && grid[i][2] == -1)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Rows whose first cell is 2 are skipped, the same rule findActiveRow uses. enabled has
     * GameData.menuSizes[3] entries, and only the first four are set here.
     */
    public static final void updateEnabled() {
        boolean rowsComplete = true;

        for (int row = 0; row < 5; row++) {
            if (grid[row][0] != 2) {
                for (int col = 0; col < 3; col++) {
                    if (grid[row][col] == -1) {
                        rowsComplete = false;
                        // Leaves only the column loop; once rowsComplete is false, nothing sets it
                        // back to true.
                        break;
                    }
                }
            }
        }

        enabled[0] = rowsComplete;
        enabled[1] = (firstMark  != -1);
        enabled[2] = (secondMark != -1);
        enabled[3] = (thirdMark  != -1);
    }

    // ========================= Names =========================

    public static final void storeName(int slot) {
        // Writes the saved name back into the slot and persists it
        GameData.names[slot] = GameData.copyOf(savedNames[slot]);
        GameData.save();
    }

    /**
     * Decodes both arrays and compares them as strings. The prefix test runs one way: name "AB  "
     * matches other "AB", but name "AB" does not match other "AB  ", since indexOf then returns
     * -1.
     */
    public static final boolean matchesName(byte[] name, byte[] other) {
        String s2 = new String(GameData.decode(other));
        String s1 = new String(GameData.decode(name));

        int length = s1.length();

        // Empty -> always true
        if (s1.trim().length() == 0) {
            return true;
        }

        // Equal strings
        if (s2.equals(s1)) {
            return true;
        }

        // If s2 is a prefix of s1 and the remainder is spaces only
        if (s1.indexOf(s2) == 0) {
            for (int i = s2.length(); i < length; i++) {
                if (s1.charAt(i) != ' ') {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Because matchesName is true for a blank name, a blank targetName is always reported as
     * present.
     */
    public static final boolean containsName(byte[] targetName) {
        for (int i = 0; i < 4; i++) {
            if (matchesName(targetName, GameData.names[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * A slot is skipped when its savedNames entry matches text 33, which is the mark clearName
     * writes, or when that entry is blank. The kept rows are copied from GameData.names, not from
     * savedNames, in slot order, and the result has exactly as many rows as were kept.
     */
    public static final byte[][] getNonEmptyNames() {
        byte[][] filteredNames = new byte[4][];
        int count = 0;

        // First pass: collect non-empty names
        for (int i = 0; i < 4; i++) {
            if (matchesName(savedNames[i], GameData.text(33))) {
                continue;
            }

            filteredNames[count] = new byte[GameData.names[i].length];
            System.arraycopy(GameData.names[i], 0, filteredNames[count], 0, GameData.names[i].length);
            count++;
        }

        // Second pass: compact into exact-sized array
        byte[][] result = new byte[count][];
        for (int j = 0; j < count; j++) {
            result[j] = new byte[filteredNames[j].length];
            System.arraycopy(filteredNames[j], 0, result[j], 0, filteredNames[j].length);
            filteredNames[j] = null; // release the temporary copy
        }

        return result;
    }

    /**
     * targetSlot counts only the slots that getNonEmptyNames keeps, so it is an index into that
     * list, not a slot number. For example, if slot 1 holds the mark, targetSlot 1 clears slot 2.
     * Nothing happens when targetSlot is past the last kept slot.
     */
    public static final void clearName(final int targetSlot) {
        int slotCount = 0;
        byte[] mark = GameData.text(33);
        final int markLen = mark.length;

        for (int i = 0; i < 4; i++) {
            if (matchesName(savedNames[i], GameData.text(33))) {
                continue;
            }

            if (slotCount != targetSlot) {
                slotCount++;
                continue;
            }

            // Writes the mark into savedNames; storeName then copies it into GameData.names and
            // saves.
            savedNames[i] = new byte[markLen];
            System.arraycopy(mark, 0, savedNames[i], 0, markLen);
            storeName(i);
            return;
        }
    }

    /**
     * Kind 24 reads texts from 131, kind 25 from 134 and any other kind from 138. The count comes
     * from labelCounts at 26 - kind, so kind 24 uses entry 2 and kind 26 uses entry 0.
     */
    public static final byte[][] loadLabels(int kind) {
        final int count  = GameData.labelCounts[26 - kind];
        final int offset = (kind == 24) ? 131 : ((kind == 25) ? 134 : 138);

        byte[][] result = new byte[count][];
        for (int i = 0; i < count; i++) {
            result[i] = GameData.text(offset + i);
        }
        return result;
    }

    /**
     * Prefixes each text with its one-based position and a dot, with no space, so the third row
     * reads "3." followed by its text.
     */
    public static final byte[][] numberedLabels(int[] sourceLabels) {
        int count = sourceLabels.length;
        byte[][] result = new byte[count][];

        for (int i = 0; i < count; i++) {
            result[i] = GameData.bytes(String.valueOf(i + 1) + ".");
            result[i] = GameData.concat(result[i], GameData.text(sourceLabels[i]));
        }

        return result;
    }

    /**
     * Also replaces date with a fresh zeroed array, dropping any earlier entry.
     */
    public static final void loadToday() {
        Calendar calendar = Calendar.getInstance();

        currentYear  = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH) + 1;
        currentDay   = calendar.get(Calendar.DAY_OF_MONTH);

        date = new int[3];
    }

    /**
     * Reads eight one-digit sprites from layer 11 in the order DDMMYYYY. Each digit is the first
     * byte of the sprite's text minus 48, the ASCII code of '0'. For example, sprites holding '0'
     * and '7' give day 7.
     */
    public static final void readDate() {
        byte[] byteValue = null;
        loadToday();

        // day (two digits)
        byteValue = GameEngine.getSpriteFromLayer(11, 0).getText();
        date[0]   = 10 * (byteValue[0] - 48);

        byteValue = GameEngine.getSpriteFromLayer(11, 1).getText();
        date[0]  += (byteValue[0] - 48);

        // month (two digits)
        byteValue = GameEngine.getSpriteFromLayer(11, 2).getText();
        date[1]   = 10 * (byteValue[0] - 48);

        byteValue = GameEngine.getSpriteFromLayer(11, 3).getText();
        date[1]  += (byteValue[0] - 48);

        // year (4 digits)
        date[2] = 0;
        for (int i = 0; i < 4; i++) {
            byteValue = GameEngine.getSpriteFromLayer(11, (4 + i)).getText();
            date[2] *= 10;
            date[2]  += (byteValue[0] - 48);
        }
    }

    /**
     * Gregorian rule: 2000 and 2024 are leap years, 1900 is not.
     */
    public static final boolean isLeapYear(int year) {
        boolean leapYear = false;

        if (year % 4 == 0 && year % 100 != 0) {
            leapYear = true;
        }

        if (year % 400 == 0) {
            leapYear = true;
        }

        return leapYear;
    }

    /**
     * Accepts dates from 1900 up to today only. A day of 0 passes every earlier check, so the last
     * test is what rejects it.
     */
    public static final boolean isValidDate() {
        boolean result = false;

        // Year range check
        if (date[2] < 1900 || date[2] > currentYear) {
            return false;
        }

        // Month range check
        if (date[1] > 12 || date[1] < 1) {
            return false;
        }

        // Day-of-month check
        if (date[0] > daysInMonth[date[1] - 1]) {
            return false;
        }

        // February leap-year check
        if (date[1] == 2 && !isLeapYear(date[2]) && date[0] > 28) {
            return false;
        }

        // Future month/day validation
        if (date[2] == currentYear && date[1] > currentMonth) {
            return false;
        }

        if (date[2] == currentYear && date[1] == currentMonth && date[0] > currentDay) {
            return false;
        }

        if (date[0] != 0 && date[1] != 0) {
            result = true;
        }

        return result;
    }

    /**
     * Degrees in 0..359 always land on table entries 0..90; for example, 90 reads entry 90 and 270
     * reads entry 90 negated. Values come from a byte table, so they lie in -128..127.
     */
    public static final int sine(int degrees) {
        int idx = degrees % 360;

        if (sineTable == null) {
            sineTable = GameData.loadTable((byte)2, 21);
        }

        // Each quadrant folds onto the table by symmetry. For example, 100 reads entry 80, and 200
        // reads entry 20 negated.
        if (idx >= 0 && idx < 90) {
            return sineTable[idx];
        }
        else if (idx >= 90 && idx < 180) {
            return sineTable[180 - idx];
        }
        else if (idx >= 180 && idx < 270) {
            return -sineTable[idx - 180];
        }
        else {
            return -sineTable[360 - idx];
        }
    }

    /**
     * Counts the days from the entered date to today and places that count on 23, 28 and 33 day
     * cycles. For example, 10 March of the current year with today 20 March gives 10 days, and
     * 360*10/23 = 156 degrees for the first cycle.
     */
    public static final int[] computeLevels() {
        int[] result = new int[3];
        int sum = 0;

        final int day   = date[0];
        final int month = date[1];
        final int year  = date[2];

        int totalDays = 0;
        final int monthsPerYear = daysInMonth.length;

        // Days remaining in target month plus following months (if different year)
        if (currentYear != year) {
            // Days left in the entered month, then every later month through December of the
            // entered year.
            totalDays = daysInMonth[month - 1] - day;
            for (int m = month; m < monthsPerYear; m++) {
                totalDays += daysInMonth[m];
            }
        }
        else {
            // same year path
            if (month != currentMonth) {
                // Same year, different month: the days left in the entered month, the whole
                // months between, and the days of the current one.
                totalDays = daysInMonth[month - 1] - day + currentDay;
                for (int m = month; m < currentMonth - 1; m++) {
                    totalDays += daysInMonth[m];
                }
            }
            else {
                // Same month: the plain difference, so day 5 with today 12 gives 7.
                totalDays = currentDay - day;
            }
        }

        // leap year correction, when the 29th of February counted above is passed
        if (!isLeapYear(year) && month <= 2 && (year != currentYear || currentMonth > 2)) {
            totalDays -= 1;
        }

        // Full years between the entered year and the current year
        for (int y = year + 1; y < currentYear; y++) {
            totalDays += isLeapYear(y) ? 366 : 365;
        }

        // If different year, add months from Jan to the one before the current month
        if (year != currentYear) {
            for (int m = 0; m < currentMonth - 1; m++) {
                totalDays += daysInMonth[m];
            }

            // leap correction for current year
            if (!isLeapYear(currentYear) && currentMonth > 2) {
                totalDays -= 1;
            }

            // Today's day of the month completes the count for the current year.
            totalDays += currentDay;
        }

        // Compute wave-ish values over 23, 28 and 33 day cycles
        result[0] = sine((360 * totalDays) / 23);
        result[1] = sine((360 * totalDays) / 28);
        result[2] = sine((360 * totalDays) / 33);

        // Each sine value becomes a level: 33 or more gives 2, -33 or less gives 1, anything
        // between gives 0.
        for (int i = 0; i < 3; i++) {
            if (result[i] >= 33) {
                result[i] = 2;
            }
            else if (result[i] <= -33) {
                result[i] = 1;
            }
            else {
                result[i] = 0;
            }
        }

        // Drops the table reference; the next sine call loads it again.
        sineTable = null;

        return result;
    }

    /**
     * Returns null when biorhythmLevels is not set. With m = messagesPerLevel, the index for cycle
     * i at level L is 195 + 3*m*i + m*L + a random offset in 0..m-1. The extra + m before the last
     * % keeps that offset non-negative even when the random value is negative. For example, m = 4,
     * cycle 1 and level 2 give 215 to 218.
     */
    public static final int[] pickMessages() {
        final int count = 3;
        int[] messages = new int[count];

        if (GameData.biorhythmLevels == null) {
            return null;
        }

        int firstText = 195;

        for (int i = 0; i < count; i++) {
            messages[i] = firstText
                         + (GameData.messagesPerLevel * GameData.biorhythmLevels[i])
                         + ((GameData.messagesPerLevel + (RandomSource.nextRandom() % GameData.messagesPerLevel)) % GameData.messagesPerLevel);

            // The next cycle's texts start past the messages of all three levels of this one.
            firstText += 3 * GameData.messagesPerLevel;
        }

        return messages;
    }

    /**
     * Pads both fields to two digits, so 125 gives "02:05". Minutes are not capped, so 6000 gives
     * "100:00".
     */
    public static final byte[] formatTime(int seconds) {
        StringBuffer sb = new StringBuffer();

        // Minutes portion
        if (seconds / 60 < 10) {
            sb.append("0");
        }
        sb.append(seconds / 60).append(":");

        // Seconds portion
        if (seconds % 60 < 10) {
            sb.append("0");
        }
        sb.append(seconds % 60);

        return sb.toString().getBytes();
    }

    /**
     * Fewer seconds and fewer swaps raise the score, and each hint adds 100, all before the stage
     * multiplier. Math.max keeps a zero count from dividing by zero. For example, stage 1, 70
     * seconds, 4 swaps and no hints give 2 * (10 + 50) = 120.
     */
    public static final void computeScore() {
        score = (stage + 1) * (700 / Math.max(elapsedSeconds, 1) + 200 / Math.max(swapCount, 1) + hintCount * 100);
    }

    /**
     * Recomputes score first, then returns true if it beats any one of the four stored scores.
     */
    public static final boolean isHighScore() {
        computeScore();

        // Check against the four stored scores
        for (int i = 4; i > 0; i--) {
            if (score > GameData.scores[i - 1]) {
                return true;
            }
        }

        return false;
    }

    /**
     * rank counts the leading stored scores that are at least score, so on a tie the older entry
     * stays higher. For example, scores 500, 400, 300, 200 and a new 350 give rank 2. The shift
     * copies entry 2 into entry 3, and entry 2 then takes 350.
     */
    public static final void addHighScore(byte[] name) {
        int rank = 0;

        // Find insertion rank
        for (int i = 0; i < 4 && score <= GameData.scores[i]; i++) {
            rank++;
        }

        // Shift down
        for (int i = 4; i > (rank + 1); i--) {
            GameData.scores[i - 1] = GameData.scores[i - 2];

            GameData.scoreNames[i - 1] = new byte[GameData.scoreNames[i - 2].length];
            System.arraycopy(GameData.scoreNames[i - 2], 0, GameData.scoreNames[i - 1], 0, GameData.scoreNames[i - 2].length);
        }

        // Insert new score + name
        GameData.scores[rank] = score;
        GameData.scoreNames[rank] = new byte[name.length];
        System.arraycopy(name, 0, GameData.scoreNames[rank], 0, name.length);

        GameData.save();
    }

    /**
     * Compares only as many entries as defaultScores has, and ignores the names.
     */
    public static final boolean isDefaultTable() {
        int n = GameData.defaultScores.length;
        for (int i = 0; i < n; i++) {
            if (GameData.scores[i] != GameData.defaultScores[i]) {
                return false;
            }
        }
        return true;
    }
}
