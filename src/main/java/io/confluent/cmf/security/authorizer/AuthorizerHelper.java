package io.confluent.cmf.security.authorizer;

import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;

import java.security.Principal;
import java.util.List;

/** Decides a principal's actions; the REST server hands in its own, backed by its policies. */
public interface AuthorizerHelper {
  /**
   * Single-action form. FlinkManagerAuthorizer uses it for one resource name and the list form for
   * several.
   */
  AuthorizeResult authorize(Principal principal, Action action);

  /** Answers each action, in the order given. */
  List<AuthorizeResult> authorize(Principal principal, List<Action> actions);
}
