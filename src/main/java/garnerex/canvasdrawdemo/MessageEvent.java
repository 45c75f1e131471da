/*
 * Pairs a double array named for latitude, longitude and bearing with a new GPS mode string.
 */
package garnerex.canvasdrawdemo;

public class MessageEvent {
    public double[] _latilongibearing;
    public String _newGPSMODE;

    public MessageEvent(double[] _LATILONGIBEARING, String newMODE){
        _newGPSMODE=newMODE;
        _latilongibearing=_LATILONGIBEARING;

    }
}
