/*
 * Callback taking a numeric id and the DataObject that goes with it.
 */
package pt.henrique.discordStatus.libs.jda.jda.internal.utils;

import pt.henrique.discordStatus.libs.jda.jda.api.utils.data.DataObject;

@FunctionalInterface
public interface CacheConsumer {
    void execute(long id, DataObject data);
}
