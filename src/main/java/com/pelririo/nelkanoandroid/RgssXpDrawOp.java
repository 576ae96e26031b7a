/*
 * One entry in a draw list that mixes map tiles, events and the player. Ops sort by z, and ops
 * with the same z keep the order of their sequence number. Each factory sets only the fields its
 * kind uses and leaves tileId, x, y at 0 and event at null otherwise.
 */
package com.pelririo.nelkanoandroid;

import core.rpgmaker.backends.rgss.data.RgssEventSummary;

final class RgssXpDrawOp implements Comparable<RgssXpDrawOp> {
  static final int KIND_TILE = 0;
  static final int KIND_EVENT = 1;
  static final int KIND_PLAYER = 2;

  final int kind;
  final int z;
  final int sequence;
  final int tileId;
  final int x;
  final int y;
  final RgssEventSummary event;

  RgssXpDrawOp(int kind, int z, int sequence, int tileId, int x, int y, RgssEventSummary event) {
    this.kind = kind;
    this.z = z;
    this.sequence = sequence;
    this.tileId = tileId;
    this.x = x;
    this.y = y;
    this.event = event;
  }

  static RgssXpDrawOp tile(int z, int sequence, int tileId, int x, int y) {
    return new RgssXpDrawOp(KIND_TILE, z, sequence, tileId, x, y, null);
  }

  static RgssXpDrawOp event(int z, int sequence, RgssEventSummary event) {
    return new RgssXpDrawOp(KIND_EVENT, z, sequence, 0, 0, 0, event);
  }

  static RgssXpDrawOp player(int z, int sequence) {
    return new RgssXpDrawOp(KIND_PLAYER, z, sequence, 0, 0, 0, null);
  }

  @Override
  public int compareTo(RgssXpDrawOp other) {
    int byZ = Integer.compare(z, other.z);
    if (byZ != 0) return byZ;
    // Ties on z fall back to sequence. Two ops at z 2 with sequence 7 and 3 sort as 3 then 7, and
    // any z 1 op comes before both.
    return Integer.compare(sequence, other.sequence);
  }
}
