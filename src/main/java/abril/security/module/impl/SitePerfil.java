/*
 * Entity bean holding four Long codes that link a profile to a site and a project. The container
 * hands it a context, then calls an ejbCreate method and the matching ejbPostCreate; the remaining
 * lifecycle callbacks do nothing here. The fields are public, so they can be read or written
 * directly as well as through the accessors.
 */
package abril.security.module.impl;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

public class SitePerfil implements EntityBean {
  private EntityContext context;

  public Long cod_site_perfil;
  public Long cod_perfil;
  public Long cod_site;
  public Long cod_projeto;

  /**
   * Sets no field and returns null as the key, so every code stays null.
   */
  public Long ejbCreate() {
    return null;
  }

  public void ejbPostCreate() {}

  /**
   * Fills three codes and returns cod_site_perfil as the key; cod_projeto stays null.
   */
  public Long ejbCreate(Long cod_site_perfil, Long cod_perfil, Long cod_site) {
    this.setCod_site_perfil(cod_site_perfil);
    this.setCod_perfil(cod_perfil);
    this.setCod_site(cod_site);

    return cod_site_perfil;
  }

  public void ejbPostCreate(Long cod_site_perfil, Long cod_perfil, Long cod_site) {
  }


  public void ejbActivate() {
  }

  public void ejbLoad() {
  }

  public void ejbPassivate() {
  }

  public void ejbRemove() {
  }

  public void ejbStore() {
  }

  public void setEntityContext( EntityContext ctx ) {
    context = ctx;
  }

  /**
   * Drops the context reference once the container detaches this instance.
   */
  public void unsetEntityContext() {
    context = null;
  }

  public Long getCod_site_perfil() {
    return this.cod_site_perfil;
  }

  public void setCod_site_perfil(Long newCod_site_perfil) {
    this.cod_site_perfil = newCod_site_perfil;
  }

  public Long getCod_perfil() {
    return this.cod_perfil;
  }

  public void setCod_perfil(Long newCod_perfil) {
    this.cod_perfil = newCod_perfil;
  }

  public Long getCod_site() {
    return this.cod_site;
  }

  public void setCod_site(Long newCod_site) {
    this.cod_site = newCod_site;
  }

  public Long getCod_projeto() {
    return this.cod_projeto;
  }

  /**
   * Besides direct field access, the only way to fill cod_projeto, since neither ejbCreate sets
   * it.
   */
  public void setCod_projeto(Long newCod_projeto) {
    this.cod_projeto = newCod_projeto;
  }
}
