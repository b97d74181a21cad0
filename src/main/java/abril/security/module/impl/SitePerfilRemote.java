/*
 * Remote view of one site-profile entity as getter and setter pairs for its four Long codes. The
 * project code is not an argument of create, so it is set only through setCod_projeto after
 * creation.
 */
package abril.security.module.impl;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface SitePerfilRemote extends EJBObject {
  Long getCod_site_perfil() throws RemoteException;

  void setCod_site_perfil(Long newCod_site_perfil) throws RemoteException;

  Long getCod_perfil() throws RemoteException;

  void setCod_perfil(Long newCod_perfil) throws RemoteException;

  Long getCod_site() throws RemoteException;

  void setCod_site(Long newCod_site) throws RemoteException;

  Long getCod_projeto() throws RemoteException;

  void setCod_projeto(Long newCod_projeto) throws RemoteException;
}
