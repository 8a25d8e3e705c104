/*
 * Turns string resource types, names and operations into Action records and leaves each decision
 * to the injected AuthorizerHelper. Every overload without an environment id passes null to its
 * full form. The list form builds one Action per name and makes a single batch call, so its
 * results line up with resourceNames. Every scope carries this manager's id under "cmf".
 */
package io.confluent.cmf.security.authorizer;

import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.roledefinitions.Operation;
import io.confluent.security.roledefinitions.ResourceType;

import java.security.Principal;
import java.util.List;

/**
 * Checks a principal's operation on resources scoped to this Flink manager and, where an
 * environment id is given, to that Flink environment.
 */
public class FlinkManagerAuthorizer {
  /**
   * Put into every scope under the cluster type "cmf".
   */
  private final String cmfId;
  private final AuthorizerHelper authorizerHelper;

  public FlinkManagerAuthorizer(String cmfId, AuthorizerHelper authorizerHelper) {
    this.cmfId = cmfId;
    this.authorizerHelper = authorizerHelper;
  }

  public AuthorizeResult checkAuthorization(
      String resourceType, String resourceName, String operation, Principal principal) {
    return checkAuthorization(resourceType, resourceName, operation, principal, null);
  }

  public AuthorizeResult checkAuthorization(
      String resourceType,
      String resourceName,
      String operation,
      Principal principal,
      String environmentId) {
    return authorizerHelper.authorize(
        principal, action(resourceType, resourceName, operation, environmentId));
  }

  public List<AuthorizeResult> checkAuthorization(
      String resourceType, List<String> resourceNames, String operation, Principal principal) {
    return checkAuthorization(resourceType, resourceNames, operation, principal, null);
  }

  public List<AuthorizeResult> checkAuthorization(
      String resourceType,
      List<String> resourceNames,
      String operation,
      Principal principal,
      String environmentId) {
    // An empty name list still reaches the helper, as an empty action list.
    List<Action> actions =
        resourceNames.stream()
            .map(name -> action(resourceType, name, operation, environmentId))
            .toList();
    return authorizerHelper.authorize(principal, actions);
  }

  /** A null environmentId leaves the flink-environment out of the scope. */
  private Action action(
      String resourceType, String resourceName, String operation, String environmentId) {
    // A fresh builder for each action matters because Builder accumulates into its map, so a
    // reused one could carry an earlier environment into the next scope. Example: cmfId "example"
    // and environmentId "dev" give clusters {cmf=example, flink-environment=dev}.
    Scope.Builder scope = new Scope.Builder().withCluster("cmf", cmfId);
    if (environmentId != null) {
      scope = scope.withCluster("flink-environment", environmentId);
    }
    // The type and operation strings are wrapped as given, with no checking or case change.
    return new Action(
        scope.build(), new ResourceType(resourceType), resourceName, new Operation(operation));
  }
}
