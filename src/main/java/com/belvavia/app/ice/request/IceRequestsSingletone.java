/*
 * Lazily creates one shared holder that owns the ICE request repository and, as an Observable,
 * tells registered observers about new data or errors.
 */
package com.belvavia.app.ice.request;

import com.belvavia.observer.Observable;

public class IceRequestsSingletone extends Observable {
  private static IceRequestsSingletone instance;

  private IceRequestsRepository iceRequestsRepository;

  private IceRequestsSingletone() {

  }

  public static synchronized IceRequestsSingletone getInstance() {
    if (instance == null) {
      instance = new IceRequestsSingletone();
      instance.iceRequestsRepository = new IceRequestsRepository();
    }
    return instance;
  }

  public IceRequestsRepository getIceRequestsRepository() {
    return iceRequestsRepository;
  }

  public void setIceRequestsRepository(IceRequestsRepository iceRequestsRepository) {
    this.iceRequestsRepository = iceRequestsRepository;
  }

  /**
   * Drops the shared instance, so the next getInstance builds a new one with a new repository;
   * existing references keep the old one.
   */
  public static void clear(){
    instance = null;
  }
}
