/*
 * Declares the write side of an item store: putItem overloads store an item and return its
 * resulting version, deleteItem overloads report whether something was removed, and deleteAllItems
 * clears a store.
 */
package com.ixsadex.apollo.component;

import java.util.List;
import java.util.Map;

public interface ItemWriteStore<T> {

  int putItem(String id, T item) throws ItemStoreException;

  int putItem(String id, T item, int version) throws ItemStoreException;

  int putItem(String id, Map<String, Object> uriParams, T item) throws ItemStoreException;

  int putItem(String id, Map<String, Object> uriParams, T item, int version) throws ItemStoreException;

  int putItem(String id, T item, int version, boolean create) throws ItemStoreException;

  /**
   * In ItemStore, create true makes a new node and returns 0, while false updates only when
   * version matches the node's current one.
   */
  int putItem(String id, Map<String, Object> uriParams, T item, int version, boolean create) throws ItemStoreException;

  boolean deleteItem(String id) throws ItemStoreException;

  boolean deleteItem(String id, int version) throws ItemStoreException;

  boolean deleteItem(String id, Map<String, Object> uriParams) throws ItemStoreException;

  boolean deleteItem(String id, Map<String, Object> uriParams, int version) throws ItemStoreException;

  void deleteAllItems() throws ItemStoreException;

  /**
   * ItemStore returns only the ids it actually deleted.
   */
  List<String> deleteAllItems(Map<String, Object> uriParams) throws ItemStoreException;

}
