/*
 * Runtime-retained marker for types, readable through reflection, whose single useToken flag is
 * false unless the annotated type sets it.
 */
package org.melrafen.phdbclient.modeldb.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tag of modeldb client type.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface ModelDbApi {
  boolean useToken() default false;

}
