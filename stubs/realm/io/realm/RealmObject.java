package io.realm;

/**
 * Stand-in of Realm's model base class (see Realm.java).
 */
public abstract class RealmObject {
}
