// Stand-in for Realm's @PrimaryKey: marks the field that keys a model's table in the in-memory store.
// FIELD-only target so that Kotlin puts it on the backing field even for constructor properties.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
