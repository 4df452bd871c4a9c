/*
 * Default methods that let a message edit request pass its edit settings on to a wrapped
 * MessageEditBuilder and then return itself so calls can chain. Each setter calls the same method
 * on getBuilder(), so all edit state lives in that builder, and isReplace reads the value back
 * from there rather than keeping a copy.
 */
package pt.henrique.discordStatus.libs.jda.jda.internal.utils.message;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import pt.henrique.discordStatus.libs.jda.jda.api.utils.AttachedFile;
import pt.henrique.discordStatus.libs.jda.jda.api.utils.FileUpload;
import pt.henrique.discordStatus.libs.jda.jda.api.utils.messages.MessageEditBuilder;
import pt.henrique.discordStatus.libs.jda.jda.api.utils.messages.MessageEditData;
import pt.henrique.discordStatus.libs.jda.jda.api.utils.messages.MessageEditRequest;

public interface MessageEditBuilderMixin<R extends MessageEditRequest<R>> extends AbstractMessageBuilderMixin<R, MessageEditBuilder>, MessageEditRequest<R> {
    @Override
    @Nonnull
    default R setAttachments(@Nullable Collection<? extends AttachedFile> files) {
        this.getBuilder().setAttachments(files);
        // Returns this as R so calls can chain; the cast holds when the implementing class is the
        // R type that it declares.
        return (R)this;
    }

    @Override
    @Nonnull
    default R setReplace(boolean replace) {
        this.getBuilder().setReplace(replace);
        return (R)this;
    }

    @Override
    @Nonnull
    default R setFiles(@Nullable Collection<? extends FileUpload> files) {
        this.getBuilder().setFiles(files);
        return (R)this;
    }

    @Override
    @Nonnull
    default R applyData(@Nonnull MessageEditData data) {
        this.getBuilder().applyData(data);
        return (R)this;
    }

    @Override
    default boolean isReplace() {
        return this.getBuilder().isReplace();
    }
}
