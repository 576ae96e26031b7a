/*
 * Chooses up to four battle moves for an actor and tracks power points (PP) per move in a map
 * supplied by the caller. Any instance sharing that map sees the same counters. movesFor draws
 * first from the actor's skill availability, then from the skill name table, then from any skill
 * detail, and finally falls back to a default move. pp seeds a move's counter at its maximum on
 * first use, consume spends one point, and damage derives a hit value from level, battle phase and
 * skill stats.
 */
package core.rpgmaker.backends.rgss.runtime;

import core.rpgmaker.backends.rgss.data.RgssDatabaseEntrySummary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class RgssBattleMoveState {
    /**
     * Maximum PP used when a skill has neither a positive SP cost nor a positive hit value.
     */
    private static final int DEFAULT_PP = 35;

    /**
     * Keyed by MoveRef.key, which combines actor id, skill id and lowercased name. It is written
     * in place, so the caller must supply a mutable map.
     */
    private final Map<String, Integer> pp;

    RgssBattleMoveState(Map<String, Integer> pp) {
        this.pp = pp;
    }

    /**
     * Availability keys have the form "actorId:skillId". For actor 2, an entry "2:7" mapped to
     * true contributes skill 7, while "12:7" fails the prefix and "2:x" parses to 0 and is
     * dropped. Collected ids are sorted ascending and take their name from details first, then
     * skillNames. Ids with no name anywhere are skipped.
     */
    List<MoveRef> movesFor(
        int actorId,
        Map<String, Boolean> availability,
        Map<Integer, RgssDatabaseEntrySummary> details,
        Map<Integer, String> skillNames
    ) {
        List<MoveRef> result = new ArrayList<>();
        // A non-positive actor id skips the availability stage entirely.
        if (actorId > 0) {
            List<Integer> actorSkills = new ArrayList<>();
            String prefix = actorId + ":";
            for (Map.Entry<String, Boolean> entry : availability.entrySet()) {
                if (!Boolean.TRUE.equals(entry.getValue())) {
                    continue;
                }
                String key = entry.getKey();
                if (!key.startsWith(prefix)) {
                    continue;
                }
                int skillId = parseInt(key.substring(prefix.length()), 0);
                if (skillId > 0) {
                    actorSkills.add(skillId);
                }
            }
            Collections.sort(actorSkills);
            for (int skillId : actorSkills) {
                RgssDatabaseEntrySummary detail = details.get(skillId);
                if (detail != null && !detail.name().isBlank()) {
                    result.add(new MoveRef(actorId, skillId, detail.name(), detail));
                } else {
                    String name = skillNames == null ? "" : skillNames.getOrDefault(skillId, "");
                    if (!name.isBlank()) {
                        result.add(new MoveRef(actorId, skillId, name, null));
                    }
                }
                if (result.size() >= 4) {
                    break;
                }
            }
        }
        // Tops up from the whole name table in id order, skipping ids already chosen, until four
        // moves are present.
        if (result.size() < 4 && skillNames != null && !skillNames.isEmpty()) {
            List<Integer> skillIds = new ArrayList<>(skillNames.keySet());
            Collections.sort(skillIds);
            for (int skillId : skillIds) {
                String name = skillNames.getOrDefault(skillId, "");
                if (skillId <= 0 || name.isBlank()) {
                    continue;
                }
                if (result.stream().noneMatch(move -> move.id() == skillId)) {
                    result.add(new MoveRef(actorId, skillId, name, details.get(skillId)));
                }
                if (result.size() >= 4) {
                    break;
                }
            }
        }
        // Skill details are consulted only when nothing else produced a move, and they are taken
        // in the map's iteration order.
        if (result.isEmpty()) {
            for (RgssDatabaseEntrySummary detail : details.values()) {
                if (detail == null || detail.id() <= 0 || detail.name().isBlank()) {
                    continue;
                }
                result.add(new MoveRef(actorId, detail.id(), detail.name(), detail));
                if (result.size() >= 4) {
                    break;
                }
            }
        }
        // Guarantees a non-empty list, falling back to the default move.
        if (result.isEmpty()) {
            result.add(defaultMove(actorId));
        }
        return result;
    }

    MoveRef defaultMove(int actorId) {
        return new MoveRef(actorId, 0, "Tackle", null);
    }

    String displayName(MoveRef move) {
        // Produces text such as "Fire PP 12/40". Calling pp here also seeds the counter for a move
        // that has never been queried.
        MoveRef safeMove = move == null ? defaultMove(0) : move;
        return safeMove.name() + " PP " + pp(safeMove) + "/" + maxPp(safeMove);
    }

    /**
     * The first query stores the maximum. The stored value is clamped on read, so an entry written
     * above the maximum or below zero still reads within 0..max.
     */
    int pp(MoveRef move) {
        MoveRef safeMove = move == null ? defaultMove(0) : move;
        String key = safeMove.key();
        if (!pp.containsKey(key)) {
            pp.put(key, maxPp(safeMove));
        }
        return clamp(pp.getOrDefault(key, maxPp(safeMove)), 0, maxPp(safeMove));
    }

    void consume(MoveRef move) {
        MoveRef safeMove = move == null ? defaultMove(0) : move;
        // Floors at zero, so consuming a move already at 0 PP leaves it at 0.
        pp.put(safeMove.key(), Math.max(0, pp(safeMove) - 1));
    }

    /**
     * With no skill detail, level 5, phase 0, move id 3 and actor 1, the phase bonus is (3+1+0)
     * mod 5 = 4 and the result is 10+5+4 = 19. floorMod keeps the bonus within 0..4 even for a
     * negative phase. The floor of 3 covers low or negative levels.
     */
    int damage(MoveRef move, int actorId, int level, int phase) {
        MoveRef safeMove = move == null ? defaultMove(actorId) : move;
        RgssDatabaseEntrySummary detail = safeMove.skill();
        // Power takes the larger of the skill's power and parameter points, never below zero.
        int power = detail == null ? 0 : Math.max(0, Math.max(detail.power(), detail.parameterPoints()));
        int hit = detail == null ? 0 : Math.max(0, detail.hit());
        int variance = detail == null ? 0 : Math.max(0, detail.variance());
        int phaseBonus = Math.floorMod(safeMove.id() + actorId + phase, 5);
        return Math.max(3, level * 2 + 5 + phaseBonus + hit / 20 + variance / 10 + Math.max(0, power / 8));
    }

    /**
     * SP cost wins over hit. SP cost 10 gives 35 and SP cost 50 gives 5 after clamping. With no SP
     * cost, hit 90 gives 30 and hit 150 gives 40. Any positive stat therefore yields 5..40;
     * otherwise DEFAULT_PP applies.
     */
    private int maxPp(MoveRef move) {
        MoveRef safeMove = move == null ? defaultMove(0) : move;
        RgssDatabaseEntrySummary detail = safeMove.skill();
        int hit = detail == null ? 0 : detail.hit();
        int spCost = detail == null ? 0 : detail.spCost();
        if (spCost > 0) {
            return Math.max(5, Math.min(40, 45 - spCost));
        }
        if (hit > 0) {
            return Math.max(5, Math.min(40, hit / 3));
        }
        return DEFAULT_PP;
    }

    /**
     * Any runtime failure, including non-numeric text or a null string, returns the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Negative actor and skill ids are stored as 0, and a null or blank name becomes "Tackle". The
     * key lowercases the name, so "Fire" and "FIRE" share one PP counter.
     */
    static final class MoveRef {
        private final int actorId;
        private final int id;
        private final String name;
        private final RgssDatabaseEntrySummary skill;

        MoveRef(int actorId, int id, String name, RgssDatabaseEntrySummary skill) {
            this.actorId = Math.max(0, actorId);
            this.id = Math.max(0, id);
            this.name = name == null || name.isBlank() ? "Tackle" : name;
            this.skill = skill;
        }

        int id() {
            return id;
        }

        String name() {
            return name;
        }

        RgssDatabaseEntrySummary skill() {
            return skill;
        }

        private String key() {
            return actorId + ":" + id + ":" + name.toLowerCase(Locale.ROOT);
        }
    }
}
