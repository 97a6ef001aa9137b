/*
 * Searches for users through a list that first shows earlier queries and, after a search, shows
 * matching users. showingPreviousSearched records which adapter is live, so a click either re-runs
 * a past query or opens a user's profile. performSearch removes the header, swaps in a
 * UserSearchAdapter and starts the query. It then appends the query to a semicolon-joined history
 * in the preferences, capped at ten entries. Both the keyboard search action and the search button
 * call performSearch and then hide the soft keyboard.
 */
package de.priderio.app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.MenuItem;

import de.priderio.app.Constants;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.adapter.UserPreviousSearchesAdapter;
import de.priderio.app.adapter.UserSearchAdapter;
import de.priderio.app.models.User;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fragment for searching users.
 */
public class UserSearchFragment extends SherlockListFragment {

    private MainContainerActivity activity;
    private UserSearchAdapter adapter;
    private View header;
    private EditText search_view;
    private TUData tudata;
    /**
     * Set to true when the previous-searches adapter is installed in onActivityCreated and to
     * false in performSearch. onListItemClick casts items to String or User by this flag, so it
     * must follow every adapter swap.
     */
    private boolean showingPreviousSearched = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tudata = (TUData) getSherlockActivity().getApplicationContext();
        this.activity = (MainContainerActivity) getSherlockActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.usersearch, container, false);

        search_view = (EditText) view.findViewById(R.id.search_user);
        search_view.setTypeface(Utils.getRobotoLight(activity));

        search_view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; any other action returns false
                // and gets default handling.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();

                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    handled = true;
                }
                return handled;
            }
        });

        ImageButton search_button = (ImageButton)view.findViewById(R.id.search_user_button);
        search_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();

                InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search_view.getWindowToken(), 0);
            }
        });

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A configuration change clears the typed query.
        search_view.setText("");
    }

    /**
     * Starts the search and stores the query in the preferences
     */
    private void performSearch() {
        if (search_view != null) {
            // The header is removed so the result list starts directly with users.
            getListView().removeHeaderView(header);
            adapter = new UserSearchAdapter(getSherlockActivity(), this);
            setListAdapter(adapter);

            String query = search_view.getText().toString();
            adapter.startSearch(query);

            // store last searched
            String searches_s = this.tudata.getPrefs().getString("tu_last_searched", null);
            ArrayList<String> searches = null;
            if (searches_s != null) {
                String[] _prevSearches = searches_s.split(";");
                searches = new ArrayList<String>(Arrays.asList(_prevSearches));
                // The new query is compared only with the most recent entry. Repeating the last
                // query adds nothing, but an older duplicate is added again.
                if (!query.equals("") && !searches.get(searches.size() - 1).equals(query)) {
                    searches.add(query);
                    if (searches.size() > 10) {
                        searches.remove(0);
                    }
                }
            } else {
                searches = new ArrayList<String>();
                if (!query.equals(""))
                    searches.add(query);
            }
            // An empty list is never written, so an empty first search leaves the preference
            // unset.
            if (!searches.isEmpty()) {
                SharedPreferences.Editor editor = this.tudata.getPrefs().edit();
                editor.putString("tu_last_searched", Utils.implode(searches, ";"));
                editor.commit();
            }
            showingPreviousSearched = false;
        } else {
            Log.e("TUAPP", "search_view is null. cant find search query");
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.ab_label_usersearch));

        this.header = getSherlockActivity().getLayoutInflater().inflate(R.layout.user_search_header, null);
        TextView title = (TextView) this.header.findViewById(R.id.user_search_title);
        title.setTypeface(Utils.getRobotoLightItalic(getSherlockActivity()));

        if (getListAdapter() == null) {
            // The header is added as non-selectable, so taps on it never reach onListItemClick,
            // and it is added only before any adapter is set.
            getListView().addHeaderView(this.header, null, false);
        }

        // build list from last searches
        setListAdapter(new UserPreviousSearchesAdapter(getSherlockActivity()));
        showingPreviousSearched = true;

        getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(true);
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        activity.getSlidingMenu().showContent();

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (showingPreviousSearched) {
            // getItemAtPosition accounts for the header, so the position maps straight to the
            // stored query.
            String query = (String) l.getItemAtPosition(position);

            search_view.setText(query);
            // The tapped query is put into the search field first, because performSearch reads its
            // text from there.
            performSearch();
        } else {
            User user = (User) l.getItemAtPosition(position);
            // A user who ignores the viewer gets no profile; a short toast appears instead.
            if (!user.isIgnoringMe) {
                Bundle bundle = new Bundle();
                bundle.putInt("de.priderio.app.profile.userid", user.getId());
                bundle.putString("de.priderio.app.profile.username", user.getUsername());
                activity.switchFragment(ProfileFragment.class.getName(), bundle, Constants.FRAGMENT, true);
            } else {
                Toast.makeText(getSherlockActivity(), "Dieser Nutzer ignoriert dich.", Toast.LENGTH_SHORT).show();
            }
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The home button toggles the sliding menu instead of navigating up.
            case android.R.id.home:
                activity.toggle();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
