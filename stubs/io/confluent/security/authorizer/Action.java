// Stand-in for the maker's security library, which no registry serves: only what this project calls.
package io.confluent.security.authorizer;

import io.confluent.security.roledefinitions.Operation;
import io.confluent.security.roledefinitions.ResourceType;

/** An operation on a named resource within a scope. */
public record Action(
    Scope scope, ResourceType resourceType, String resourceName, Operation operation) {}
