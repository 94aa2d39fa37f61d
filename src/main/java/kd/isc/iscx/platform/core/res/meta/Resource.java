/*
 * Abstract base for a loaded resource. The constructor takes id, number and type directly and
 * reads catalog, scope and a multilingual name from the details map under the keys catalog.id,
 * catalog.name, scope.id, scope.name and $name. Equality and hashing use only the id and the
 * concrete class.
 */
package kd.isc.iscx.platform.core.res.meta;

import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;
import kd.isc.iscx.platform.core.res.ResourceType;

public abstract class Resource implements ObjectSizeIgnored {
  private long id;
  private String number;
  private Object name;// 多语文本或字符串
  private ResourceType resourceType;
  private long catalogId;
  private String catalogName;
  private long scopeId;
  private String scopeName;

  protected Resource(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
    this.id = id;
    this.number = number;
    Object ml_name = details.get("$name");
    // The $name entry wins whenever D.s of it is not null, so a multilingual object is kept as it
    // is and the plain name argument is only the fallback.
    this.name = D.s(ml_name) != null ? ml_name : name;
    this.resourceType = resourceType;
    this.catalogId = D.l(details.get("catalog.id"));
    this.catalogName = D.s(details.get("catalog.name"));
    this.scopeId = D.l(details.get("scope.id"));
    this.scopeName = D.s(details.get("scope.name"));
  }

  public final String getScopeName() {
    return scopeName;
  }

  public final long getScopeId() {
    return scopeId;
  }

  public final long getCatalogId() {
    return catalogId;
  }

  public final String getCatalogName() {
    return catalogName;
  }

  public final long getId() {
    return id;
  }

  public final String getNumber() {
    return number;
  }

  public final String getName() {
    return D.s(name);
  }

  public final ResourceType getResourceType() {
    return resourceType;
  }

  @Override
  public final String toString() {
    // Uses the raw name object rather than getName, so a multilingual name prints through its own
    // toString.
    return name + "［" + number + "］/ " + resourceType;
  }

  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    // Folds the 64-bit id into an int; for id 5 the result is 31 * 1 + 5 = 36.
    result = prime * result + (int) (id ^ (id >>> 32));
    return result;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Comparing exact classes means two different subclasses with the same id are never equal.
    if (getClass() != obj.getClass())
      return false;
    final Resource other = (Resource) obj;
    return id == other.id;
  }
}
