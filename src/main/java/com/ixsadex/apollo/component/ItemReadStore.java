/*
 * Declares the read side of an item store, where each item of type T is looked up by id and
 * optional uriParams and returned as an ItemAndVersion. ItemAndVersion pairs an item with a
 * version number and a has-children flag. A null item means absent, and of rejects null, so every
 * value made by of is present.
 */
package com.ixsadex.apollo.component;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public interface ItemReadStore<T> {

  boolean hasItem(String id) throws ItemStoreException;

  boolean hasItem(String id, Map<String, Object> uriParams) throws ItemStoreException;

  ItemAndVersion<T> getItem(String id) throws ItemStoreException;

  ItemAndVersion<T> getItem(String id, Map<String, Object> uriParams) throws ItemStoreException;

  /**
   * Returns the stored bytes without converting them to T.
   */
  ItemAndVersion<byte[]> getItemBytes(String id, Map<String, Object> uriParams)
      throws ItemStoreException.ItemStorageException;

  List<T> getItems() throws ItemStoreException;

  List<T> getItems(Map<String, Object> uriParams) throws ItemStoreException;

  List<String> listItems() throws ItemStoreException;

  List<String> listItems(Map<String, Object> uriParams) throws ItemStoreException;

  public static class ItemAndVersion<T> {
    private final T item;
    private final boolean hasChildren;
    private final int version;

    /**
     * This overload always sets hasChildren to false.
     */
    public static <T> ItemReadStore.ItemAndVersion<T> of(T item, int version) {
      if (item == null) {
        throw new IllegalStateException("Item must be non-null");
      }
      return new ItemAndVersion<>(item, false, version);
    }

    public static <T> ItemReadStore.ItemAndVersion<T> of(T item, boolean hasChildren, int version) {
      if (item == null) {
        throw new IllegalStateException("Item must be non-null");
      }
      return new ItemAndVersion<>(item, hasChildren, version);
    }

    /**
     * The absent value has a null item, version 0 and no children; get and version throw on it,
     * while isPresent, orNull and or let callers test it.
     */
    public static <T> ItemReadStore.ItemAndVersion absent() {
      return new ItemAndVersion<>(null, false, 0);
    }

    ItemAndVersion(T item, boolean hasChildren, int version) {
      this.item = item;
      this.hasChildren = hasChildren;
      this.version = version;
    }

    public T get() {
      if (item == null) {
        throw new IllegalStateException("Item is null");
      }
      return item;
    }

    public int version() {
      if (item == null) {
        throw new IllegalStateException("Item is null");
      }
      return version;
    }

    public boolean isPresent() {
      return item != null;
    }

    public boolean hasChildren() {
      return hasChildren;
    }

    @Nullable
    public T orNull() {
      if (item == null) {
        return null;
      } else {
        return item;
      }
    }

    /**
     * The fallback itself must be non-null, so the result is never null: a present value returns
     * its item and an absent one returns inst.
     */
    public T or(T inst) {
      if (inst == null) {
        throw new IllegalStateException("Instance is null");
      } else  if (item == null) {
        return inst;
      } else {
        return item;
      }
    }

    /**
     * Equality and hashCode use only item and version, so two values that differ only in
     * hasChildren are equal.
     */
    @Override
    public boolean equals(@Nullable Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ItemAndVersion<?> that = (ItemAndVersion<?>) o;

      if (version != that.version) return false;
      if (!item.equals(that.item)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = item.hashCode();
      // Example: an item with hash 5 at version 2 gives 31 * 5 + 2 = 157.
      result = 31 * result + version;
      return result;
    }

    @Override
    public String toString() {
      return "ItemAndVersion{" + "item=" + item + ", version=" + version + '}';
    }
  }
}
