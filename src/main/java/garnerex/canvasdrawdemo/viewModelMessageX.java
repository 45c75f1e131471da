/*
 * Shares one String array as LiveData. setMarinaIconx uses postValue, so any thread may call it,
 * and observers get the value on the main thread.
 */
package garnerex.canvasdrawdemo;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class viewModelMessageX extends ViewModel
{
    private MutableLiveData<String[]> marina_iconx=new MutableLiveData<>();

    public MutableLiveData<String[]> getMarinaIconx()
    {
        return marina_iconx;
    }

    public void setMarinaIconx(String[] message_)
    {
        marina_iconx.postValue(message_);
    }
}
