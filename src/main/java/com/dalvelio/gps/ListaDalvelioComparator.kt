package com.dalvelio.gps

/**
 * Sorts pairs by their Float second; e.g. 3f sorts before -1f.
 */
class ListaDalvelioComparator : Comparator<Pair<*, Float>> {

    // Negative values (unknown distance) are sorted last
    override fun compare(o1: Pair<*, Float>, o2: Pair<*, Float>) = compareValues(
        if (o1.second < .0f) Float.MAX_VALUE else o1.second,
        if (o2.second < .0f) Float.MAX_VALUE else o2.second
    )
}
