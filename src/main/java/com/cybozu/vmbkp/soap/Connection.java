package com.cybozu.vmbkp.soap;

import com.vmware.vim25.mo.ServiceInstance;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

/**
 * A login to a vSphere host, made when it is first needed. The host's certificate is checked
 * against the JVM's trust store.
 */
public class Connection {
  private final String url_;
  private final String userName_;
  private final String password_;
  private ServiceInstance serviceInstance_;

  public Connection(String url, String userName, String password) {
    url_ = url;
    userName_ = userName;
    password_ = password;
  }

  /**
   * Logs in, unless this connection is logged in already.
   */
  public void connect() throws RemoteException, MalformedURLException {
    if (serviceInstance_ == null) {
      serviceInstance_ = new ServiceInstance(new URL(url_), userName_, password_, false);
    }
  }

  public ServiceInstance getServiceInstance() throws RemoteException, MalformedURLException {
    connect();
    return serviceInstance_;
  }

  /**
   * Logs out; calling it again, or before any login, does nothing.
   */
  public void disconnect() {
    if (serviceInstance_ != null) {
      serviceInstance_.getServerConnection().logout();
      serviceInstance_ = null;
    }
  }
}
