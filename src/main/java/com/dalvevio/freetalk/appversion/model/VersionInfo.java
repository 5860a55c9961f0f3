/*
 * Response body of the version check. The JSON field versionCode is read into the @Key field, and
 * unknown fields go to the GenericJson map.
 */
package com.dalvevio.freetalk.appversion.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class VersionInfo extends GenericJson {

  @Key
  private Integer versionCode;


  @Override
  public VersionInfo clone() {
    return (VersionInfo) super.clone();
  }

  @Override
  public VersionInfo set(String name, Object value) {
    return (VersionInfo) super.set(name, value);
  }

}
