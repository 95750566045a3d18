// Stand-in for Realm's RealmFileException (the database file cannot be opened).
// The in-memory stand-in never throws it; it exists so that callers can catch it.
package io.realm.exceptions

/**
 * Has no Kind, unlike Realm's, whose constructors take one and getKind returns it.
 */
class RealmFileException(message: String) : RuntimeException(message)
