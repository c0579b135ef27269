/*
 * Text view that holds keyed lines in order and redraws all of them on every addLine. A key keeps
 * the position where it was first added unless it is flagged for reordering; flagged keys are
 * moved to the end on each call. Keys marked value-only print without their label.
 */
package com.tencent.tcr.sdk.plugin.debug;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LogTextView extends StyledTextView {

    /**
     * Insertion-ordered, so putting an existing key again updates its value but keeps its
     * position.
     */
    public final Map<String, String> entries = new LinkedHashMap<String, String>();
    /**
     * Both flag sets are only ever added to, so a flag set once stays even if later calls pass
     * false.
     */
    public final Set<String> valueOnlyKeys = new HashSet<String>();
    public final Set<String> reorderedKeys = new HashSet<String>();

    public LogTextView(Context context, AttributeSet set) {
        this(context, null, 0);
    }

    public LogTextView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
    }

    public void addLine(String key, String value, boolean lastValueOnly, boolean shouldReorder) {
        entries.put(key, value);

        if (lastValueOnly) {
            valueOnlyKeys.add(key);
        }
        if (shouldReorder) {
            reorderedKeys.add(key);
        }

        // move reordered keys to the end
        for (String targetKey : reorderedKeys) {
            String targetValue = entries.get(targetKey);
            entries.remove(targetKey);
            entries.put(targetKey, targetValue);
        }

        StringBuilder textViewContent = new StringBuilder();
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            String entryKey = entry.getKey();
            if (valueOnlyKeys.contains(entryKey)) {
                textViewContent.append(entry.getValue()).append("\n");
            } else {
                // Labelled lines print as "key: value" followed by a space and a newline.
                textViewContent.append(entryKey).append(": ").append(entry.getValue()).append(" \n");
            }
        }
        setText(textViewContent);
    }

}
