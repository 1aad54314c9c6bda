// Stands in for the backend's clan (family) tables: clans, their members with roles, pending
// applications, sign-ins by day and the works set on top or chosen as best. Seeded from seed.json's
// "clans" ({fid, familyname, description, owner, members:[uid], admins:[uid], days_ago,
// week_score, month_score}); kept in State as a part, so a backend reset drops it.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Comparator;
import java.util.function.Function;

public final class ClanStore {

    /** Roles as the app reads them (Clan.ROLE_*). */
    public static final int LEADER = 2;
    public static final int ADMIN = 1;
    public static final int MEMBER = 0;
    public static final int NONE = -1;

    public static final int MAX_MEMBERS = 50;
    public static final int MAX_ADMINS = 3;

    public static final class Clan {
        public int fid;
        public String name;
        public String description = "";
        public String notice = "";
        public int owner;
        /** member uid -> join time (seconds), in joining order; the owner first. */
        public final Map<Integer, Long> members = new LinkedHashMap<>();
        public final Set<Integer> admins = new LinkedHashSet<>();
        /** uids waiting for an answer, oldest first. */
        public final Set<Integer> applicants = new LinkedHashSet<>();
        /** uid -> days (epoch day, UTC) signed in. */
        public final Map<Integer, Set<Long>> signs = new LinkedHashMap<>();
        public final Set<Integer> stick = new LinkedHashSet<>();
        public final Set<Integer> elite = new LinkedHashSet<>();
        public long created;
        public int weekBase;
        public int monthBase;

        public int role(int uid) {
            if (uid == owner) return LEADER;
            if (admins.contains(uid)) return ADMIN;
            return members.containsKey(uid) ? MEMBER : NONE;
        }

        /** Days signed in the current month. */
        public int monthDays(int uid) {
            LocalDate first = today().withDayOfMonth(1);
            int n = 0;
            for (long d : signs.getOrDefault(uid, Set.of())) if (d >= first.toEpochDay()) n++;
            return n;
        }

        public boolean signedToday(int uid) {
            return signs.getOrDefault(uid, Set.of()).contains(today().toEpochDay());
        }

        /** Sign-ins by members in the last n days. */
        public int signsWithin(int days) {
            long from = today().toEpochDay() - days + 1;
            int n = 0;
            for (Map.Entry<Integer, Set<Long>> e : signs.entrySet()) {
                if (!members.containsKey(e.getKey())) continue;
                for (long d : e.getValue()) if (d >= from) n++;
            }
            return n;
        }

        /** Members by days signed this month (most first; ties by joining order); unsigned ones left out. */
        public List<Integer> signRank() {
            List<Integer> out = new ArrayList<>();
            for (int uid : members.keySet()) if (monthDays(uid) > 0) out.add(uid);
            out.sort(new Comparator<Integer>() { @Override public int compare(Integer a, Integer b) { return Integer.compare(monthDays(b), monthDays(a)); } });
            return out;
        }
    }

    public final Map<Integer, Clan> clans = new LinkedHashMap<>();

    public ClanStore(State s) {
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement e : State.array(s.seed, "clans")) {
            JsonObject o = e.getAsJsonObject();
            Clan c = new Clan();
            c.fid = State.intOf(o, "fid", 0);
            c.name = State.strOf(o, "familyname", "");
            c.description = State.strOf(o, "description", "");
            c.notice = State.strOf(o, "notice", "");
            c.owner = State.intOf(o, "owner", 0);
            c.created = now - State.intOf(o, "days_ago", 0) * 86400L;
            c.weekBase = State.intOf(o, "week_score", 0);
            c.monthBase = State.intOf(o, "month_score", 0);
            c.members.put(c.owner, c.created);
            for (JsonElement m : State.array(o, "members")) c.members.putIfAbsent(m.getAsInt(), c.created);
            for (JsonElement m : State.array(o, "admins")) c.admins.add(m.getAsInt());
            clans.put(c.fid, c);
        }
    }

    public static ClanStore of(State s) {
        return s.part(ClanStore.class, new Function<State, ClanStore>() { @Override public ClanStore apply(State state) { return new ClanStore(state); } });
    }

    public static LocalDate today() {
        return LocalDate.now(ZoneOffset.UTC);
    }

    public Clan clanOf(int uid) {
        for (Clan c : clans.values()) if (c.members.containsKey(uid)) return c;
        return null;
    }

    public Clan byName(String name) {
        for (Clan c : clans.values()) if (c.name.equalsIgnoreCase(name)) return c;
        return null;
    }

    /** Adds uid to c, leaving any other clan and dropping uid's other applications. */
    public void join(Clan c, int uid) {
        Clan old = clanOf(uid);
        if (old != null && old != c) leave(old, uid);
        for (Clan other : clans.values()) other.applicants.remove(uid);
        c.members.put(uid, System.currentTimeMillis() / 1000);
    }

    public void leave(Clan c, int uid) {
        c.members.remove(uid);
        c.admins.remove(uid);
    }

    /** One sign-in a day: false when uid has signed in today already. */
    public boolean sign(Clan c, int uid) {
        return c.signs.computeIfAbsent(uid, new Function<Integer, Set<Long>>() { @Override public Set<Long> apply(Integer k) { return new LinkedHashSet<>(); } }).add(today().toEpochDay());
    }
}
