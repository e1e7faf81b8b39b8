package com.dalvelio.gps

import kotlin.comparisons.compareValues

/**
 * Pair.second must be a Float or the cast throws; e.g. 3f sorts before -1f.
 */
class ListaDalvelioComparator : Comparator<Pair<*, *>> {

    // Negative values (unknown distance) are sorted last
    override fun compare(o1: Pair<*, *>, o2: Pair<*, *>) = compareValues(
        if ((o1.second as Float) < .0f) Float.MAX_VALUE else o1.second as Float,
        if ((o2.second as Float) < .0f) Float.MAX_VALUE else o2.second as Float
    )
}
