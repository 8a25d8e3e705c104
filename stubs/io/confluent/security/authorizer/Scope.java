// Stand-in for the maker's security library, which no registry serves: only what this project calls.
package io.confluent.security.authorizer;

import java.util.LinkedHashMap;
import java.util.Map;

/** Where an action applies: cluster ids by cluster type. Scopes with the same clusters are equal. */
public record Scope(Map<String, String> clusters) {

  public static class Builder {
    private final Map<String, String> clusters = new LinkedHashMap<>();

    public Builder withCluster(String clusterType, String clusterId) {
      clusters.put(clusterType, clusterId);
      return this;
    }

    public Scope build() {
      return new Scope(Map.copyOf(clusters));
    }
  }
}
