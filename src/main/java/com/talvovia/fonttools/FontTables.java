package com.talvovia.fonttools;

/**
 * Fills the glyph tables of a {@link FinaleFont} from a packed table: one row per glyph, rows
 * separated by line ends, each row the glyph's code (decimal), its symbol name and its parent
 * name, separated by tabs. An empty table gives empty lookups.
 */
final class FontTables {

    private FontTables() {
    }

    /**
     * Adds the rows of a packed table to the font's name, parent and symbol tables.
     *
     * @param font the font to fill
     * @param table the packed table
     */
    static void fill(FinaleFont font, String table) {
        for (String row : table.split("\n")) {
            String[] fields = row.split("\t", 3);
            if (fields.length < 3) {
                continue;
            }
            int code = Integer.parseInt(fields[0].trim());
            font.names.put(code, fields[1]);
            font.parents.put(code, fields[2]);
            if (!font.symbols.containsKey(fields[1])) {
                font.symbols.put(fields[1], code);
            }
        }
    }
}
