package io.github.albenix.instaeclipse2.utils.ghost;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/** Retains messages per entry and reinserts them once every matching copy is confirmed as received. */
public final class UnsentRetentionState {
    /**
     * Caps: at most 100 entries and 500 retained messages in total. The oldest entry is evicted
     * first.
     */
    public static final int MAX_THREADS = 100;
    public static final int MAX_MESSAGES = 500;
    public static final int MAX_ID_CHARS = 256;

    /**
     * One retained message. The first record of an entry fixes that entry's store, account and
     * thread.
     */
    public static final class Record {
        public final Object store;
        public final String accountId;
        public final String threadId;
        public final String messageId;
        public final String senderId;
        public final Object message;

        private Record(Object store, String account, String thread, String id, String sender, Object message) {
            this.store = store;
            accountId = account;
            threadId = thread;
            messageId = id;
            senderId = sender;
            this.message = message;
        }
    }

    /**
     * Any RuntimeException or LinkageError from these callbacks makes reconcile drop the record.
     */
    public interface Validator {
        String identity(Object message);
        boolean received(Record record, Object message);
        int insertionIndex(Record record, List<Object> messages);
    }

    /**
     * Entries are matched by identity, not equals. entryOrder holds each entry once, oldest first,
     * and messageCount always equals the sum of all record map sizes.
     */
    private final IdentityHashMap<Object, LinkedHashMap<String, Record>> byEntry = new IdentityHashMap<>();
    private final ArrayDeque<Object> entryOrder = new ArrayDeque<>();
    private int messageCount;

    /**
     * Returns false and drops any earlier record under this id when input is invalid. A message
     * whose sender is the account itself is never retained.
     */
    public synchronized boolean protect(Object entry, Object store, String account, String thread, String id,
                                       String sender, Object message) {
        if (entry == null || store == null || message == null || !ConversationIdentity.validId(account)
                || !ConversationIdentity.validId(sender) || account.equals(sender) || !validKey(thread)
                || !validKey(id)) {
            forget(entry, id);
            return false;
        }

        LinkedHashMap<String, Record> records = byEntry.get(entry);
        if (records != null) {
            // An entry's map is never empty, because forget removes emptied entries. A different
            // store, account or thread replaces the whole entry instead of mixing records.
            Record first = records.values().iterator().next();
            if (first.store != store || !first.accountId.equals(account) || !first.threadId.equals(thread)) {
                clearOwner(entry);
                records = null;
            }
        }
        if (records == null) {
            records = new LinkedHashMap<>();
            byEntry.put(entry, records);
            entryOrder.addLast(entry);
        }
        // Replacing an id leaves the count unchanged. Remove then put moves the id to the end, so
        // it is trimmed last.
        if (records.remove(id) == null) messageCount++;
        records.put(id, new Record(store, account, thread, id, sender, message));

        while (byEntry.size() > MAX_THREADS) clearOwner(entryOrder.peekFirst());
        // The entry cap is applied first. Messages are then trimmed oldest-first from the oldest
        // entry, and forget drops that entry once it is empty, so the loop advances.
        while (messageCount > MAX_MESSAGES) {
            Object oldest = entryOrder.peekFirst();
            LinkedHashMap<String, Record> group = byEntry.get(oldest);
            forget(oldest, group.keySet().iterator().next());
        }
        return true;
    }

    /**
     * Returns a copy, so callers may iterate while records change.
     */
    public synchronized List<Record> snapshot(Object entry) {
        LinkedHashMap<String, Record> records = byEntry.get(entry);
        if (records == null) return Collections.emptyList();
        return Collections.unmodifiableList(new ArrayList<>(records.values()));
    }

    /**
     * Returns how many records were inserted into destination. A null destination or validator
     * drops the whole entry.
     */
    public synchronized int reconcile(Object entry, List<Object> destination, List<? extends List<Object>> source,
                                     Validator validator) {
        if (destination == null || validator == null) {
            clearOwner(entry);
            return 0;
        }
        int inserted = 0;
        // Works on a copy because forget may remove records during the loop.
        for (Record record : snapshot(entry)) {
            boolean alreadyVisible;
            boolean accepted;
            int index;
            IdentityHashMap<Object, Boolean> matchedSnapshots = new IdentityHashMap<>();
            try {
                // The retained message must still report its own id and count as received.
                accepted = record.messageId.equals(validator.identity(record.message))
                        && validator.received(record, record.message);
                if (accepted) {
                    alreadyVisible = false;
                    // Every copy with this id in destination must be received. Any copy there
                    // means nothing is inserted.
                    for (Object message : destination) {
                        if (!record.messageId.equals(validator.identity(message))) continue;
                        if (!validator.received(record, message)) {
                            accepted = false;
                            break;
                        }
                        alreadyVisible = true;
                    }
                } else {
                    alreadyVisible = false;
                }
                if (accepted && source != null) {
                    for (List<Object> list : source) {
                        // Nulls and destination itself are skipped. Matched copies are remembered
                        // by identity for removal below.
                        if (list == null || list == destination) continue;
                        for (Object message : list) {
                            if (!record.messageId.equals(validator.identity(message))) continue;
                            if (!validator.received(record, message)) {
                                accepted = false;
                                break;
                            }
                            matchedSnapshots.put(message, Boolean.TRUE);
                        }
                        if (!accepted) break;
                    }
                }
                if (accepted && !alreadyVisible) {
                    // The validator gets a read-only view. An index outside 0..size drops the
                    // record.
                    index = validator.insertionIndex(record, Collections.unmodifiableList(destination));
                    accepted = index >= 0 && index <= destination.size();
                } else {
                    index = -1;
                }
            } catch (RuntimeException | LinkageError ignored) {
                accepted = false;
                alreadyVisible = false;
                index = -1;
            }
            // Rejection from any check discards the record rather than keeping it for a later
            // pass.
            if (!accepted) {
                forget(entry, record.messageId);
                continue;
            }
            LinkedHashMap<String, Record> current = byEntry.get(entry);
            // Validator callbacks may have replaced or removed this record. Act only if the same
            // instance is still stored.
            if (current == null || current.get(record.messageId) != record) continue;
            if (!alreadyVisible) {
                destination.add(index, record.message);
                inserted++;
            }
            // Matched copies are removed from the other lists. Identity comparison keeps distinct
            // but equal objects.
            if (source != null && !matchedSnapshots.isEmpty()) {
                for (List<Object> list : source) {
                    if (list == null || list == destination) continue;
                    Iterator<Object> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        if (matchedSnapshots.containsKey(iterator.next())) iterator.remove();
                    }
                }
            }
        }
        return inserted;
    }

    /**
     * Unknown entries or ids are ignored. Removing the last record removes the entry.
     */
    public synchronized void forget(Object entry, String id) {
        LinkedHashMap<String, Record> records = byEntry.get(entry);
        if (records == null || records.remove(id) == null) return;
        messageCount--;
        if (records.isEmpty()) clearOwner(entry);
    }

    public synchronized void clearOwner(Object entry) {
        LinkedHashMap<String, Record> records = byEntry.remove(entry);
        if (records == null) return;
        messageCount -= records.size();
        Iterator<Object> iterator = entryOrder.iterator();
        // Each entry appears once in entryOrder, so stopping at the first match is enough.
        while (iterator.hasNext()) if (iterator.next() == entry) {
            iterator.remove();
            return;
        }
    }

    public synchronized void clearStore(Object store) {
        // Iterates a copy because clearOwner edits entryOrder. The store is compared by identity
        // against each entry's first record.
        for (Object entry : new ArrayList<>(entryOrder)) {
            LinkedHashMap<String, Record> records = byEntry.get(entry);
            if (records != null && !records.isEmpty() && records.values().iterator().next().store == store) {
                clearOwner(entry);
            }
        }
    }

    /**
     * Counts messages, not entries.
     */
    public synchronized int size() {
        return messageCount;
    }

    public synchronized void clear() {
        byEntry.clear();
        entryOrder.clear();
        messageCount = 0;
    }

    /**
     * Non-empty, at most 256 chars, and not made only of whitespace. For example, "  " is
     * rejected.
     */
    private static boolean validKey(String value) {
        return value != null && !value.isEmpty() && value.length() <= MAX_ID_CHARS && !value.trim().isEmpty();
    }
}
