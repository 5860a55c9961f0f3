package com.dalvevio.freetalk.appversion.model;

import com.google.b.a.f.m;
import com.google.b.a.f.o;

/**
 * Response body of CheckVersionRequest. versionCode is an Integer, so it can be null as well as
 * zero.
 */
public final class VersionInfo extends com.google.b.a.d.b_2 {

  @o
  private Integer versionCode;


  public VersionInfo self() {
    return (VersionInfo) super.b();
  }

  public VersionInfo setParameter(String name, Object value) {
    return (VersionInfo) super.b(name, value);
  }

  @Override
  public com.google.b.a.d.b_2 b() {
    return self();
  }

  @Override
  public com.google.b.a.d.b_2 b(String name, Object value) {
    return setParameter(name, value);
  }

  @Override
  public m c() {
    return self();
  }

  /**
   * clone returns whatever self() returns; no new object is made here.
   */
  @Override
  public Object clone() {
    return self();
  }

  @Override
  public m e(String name, Object value) {
    return setParameter(name, value);
  }

}
