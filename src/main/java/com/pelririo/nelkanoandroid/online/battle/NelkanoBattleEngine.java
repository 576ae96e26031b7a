/*
 * Stateless turn resolver that applies both moves at once and builds a new state and log, leaving
 * the old state untouched.
 */
package com.pelririo.nelkanoandroid.online.battle;

public final class NelkanoBattleEngine {
    private NelkanoBattleEngine() {
    }

    public static BattleResult resolveTurn(BattleState current, BattleMove localMove, BattleMove remoteMove) {
        if (current == null || current.finished) {
            return new BattleResult(current, "", true);
        }
        BattleMove local = localMove != null ? localMove : BattleMove.STRIKE;
        BattleMove remote = remoteMove != null ? remoteMove : BattleMove.STRIKE;
        int damageToRemote = damage(local, remote);
        int damageToLocal = damage(remote, local);
        // Requires non-null avatars in current; withHp floors the result at 0.
        BattleAvatar nextLocal = current.local.withHp(current.local.hp - damageToLocal);
        BattleAvatar nextRemote = current.remote.withHp(current.remote.hp - damageToRemote);
        // A tie in hp, including both at 0, leaves the winner empty. For example, local 5 and
        // remote 3 both taking 8 end at 0 and 0 with no winner.
        boolean finished = nextLocal.hp <= 0 || nextRemote.hp <= 0;
        String winner = "";
        if (finished) {
            if (nextLocal.hp > nextRemote.hp) {
                winner = nextLocal.id;
            } else if (nextRemote.hp > nextLocal.hp) {
                winner = nextRemote.id;
            }
        }
        BattleState next = new BattleState(current.battleId, nextLocal, nextRemote, current.turn + 1, finished, winner);
        // Shows the local move vs the remote move, then damage taken by local, then by remote:
        // Strike vs Guard gives "-2 / -4".
        String log = local.label + " vs " + remote.label + ": -" + damageToLocal + " / -" + damageToRemote;
        return new BattleResult(next, log, finished);
    }

    private static int damage(BattleMove attacker, BattleMove defender) {
        int base = attacker.power;
        if (defender == BattleMove.GUARD) {
            // Halving comes before the FOCUS bonus, so FOCUS into GUARD deals 5/2 = 2, plus 2 = 4,
            // and GUARD into GUARD deals 1.
            base = Math.max(1, base / 2);
        }
        if (attacker == BattleMove.FOCUS) {
            base += 2;
        }
        return base;
    }
}
