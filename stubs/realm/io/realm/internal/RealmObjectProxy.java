package io.realm.internal;

/**
 * Stand-in of Realm's proxy marker (see stubs/realm/io/realm/Realm.java). The stand-in keeps plain
 * copies and makes no proxies, so nothing implements it.
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
