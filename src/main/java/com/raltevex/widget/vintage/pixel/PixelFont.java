/*
 * Loads bitmap fonts and icons from four text assets into static maps of boolean grids, then hands
 * them out by character or by integer id. loadFonts must run before any lookup, because the maps
 * start empty: until then getGlyph returns a filled placeholder, and getLed and getIcon return
 * null. Character assets go through parseCharMap, where a header line lists the characters that
 * share the next glyph. LED and icon assets go through parseLedMap, where a header carries a
 * one-digit id. Grids are stored and returned by reference, so a caller that writes into one
 * changes it for every later lookup.
 */
package com.raltevex.widget.vintage.pixel;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PixelFont {
    /**
     * Small glyphs of five rows each, keyed by character; several characters can point at the same
     * array.
     */
    private static Map<Character, boolean[][]> charMap = new HashMap<>();
    /**
     * Seven-row LED patterns, keyed by the one-digit id read from their header line.
     */
    private static Map<Integer, boolean[][]> ledMap = new HashMap<>();
    private static Map<Character, boolean[][]> bigCharMap = new HashMap<>();
    /**
     * Five-row icons, parsed the same way as the LED patterns.
     */
    private static Map<Integer, boolean[][]> iconMap = new HashMap<>();

    /**
     * Never returns null. A space gets an all-clear grid, and a character with no loaded glyph
     * gets a filled placeholder: 5x5 for small, or 8 rows by 7 columns for big.
     */
    public static boolean[][] getGlyph(char c, boolean big) {
        boolean[][] result;
        if (c == ' ') {
            result = createGrid(big ? 8 : 5, big ? 7 : 5, false);
        } else {
            result = big ? bigCharMap.get(c) : charMap.get(c);
            if (result == null) {
                result = createGrid(big ? 8 : 5, big ? 7 : 5, true);
            }
        }
        return result;
    }

    public static boolean[][] getIcon(int iconId) {
        return iconMap.get(iconId);
    }

    public static boolean[][] createGrid(int rows, int cols, boolean fill) {
        boolean[][] result = new boolean[rows][cols];

        if (fill) {
            for (boolean[] row : result) {
                for (int col = 1; col < row.length; col++) {
                    row[col] = true;
                }
            }
        }
        return result;
    }

    public static boolean[][] getLed(int ledId) {
        return ledMap.get(ledId);
    }

    public static void loadFonts(Context context) {
        BufferedReader reader = null;

        // One reader variable is reused for all four assets, so the finally block closes whichever
        // one is open when an IOException stops loading; maps parsed before the failure keep their
        // entries.
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open("char.txt")));
            parseCharMap(reader, charMap, 5);
            reader.close();

            reader = new BufferedReader(new InputStreamReader(context.getAssets().open("led.txt")));
            parseLedMap(reader, ledMap, 7);
            reader.close();

            reader = new BufferedReader(new InputStreamReader(context.getAssets().open("big_char.txt")));
            parseCharMap(reader, bigCharMap, 8);
            reader.close();

            reader = new BufferedReader(new InputStreamReader(context.getAssets().open("icon.txt")));
            // This last reader is closed only by the finally block.
            parseLedMap(reader, iconMap, 5);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A line starting with '#' lists the characters for the next glyph; for example, "#Oo" maps
     * both O and o. The next gridSize lines are its rows, where '1' sets a cell and any other
     * character clears it. The column count comes from the first row, and the glyph is stored once
     * its last row is read.
     */
    private static void parseCharMap(BufferedReader reader, Map<Character, boolean[][]> glyphMap, int gridSize) throws IOException {
        boolean[][] glyph = null;
        int row = 0;
        List<Character> characters = new ArrayList<>();

        String line;
        while ((line = reader.readLine()) != null) {
            if (line.charAt(0) == '#') {
                characters = new ArrayList<>();
                for (int i = 1; i < line.length(); i++) {
                    characters.add(line.charAt(i));
                }
                glyph = null;
                continue;
            }
            if (glyph == null) {
                glyph = new boolean[gridSize][line.length()];
                row = 0;
            } else {
                row++;
            }
            for (int col = 0; col < line.length(); col++) {
                // A row longer than the first row, or an extra row past gridSize before the next
                // header, throws out of bounds here and is dropped.
                try {
                    glyph[row][col] = line.charAt(col) == '1';
                } catch (Exception e) {
                    // no-op
                }
            }
            // Every character listed in the header gets the same array.
            if (row == gridSize - 1 && glyph != null) {
                for (int i = 0; i < characters.size(); i++) {
                    glyphMap.put(characters.get(i), glyph);
                }
            }
        }
    }

    /**
     * Only the single character after '#' is parsed, so ids run from 0 to 9; a later header with
     * the same id replaces the earlier pattern.
     */
    private static void parseLedMap(BufferedReader reader, Map<Integer, boolean[][]> ledMap, int gridSize) throws IOException {
        String line;
        boolean[][] glyph = null;
        int row = 0;
        int ledId = 0;

        while ((line = reader.readLine()) != null) {
            if (line.charAt(0) == '#') {
                ledId = Integer.parseInt(String.valueOf(line.charAt(1)));
                glyph = null;
                continue;
            }
            if (glyph == null) {
                glyph = new boolean[gridSize][line.length()];
                row = 0;
            } else {
                row++;
            }
            for (int col = 0; col < line.length(); col++) {
                // Unlike parseCharMap, an out-of-bounds row here is not caught and leaves
                // loadFonts as an unchecked exception.
                glyph[row][col] = line.charAt(col) == '1';
            }
            if (row == gridSize - 1 && glyph != null) {
                ledMap.put(ledId, glyph);
            }
        }
    }
}
