/*
 * Holds one point: a number, a fish label and x/y coordinates.
 */
package garnerex.canvasdrawdemo;

class FishPoint {

    int no;
    public String whatFish_ = "";
    public double x_;
    public double y_;
}
