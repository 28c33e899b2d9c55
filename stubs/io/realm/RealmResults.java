// Stand-in for Realm's query results (see Realm): a list that can be sorted by a field.
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    RealmResults(List<E> rows) {
        super(rows);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String field, Sort sortOrder) {
        Comparator<E> order = Comparator.comparing(row -> (Comparable) row.get(field));
        RealmResults<E> sorted = new RealmResults<>(this);
        sorted.sort(sortOrder == Sort.ASCENDING ? order : order.reversed());
        return sorted;
    }
}
