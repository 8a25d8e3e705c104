/*
 * Bundles the four chain-building steps into one interface so that an empty anonymous
 * implementation gives the default chain, and a caller can override any single step while keeping
 * the others. FlinkManagerSecurityHandler calls the steps in a fixed order: basic authenticator,
 * composite around it, login service, then configuration, which joins the authenticator to that
 * login service.
 */
package io.confluent.cmf.security.authentication.mixin;

import io.confluent.common.security.jetty.initializer.AuthenticationHandler;
import io.confluent.common.security.metrics.MetricsContainer;

import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.security.authentication.LoginAuthenticator;
import org.slf4j.Logger;

/**
 * All the steps that FlinkManagerSecurityHandler takes to build its authenticator chain; each
 * defaults to AuthenticationHandler's step of the same name.
 */
public interface HandlerConfigurer
    extends BasicAuthenticatorFactory,
        LoginAuthenticatorFactory,
        LoginServiceFactory,
        AuthenticatorConfigurer {

  @Override
  default BasicAuthenticator getBasicAuthenticator() {
    return AuthenticationHandler.getBasicAuthenticator();
  }

  /**
   * The composite receives whatever getBasicAuthenticator returned, so an override of that step
   * also changes what is wrapped here.
   */
  @Override
  default LoginAuthenticator createCompositeAuthenticator(
      AuthenticationHandler.SecurityHandlerConfig config, BasicAuthenticator wrappedAuthenticator) {
    return AuthenticationHandler.createCompositeAuthenticator(config, wrappedAuthenticator);
  }

  /**
   * Metrics arrive null unless rest.auth.jmx.enabled is exactly "true". The users file is read and
   * the service started here, and an unreadable file throws IllegalStateException.
   */
  @Override
  default LoginService getCompositeLoginService(
      AuthenticationHandler.SecurityHandlerConfig authenticationHandlerConfig,
      MetricsContainer authenticationMetrics,
      Logger log) {
    return AuthenticationHandler.getCompositeLoginService(
        authenticationHandlerConfig, authenticationMetrics, log);
  }

  /**
   * Must run last, because it needs both the built authenticator and the started login service;
   * without it the authenticator has no realm or login service to check credentials against.
   */
  @Override
  default void configureAuthenticatorForNonJettyUsage(
      LoginAuthenticator authenticator, String realm, LoginService loginService) {
    AuthenticationHandler.configureAuthenticatorForNonJettyUsage(authenticator, realm, loginService);
  }
}
