/*
 * Defines the unchecked exception family that the item stores throw, so a caller can catch
 * ItemStoreException for every store failure or one subclass for a single kind. Each class has the
 * same three constructors: no message, a message, and a message with a cause.
 */
package com.ixsadex.apollo.component;

public class ItemStoreException extends RuntimeException {

  public ItemStoreException() {}

  public ItemStoreException(String msg) {
    super(msg);
  }

  public ItemStoreException(String msg, Throwable cause) {
    super(msg, cause);
  }

  /**
   * Thrown by ItemStore.putItem when the item cannot be turned into bytes.
   */
  public static class ItemSerializationException extends ItemStoreException {
    public ItemSerializationException() {}

    public ItemSerializationException(String msg) {
      super(msg);
    }

    public ItemSerializationException(String msg, Throwable cause) {
      super(msg, cause);
    }
  }

  public static class ItemDeserializationException extends ItemStoreException {
    public ItemDeserializationException() {}

    public ItemDeserializationException(String msg) {
      super(msg);
    }

    public ItemDeserializationException(String msg, Throwable cause) {
      super(msg, cause);
    }
  }

  /**
   * Wraps ZooKeeper failures in ItemStore and ItemCache.
   */
  public static class ItemStorageException extends ItemStoreException {
    public ItemStorageException() {}

    public ItemStorageException(String msg) {
      super(msg);
    }

    public ItemStorageException(String msg, Throwable cause) {
      super(msg, cause);
    }
  }

  /**
   * Signals a version mismatch or an attempt to create a node that already exists.
   */
  public static class ItemVersionException extends ItemStoreException {
    public ItemVersionException() {}

    public ItemVersionException(String msg) {
      super(msg);
    }

    public ItemVersionException(String msg, Throwable cause) {
      super(msg, cause);
    }
  }

}
