/*
 * Holds a track string and a point string as LiveData that survives configuration changes. The
 * setters use setValue, so they must be called on the main thread.
 */
package garnerex.canvasdrawdemo;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class viewModelFragment1 extends ViewModel
{
    private MutableLiveData<String> trackB=new MutableLiveData<String>();
    private MutableLiveData<String> pointB=new MutableLiveData<String>();

    public MutableLiveData<String> getTrack_()
    {
        return trackB;
    }

    public void setTrack_(String track_)
    {
        trackB.setValue(track_);
    }

    public MutableLiveData<String> getPoint_()
    {
        return  pointB;
    }

    public void setPoint_(String point_)
    {
        pointB.setValue(point_);
    }
}
