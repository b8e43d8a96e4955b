package com.fentanix.wcm.api;

/**
 @synopsis This interface is for all Ecm objects that can be locked.
 */
public interface LockableObject extends BaseObject {
   /** lock the object with the given timeout */
   public String lock(int timeout) throws ObjectLockedException;
   
   /** extend the lock with a new timeout */
   public String extendLock(String lockToken, int timeout) throws ObjectLockedException;
   
   /** extend the lock automatically with a new timeout */
   public String extendLock(int timeout) throws ObjectLockedException;
   
   /** get the lock status for this object */
   public boolean isLocked();
    
   /** unlock the object with a certain lock token */
   public void unlock(String lockToken);
   
   /** unlock the object that has a lock from this session */
   public void unlock();
   
}
