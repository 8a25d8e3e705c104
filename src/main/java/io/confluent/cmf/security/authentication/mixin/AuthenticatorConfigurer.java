package io.confluent.cmf.security.authentication.mixin;

import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.authentication.LoginAuthenticator;

/** Last step of the chain: gives the authenticator its realm and login service outside a Jetty SecurityHandler. */
public interface AuthenticatorConfigurer {
  /**
   * The realm arrives exactly as read from the settings and is null when "authentication.realm" is
   * unset.
   */
  void configureAuthenticatorForNonJettyUsage(
      LoginAuthenticator authenticator, String realm, LoginService loginService);
}
