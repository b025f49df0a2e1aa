package app.util;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public final class ToStringBuilder {
    private final Object instance;
    private final List entries;

    ToStringBuilder(Object instance) {
        this.instance = Preconditions.checkNotNull(instance);
        this.entries = new ArrayList();
    }

    public final ToStringBuilder add(String key, Object value) {
        List list = this.entries;
        String checkedKey = (String) Preconditions.checkNotNull(key);
        String valueString = String.valueOf(value);
        int keyLength = checkedKey.length();
        StringBuilder builder = new StringBuilder(1 + keyLength + valueString.length());
        builder.append(checkedKey);
        builder.append("=");
        builder.append(valueString);
        String entry = builder.toString();
        list.add(entry);
        return this;
    }

    public final String toString() {
        StringBuilder builder = new StringBuilder(100);
        String simpleName = this.instance.getClass().getSimpleName();
        builder.append(simpleName);
        builder.append('{');
        int size = this.entries.size();

        for (int i = 0; i < size; ++i) {
            String entry = (String) this.entries.get(i);
            builder.append(entry);
            if (i < size - 1) {
                builder.append(", ");
            }
        }

        builder.append('}');
        return builder.toString();
    }
}
