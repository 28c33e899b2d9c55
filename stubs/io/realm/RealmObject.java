// Stand-in for Realm's base class of stored objects (see Realm).
package io.realm;

public abstract class RealmObject {

    // The value of a field by its name, as queries and sorts name them
    Object get(String field) {
        try {
            java.lang.reflect.Field declared = getClass().getDeclaredField(field);
            declared.setAccessible(true);
            return declared.get(this);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("No field " + field + " in " + getClass().getSimpleName(), ex);
        }
    }
}
