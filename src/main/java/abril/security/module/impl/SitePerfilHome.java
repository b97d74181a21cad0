/*
 * Home interface for a site-profile entity bean. create builds one entity from its site-profile,
 * profile and site codes, and findByPrimaryKey returns it again by the site-profile code.
 */
package abril.security.module.impl;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

public interface SitePerfilHome extends EJBHome {
  SitePerfilRemote create(Long cod_site_perfil, Long cod_perfil, Long cod_site) throws CreateException, RemoteException;

  SitePerfilRemote findByPrimaryKey(Long cod_site_perfil) throws FinderException, RemoteException;
}
