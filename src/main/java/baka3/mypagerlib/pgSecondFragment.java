/*
 * Page fragment that shows the second_frag layout; newInstance creates it and stores the given
 * text under "msg" in its arguments.
 */
package baka3.mypagerlib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class pgSecondFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.second_frag, container, false);
    }
    public static pgSecondFragment newInstance(String text) {
        pgSecondFragment f = new pgSecondFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);

        // setArguments has to run before the fragment is added to a FragmentManager.
        f.setArguments(b);

        return f;
    }
}
