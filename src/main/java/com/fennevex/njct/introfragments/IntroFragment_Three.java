/*
 * Puts the intro_three drawable into the shared fragment_intro_general layout as one intro page.
 * newInstance saves isIntro into the fragment's arguments. onCreateView checks that value and sets
 * the image radius to 0 only when it is false, leaving the layout's radius otherwise.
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

public class IntroFragment_Three extends Fragment {

    public static IntroFragment_Three newInstance(boolean isIntro) {
        IntroFragment_Three introFragment_three = new IntroFragment_Three();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isIntro", isIntro);
        introFragment_three.setArguments(bundle);

        return introFragment_three;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_general,container,false);

        RoundedImageView roundedImageView = view.findViewById(R.id.intro_imageView);
        // With no arguments bundle the radius is not touched, so such a fragment looks like an
        // intro page.
        if (getArguments() != null) {
            if (!this.getArguments().getBoolean("isIntro")) {
                roundedImageView.setRadius(0);
            }
        }
        roundedImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.intro_three));

        return view;
    }
}
