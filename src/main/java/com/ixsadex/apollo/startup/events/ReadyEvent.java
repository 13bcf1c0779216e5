/*
 * Wraps one non-null object and hands it back through getReadyObject. Equality, hash code and text
 * form all delegate to that object, so two events that wrap equal objects compare equal.
 */
package com.ixsadex.apollo.startup.events;

public class ReadyEvent {
  /**
   * Being transient, this field is skipped by Java serialization.
   */
  protected transient Object dep;

  public ReadyEvent(Object o) {
    // Rejecting null here means every event that is built holds an object.
    if (o == null) throw new IllegalArgumentException("Object cannot be null");
    dep = o;
  }

  public Object getReadyObject() {
    return dep;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ReadyEvent)) return false;

    ReadyEvent that = (ReadyEvent) o;

    if (dep != null ? !dep.equals(that.dep) : that.dep != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return dep != null ? dep.hashCode() : 0;
  }

  @Override
  public String toString() {
    return "ReadyEvent{" +
        "dep=" + dep +
        '}';
  }
}
