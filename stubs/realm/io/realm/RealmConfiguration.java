package io.realm;

/**
 * Stand-in of Realm's configuration (see Realm.java): the file name in the files folder given to
 * Realm.init, which names the store.
 */
public class RealmConfiguration {
    final String path;

    private RealmConfiguration(String path) {
        this.path = path;
    }

    public static class Builder {
        private final String folder = Realm.folder;
        private String name = "default.realm";

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(folder + "/" + name);
        }
    }
}
