/*
 * The kinds of monitor a tenant can create, each belonging to a subsystem and managed with a
 * feature permission. The name is stored as the type of a monitor.
 */
package app.tormera.core.monitors;

import app.tormera.plugin.Subsystem;

public enum MonitorType {

    DOT11(Subsystem.DOT11, "dot11_monitoring_manage"),
    ETHERNET(Subsystem.ETHERNET, "ethernet_monitoring_manage");

    private final Subsystem subsystem;
    private final String requiredManagePermission;

    MonitorType(Subsystem subsystem, String requiredManagePermission) {
        this.subsystem = subsystem;
        this.requiredManagePermission = requiredManagePermission;
    }

    public Subsystem getSubsystem() {
        return subsystem;
    }

    public String getRequiredManagePermission() {
        return requiredManagePermission;
    }

}
