/*
 * Finds a path through a maze drawn in a bitmap with a breadth-first search. Maze copies the
 * pixels into an int array, treats every pixel that is not fully opaque as wall, and marks
 * searched cells in that copy; reset reloads the pixels so the same maze can be searched again.
 * solve walks from entry to exit and returns the chain of parent-linked Coordinates, exit first.
 * If the exit is unreachable, it returns the path to the reached cell with the smallest squared
 * distance to the exit.
 */
package com.ralleren.tvslide4droid;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

public class TVWayFinder {

    private static final String TAG = "TVWayFinder";

    /**
     * The four axis neighbours in the order +y, +x, -y, -x; this order decides which of several
     * equally short paths is found.
     */
    private static final int[][] DIRECTIONS = { { 0, 1 },{ 1, 0 },{ 0, -1 },{ -1, 0 } };

    public static class Maze {

        /**
         * Written into the pixel copy to mark searched cells; both markers are fully opaque, so
         * they never count as walls.
         */
        private static final int EXPLORED = 0xFF00FF00;
        private static final int NO_EXIT = 0xFFFF0000;

        /**
         * Pixel copy in row-major order: cell (x, y) is at index x + y * w.
         */
        int[] bmp;
        int w, h;
        Coordinate entry, exit;
        Bitmap bitmap;

        public Maze(Bitmap b, Coordinate entry, Coordinate exit) {

            bitmap = b;
            w = bitmap.getWidth();
            h = bitmap.getHeight();
            bmp = new int[w * h];
            // setVisited only changes this copy; the Bitmap itself is only read.
            bitmap.getPixels(bmp, 0, w, 0, 0, w, h);
            this.entry = entry;
            this.exit = exit;

            try {
                // getPixel throws for coordinates outside the bitmap; this is logged but not
                // rejected, and solve then finds no valid start.
                TVLog.i(TAG, "Maze from " + entry + " color " + Integer.toHexString(b.getPixel(entry.getX(), entry.getY()))
                        + " to " + exit + " color " + Integer.toHexString(b.getPixel(exit.getX(), exit.getY())));
            } catch (Exception ex) {
                TVLog.w(TAG, "Entry or exit coords outside of bitmap");
            }
        }

        public void reset(Coordinate entry, Coordinate exit) {
            // Re-reading the pixels clears the marks of an earlier solve; it needs the bitmap, so
            // it has to run before close().
            bitmap.getPixels(bmp, 0, w, 0, 0, w, h);
            this.entry = entry;
            this.exit = exit;
        }

        public void close() {
            bitmap = null;
        }

        public Coordinate getEntry() {
            return entry;
        }

        public Coordinate getExit() {
            return exit;
        }

        /**
         * row is matched against x and col against y, as in every Maze method.
         */
        public boolean isExit(int row, int col) {
            return row == exit.getX() && col == exit.getY();
        }

        public boolean isStart(int row, int col) {
            return row == entry.getX() && col == entry.getY();
        }

        public boolean isExplored(int row, int col) {
            return bmp[row + col * w] == EXPLORED;
        }

        public boolean isWall(int row, int col) {
            // Any pixel whose alpha byte is below 0xFF is a wall; fully opaque pixels of any
            // colour are open.
            return (bmp[row + col * w] & 0xFF000000) != 0xFF000000;
        }

        public boolean isNoExit(int row, int col) {
            return (bmp[row + col * w] == NO_EXIT);
        }

        public boolean isNotRoad(int row, int col) {
            // True for explored cells and for walls, so the search skips any cell it has already
            // expanded.
            return (bmp[row + col * w] == EXPLORED || ((bmp[row + col * w] & 0xFF000000) != 0xFF000000));
        }

        public int getColor(int row, int col) {
            return bmp[row + col * w];
        }

        public void setVisited(int row, int col) {
            bmp[row + col * w] = EXPLORED;
        }

        public boolean isValidLocation(int row, int col) {
            // Bounds are x in [0, w) and y in [0, h); this check must come before any array
            // access.
            return (row >= 0 && row < w && col >= 0 && col < h);
        }

        public void release() {
            bmp = null;
        }
    }

    public static class Coordinate {
        int x, y;
        Coordinate parent;

        public Coordinate(int x, int y) {
            this.x = x;
            this.y = y;
            parent = null;
        }

        public Coordinate(int x, int y, Coordinate parent) {
            this.x = x;
            this.y = y;
            this.parent = parent;
        }

        int getX() {
            return x;
        }

        int getY() {
            return y;
        }

        Coordinate getParent() {
            return parent;
        }

        public int taxiCabDistance(Coordinate other) {
            return Math.abs(x - other.x) + Math.abs(y - other.y);
        }

        public int squareDistance(Coordinate other) {
            return (x - other.x) * (x - other.x) + (y - other.y) * (y - other.y);
        }

        /**
         * Squared Euclidean distance kept as an int, which ranks cells the same as true distance:
         * from (0,0) to (3,4) it is 25.
         */
        public int distance(Coordinate other) {
            return squareDistance(other);
        }

        @Override
        public String toString() {
            return "(" + x + ", " + y + ")";
        }
    }

    /**
     * Follows parent links from dest, so the list starts at dest and ends at the entry, whose
     * parent is null.
     */
    private List<Coordinate> backtrackPath(Coordinate dest) {

        List<Coordinate> path = new ArrayList<>();

        while (dest != null) {
            path.add(dest);
            dest = dest.getParent();
        }

        return path;
    }

    /**
     * @param maze the maze to be solved
     * @return A list of locations from the exit back to the entrance if there exists
     * a path, otherwise from the reachable location closest to the exit back to the entrance
     */
    public List<Coordinate> solve(Maze maze) {

        // Used as a FIFO queue: add appends and remove takes the head, which gives breadth-first
        // order.
        Deque<Coordinate> frontier = new LinkedList<>();
        Coordinate currentLocation;
        Coordinate lastLocation = maze.getEntry();
        int currentDistance;
        int lastDistance = lastLocation.distance(maze.getExit());
        int[] direction;

        frontier.add(lastLocation);

        while (!frontier.isEmpty()) {

            currentLocation = frontier.remove();

            // Invalid, wall and explored cells are dropped when dequeued rather than when queued,
            // so a cell can be queued several times but is expanded only once.
            if (maze.isValidLocation(currentLocation.getX(), currentLocation.getY()) &&
                    !maze.isNotRoad(currentLocation.getX(), currentLocation.getY())) {

                // The exit test comes before marking, so the path is returned as soon as the exit
                // is dequeued.
                if (maze.isExit(currentLocation.getX(), currentLocation.getY())) {
                    return backtrackPath(currentLocation);
                } else {
                    boolean isNoExit = maze.isNoExit(currentLocation.getX(), currentLocation.getY());
                    for (int[] aDIRECTIONS : DIRECTIONS) {
                        direction = aDIRECTIONS;
                        // Neighbours are queued without checks, with the current cell as parent;
                        // invalid ones are filtered out when removed.
                        frontier.add(new Coordinate(currentLocation.getX() + direction[0],
                                currentLocation.getY() + direction[1],
                                currentLocation));
                        maze.setVisited(currentLocation.getX(), currentLocation.getY());
                    }
                    // NO_EXIT cells are still walked through but never chosen as the fallback end
                    // point.
                    if (!isNoExit) {
                        currentDistance = currentLocation.distance(maze.getExit());
                        if (currentDistance < lastDistance) {
                            lastLocation = currentLocation;
                            lastDistance = currentDistance;
                        }
                    }
                }
            }
        }

        // Reached only when the exit is unreachable; if the entry itself is invalid, the result
        // holds only the entry.
        return backtrackPath(lastLocation);
    }
}
