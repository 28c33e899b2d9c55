// Stand-in for Realm, whose native library runs on Android alone: an in-memory store with the
// members that the app and its tests call. Its data lives as long as the application that called
// init, as an in-memory Realm lives with its process.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
        tables.clear();
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>((List<E>) tables.getOrDefault(clazz, List.of()));
    }

    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        tables.computeIfAbsent(object.getClass(), table -> new ArrayList<>()).add(object);
        return object;
    }

    public void close() {
    }
}
