package com.fennevex.njct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Outline;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import androidx.viewpager.widget.ViewPager;

import com.fennevex.njct.introfragments.IntroFragment_Four;
import com.fennevex.njct.introfragments.IntroFragment_One;
import com.fennevex.njct.introfragments.IntroFragment_Three;
import com.fennevex.njct.introfragments.IntroFragment_Two;
import com.fennevex.njct.ui.LoginActivity;
import com.fennevex.njct.utils.Common;
import com.fennevex.njct.utils.RoundedImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher and the intro pages. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void launcherShowsTheFourIntroPagesAndOpensLogin() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewPager pager = activity.findViewById(R.id.intro_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(shownFragment(activity) instanceof IntroFragment_One);
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownFragment(activity) instanceof IntroFragment_Four);

        activity.findViewById(R.id.btnGetStarted).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launcherOpensThePortalWhenLoggedIn() {
        Common.setLocalBooleanStorage("is_login", true, RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(WebActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void introPagesShowTheirOwnImageWithTheLayoutRadiusOrSquareCorners() {
        MainActivity host = Robolectric.setupActivity(MainActivity.class);
        float layoutRadius = 16 * host.getResources().getDisplayMetrics().density;
        Fragment[] pages = {IntroFragment_One.newInstance(true), IntroFragment_Two.newInstance(true),
                IntroFragment_Three.newInstance(true), IntroFragment_Four.newInstance(false)};
        int[] images = {R.drawable.intro_one, R.drawable.intro_two, R.drawable.intro_three, R.drawable.intro_four};
        for (int i = 0; i < pages.length; i++) {
            host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, pages[i]).commitNow();
            shadowOf(Looper.getMainLooper()).idle();
            RoundedImageView image = pages[i].requireView().findViewById(R.id.intro_imageView);
            assertEquals(images[i], shadowOf(image.getDrawable()).getCreatedFromResId());
            Outline outline = new Outline();
            image.getOutlineProvider().getOutline(image, outline);
            assertEquals(i < 3 ? layoutRadius : 0, outline.getRadius(), 0.01);
        }
    }

    private static Fragment shownFragment(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isResumed()) {
                return fragment;
            }
        }
        return null;
    }
}
