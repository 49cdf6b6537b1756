/*
 * The contract for a stored item: an id, a type, and a $token string carried with it.
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.Type;

public interface ConfigurationItem {

    String getId();

    void setId(String id);

    Type getType();

    String get$token();

    void set$token(String token);
}
