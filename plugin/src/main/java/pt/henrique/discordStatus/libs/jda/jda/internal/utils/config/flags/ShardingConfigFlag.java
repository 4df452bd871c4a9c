/*
 * Option flags for sharding configuration, kept in an EnumSet.
 */
package pt.henrique.discordStatus.libs.jda.jda.internal.utils.config.flags;

import java.util.EnumSet;

public enum ShardingConfigFlag {
    SHUTDOWN_NOW;

    /**
     * The default set starts with no flags turned on.
     */
    public static EnumSet<ShardingConfigFlag> getDefault() {
        return EnumSet.noneOf(ShardingConfigFlag.class);
    }

}
