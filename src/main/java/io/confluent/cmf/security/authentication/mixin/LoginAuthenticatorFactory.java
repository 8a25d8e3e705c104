package io.confluent.cmf.security.authentication.mixin;

import io.confluent.common.security.jetty.initializer.AuthenticationHandler;

import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.security.authentication.LoginAuthenticator;

/** Second step of the chain: the authenticator that validates each request. */
public interface LoginAuthenticatorFactory {
  /**
   * The result is kept, serves every handleRequest call, and is the authenticator handed to the
   * final configure step.
   */
  LoginAuthenticator createCompositeAuthenticator(
      AuthenticationHandler.SecurityHandlerConfig config, BasicAuthenticator wrappedAuthenticator);
}
