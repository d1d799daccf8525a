/*
 * A process-wide singleton maps string keys to LiveData instances created on first use. with
 * returns the same instance for a key on every call, so posters and observers meet by key. The
 * nested class adds a non-sticky observe option.
 */
package com.valtavia.library.utils.music.notification;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.HashMap;
import java.util.Map;

/**
 * One LiveData channel per key, shared by the service and the screens.
 */
public class LiveDataBus {

    private static final LiveDataBus INSTANCE = new LiveDataBus();
    private final Map<String, BusMutableLiveData<Object>> bus = new HashMap<>();

    public static LiveDataBus getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> BusMutableLiveData<T> with(String key, Class<T> type) {
        // Created under the lock on first request. The type argument only shapes the cast, so
        // callers asking for one key with different types share the same object.
        if (!bus.containsKey(key)) bus.put(key, new BusMutableLiveData<>());
        return (BusMutableLiveData<T>) bus.get(key);
    }

    public static class BusMutableLiveData<T> extends MutableLiveData<T> {

        /**
         * sticky: the observer also gets the value posted before it registered; otherwise only
         * later ones.
         */
        public void observe(@NonNull LifecycleOwner owner, boolean sticky, @NonNull Observer<? super T> observer) {
            if (sticky) {
                observe(owner, observer);
                return;
            }
            // An array, so the lambda can clear the flag. If a value already exists, LiveData
            // delivers it once when the observer becomes active, and that first delivery is
            // swallowed. With no value yet, nothing is skipped.
            final boolean[] skip = {getValue() != null};
            observe(owner, value -> {
                if (skip[0]) {
                    skip[0] = false;
                    return;
                }
                observer.onChanged(value);
            });
        }
    }
}
