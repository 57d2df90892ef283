/*
 * Chooses the first screen from the stored is_login flag, and otherwise sets up the intro pager,
 * whose pages are built on demand from their position.
 */
package com.fennevex.njct;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fennevex.njct.introfragments.IntroFragment_Four;
import com.fennevex.njct.introfragments.IntroFragment_One;
import com.fennevex.njct.introfragments.IntroFragment_Three;
import com.fennevex.njct.introfragments.IntroFragment_Two;
import com.fennevex.njct.ui.LoginActivity;
import com.fennevex.njct.utils.Common;

/**
 * Launcher: the four intro pages and a button to LoginActivity, or straight to WebActivity when a
 * user is logged in.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads false when the flag was never written, so a fresh install lands on the intro.
        if (Common.getLocalBooleanStorage("is_login", this)) {
            startActivity(new Intent(this, WebActivity.class));
            // finish removes this screen, so Back from the portal leaves the app instead of
            // showing the intro; the return skips inflating a layout the user would never see.
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        ViewPager pager = findViewById(R.id.intro_pager);
        // With this behaviour only the visible intro page is resumed, while the neighbours the
        // pager keeps alive stay started.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return IntroFragment_One.newInstance(true);
                    case 1:
                        return IntroFragment_Two.newInstance(true);
                    case 2:
                        return IntroFragment_Three.newInstance(true);
                    // Catches position 3, the last of the four pages getCount reports.
                    default:
                        return IntroFragment_Four.newInstance(true);
                }
            }

            @Override
            public int getCount() {
                return 4;
            }
        });

        // This activity is not finished here, so Back on the login screen returns to the intro.
        findViewById(R.id.btnGetStarted).setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)));
    }
}
