package com.Tq.CQ2ClientAndroid;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SavedAccountIndex {
    public static final int LIMIT = 8;

    private final List<Entry> entries;

    public SavedAccountIndex() {
        this.entries = Collections.emptyList();
    }

    public static final class Entry {
        public final String account;
        public final String realm;
        public final String key;
        public final long usedAt;

        public Entry(String account, String realm, long usedAt) {
            RememberScope scope = new RememberScope(account, realm);
            if (usedAt < 0) {
                throw new IllegalArgumentException("Invalid account timestamp");
            }
            this.account = scope.account;
            this.realm = scope.realm;
            this.usedAt = usedAt;
            this.key = key(this.account, this.realm);
        }
    }

    private SavedAccountIndex(List<Entry> entries) {
        this.entries = Collections.unmodifiableList(new ArrayList<Entry>(entries));
    }

    public List<Entry> all() {
        return entries;
    }

    public List<Entry> forRealm(String realm) {
        H2Proof.validateRealm(realm);
        ArrayList<Entry> filtered = new ArrayList<Entry>();
        for (Entry entry : entries) {
            if (entry.realm.equals(realm)) {
                filtered.add(entry);
            }
        }
        return Collections.unmodifiableList(filtered);
    }

    public Entry find(String account, String realm) {
        String requested = key(account, realm);
        for (Entry entry : entries) {
            if (entry.key.equals(requested)) {
                return entry;
            }
        }
        return null;
    }

    public SavedAccountIndex put(String account, String realm, long usedAt) {
        Entry updated = new Entry(account, realm, usedAt);
        ArrayList<Entry> next = new ArrayList<Entry>();
        next.add(updated);
        for (Entry entry : entries) {
            if (!entry.key.equals(updated.key)) {
                next.add(entry);
            }
        }
        if (next.size() > LIMIT) {
            throw new IllegalStateException("Saved account slots are full");
        }
        return new SavedAccountIndex(next);
    }

    public SavedAccountIndex remove(String account, String realm) {
        String removed = key(account, realm);
        ArrayList<Entry> next = new ArrayList<Entry>();
        for (Entry entry : entries) {
            if (!entry.key.equals(removed)) {
                next.add(entry);
            }
        }
        return new SavedAccountIndex(next);
    }

    public String encode() {
        StringBuilder encoded = new StringBuilder();
        for (Entry entry : entries) {
            encoded.append(entry.account).append('\t')
                    .append(entry.realm).append('\t')
                    .append(entry.usedAt).append('\n');
        }
        return encoded.toString();
    }

    public static SavedAccountIndex decode(String encoded) {
        if (encoded == null || encoded.length() > 2048) {
            throw new IllegalArgumentException("Invalid account index");
        }
        if (encoded.length() == 0) {
            return new SavedAccountIndex();
        }
        String[] lines = encoded.split("\n", -1);
        ArrayList<Entry> decoded = new ArrayList<Entry>();
        for (int index = 0; index < lines.length; index++) {
            String line = lines[index];
            if (line.length() == 0 && index == lines.length - 1) {
                continue;
            }
            String[] fields = line.split("\t", -1);
            if (fields.length != 3
                    || !H2Proof.canonicalAccount(fields[0]).equals(fields[0])) {
                throw new IllegalArgumentException("Malformed account index");
            }
            Entry entry = new Entry(fields[0], fields[1], Long.parseLong(fields[2]));
            for (Entry existing : decoded) {
                if (existing.key.equals(entry.key)) {
                    throw new IllegalArgumentException("Duplicate saved identity");
                }
            }
            decoded.add(entry);
            if (decoded.size() > LIMIT) {
                throw new IllegalArgumentException("Account index exceeds limit");
            }
        }
        return new SavedAccountIndex(decoded);
    }

    public static SavedAccountIndex recover(String encoded) {
        if (encoded == null || encoded.length() > 2048) {
            throw new IllegalArgumentException("Invalid account index");
        }
        ArrayList<Entry> recovered = new ArrayList<Entry>();
        String[] lines = encoded.split("\n", -1);
        for (String rawLine : lines) {
            if (rawLine.length() == 0) {
                continue;
            }
            try {
                String[] fields = rawLine
                        .replace("\r", "")
                        .split("\t", -1);
                if (fields.length != 3) {
                    continue;
                }
                Entry entry = new Entry(fields[0], fields[1], Long.parseLong(fields[2]));
                boolean duplicate = false;
                for (Entry existing : recovered) {
                    if (existing.key.equals(entry.key)) {
                        duplicate = true;
                    }
                }
                if (!duplicate) {
                    recovered.add(entry);
                }
            } catch (IllegalArgumentException malformed) {
                /* Skip only the damaged account record; keep every intact one. */
            }
        }
        if (recovered.size() > LIMIT) {
            throw new IllegalStateException("Saved account slots are full");
        }
        return new SavedAccountIndex(recovered);
    }

    public static String key(String account, String realm) {
        RememberScope scope = new RememberScope(account, realm);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((scope.realm + '\u0000' + scope.account).getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder(64);
            char[] hex = "0123456789abcdef".toCharArray();
            for (byte value : digest) {
                key.append(hex[(value & 0xff) >>> 4]);
                key.append(hex[value & 0x0f]);
            }
            return key.toString();
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }
}
