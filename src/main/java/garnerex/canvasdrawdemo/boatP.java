/*
 * Holds a map point's coordinates, names, time text, icon id and polyline options, and sorts
 * points by name then time.
 */
package garnerex.canvasdrawdemo;

import com.google.android.gms.maps.model.PolylineOptions;

class boatP implements Comparable<boatP> {
    public double x_;
    public double y_;
    public String nameNotime_ = "";
    public String name_ = "";
    public String time_ = "";
    public int iconid_;

    PolylineOptions Pline = new PolylineOptions();

    public String getTime(){
        return time_;
    }
    public String getName(){
        return nameNotime_;
    }

    public void setName(String name){
        name_ = name;
    }

    // Orders by name, then by time
    @Override
    public int compareTo(boatP inb) {
        // Ordering uses nameNotime_, which setName does not change. Ties fall through to a
        // character-by-character String comparison of time_.
        if(this.getName().compareTo(inb.getName())<0){
            return -1;
        }else if(this.getName().compareTo(inb.getName())>0){
            return 1;
        }else{
            return this.getTime().compareTo(inb.getTime());
        }
    }
}
