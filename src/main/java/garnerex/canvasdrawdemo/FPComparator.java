/*
 * Orders FishPoint objects alphabetically by whatFish_, using case-sensitive String.compareTo.
 */
package garnerex.canvasdrawdemo;

import java.util.Comparator;

class FPComparator implements Comparator<FishPoint> {

    @Override
    public int compare(FishPoint f1, FishPoint f2) {
        return f1.whatFish_.compareTo(f2.whatFish_);
    }
}
