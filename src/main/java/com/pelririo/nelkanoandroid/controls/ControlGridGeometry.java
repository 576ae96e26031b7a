/*
 * Lays a square snapping grid over a view of any size. The short side always gets 24 cells, and
 * the long side gets as many cells as keeps them close to square. create computes the layout once,
 * and snapX and snapY then round a coordinate to the nearest grid line and keep it inside the
 * view.
 */
package com.pelririo.nelkanoandroid.controls;

final class ControlGridGeometry {
    static final int SHORT_SIDE_CELLS = 24;

    final int columns;
    final int rows;
    final float cellSize;
    final float left;
    final float top;
    private final float width;
    private final float height;

    static ControlGridGeometry create(float width, float height) {
        float safeWidth = Math.max(1f, width);
        float safeHeight = Math.max(1f, height);
        int columns;
        int rows;
        if (safeWidth <= safeHeight) {
            columns = SHORT_SIDE_CELLS;
            // Example: 1080x1920 gives rows = round(1920 / 1080 * 24) = round(42.67) = 43.
            rows = Math.max(1, Math.round(safeHeight / safeWidth * SHORT_SIDE_CELLS));
        } else {
            rows = SHORT_SIDE_CELLS;
            columns = Math.max(1, Math.round(safeWidth / safeHeight * SHORT_SIDE_CELLS));
        }
        // Rounding the cell count can leave slack on one axis, so the smaller fit keeps the cells
        // square. For 1080x1920 that is min(45, 44.65) = 44.65, giving left = (1080 - 1071.6) / 2
        // = 4.2 and top = 0.
        float cellSize = Math.min(safeWidth / columns, safeHeight / rows);
        float left = (safeWidth - columns * cellSize) * 0.5f;
        float top = (safeHeight - rows * cellSize) * 0.5f;
        return new ControlGridGeometry(safeWidth, safeHeight, columns, rows, cellSize, left, top);
    }

    private ControlGridGeometry(float width,
                                float height,
                                int columns,
                                int rows,
                                float cellSize,
                                float left,
                                float top) {
        this.width = width;
        this.height = height;
        this.columns = columns;
        this.rows = rows;
        this.cellSize = cellSize;
        this.left = left;
        this.top = top;
    }

    float snapX(float value) {
        float relative = value - left;
        // Rounds to the nearest multiple of cellSize counted from the grid origin, not from the
        // view edge.
        float snapped = Math.round(relative / cellSize) * cellSize + left;
        // Clamps to the view bounds rather than the grid, so a line rounded past the edge is
        // pulled back onto it.
        return clamp(snapped, 0f, width);
    }

    float snapY(float value) {
        float relative = value - top;
        float snapped = Math.round(relative / cellSize) * cellSize + top;
        return clamp(snapped, 0f, height);
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
