/*
 * Shares one static LiveData string across all VMBackup instances. isDownloaded creates it lazily
 * and returns it, and setIsDownloaded updates its observers.
 */
package garnerex.canvasdrawdemo;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class VMBackup extends ViewModel {
        private Object Month;

        private static MutableLiveData<String> myGPSzip_dloaded;

        public MutableLiveData<String> isDownloaded() {
            if (myGPSzip_dloaded == null){
                myGPSzip_dloaded = new MutableLiveData<String>();
            }
            return myGPSzip_dloaded;
        }

        /**
         * isDownloaded must run first or the field is null; setValue must be called on the main
         * thread.
         */
        public void setIsDownloaded(String t){
            Utils.yLog(true,"*******  vmbackup called with",t);
            myGPSzip_dloaded.setValue(t);
        }

}
