/* Stand-in for the album generator that loads Util: counts of album objects per category. */
package se.dradedex.milenix;

import java.util.EnumMap;
import java.util.Map;

public class CategoryCounters {
    final Map<Category, Integer> counts = new EnumMap<>(Category.class);

    public int getCount(Category category) {
        return counts.getOrDefault(category, 0);
    }
}
