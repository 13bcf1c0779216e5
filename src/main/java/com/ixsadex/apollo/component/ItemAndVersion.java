package com.ixsadex.apollo.component;

/**
 * {@link ItemReadStore.ItemAndVersion} under its own name, for code of this package that refers to
 * it without the enclosing interface.
 */
public class ItemAndVersion<T> extends ItemReadStore.ItemAndVersion<T> {

  ItemAndVersion(T item, boolean hasChildren, int version) {
    super(item, hasChildren, version);
  }

  public static <T> ItemAndVersion<T> of(T item, int version) {
    return of(item, false, version);
  }

  public static <T> ItemAndVersion<T> of(T item, boolean hasChildren, int version) {
    // Rejecting null here keeps present items non-null; the only absent value comes from absent().
    if (item == null) {
      throw new IllegalStateException("Item must be non-null");
    }
    return new ItemAndVersion<>(item, hasChildren, version);
  }

  public static <T> ItemAndVersion<T> absent() {
    // The absent value has version 0 and no children.
    return new ItemAndVersion<>(null, false, 0);
  }
}
