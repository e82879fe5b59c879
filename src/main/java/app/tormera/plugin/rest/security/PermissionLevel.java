/*
 * The role a REST endpoint requires of the calling user. ANY admits every signed-in user, the
 * other two admit only administrators of an organization or super administrators.
 */
package app.tormera.plugin.rest.security;

public enum PermissionLevel {

    ANY,
    ORGANIZATION_ADMINISTRATOR,
    SUPER_ADMINISTRATOR

}
