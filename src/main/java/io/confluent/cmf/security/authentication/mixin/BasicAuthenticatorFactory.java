package io.confluent.cmf.security.authentication.mixin;

import org.eclipse.jetty.security.authentication.BasicAuthenticator;

/** First step of the chain: the HTTP Basic authenticator that the composite wraps. */
public interface BasicAuthenticatorFactory {
  /**
   * Called once per handler, before the composite authenticator that wraps its result is built.
   */
  BasicAuthenticator getBasicAuthenticator();
}
