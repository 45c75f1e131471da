/*
 * Runs an introductory page swiper: a ViewPager fed by pgExampleFragmentPagerAdapter, tab dots
 * that cannot be tapped, a Next button and an opt-out checkbox. Page index 4 is treated as the
 * last page, and its button label and checkbox visibility depend on whether the EXTRA_SESSION_ID
 * extra is fromMain or fromFrag. Next advances one page, and on page 4 it closes the activity;
 * when launched fromMain, it also saves the checkbox choice, Show or noShow, under the _showPager
 * preference. Back steps to the previous page and leaves normally from page 0.
 */
package garnerex.canvasdrawdemo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import baka3.mypagerlib.pgExampleFragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;

public class pgKickPager extends FragmentActivity {

    ViewPager viewPager;
    Button nextButton;
    /**
     * Read from the launching intent's EXTRA_SESSION_ID extra. equals is called on it, so the
     * intent must carry that extra.
     */
    String calledFrom;
    CheckBox chk_;
    /**
     * Either Show or noShow, toggled by the checkbox and saved only when Next finishes the
     * activity after a fromMain launch.
     */
    public String showPager = "Show";
    int currentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must come before setContentView, otherwise the framework throws once content has been
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.pager_main);
        // setViews assigns viewPager, which the listeners below use, and fills the TabLayout with
        // the tab views that makeDOTnonclickable then disables; so it has to run first.
        setViews();

        Intent intent = getIntent();
        calledFrom = intent.getStringExtra("EXTRA_SESSION_ID");
        nextButton = findViewById(R.id.next_button);
        chk_ = findViewById(R.id.checkbox_);


        chk_.setChecked(false);


        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // finish only schedules the end of the activity, so the preference write after it
                // still runs.
                if (viewPager.getCurrentItem() == 4) {
                    finish();
                    if (calledFrom.equals("fromMain")) {
                        showNextTime(showPager);
                    }
                } else {

                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);

                }
            }
        });

        chk_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The click has already toggled the box, so isChecked gives the new state; checked
                // means the pages should not show next time.
                if (chk_.isChecked()) {
                    showPager = "noShow";
                    toastCenter(getResources().getString(R.string.noinitialpages));
                } else {
                    showPager = "Show";
                    toastCenter("Display Again(次回も表示します)");

                }
            }
        });

        makeDOTnonclickable();

        PageListener pageListener = new PageListener();
        viewPager.addOnPageChangeListener(pageListener);
    }

    /**
     * Sets the Next button label and checkbox visibility for each selected page. Only page 4 gets
     * the start or close label, and only a fromMain launch shows the checkbox there; every other
     * page reads Next and hides the box.
     */
    private class PageListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int pageNo) {
            Log.i("yoko", "page selected " + pageNo);
            currentPage = pageNo;

            if (pageNo == 4 && calledFrom.equals("fromMain")) {
                nextButton.setText(getResources().getString(R.string._startgps));
                chk_.setVisibility(View.VISIBLE);
            } else if (pageNo == 4 && calledFrom.equals("fromFrag")) {
                nextButton.setText(getResources().getString(R.string._close));
                chk_.setVisibility(View.GONE);
            } else {
                nextButton.setText(getResources().getString(R.string._next));
                chk_.setVisibility(View.GONE);
            }


            Log.v("yoko", "--------------------  current Page = " + pageNo);
        }

    }

    void showNextTime(String SHOW) {
        Utils.putSharedPrefS("_showPager", SHOW, getApplicationContext());

    }

    @Override
    public void onBackPressed() {
        if (viewPager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    /**
     * The TabLayout's first child is the strip holding one view per tab. Turning off clicks on
     * each view stops taps on the dots from changing pages, while swipes and the Next button still
     * do.
     */
    private void makeDOTnonclickable() {
        TabLayout vg = findViewById(R.id.tab_layout);

        LinearLayout view1 = (LinearLayout) vg.getChildAt(0);

        view1.setEnabled(false);

        for (int i = 0; i < view1.getChildCount(); i++) {
            View child = view1.getChildAt(i);
            child.setClickable(false);
        }
    }

    // ViewPagerのセットアップをする
    private void setViews() {


        FragmentManager fm = getSupportFragmentManager();

        viewPager = findViewById(R.id.view_pager);

        pgExampleFragmentPagerAdapter pagerAdapter = new pgExampleFragmentPagerAdapter(fm);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tab = findViewById(R.id.tab_layout);

        // Set up the TabLayout with the ViewPager
        tab.setupWithViewPager(viewPager, true);
    }

    public void toastCenter(String popup) {

        Toast toast = Toast.makeText(this, popup, Toast.LENGTH_SHORT);

        // Centers the toast, then shifts it 200 pixels down.
        toast.setGravity(Gravity.CENTER, 0, 200);

        toast.show();

    }

    public void yLogv(String str1, String str2) {
    }
}
