/*
 * Builds once, at class load, a choice map where "-1" and "0" take resource texts and "1" to "99"
 * map to themselves.
 */
package app.options;

import java.util.Iterator;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.ranges.IntRange;

import app.bottomdialog.ResourceUtils;
import ru.NorneNo.EssentukiShawerma.R;

public final class ShowingOptions {
    public static final ShowingOptions INSTANCE = new ShowingOptions();
    /**
     * INSTANCE must be declared first, or buildChoices would be called on a null INSTANCE.
     */
    private static final Map choices = INSTANCE.buildChoices();

    @SuppressWarnings("unchecked")
    public final Map<String, String> getChoices() {
        // Returns the shared mutable map itself, so edits reach every caller.
        return choices;
    }

    private ShowingOptions() {
    }

    private final Map buildChoices() {
        final Map map = MapsKt.mutableMapOf(
                TuplesKt.to("-1", ResourceUtils.getString(R.string.general_hide)),
                TuplesKt.to("0", ResourceUtils.getString(R.string.general_showing))
        );
        // IntRange is inclusive at both ends, so this adds 99 entries, 101 in total.
        IntRange intRange = new IntRange(1, 99);
        Iterator iterator = intRange.iterator();
        while (iterator.hasNext()) {
            int i = ((IntIterator) iterator).nextInt();
            map.put(String.valueOf(i), String.valueOf(i));
        }
        return map;
    }
}
