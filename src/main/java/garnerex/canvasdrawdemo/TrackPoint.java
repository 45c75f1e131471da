/*
 * Holds one point of a track as a pair of public double coordinates.
 */
package garnerex.canvasdrawdemo;

class TrackPoint {
    public double x_;
    public double y_;
}
