// Stand-in for the maker's security library, which no registry serves: only what this project calls.
package io.confluent.security.authorizer;

/** The answer to an authorization request. */
public enum AuthorizeResult {
  ALLOWED,
  DENIED
}
