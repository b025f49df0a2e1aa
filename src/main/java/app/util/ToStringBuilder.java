/*
 * Builds a debug string of the form SimpleName{key=value, ...} from entries kept in the order they
 * were added. add returns the builder so calls can be chained, and it rejects a null key but
 * accepts a null value.
 */
package app.util;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public final class ToStringBuilder {
    private final Object instance;
    private final List<String> entries;

    ToStringBuilder(Object instance) {
        this.instance = Preconditions.checkNotNull(instance);
        this.entries = new ArrayList<>();
    }

    public final ToStringBuilder add(String key, Object value) {
        this.entries.add(Preconditions.checkNotNull(key) + "=" + value);
        return this;
    }

    public final String toString() {
        StringBuilder builder = new StringBuilder(100);
        builder.append(this.instance.getClass().getSimpleName());
        builder.append('{');
        int size = this.entries.size();

        for (int i = 0; i < size; ++i) {
            builder.append(this.entries.get(i));
            // The separator goes only between entries. For example, add("id", 5) then add("n",
            // null) on a Foo gives Foo{id=5, n=null}, and a builder with no entries gives Foo{}.
            if (i < size - 1) {
                builder.append(", ");
            }
        }

        builder.append('}');
        return builder.toString();
    }
}
