// Stand-in for Realm's RealmObject: base class of the objects the stand-in Realm keeps.
package io.realm;

public abstract class RealmObject {
}
