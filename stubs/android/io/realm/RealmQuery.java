// Stand-in for Realm's RealmQuery: one equality condition, answered by the stand-in Realm.
package io.realm;

public class RealmQuery<E extends RealmObject> {

    private final Realm mRealm;
    private final Class<E> mClass;
    private String mFieldName;
    private Object mValue;

    RealmQuery(Realm realm, Class<E> clazz) {
        mRealm = realm;
        mClass = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        mFieldName = fieldName;
        mValue = value;
        return this;
    }

    public E findFirst() {
        return mRealm.findFirst(mClass, mFieldName, mValue);
    }
}
