// Stand-in for the maker's common security library, which no registry serves: only what this project calls.
package io.confluent.common.security.jetty.initializer;

import java.util.Map;

/** Builds the steps of a Jetty authenticator chain from the server's settings. */
public class AuthenticationHandler {

  /** The authentication settings of the server. */
  public static class SecurityHandlerConfig {
    public SecurityHandlerConfig(Map<String, String> config) {}
  }
}
