// Stand-in for Firebase Realtime Database's Query: a path of the in-memory tree, optionally ordered by a child,
// to which value and child listeners are attached. Events are posted to the main looper, never delivered inside the call.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class Query {

    final List<String> path;
    /** Path of the child the children are ordered by; null orders them by key. */
    final String orderBy;

    Query(List<String> path, String orderBy) {
        this.path = path;
        this.orderBy = orderBy;
    }

    public Query orderByChild(String path) {
        return new Query(this.path, path);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    public void keepSynced(boolean keepSynced) {
        // Everything is in memory already.
    }

    /**
     * onCancelled never runs here, unlike Firebase, which calls it when, for example, the security
     * rules deny the read.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        register(listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        register(listener, null, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        register(null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        unregister(listener, null);
    }

    public void removeEventListener(ChildEventListener listener) {
        unregister(null, listener);
    }

    DataSnapshot snapshot(Object value) {
        return new DataSnapshot(getRef(), value, orderBy);
    }

    private void register(ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
        Registration registration = new Registration(this, valueListener, childListener, once);
        FirebaseDatabase.registrations.add(registration);
        registration.deliver(FirebaseDatabase.read(path));
    }

    private void unregister(ValueEventListener valueListener, ChildEventListener childListener) {
        for (Iterator<Registration> it = FirebaseDatabase.registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.query.path.equals(path) && registration.valueListener == valueListener
                    && registration.childListener == childListener) {
                registration.active = false;
                it.remove();
            }
        }
    }

    /** One attached listener and the value it was last given. */
    static final class Registration {

        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;
        Object last;
        boolean active = true;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.once = once;
        }

        /** Called after every write: delivers the new value if the one at this path changed. */
        void update() {
            Object now = FirebaseDatabase.read(query.path);
            if (!once && !Objects.equals(now, last)) {
                deliver(now);
            }
        }

        void deliver(Object now) {
            final DataSnapshot before = query.snapshot(last);
            final DataSnapshot after = query.snapshot(now);
            last = now;
            if (valueListener != null) {
                post(() -> {
                    if (once) {
                        active = false;
                        FirebaseDatabase.registrations.remove(this);
                    }
                    valueListener.onDataChange(after);
                });
                return;
            }
            // "current" follows the listener's own list as it applies each event in turn.
            List<String> current = new ArrayList<>();
            for (DataSnapshot child : before.getChildren()) {
                current.add(child.getKey());
            }
            for (final DataSnapshot child : before.getChildren()) {
                if (!after.hasChild(child.getKey())) {
                    current.remove(child.getKey());
                    post(() -> childListener.onChildRemoved(child));
                }
            }
            // Only a child whose value changed can change place (the others keep their relative order),
            // so only those are moved: right after the child that now precedes them.
            String previous = null;
            for (final DataSnapshot child : after.getChildren()) {
                final String previousName = previous;
                String key = child.getKey();
                if (!current.contains(key)) {
                    current.add(current.indexOf(previousName) + 1, key);
                    post(() -> childListener.onChildAdded(child, previousName));
                } else if (!Objects.equals(child.value, before.child(key).value)) {
                    if (current.indexOf(key) != current.indexOf(previousName) + 1) {
                        current.remove(key);
                        current.add(current.indexOf(previousName) + 1, key);
                        post(() -> childListener.onChildMoved(child, previousName));
                    }
                    post(() -> childListener.onChildChanged(child, previousName));
                }
                previous = key;
            }
        }

        private void post(final Runnable event) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (active) {
                    event.run();
                }
            });
        }
    }
}
