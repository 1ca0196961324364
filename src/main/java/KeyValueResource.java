/*
 * Loads a resource of big-endian 16-bit chars into memory and reads it as lines of KEY=VALUE.
 * load() fills the char array and a table of line start offsets, and every other reader relies on
 * both. seekKey() or nextLine() then sets currentLine and cursor, and readValue, readInt, readRest
 * or readIntList read from that position. The readers cut two chars before the next line's start,
 * so every line must end in a two-char terminator and the last line must also end in '\n'.
 */
import java.io.DataInputStream;

/**
 * Reads a resource of 16-bit chars as lines of KEY=VALUE.
 */
public class KeyValueResource {

    /**
     * Whole resource text. It is null if reading failed, and then every reader throws.
     */
    private char[] text;
    /**
     * Start offset of each line, plus one extra entry one past the last '\n' that closes the last
     * line.
     */
    private int[] lineOffsets;
    public int lineCount;
    /**
     * Line that seekKey or nextLine last selected; cursor holds that line's start offset.
     */
    public int currentLine;
    private int cursor;

    /**
     * Reads the text and builds lineOffsets, keeping every exception away from the caller.
     * expectedKey is only checked in debug mode, against the TYPE entry and ignoring case.
     */
    public void load(String resourcePath, String expectedKey) {
        try {
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "----fileParse---init-----resName---:" + resourcePath);
            }

            String keyUpper = expectedKey.toUpperCase();
            text = readResourceChars(resourcePath);
            int totalChars = text.length;

            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "---------size---:" + totalChars);
            }

            // Counting '\n' means text after the final newline does not count as a line.
            int newlineCount = 0;
            for (int i = 0; i < totalChars; ) {
                if (text[i++] == '\n') {
                    ++newlineCount;
                }
            }
            lineCount = newlineCount;

            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(lineCount > 0, "invalid ngf line num");
            }

            lineOffsets = new int[lineCount + 1];
            lineOffsets[0] = 0;

            // For "A=1\r\nB=2\r\n", the offsets become 0, 5 and 10.
            int pos = 0;
            int lineIdx = 1;
            while (pos < totalChars) {
                if (text[pos++] == '\n') {
                    lineOffsets[lineIdx++] = pos;
                }
            }

            if (DirtyCanvas.debugMode) {
                seekKey("TYPE");
                String typeValue = readValue();
                boolean typeMatches = keyUpper.compareTo(typeValue.toUpperCase()) == 0;
                DirtyCanvas.debugAssert(typeMatches, "invalid ngf type");
            }
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "---init--exception---:" + e.toString());
            }
        }
    }

    /**
     * Returns the part of the current line after its first '=', or the whole line if it has none.
     * For "A=12\r\n" starting at 0, '=' is at 1, the value starts at 2, the next line starts at 6,
     * and the length is 6-2-2=2, giving "12".
     */
    public String readValue() {
        int startPos = cursor;
        int scanPos = cursor;
        while (text[startPos] != '=' && text[startPos] != '\n') {
            ++startPos;
        }
        if (text[startPos] == '=') {
            scanPos = startPos + 1;
        }
        int valueLen = lineOffsets[currentLine + 1] - scanPos - 2;
        return new String(text, scanPos, valueLen);
    }

    /**
     * Throws NumberFormatException if the value is not a plain decimal int.
     */
    public int readInt() {
        return Integer.parseInt(readValue());
    }

    /**
     * Returns the whole current line from cursor, key included, minus the two terminator chars.
     */
    public String readRest() {
        int startPos = cursor;
        int valueLen = lineOffsets[currentLine + 1] - startPos - 2;
        return new String(text, startPos, valueLen);
    }

    /**
     * Parses '|'-separated ints from the whole current line. For "3|4|5" the bounds are -1,1,3,5,
     * and each value lies strictly between two neighbours. An empty field, or a key before the
     * numbers, makes parseInt throw.
     */
    public int[] readIntList() {
        String line = readRest();
        int lineLen = line.length();

        char[] chars = line.toCharArray();
        int delimCount = 0;
        for (int i = 0; i < lineLen; ++i) {
            if (chars[i] == '|') {
                ++delimCount;
            }
        }

        int[] positions = new int[delimCount + 2];
        // The -1 sentinel lets the first field start at index 0 with the same +1 used after each
        // '|'.
        positions[0] = -1;
        positions[delimCount + 1] = lineLen;

        int posIdx = 1;
        for (int i = 0; i < lineLen; ++i) {
            if (chars[i] == '|') {
                positions[posIdx] = i;
                ++posIdx;
            }
        }

        int[] values = new int[delimCount + 1];
        for (int i = 0; i < delimCount + 1; ++i) {
            int segStart = positions[i];
            int segEnd = positions[i + 1];
            values[i] = Integer.parseInt(String.valueOf(line.toCharArray(), segStart + 1, segEnd - segStart - 1));
        }
        return values;
    }

    /**
     * Splits on '|' with the same bounds as readIntList but keeps the strings. "a||b" gives "a",
     * "" and "b", and a line with no '|' comes back as one element.
     */
    public static String[] splitPipe(String line) {
        int lineLen = line.length();

        char[] chars = line.toCharArray();
        int delimCount = 0;
        for (int i = 0; i < lineLen; ++i) {
            if (chars[i] == '|') {
                ++delimCount;
            }
        }

        int[] positions = new int[delimCount + 2];
        positions[0] = -1;
        positions[delimCount + 1] = lineLen;

        int posIdx = 1;
        for (int i = 0; i < lineLen; ++i) {
            if (chars[i] == '|') {
                positions[posIdx] = i;
                ++posIdx;
            }
        }

        String[] values = new String[delimCount + 1];
        for (int i = 0; i < delimCount + 1; ++i) {
            int segStart = positions[i];
            int segEnd = positions[i + 1];
            values[i] = String.valueOf(line.toCharArray(), segStart + 1, segEnd - segStart - 1);
        }
        return values;
    }

    /**
     * Finds the first line whose text before '=' equals keyToFind, ignoring case. Lines without
     * '=' are skipped. A miss returns false and leaves currentLine and cursor unchanged.
     */
    public boolean seekKey(String keyToFind) {
        boolean found = false;
        String targetUpper = keyToFind.toUpperCase();

        int line = 0;
        while (line < lineCount && !found) {
            int scanPos = lineOffsets[line];

            while (text[scanPos] != '=' && text[scanPos] != '\n') {
                ++scanPos;
            }

            if (text[scanPos] == '=') {
                String lineKey = new String(text, lineOffsets[line], scanPos - lineOffsets[line]).toUpperCase();
                found = targetUpper.compareTo(lineKey) == 0;
            }

            ++line;
        }

        if (found) {
            // line has already been incremented past the match, so step back one.
            currentLine = line - 1;
            cursor = lineOffsets[currentLine];
        }
        return found;
    }

    /**
     * Moves to the next line and returns true, or returns false on the last line without moving.
     */
    public boolean nextLine() {
        if (currentLine == lineCount - 1) {
            return false;
        } else {
            cursor = lineOffsets[++currentLine];
            return true;
        }
    }

    /**
     * The stream starts with an int that counts its own 4 bytes, so rawSize 1030 leaves 1026 data
     * bytes. These are read as two full 512-byte chunks into chars 0-511, and a 2-byte remainder
     * becomes char 512. Any failure returns null.
     */
    public static char[] readResourceChars(String resourcePath) {
        try {
            char[] chars = null;
            int headerSize = 4;

            // The resource is looked up through the class of MainApp.instance, so that instance
            // must be set first.
            Class mainClass = MainApp.instance.getClass();
            DataInputStream stream = new DataInputStream(mainClass.getResourceAsStream(resourcePath));

            int rawSize = stream.readInt();
            int resourceSize = rawSize - headerSize;

            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "-----resLen---:" + resourceSize);
            }

            if (DirtyCanvas.debugMode) {
                boolean validSize = resourceSize % 2 == 0 && 0 < resourceSize && resourceSize <= 65536;
                DirtyCanvas.debugAssert(validSize, "invalid res " + resourcePath + " data size----:" + resourceSize);
            }

            int CHUNK = 512;
            byte[] buffer = new byte[CHUNK];
            chars = new char[resourceSize / 2];

            int i;
            int charOffset;
            for (i = 0; i < resourceSize / CHUNK; ++i) {
                stream.readFully(buffer, 0, CHUNK);
                charOffset = i * CHUNK / 2;
                packChars(buffer, 0, chars, charOffset, CHUNK / 2);
            }

            int remainder = resourceSize % CHUNK;
            if (remainder != 0) {
                stream.readFully(buffer, 0, remainder);
                charOffset = i * CHUNK / 2;
                packChars(buffer, 0, chars, charOffset, remainder / 2);
            }

            if (stream != null) {
                stream.close();
            }

            return chars;
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "-----FileParse---readResC---exception----:" + e.toString());
            }

            return null;
        }
    }

    /**
     * Joins each pair of bytes, high byte first, into one char. Masking the low byte with 255
     * stops sign extension from spilling into the high byte. The char cast drops the sign bits of
     * a negative high byte, so 0x00,0x41 gives 'A'.
     */
    public static void packChars(byte[] source, int srcOffset, char[] dest, int destOffset, int count) {
        for (int i = count; i > 0; --i) {
            int high = source[srcOffset++] << 8;
            int low = source[srcOffset++] & 255;
            dest[destOffset++] = (char)(high | low);
        }
    }
}
