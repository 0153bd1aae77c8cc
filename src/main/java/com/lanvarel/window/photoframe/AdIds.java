/*
 * Holds fixed ad identifiers. When the class is first loaded, it picks one of nine banner ids at
 * random as bID, which then stays the same for the rest of the process.
 */
package com.lanvarel.window.photoframe;

public class AdIds
{
    private static String[] bids;
    public static final String bID;
    public static final String aID = "APP_ID_PLACEHOLDER";
    public static final String eID = "APP_KEY_PLACEHOLDER";

    static {
        AdIds.bids = new String[]{"BANNER_ID_PLACEHOLDER_1", "BANNER_ID_PLACEHOLDER_2", "BANNER_ID_PLACEHOLDER_3", "BANNER_ID_PLACEHOLDER_4", "BANNER_ID_PLACEHOLDER_5", "BANNER_ID_PLACEHOLDER_6", "BANNER_ID_PLACEHOLDER_7", "BANNER_ID_PLACEHOLDER_8", "BANNER_ID_PLACEHOLDER_9"};
        bID = get_id(AdIds.bids);
    }

    private static String get_id(final String[] array) {
        // Math.random is in [0, 1), so the index runs from 0 to length - 1; for example, length 9
        // and 0.5 give 4. An empty array would throw.
        return array[(int)(array.length * Math.random())];
    }
}
