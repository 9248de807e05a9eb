/*
 * Hosts the waiting-user screen: a toolbar with sex and country spinners, a random-call button and
 * a close button, above a child WaitingContentFragment that shows the list. Spinner choices become
 * a sex filter value and a country code, which are passed to the content fragment so it can reload
 * while visible. The first sex filter is chosen from the user's own gender before any spinner
 * listener is set.
 */
package com.ixlefen.meeting.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.activity.MainActivity;
import com.ixlefen.meeting.adapter.CountryArrayAdapter;
import com.miniram.friendlay.R;

import java.util.ArrayList;
import java.util.Arrays;

public class WaitingFragment extends Fragment {

    MyApplication app;

    MainActivity mainActivity;

    /**
     * Taken from the child fragment manager by layout id, so fragment_waiting must declare it; it
     * is cast without a null check.
     */
    WaitingContentFragment contentFragment;

    /**
     * Returned by ButterKnife.bind and released in onDestroyView.
     */
    Unbinder unbinder;

    @BindView(R.id.spSex)
    Spinner mSpSex;
    @BindView(R.id.spCountry)
    Spinner mSpCountries;
    /**
     * Empty while the world-wide item (position 0) is selected.
     */
    String selectedCountryCode = "";


    @OnClick(R.id.btClose)
    void onClose() {
        mainActivity.goBackFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_waiting, container, false);
        unbinder = ButterKnife.bind(this, view);
        app = (MyApplication)getContext().getApplicationContext();
        mainActivity = (MainActivity)getActivity();
        contentFragment =
                (WaitingContentFragment)getChildFragmentManager().
                        findFragmentById(R.id.waitingContentFragment);
        // Gender 0 gives filter 1, and any other gender gives 0; the initial spinner selection
        // below maps to the same values.
        contentFragment.setSexFilter(app.myInfo.gender == 0 ? 1 : 0);

        // Initialize toolbar
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mainActivity.setupCustomActionBar(toolbar, false);

        // Initialize random call
        View btRandom = view.findViewById(R.id.btRandom);
        btRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the random search with -1 as its argument.
                mainActivity.showRandomSearch(-1);
            }
        });

        // Initialize sex
        mSpSex = (Spinner)view.findViewById(R.id.spSex);
        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<>(getActivity(), R.layout.item_spinner_white_text,
                        getResources().getStringArray(R.array.live_list_sex));
        arrayAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        mSpSex.setAdapter(arrayAdapter);
        // Gender 0 selects item 2, otherwise item 1. Through position - 1 these give 1 and 0,
        // matching the filter set above; false skips the selection animation.
        mSpSex.setSelection(app.myInfo.gender == 0 ? 2 : 1, false);
        // The listener is attached in a posted Runnable, after the selection above, so the
        // spinner's first layout does not report that selection as a change.
        mSpSex.post(new Runnable() {
            @Override
            public void run() {
                mSpSex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 gives -1, the content fragment's default; item n gives n - 1.
                        contentFragment.setSexFilter(position - 1);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        });

        // Initialize country
        // Init items
        String[] countryList =
                getContext().getResources().getStringArray(R.array.country_name);
        ArrayList<String> items = new ArrayList<>(Arrays.asList(countryList));
        // Adding the world-wide item at index 0 shifts every country down one place, so spinner
        // position p maps to country_code[p - 1].
        items.add(0, getString(R.string.world_wide));

        // Init spinner
        mSpCountries.setAdapter(new CountryArrayAdapter(getContext(),
                R.layout.item_country_spinner_dropdown_item, items));
        mSpCountries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Nothing is done when no item view is given, because the text color below needs
                // that view.
                if (view != null) {
                    if (position > 0) {
                        String[] countryCodes =
                                getContext().getResources().
                                        getStringArray(R.array.country_code);
                        // Example: position 3 picks country_code[2], the third country in the
                        // list.
                        selectedCountryCode = countryCodes[position - 1];
                    } else {
                        selectedCountryCode = "";
                    }
                    // Called again on every selection, including the first one the spinner
                    // reports.
                    contentFragment.setCountryCode(selectedCountryCode);

                    ((TextView)view.findViewById(R.id.tvName)).setTextColor(
                            getResources().getColor(com.fpang.R.color.colorPrimary));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound spinner fields and the close button listener once the view is
        // destroyed; a second unbind would throw.
        unbinder.unbind();
    }
}
