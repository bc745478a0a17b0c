/*
 * Orders servers by their nullable automaticRank, leaving how nulls and values compare to the
 * supplied comparator.
 */
package com.privavio.app.data

import com.privavio.domain.KonnVpnServer

class AutomaticRankComparator(private val comparator: Comparator<in Int?>) : Comparator<KonnVpnServer> {
    override fun compare(o1: KonnVpnServer, o2: KonnVpnServer): Int = comparator.compare(o1.automaticRank, o2.automaticRank)
}
