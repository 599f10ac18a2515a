package com.pelvarel.videoconverter.tool;

import java.util.Comparator;

/**
 * Puts special rows (type or id -1) before the folders and keeps every other order as it is.
 */
public class EditItemComparator implements Comparator<EditorItem> {
    @Override
    public int compare(EditorItem lhs, EditorItem rhs) {
        return Boolean.compare(!isSpecial(lhs), !isSpecial(rhs));
    }

    private static boolean isSpecial(EditorItem item) {
        return item.type == -1 || item.id == -1;
    }
}
