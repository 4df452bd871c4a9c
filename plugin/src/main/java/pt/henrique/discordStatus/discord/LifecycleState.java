/*
 * Names the server events that get their own Discord announcement embed.
 */
package pt.henrique.discordStatus.discord;

public enum LifecycleState {
    STARTING,
    READY,
    STOPPING,
    MAINTENANCE_ON,
    MAINTENANCE_OFF
}
