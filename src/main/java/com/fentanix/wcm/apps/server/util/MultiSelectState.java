package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.toolkit.server.util.WcmDataStore;

import java.util.List;
import java.util.Vector;

/**
 * Wraps a vector that stores the object selected when a user multiselects
 * with the checkboxes and deletes the object.
 *
 * <p><H2>Usage</H2>
 * Use methods to add and get objects to delete.
 */
public class MultiSelectState {
    
  private static final String KEY = "_MultiSelectState";

  /**
   *
   * The selected items
   */
  public List items = new Vector();
  
  /**
   *
   * The selected object store name
   */
  public String objectStoreName;

  /**
   *
   * The download file name
   */
  public String downloadFileName;
  
  public Object xml;
  
  private MultiSelectState() {
  }
  
  /**
   * add the item ids, object type and current object store name
   * set in the base values.  In the case of multiobjects the object
   * store name may be different from the current object store name.
   */
  public void addItem(String id, String objectType) {
    Item item = new Item();
    item.id = id;
    item.objectType = objectType;
    item.objectStore = this.objectStoreName;
    this.items.add(item);
  }
    
  /**
   * add the item ids, object type and object store name
   */
  public void addItem(String objectStore, String id, String objectType) {
    Item item = new Item();
    item.id = id;
    item.objectType = objectType;
    item.objectStore = objectStore;
    this.items.add(item);
  }

  /**
   * add the item id, element number and object type
   */
  public void addItem(String id, int elementNumber, String objectType) {
    Item item = new Item();
    item.id = id;
    item.objectType = objectType;
    item.elementNumber = elementNumber;
    this.items.add(item);
  }
  
  /**
   * An object that wraps the item id and object type
   */
  public static class Item {
    private String id;
    private String objectType;
    private String objectStore;
    private int elementNumber;
    public String getId() {
      return id;
    }
    public String getObjectType() {
      return objectType;
    }
    public int getElementNumber() {
      return elementNumber;
    }    
    public String getObjectStore() {
      return objectStore;
    }
  }
  
  /**
   * Retrieves the instance of this class from the data store.
   * @param ds the data store to retrieve the instance from
   * @return the instance of this class
   */
  public static MultiSelectState getInstance(WcmDataStore ds) throws Exception {
    MultiSelectState state = (MultiSelectState)ds.getValue(KEY);
    if(state == null){
      state = new MultiSelectState();
      ds.setValue(KEY, state);
    }    
    return state;
  }

  /**
   * Gets a string containing all of the IDs, delimited by a space.
   * @return a String containing all of the IDs delimited by a space.
   */
  public String getIdsAsString() {
    StringBuffer sb = new StringBuffer();
    for (int i=0; i<this.items.size(); i++) {
      Item item = (Item)this.items.get(i);
      sb.append(item.id);
      sb.append(' ');
    }
    return sb.toString();
  }

  /**
   * Gets an array containing all of the object types.
   * @return a String[] containing all of the object types
   */  
  public String[] getObjectTypesAsArray(){
    int len = this.items.size();
    String types[] = new String[len];
    for (int i=0; i<len; i++) {
      Item item = (Item)this.items.get(i);
      types[i] = item.objectType;
    }
    return types;    
  }

  /**
   * Gets an array containing all of the object stores.
   * @return a String[] containing all of the object stores
   */  
  public String[] getObjectStoresAsArray(){
    int len = this.items.size();
    String types[] = new String[len];
    for (int i=0; i<len; i++) {
      Item item = (Item)this.items.get(i);
      types[i] = item.objectStore;
    }
    return types;    
  }

  /**
   * Gets an array containing all the IDs.
   * @return a String[] containing all of the IDs.
   */
  public String[] getIdsAsArray() {
    int len = this.items.size();
    String ids[] = new String[len];
    for (int i=0; i<len; i++) {
      Item item = (Item)this.items.get(i);
      ids[i] = item.id;
    }
    return ids;
  }

  /**
   * this reads pipe delimited ids into this.items.
   * Put into this class' vector array to be able
   * to make this class' clear() method used
   * when a new page is gotten, thereby keeping
   * integrity.
   */
  public void appendVectorFromURLParmeter(String URLParmeter) {
    int startpos = 0;
    int endpos;
    while ((endpos = URLParmeter.indexOf('|',startpos)) != -1) {
      String id = URLParmeter.substring(startpos,endpos);
      Item item = new Item();
      item.id = id;
      item.objectType = "document";
      this.items.add(item);
      startpos = endpos+1;
    }
  }
  
  
  /**
   * clears the vector.  Must be called when 
   * ever a new navigation occurs to keep
   * integrity.
   */
  public void clear() {
    this.items.clear();
    this.downloadFileName = null;
  }
    
}
