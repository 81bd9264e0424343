package com.galvetix.util;

import com.galvetix.lite.Lst;

/**
 * <br>This class is thread safe. The basic function of this class is that
 * the FIFO queue of java object.
 * 
 */
public class SimpleQ extends Lst {

  private static final long serialVersionUID = 20090605L;
  
 /**
  * 
  * @param obj
  * @return the argument object.
  */
  public synchronized Object enqueue(Object obj){
    add(obj);
    return obj;
  }
 /**
  * 
  * @return Object 
  */
  public synchronized Object dequeue(){
    // Returns null instead of throwing when the queue is empty. The size check and removal run
    // under one lock.
    if( size() == 0 ) return null;
    return removeFirst();
  }
 /**
  * 
  * @return the boolean if the queue succeed to remove a target object.
  */
  public synchronized boolean removeItem(Object target){
    return remove(target);
  }

}
