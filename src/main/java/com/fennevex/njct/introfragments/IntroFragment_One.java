/*
 * Displays the intro_one drawable inside the shared fragment_intro_general layout as a page of the
 * intro. The isIntro value passed to newInstance travels in the arguments bundle. onCreateView
 * reads it and, when it is false, sets the RoundedImageView radius to 0; when true, the layout's
 * radius is kept.
 */
package com.fennevex.njct.introfragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fennevex.njct.R;
import com.fennevex.njct.utils.RoundedImageView;

public class IntroFragment_One extends Fragment {

    public static IntroFragment_One newInstance(boolean isIntro) {
        IntroFragment_One introFragment_one = new IntroFragment_One();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isIntro", isIntro);
        introFragment_one.setArguments(bundle);

        return introFragment_one;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_general,container,false);

        RoundedImageView roundedImageView = view.findViewById(R.id.intro_imageView);
        // Without arguments, as when the empty constructor is used directly, the radius is left
        // unchanged, the same as for isIntro true.
        if (getArguments() != null) {
            if (!this.getArguments().getBoolean("isIntro")) {
                roundedImageView.setRadius(0);
            }
        }
        roundedImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.intro_one));

        return view;
    }
}
