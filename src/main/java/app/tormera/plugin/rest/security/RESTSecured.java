/*
 * Marks a REST resource class or method as open to signed-in users only. The authentication
 * filters are bound to it, so they run for annotated endpoints only. A method's annotation takes
 * the place of its class's annotation: the required permission level and the feature permissions
 * (for example "locations_manage") that a user below organization administrator must hold.
 */
package app.tormera.plugin.rest.security;

import jakarta.ws.rs.NameBinding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@NameBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface RESTSecured {

    PermissionLevel value();

    String[] featurePermissions() default {};

}
