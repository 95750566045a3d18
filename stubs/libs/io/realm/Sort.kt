// Stand-in for Realm's Sort: the order used by RealmResults.sort.
package io.realm

enum class Sort { ASCENDING, DESCENDING }
