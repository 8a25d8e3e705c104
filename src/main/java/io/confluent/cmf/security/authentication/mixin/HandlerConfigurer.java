package io.confluent.cmf.security.authentication.mixin;

/** All the steps that FlinkManagerSecurityHandler takes to build its authenticator chain. */
public interface HandlerConfigurer
    extends BasicAuthenticatorFactory,
        LoginAuthenticatorFactory,
        LoginServiceFactory,
        AuthenticatorConfigurer {}
